package app.location;

/**
 * Thrown when no provider or no location can be had.
 */
public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
