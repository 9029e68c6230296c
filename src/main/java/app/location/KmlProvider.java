package app.location;

import core.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Simulates a receiver walking the route of a KML file: each lon,lat[,alt] tuple of its
 * coordinates elements, in document order, becomes a fix, one a second.
 */
public final class KmlProvider extends ProviderBase implements Runnable {
    private final String path;
    private volatile Thread thread = null;

    /**
     * @param path    Relative Path to the KML file
     */
    KmlProvider(final String path) {
        Log.log("OpenLAPI KML mode");
        this.path = path;
        start();
    }

    /**
     * starts walking the route
     */
    protected void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this);
        thread.start();
    }

    /**
     * stops walking the route
     */
    protected void stop() {
        thread = null;
    }

    /**
     * Delivers the fixes of the route until its end or until stop is called.
     */
    public void run() {
        Thread self = Thread.currentThread();
        try {
            Vector fixes = parse(read());
            for (int i = 0; i < fixes.size() && thread == self; i++) {
                Location location = (Location) fixes.elementAt(i);
                setLatest(location);
                setProvider(location);
                Thread.sleep(1000);
            }
        } catch (IOException e) {
            Log.log(e.getMessage());
        } catch (NumberFormatException e) {
            Log.log("KML: bad coordinates " + e.getMessage());
        } catch (InterruptedException e) {
            // ends the walk
        }
    }

    private String read() throws IOException {
        InputStream in = ResourceOpener.open(path);
        try {
            return Log.readString(in);
        } finally {
            in.close();
        }
    }

    /**
     * Returns the fixes of the tuples found in the coordinates elements of the text.
     */
    private static Vector parse(String kml) {
        Vector fixes = new Vector();
        int at = 0;
        while ((at = kml.indexOf("<coordinates>", at)) >= 0) {
            at += "<coordinates>".length();
            int end = kml.indexOf("</coordinates>", at);
            if (end < 0) {
                break;
            }
            // Tuples are separated by white space.
            int i = at;
            while (i < end) {
                int j = i;
                while (j < end && kml.charAt(j) > ' ') {
                    j++;
                }
                String tuple = kml.substring(i, j);
                int comma = tuple.indexOf(',');
                if (comma > 0) {
                    int comma2 = tuple.indexOf(',', comma + 1);
                    double lon = Double.parseDouble(tuple.substring(0, comma));
                    double lat = Double.parseDouble(comma2 < 0 ? tuple.substring(comma + 1) : tuple.substring(comma + 1, comma2));
                    // A route point counts as a GPS fix (quality 1).
                    fixes.addElement(new Location(new QualifiedCoordinates(lat, lon, Float.NaN), 1));
                }
                i = j + 1;
            }
            at = end;
        }
        return fixes;
    }
}
