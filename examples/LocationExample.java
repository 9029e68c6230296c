import app.location.Location;
import app.location.LocationException;
import app.location.LocationProvider;

/**
 * Prints the fixes the configured LocationProvider gives for five seconds. With
 * examples/nmea on the class path, its OpenLAPI-mode.txt selects the NMEA simulator.
 */
public class LocationExample {

    public static void main(String[] args) throws Exception {
        LocationProvider provider = LocationProvider.getProvider(null);
        Location last = null;
        try {
            // Fixes come one a second: ask five times a second and print each new one.
            for (int i = 0; i < 25; i++) {
                Location location = provider.getLocation(5);
                if (location != last) {
                    last = location;
                    System.out.println(location.getCoordinates().getLatitude() + ", "
                            + location.getCoordinates().getLongitude());
                }
                Thread.sleep(200);
            }
        } catch (LocationException e) {
            System.out.println(e.getMessage());
        }
    }
}
