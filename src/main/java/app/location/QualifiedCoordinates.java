package app.location;

/**
 * Coordinates with their horizontal accuracy.
 */
public class QualifiedCoordinates extends Coordinates {
    private final float accuracy;

    /**
     * @param accuracy horizontal accuracy in meters, Float.NaN when unknown
     */
    QualifiedCoordinates(double latitude, double longitude, float accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    /**
     * Returns the horizontal accuracy in meters, or Float.NaN when it is unknown.
     */
    public float getAccuracy() {
        return accuracy;
    }
}
