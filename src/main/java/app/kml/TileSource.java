/*
 * Builds tile image URLs from tile indices and zoom, and names each provider.
 */
package app.kml;

public interface TileSource {
	public String tileUrl (int screenX, int screenY, int zoom, int levelOfDetail);
	public String getName();
}
