package app.location;

/**
 * Registered with LocationProvider.addProximityAlert.
 */
public interface ProximityListener {
}
