/*
 * Builds tile URLs by filling '!name!' placeholders in a template with the tile's bounding box,
 * indices, zoom and quad key.
 */
package app.kml;

import app.web.AppUtil;

public final class TemplateTileSource implements TileSource {
		
	public String template = "";
	public char[] quadDigits = {'0', '1', '2', '3'};
	private boolean quadEnabled = true;

	public String name = "Generic";

	public TemplateTileSource() { }
	
	public TemplateTileSource(String name, String template) { 
		this.name = name;
		this.template = template;
	}
	

	public final String tileUrl(int screenX, int screenY, int zoom, int levelOfDetail) {

		int z = 1 << zoom;

		String u = template;

		u = AppUtil.replaceFirst(u, "!bbox!", "!minlon!,!minlat!,!maxlon!,!maxlat!");

		// Tile edges in world units are the index times 2^zoom times levelOfDetail, e.g. x 3 at
		// zoom 2 with detail 1 spans 12 to 16.
		u = AppUtil.replaceFirstFloat(u, "!minlon!", MapCanvas2.xToLon((screenX    * z) * levelOfDetail));
		u = AppUtil.replaceFirstFloat(u, "!minlat!", MapCanvas2.yToLat(((screenY+1) * z) * levelOfDetail));
		u = AppUtil.replaceFirstFloat(u, "!maxlon!", MapCanvas2.xToLon(((screenX+1) * z) * levelOfDetail));
		u = AppUtil.replaceFirstFloat(u, "!maxlat!", MapCanvas2.yToLat(((screenY  ) * z) * levelOfDetail));

		u = AppUtil.replaceFirstInt(u, "!x!", screenX);
		u = AppUtil.replaceFirstInt(u, "!y!", screenY);

		// !z! counts the other way: 17 minus zoom.
		u = AppUtil.replaceFirstInt(u, "!z!", 17 - zoom);
		u = AppUtil.replaceFirstInt(u, "!zoom!", zoom);

		// A '!quad,abcd!' token sets the four quad digit characters to a, b, c and d before the
		// key is built, then the whole token is replaced; the digits stay set for later calls.
		if (template.indexOf("!quad") != -1) {
			
			// default quad digits 0,1,2,3

			int pos = template.indexOf("!quad");
			int end = template.indexOf('!', pos+1);

			// parse quad digits
			int digitsPos = template.indexOf(',', pos+1);

			if (digitsPos != -1 && digitsPos < end) {
				String digits = template.substring(digitsPos+1, end);
				System.out.println(digits);
				for (int i = 0; i < 4; i++) {
					quadDigits[i] = digits.charAt(i);
				} // for digits
			} // quad params

			String localQuadKey = TileCache.quadKey(screenX, screenY, zoom, quadDigits);

			u = AppUtil.replaceFirst(u, template.substring(pos, end+1), localQuadKey);

		} // contains !quad!

		return u;

	} // tileUrl


	public final String getName() {
		return name;
	} // getName


} // TemplateTileSource
