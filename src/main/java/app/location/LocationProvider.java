package app.location;

import core.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A LocationProvider is a Source of Location Information in the form of Location structures or Listeners
 */
public abstract class LocationProvider {

    /**
     * Starts as Location.empty(), so getInstance never returns null. setProvider replaces it only
     * with a valid location of strictly higher quality.
     */
    private static volatile Location instance = Location.empty();
    /**
     * Each element is an Object[] holding the Coordinates at index 1 and a Float radius in meters
     * at index 2. setProvider reads it while synchronized on this vector.
     */
    final static Vector listeners = new Vector();

    /**
     * Returns a LocationProvider chosen by the mode read from /OpenLAPI-mode.txt of this jar file.
     * The criteria are not consulted.
     * <p/>
     * Mode can be:
     * LMS => LmsProvider
     * NMEA => NMEA simulator that reads a nmea.log file of this jar file
     * KML => simulator that reads an OpenLAPI.kml file of this jar file
     * GPS or no mode => default provider
     * FQN => Class that extends LocationProvider
     *
     * @param criteria not used
     * @return the LocationProvider for the configured mode
     * @throws LocationException if the named class cannot be instantiated
     */
    public static LocationProvider getProvider(Criteria criteria) throws LocationException {


        String clazz = null;
        try {
            // A failed read is only logged and treated like a missing mode file, which selects the
            // default provider.
            clazz = readMode();
        } catch (IOException e) {
            Log.log(e.getMessage());
        }
        if (clazz == null || "GPS".equals(clazz)) {
            return new FallbackProvider();
        }

        if ("KML".equals(clazz)) {
            return new KmlProvider("/OpenLAPI.kml");
        }

        if ("LMS".equals(clazz)) {
            return new LmsProvider(null);
        }

        if ("NMEA".equals(clazz)) {
            return new NmeaProvider("/nmea.log");
        }

        // Any other mode is taken as a class name, and that class needs a public no-argument
        // constructor. Every Throwable, including a failed cast, becomes a LocationException.
        try {
            Class aClass = Class.forName(clazz);

            return (LocationProvider) aClass.newInstance();

        } catch (Throwable thr) {
            throw new LocationException("No such LocationProvider: " + clazz + " " + thr.getMessage());
        }
    }


    public static Location getInstance() {
        return instance;
    }

    private static String readMode() throws IOException {
        InputStream rs = LocationProvider.class.getResourceAsStream("/OpenLAPI-mode.txt");
        if (rs == null) {
            return null;
        }
        try {
            return Log.readString(rs);
        } finally {
            rs.close();

        }
    }

    /**
     * Retrieves the latest location from the provider
     */
    public abstract Location getLocation(int timeoutSeconds) throws LocationException, InterruptedException;

    /**
     * Registers a ProximityListener for the given latitude, longitude and radius.
     */
    public abstract void addProximityAlert(ProximityListener ces, int lat, int lon, int radius);

    /**
     * Walks the registered proximity entries without acting on them.
     */
    protected static void pollListeners(boolean doRefresh) {

        Enumeration it = listeners.elements();
        while (it.hasMoreElements()) {
            it.nextElement();
        }

    }

    protected LocationProvider() {
    }

    /**
     * Stores the location if it is valid and of better quality than the current one,
     * then drops the proximity entries whose point lies within range of it.
     */
    protected static void setProvider(Location location) {
        if (location == null || !location.isValid()) {
            return;
        }
        // Equal quality does not replace the stored location, so the first fix of a given quality
        // is kept.
        if (location.getQuality() <= instance.getQuality()) {
            return;
        }
        instance = location;
        synchronized (listeners) {
            QualifiedCoordinates coordinates = location.getCoordinates();
            Enumeration it = listeners.elements();
            while (it.hasMoreElements()) {
                Object[] o = (Object[]) it.nextElement();
                Coordinates listenerC = (Coordinates) o[1];
                float distance = (Float) o[2];
                double alertLatitude = listenerC.getLatitude();
                double curLatitude = coordinates.getLatitude();
                // The new fix's accuracy widens the local radius only; the stored Float is
                // unchanged. A NaN accuracy leaves the radius as registered.
                float alertH = coordinates.getAccuracy();
                if (!Float.isNaN(alertH)) {
                    distance += alertH;
                }
                // degrees of latitude per meter
                double metersToDegree = 9.013372974292616e-06;
                // This is a cheap latitude bound that rejects entries before the trigonometry. For
                // example, a 1000 m radius allows about 0.009 degrees.
                if (Math.abs(alertLatitude - curLatitude) > (distance * metersToDegree)) {
                    continue;
                }
                double alertLongitude = listenerC.getLongitude();
                double curLongitude = coordinates.getLongitude();
                double longeurDif = Math.abs(alertLongitude - curLongitude);
                // This handles wraparound at ±180. For 179 and -179 the direct difference is 358
                // and the wrapped one is 2, and the smaller is used.
                double longeurDif2 = Math.abs(360 - Math.abs(alertLongitude) - Math.abs(curLongitude));
                longeurDif = longeurDif < longeurDif2 ? longeurDif : longeurDif2;

                // The larger absolute latitude gives the shortest degree of longitude, so this
                // estimate never rejects a point that could be in range.
                double rayLatitude = Math.abs(alertLatitude) > Math.abs(curLatitude) ? Math.abs(alertLatitude) : Math.abs(curLatitude);
                // At 60 degrees, cos is 0.5, so 0.01 degrees of longitude is about 557 m.
                double distanceDif = Math.abs(Math.cos(Math.toRadians(rayLatitude)) * Coordinates.RADIUS) * Math.PI * 2 * (longeurDif / 360);
                if (distanceDif > distance) {
                    continue;
                }
                distanceDif = listenerC.distanceTo(coordinates);
                // Written as a negation so that a NaN distance also skips the entry.
                if (!(distanceDif <= distance)) {
                    continue;
                }
                // A matched entry is dropped from the list, and no listener is called here.
                listeners.removeElement(o);
            }
        }

    }

}
