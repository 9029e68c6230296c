package app.location;

import core.util.Log;
import java.io.IOException;

/**
 * Reads $GPGGA and $GPRMC sentences from a NmeaStream and hands their fixes to a NmeaListener,
 * one a second, until the stream ends or stop is called.
 */
final class NmeaReader implements Runnable {
    /**
     * The quality given to a RMC fix of status A. RMC tells no more than that there is a fix, so
     * it ranks as a GGA GPS fix (quality 1), below a differential one (2).
     */
    private static final int RMC_QUALITY = 1;
    private final NmeaStream stream;
    private final NmeaListener listener;
    private volatile boolean running = true;

    /**
     * @param provider the provider it reads for; the listener already hands the fixes to it
     */
    NmeaReader(ProviderBase provider, NmeaStream stream, NmeaListener listener) {
        this.stream = stream;
        this.listener = listener;
    }

    void stop() {
        running = false;
    }

    public void run() {
        try {
            String sentence;
            while (running && (sentence = stream.next()) != null) {
                Location location = parse(sentence);
                if (location == null || !location.isValid()) {
                    continue;
                }
                listener.locationUpdated(location);
                // A receiver gives one fix a second.
                Thread.sleep(1000);
            }
        } catch (IOException e) {
            Log.log(e.getMessage());
        } catch (InterruptedException e) {
            // ends the reading
        } finally {
            stream.close();
        }
    }

    /**
     * Returns the fix of a GGA or RMC sentence, null for other or unreadable sentences.
     */
    private static Location parse(String s) {
        try {
            if (s.startsWith("$GPGGA,")) {
                return fix(s, 2, Integer.parseInt(field(s, 6)));
            }
            if (s.startsWith("$GPRMC,")) {
                return fix(s, 3, "A".equals(field(s, 2)) ? RMC_QUALITY : 0);
            }
        } catch (NumberFormatException e) {
            // an empty or broken field: no fix
        }
        return null;
    }

    /**
     * Reads the latitude, N/S, longitude and E/W fields from the field at.
     */
    private static Location fix(String s, int at, int quality) {
        double lat = degrees(field(s, at), "S".equals(field(s, at + 1)));
        double lon = degrees(field(s, at + 2), "W".equals(field(s, at + 3)));
        return new Location(new QualifiedCoordinates(lat, lon, Float.NaN), quality);
    }

    /**
     * Converts ddmm.mmmm (or dddmm.mmmm) to degrees.
     */
    private static double degrees(String value, boolean negative) {
        double v = Double.parseDouble(value);
        double degrees = Math.floor(v / 100);
        degrees += (v - degrees * 100) / 60;
        return negative ? -degrees : degrees;
    }

    /**
     * Returns the field n of the sentence, counting the sentence name as field 0.
     */
    private static String field(String s, int n) {
        int start = 0;
        for (int i = 0; i < n; i++) {
            start = s.indexOf(',', start) + 1;
            if (start == 0) {
                return "";
            }
        }
        int end = s.indexOf(',', start);
        return s.substring(start, end < 0 ? s.indexOf('*') : end);
    }
}
