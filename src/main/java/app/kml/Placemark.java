/*
 * Map point with text details and an optional marker icon; its projected world position comes from
 * MapCanvas2. Drawing is handed to a PlacemarkRenderer. The shared default renderer starts a
 * thread on the placemark itself, and run() loads the icon from a resource or over HTTP, with at
 * most three loads at once across all placemarks. parse and serialize convert to and from a
 * 'key:value!key:value' string.
 */
package app.kml;

import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.web.AppUtil;
import app.web.HttpFetcher;
import app.web.ImageCache;

public class Placemark implements Runnable {

	public float lon, lat;
	public int screenX;
	public int screenY;

	/**
	 * Balloon size, put back to the static defaults by each updatePosition call.
	 */
	int balloonWidth  = 90;
	int balloonHeight = 80;

	public static int defaultBalloonWidth = 90;
	public static int defaultBalloonHeight = 80;

	public String name = "";
	public String description = "";
	public String phone = null;
	public String address = "";
	public String imageUrl = null;
	public Image image = null;
	public String descriptionImageUrl = null;

	public Layer layer = null;

	private int zoom = 1;
	private boolean satellite = false;

	public int balloonColor = 0xff8080;
	public int textColor = 0xffffff;

	public int markerStyle = 0;

	/**
	 * Loads in progress across all placemarks, read and changed only through the synchronized
	 * methods below.
	 */
	private static int loadingCount = 0;

	/**
	 * Set by the default renderer as it starts a loader thread and cleared when run() ends, so it
	 * does not start a second loader thread for this placemark.
	 */
	boolean loading = false;

	public PlacemarkRenderer renderer = PlacemarkRenderer.DEFAULT;

	private static PlacemarkRenderer defaultRenderer = PlacemarkRenderer.DEFAULT;


	Hashtable attributes = null;


	public Placemark() {
		renderer = defaultRenderer;
	}

	public Placemark(float lon, float lat) {
		this.lon = lon;
		this.lat = lat;
		updatePosition();
	}

	/**
	 * Pixel differences are divided by 2 to the zoomLevel and truncated, e.g. a screenX 300 away
	 * at zoomLevel 2 counts as 75; the result is the truncated straight-line length.
	 */
	public final int screenDistance(int px, int py, int zoomLevel) {

		long dx = (screenX - px) / (1 << zoomLevel);
		long dy = (screenY - py) / (1 << zoomLevel);

		return (int) Math.sqrt((float) (dx * dx + dy * dy));

	} // screenDistance


	public void draw (Graphics g, MapCanvas2 canvas) {

		if (renderer != null) {
			renderer.drawMarker(g, this, canvas);
		}

	} // draw


	public final void setLayer(Layer layer) {
		this.layer = layer;
	} // setLayer


	public final void drawDetail(Graphics g, MapCanvas2 canvas) {

		if (renderer != null) {
			renderer.drawBalloon(g, this, canvas);
		}

	} // drawDetail


	/**
	 * Projects lon and lat to world coordinates and resets the balloon size; always returns true.
	 */
	public boolean updatePosition() {
		
		screenX = MapCanvas2.lonToX(lon);
		screenY = MapCanvas2.latToY(lat);
		
		balloonWidth  = defaultBalloonWidth;
		balloonHeight = defaultBalloonHeight;		

		return true;

	} // updatePosition
	
	
	/**
	 * Reads 'key:value' pairs split by '!', e.g. 'name:Cafe!lon:1.5' sets name to Cafe and lon to
	 * 1.5, and ends when no colon is left. Unknown keys are skipped; a bad number or any other
	 * exception yields null instead of a placemark.
	 */
	public static Placemark parse(String s) {

		Placemark pm = new Placemark(0, 0);

		try {

			int p = 0;

			while(true) {

				int q = s.indexOf('!', p+1); // start search at the position after the previous occurrence
				int colonPos = s.indexOf(':', p+1);

				if(q==-1) q = s.length();
				if(colonPos==-1) {
					// The position is projected only here, after lon and lat have been read.
					pm.updatePosition();
					return pm;
				}

				String key = s.substring(p, colonPos);
				String val = s.substring(colonPos+1, q);

				if (key.equals("name")) {
					pm.name = val;
				} else if (key.equals("lon")) {
					pm.lon = Float.parseFloat(val);
				} else if (key.equals("lat")) {
					pm.lat = Float.parseFloat(val);
				} else if (key.equals("phone")) {
					pm.phone = val;
				} else if (key.equals("desc")) {
					pm.description = val;
				} else if (key.equals("adr")) {
					pm.address = val;
				} else if (key.equals("zoom")) {
					pm.zoom = Integer.parseInt(val);
				} else if (key.equals("sat")) {
					pm.satellite = val.equals("true");
				}

				p = q+1;

			} // while

		} catch (Exception ex) {

			// malformed entry

		}

		return null;

	} // parse


	/**
	 * Known keys fill the fields ('ima' is the description image, 'tel' the phone) and must carry
	 * String values; any other key goes into a table made on first use.
	 */
	public final void setAttribute (String key, Object value) {

		if (key.equals("description")) {
			description = (String) value;
		} else if (key.equals("address")) {
			address = (String) value;
		} else if (key.equals("name")) {
			name = (String) value;
		} else if (key.equals("ima")) {
			descriptionImageUrl = (String) value;
		} else if (key.equals("tel")) {
			phone = (String) value;
		} else {
			if (attributes == null) {
				attributes = new Hashtable();
			}
			attributes.put(key, value);
		}

	} // setAttribute


	/**
	 * Writes the keys parse reads, in the same 'key:value!' form.
	 */
	public final String serialize() {

		return "name:" + name +
		"!lon:" + lon +
		"!lat:" + lat +
		"!desc:" + description +
		"!adr:" + address +
		"!phone:" + phone +
		"!zoom:" + zoom +
		"!sat:" + satellite;

	} // serialize


	/**
	 * Matches on name and projected position, not on lon and lat.
	 */
	public boolean equals(Object o) {

		if (o == null) return false;

		Placemark p = (Placemark) o;

		if(name.equals(p.name) && screenX == p.screenX && screenY == p.screenY) {
			return true;
		}

		return false;

	} // equals


	private static synchronized int getLoadingCount() {
		return loadingCount;
	}
	
	/**
	 * Takes a slot when fewer than three loads run, and returns the count before taking it; a
	 * count above 2 means no slot was taken.
	 */
	private static synchronized int acquireLoadSlot() {
		return loadingCount > 2 ? loadingCount : loadingCount++;
	}
	
	private static synchronized int releaseLoadSlot() {
		return loadingCount--;
	}

	/**
	 * Waits in 500 ms steps for one of three slots. A non-OK HTTP reply or any exception clears
	 * imageUrl, so no further loader starts. Images wider than 40 pixels are shrunk to a 40-pixel
	 * thumbnail.
	 */
	public void run() {

		loading = true;
		try {

			if (imageUrl != null && image == null) {

				// wait for a free load slot
				while (acquireLoadSlot() > 2) {
					Thread.sleep(500);
				}

				if (!imageUrl.startsWith("http://")) {
					image = ImageCache.load(imageUrl);

				} else {

					HttpConnection conn = HttpFetcher.open(imageUrl);
					if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
						imageUrl = null;
					} else {
						image = AppUtil.loadImage(conn.openInputStream());
						if (image.getWidth() > 40) {
							image = AppUtil.createThumbnail(null, 0, 0, image, 40);
						}
					}
					conn.close();
				}
				
				releaseLoadSlot();

			} // if imageUrl != null

		} catch (Exception ex) {

			ex.printStackTrace();
			releaseLoadSlot();
			imageUrl = null; // failed - do not retry

		} // catch
		
		loading = false;

	} // run


} // Placemark
