package app.location;

/**
 * A fix: where it was taken and how good it is.
 */
public class Location {
    private final QualifiedCoordinates coordinates;
    private final int quality;

    /**
     * @param quality the fix quality, as in the NMEA GGA sentence: 0 is no fix, 1 a GPS fix,
     *                2 a differential GPS fix, higher is better
     */
    Location(QualifiedCoordinates coordinates, int quality) {
        this.coordinates = coordinates;
        this.quality = quality;
    }

    /**
     * Returns an invalid location, of quality 0 and without coordinates.
     */
    public static Location empty() {
        return new Location(null, 0);
    }

    /**
     * A location is valid when it has a fix, that is a quality above 0.
     */
    public boolean isValid() {
        return quality > 0;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * Returns the coordinates, null for an empty location.
     */
    public QualifiedCoordinates getCoordinates() {
        return coordinates;
    }
}
