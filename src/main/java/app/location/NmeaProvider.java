package app.location;

import core.util.Log;
import java.io.InputStream;

/**
 * Reads a NmeaStream and provide the latest detected Location.
 */
public final class NmeaProvider extends ProviderBase {
    private final String path;
    private volatile NmeaReader reader = null;

    /**
     * @param path    Relative Path to NmeaStream
     */
    NmeaProvider(final String path) {
        Log.log("OpenLAPI NMEA mode");
        this.path = path;
        start();
    }

    /**
     * starts the reading of the NMEA Stream
     */
    protected final void start() {
        // Does nothing while a reader exists. stop clears it, so start can run again.
        if (reader != null) {
            return;
        }
        InputStream rs = ResourceOpener.open(path);
        NmeaStream nmeaStream = new NmeaStream(rs);
        reader = new NmeaReader(this, nmeaStream, new NmeaListener(this));
        // The reader runs on its own thread, so the constructor returns without waiting for any
        // data.
        Thread thread = new Thread(reader);
        thread.start();
    }

    /**
     * stops the reading of the NMEA stream
     */
    protected final void stop() {
        if (reader == null) {
            return;
        }
        reader.stop();
        reader = null;
    }
}
