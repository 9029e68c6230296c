package app.location;

import core.util.Log;

/**
 * The provider for the handset's location service. It has no source of its own and reports the
 * shared best fix, LocationProvider.getInstance(), once it is valid.
 */
public final class LmsProvider extends ProviderBase {

    /**
     * @param start the fix it starts from, handed to setProvider; null: none
     */
    LmsProvider(Location start) {
        Log.log("OpenLAPI LMS mode");
        setProvider(start);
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
