package app.location;

/**
 * A LocationProvider that keeps the latest fix its source delivered.
 */
public abstract class ProviderBase extends LocationProvider {
    private volatile Location latest = null;

    /**
     * starts the source of fixes
     */
    protected abstract void start();

    /**
     * stops the source of fixes
     */
    protected abstract void stop();

    /**
     * Keeps the location as the latest fix.
     */
    void setLatest(Location location) {
        latest = location;
    }

    /**
     * Returns the latest fix, null while there is none.
     */
    protected Location latest() {
        return latest;
    }

    /**
     * Returns the latest fix, waiting up to timeoutSeconds for a first one.
     *
     * @throws LocationException if no fix came within the timeout
     */
    public Location getLocation(int timeoutSeconds) throws LocationException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        Location location;
        while ((location = latest()) == null) {
            if (System.currentTimeMillis() >= end) {
                throw new LocationException("No location within " + timeoutSeconds + " s");
            }
            Thread.sleep(100);
        }
        return location;
    }

    /**
     * Adds the point at lat, lon (degrees) with the radius in meters to the proximity entries.
     */
    public void addProximityAlert(ProximityListener listener, int lat, int lon, int radius) {
        listeners.addElement(new Object[]{listener, new Coordinates(lat, lon), new Float(radius)});
    }
}
