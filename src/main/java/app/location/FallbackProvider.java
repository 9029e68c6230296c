package app.location;

import core.util.Log;

/**
 * The default provider, for the handset's GPS. It has no source of its own and reports the
 * shared best fix, LocationProvider.getInstance(), once it is valid.
 */
public class FallbackProvider extends ProviderBase {

    FallbackProvider() {
        Log.log("OpenLAPI GPS mode");
    }

    protected void start() {
    }

    protected void stop() {
    }

    /**
     * Returns getInstance() once it is valid, null before.
     */
    protected Location latest() {
        Location location = getInstance();
        return location.isValid() ? location : null;
    }
}
