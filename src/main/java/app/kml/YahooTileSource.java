/*
 * Builds URLs for a hosted map or aerial tile service; y is flipped, e.g. at zoom 15 it becomes 1
 * - screenY, and z is zoom plus one.
 */
package app.kml;

final class YahooTileSource implements TileSource {
			
	public String name = "YahooMap";
	public boolean aerial = false;

	public final String tileUrl(int screenX, int screenY, int zoom, int levelOfDetail) {
		
		return
		((aerial) ? "http://aerial.maps.yimg.com/tile?v=1.4&t=a"
				: "http://png.maps.yimg.com/png?v=3.1.0")
		+ "&x=" + screenX
		+ "&y=" + (((1 << 17 - zoom) >> 1) - 1 - screenY)
		+ "&z=" + (zoom + 1);
	} // tileUrl
	
	
	public final String getName() {
		return name;
	} // getName
	
} // YahooTileSource
