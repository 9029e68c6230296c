package app.location;

/**
 * A point given by its latitude and longitude in degrees.
 */
public class Coordinates {
    /**
     * Radius in meters of the sphere distanceTo measures on (the WGS84 equatorial radius).
     */
    static final double RADIUS = 6378137.0;
    private final double latitude;
    private final double longitude;

    Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the great-circle distance in meters to the given point.
     */
    public float distanceTo(Coordinates to) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLon = Math.toRadians(to.longitude - longitude);
        // Half the chord between the two points on the unit sphere is the sine s of half the angle
        // between them, and c is its cosine.
        double x = Math.cos(lat2) * Math.cos(dLon) - Math.cos(lat1);
        double y = Math.cos(lat2) * Math.sin(dLon);
        double z = Math.sin(lat2) - Math.sin(lat1);
        double s = Math.sqrt(x * x + y * y + z * z) / 2;
        double c = Math.sqrt(Math.max(0, 1 - s * s));
        // CLDC 1.1 has no asin: Newton steps on sin(h - half angle) = 0 find the half angle h.
        // Starting from s, four steps reach double precision.
        double h = s;
        for (int i = 0; i < 4; i++) {
            h -= (Math.sin(h) * c - Math.cos(h) * s) / (Math.cos(h) * c + Math.sin(h) * s);
        }
        return (float) (2 * h * RADIUS);
    }
}
