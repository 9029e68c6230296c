package app.kml;

/**
 * Owner of placemarks; MapCanvas2 marks the placemarks it draws with itself.
 */
public interface Layer {
}
