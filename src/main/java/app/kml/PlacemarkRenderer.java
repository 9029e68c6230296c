/*
 * Draws a placemark's marker and its detail balloon, turning world coordinates into screen pixels
 * from the canvas center, offset and zoom level. The shared DEFAULT instance copies style, colors,
 * image and size from each placemark before drawing, so one renderer serves many placemarks. Any
 * other instance keeps its own settings and loads its own image on a thread running its run().
 * drawBalloon redraws the marker in red when the placemark has no text.
 */
package app.kml;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.web.AppUtil;
import app.web.HttpFetcher;
import app.web.ImageCache;

public final class PlacemarkRenderer implements Runnable {

	public int style = 0;
	public int color = 0xff8080;
	private int textColor = 0xffffff;

	private int width   = 90;
	private int height  = 80;

	public String imageUrl = null;
	private Image image = null;
	private int imageOffsetX = 0;
	private int imageOffsetY = 0;

	// Aux size consts

	private int tailHeight = 15;
	private int anchorOffset = 30;

	private Layer layer = null;

	/**
	 * Shared renderer whose fields are overwritten from the placemark at the start of each draw
	 * call.
	 */
	public static PlacemarkRenderer DEFAULT = new PlacemarkRenderer();

	/**
	 * Per-instance count, unlike the static one in Placemark.
	 */
	private int loadingCount = 0;

	public final void drawMarker (Graphics g, Placemark model, MapCanvas2 canvas) {

		if (this == DEFAULT) {
			style = model.markerStyle;
			color = model.balloonColor;
			textColor = model.textColor;
			imageUrl = model.imageUrl;
			image = model.image;
			width    = model.balloonWidth;
			height   = model.balloonHeight;
		}

		// Style 2 draws no marker and starts no image load.
		if (style == 2) {
			return;
		}

		// Download the image
		if (image == null && imageUrl != null) {
			// A custom renderer starts a loader thread on every draw while its image is missing;
			// DEFAULT uses the placemark's loading flag to keep to one loader per placemark at a
			// time.
			if (this != DEFAULT) {
				new Thread(this).start();
			} else if (this == DEFAULT && !model.loading) {
				model.loading = true;
				new Thread(model).start();
			}
		}

		// World units per pixel are 2 to the (17 - zoom level); e.g. at zoom 15 a placemark 400
		// units right of center lands 100 pixels right of the view's middle.
		int zoomNorm = 17 - (canvas.zoomLevel());

		int sx = canvas.offsetX + (canvas.viewWidth / 2)  + ((model.screenX - canvas.centerX) / (1 << zoomNorm));
		int sy = canvas.offsetY + (canvas.viewHeight / 2) + ((model.screenY - canvas.centerY) / (1 << zoomNorm));

		// Only draw when on screen
		if (sx > -width && sy > -height && sx < canvas.viewWidth + canvas.offsetX && sy < canvas.viewHeight + canvas.offsetY) {

			if (image == null) {

				g.setColor(color);

				switch (style) {
				// Style 3: a diamond of two filled triangles, outlined in black.
				case 3:
					g.fillTriangle(sx - 5, sy, sx, sy - 5, sx, sy + 5);
					g.fillTriangle(sx + 5, sy, sx, sy - 5, sx, sy + 5);

					g.setColor(0x000000); // draw border
					g.drawLine(sx - 5, sy, sx, sy - 5);
					g.drawLine(sx, sy - 5, sx + 5, sy);
					g.drawLine(sx + 5, sy, sx, sy + 5);
					g.drawLine(sx, sy + 5, sx - 5, sy);
					break;

				// Style 1: a small circle on a stick rising up and right from the point.
				case 1:
					g.fillArc(sx + 9, sy - 16, 8, 8, 0, 360);
					g.setColor(0x000000);
					g.drawLine(sx, sy, sx + 10, sy - 10);
					g.drawArc(sx + 9, sy - 16, 8, 8, 0, 360);
					break;

				case 4:
					g.fillArc(sx - 5, sy - 5, 10, 10, 0, 360);
					g.setColor(0x000000);
					g.drawArc(sx - 5, sy - 5, 10, 10, 0, 360);
					return;

				case 5:
				default:

					// With style 0 and no icon, the bundled neutral pin is loaded and the style
					// becomes 5; on DEFAULT these values last only until the next draw copies from
					// the placemark again.
					if (style == 0 && imageUrl == null && image == null) {

						// Default marker - use icon from icon set

						imageUrl = "/pin_neutral.png";
						style = 5;
						image = ImageCache.load(imageUrl);
						imageOffsetX = -3;
						imageOffsetY =  5;

					} // use default marker

					// If no image could be loaded, a pin is drawn instead: a round head above and
					// right of the point, joined to it by a triangle.
					if (image == null) {

						g.fillRoundRect(sx + 5, sy - 25, 12, 12, 9, 9);

						g.setColor(0x000000);
						g.drawRoundRect(sx + 5, sy - 25, 12, 12, 9, 9);
						g.setColor(color);

						g.fillTriangle(sx, sy, sx + 11, sy - 13, sx + 6, sy - 17);
						g.setColor(0x000000);
						g.drawLine(sx, sy, sx + 11, sy - 13);
						g.drawLine(sx, sy, sx + 6, sy - 17);

					} else {

						// Draw a custom marker image
						g.setColor(color);
						g.drawImage(image, sx + imageOffsetX, sy + imageOffsetY, Graphics.BOTTOM | Graphics.LEFT);
						g.fillArc(sx + imageOffsetX + 4, sy + imageOffsetY - 29, 14, 14, 0, 360);
					}

					break;

				} // switch style

			} else {
				// Draw a custom marker image

				if (style != 5) {
					// Styles other than 5 frame the image on a rounded box in textColor, 10 pixels
					// above the point, with a pointer triangle down to it.
					g.setColor(textColor);
					g.fillRoundRect(sx - (image.getWidth() / 2) - 2, sy - 10 - (image.getHeight() + 2), image.getWidth() + 4, image.getHeight() + 4, 6, 6);
					g.fillTriangle(sx, sy, sx + 11, sy - 13, sx + 6, sy - 17);
					g.drawImage(image, sx - (image.getWidth() / 2), sy - 10, Graphics.BOTTOM | Graphics.LEFT );
				} else {
					// Style 5 draws the image alone, its bottom-left corner at the point plus the
					// setImage offsets.
					g.drawImage(image, sx + imageOffsetX, sy + imageOffsetY, Graphics.BOTTOM | Graphics.LEFT);
				}

			} // draw custom marker

		} // marker visible

	} // drawMarker
	
	
	/**
	 * The box is width by height, its left edge anchorOffset left of the point and its bottom
	 * tailHeight above it; e.g. at point (100,200), size 90x80, tail 15 and anchor 30 it spans x
	 * 70 to 160 and y 105 to 185, with text from (74,107).
	 */
	public final void drawBalloon(Graphics g, Placemark model, MapCanvas2 canvas) {

		if (this == DEFAULT) {

			style = model.markerStyle;
			color = model.balloonColor;
			textColor = model.textColor;
			imageUrl = model.imageUrl;
			image = model.image;
			width    = model.balloonWidth;
			height   = model.balloonHeight;

		}

		int zoomNorm = 17 - (canvas.zoomLevel());

		int sx = canvas.offsetX + (canvas.viewWidth / 2)  + ((model.screenX - canvas.centerX) / (1 << zoomNorm));
		int sy = canvas.offsetY + (canvas.viewHeight / 2) + ((model.screenY - canvas.centerY) / (1 << zoomNorm));
		
		g.setColor(0xffffff);

		// Pin tail
		int tailh = this.tailHeight;

		// Text box

		// draw description, address

		g.setFont(AppUtil.font);

		int lineHeight = g.getFont().getHeight();
		int anchorWidth = this.anchorOffset;

		if(!(model.description.equals("") && model.address.equals("") && model.name.equals(""))) {

			// make a thumbnail

			Image thumbnail = null;

			if (model.descriptionImageUrl == null) {
				// The image source is taken from the description before the description is
				// replaced by its stripped form below.
				model.descriptionImageUrl = AppUtil.extractImgSrc(model.description);
			}

			if (model.descriptionImageUrl != null) {

				// Asks an image proxy for a 30-pixel-wide PNG; a null result leaves the text
				// starting at the top of the box.
				thumbnail = ImageCache.loadImage("http://img.example/mob/img.php?out=png&sizex=30&url=" + AppUtil.encodeUrl(model.descriptionImageUrl), null, true);

			}
			model.description = AppUtil.stripHtml(model.description);
			model.address = AppUtil.stripHtml(model.address);
			String info = model.name + '\n' + model.description + '\n' + model.address;

			g.fillRoundRect(sx - anchorWidth, sy - (height + tailh), width, height, 10, 10);
			g.fillTriangle(sx + 8, sy - 8, sx + 10, sy - tailh, sx + 15, sy - tailh);
			g.setColor(0x000000);
			g.drawRoundRect(sx - anchorWidth, sy - (height + tailh), width, height, 10, 10);
			g.drawLine(sx + 8, sy - 8, sx + 10, sy - tailh);
			g.drawLine(sx + 8, sy - 8, sx + 15, sy - tailh);

			int textX = sx - anchorWidth + 4;
			int textY = sy - (tailh + height) + 2;

			if (thumbnail != null) {
				g.drawImage(thumbnail, textX, textY, Graphics.TOP | Graphics.LEFT);
				textY += thumbnail.getHeight();
			}

			int textWidth = width - 8;

			String s;
			Font font = g.getFont();

			do {

				info = info.trim();

				int pos = (info.indexOf('\n') != -1) ? info.indexOf('\n') : info.length();

				// Wrap long lines

				if (font.substringWidth(info, 0, pos) > textWidth) {

					// Counts the characters whose prefix stays narrower than the box, then steps
					// back to a space, line break, hyphen or period; e.g. 'Hello world' fitting 8
					// characters steps back from 'r' to the space at 5, draws 'Hello' and leaves '
					// world', which is trimmed on the next pass. With no such character, the line
					// is cut one character short of the fit.
					int fit = 0;

					while (fit+1 < info.length() && font.substringWidth(info, 0, fit+1) < textWidth) {
						fit++;
					}

					pos = fit - 1;

					// step back until space or line-break found

					while (true) {
						char c = info.charAt(fit--);
						if (c == '\n' || c == ' ' || c == '-' || c == '.' || fit <= 0) {
							break;
						}
					}

					if (fit != 0) pos = fit + 1;

				}

				s = info.substring(0, pos);
				g.drawString(s, textX, textY, Graphics.TOP | Graphics.LEFT);
				info = info.substring(pos);
				textY += lineHeight;

			} while (info.length() > 0 && (textY + lineHeight) < sy - tailh);

			// Cover the pin joint
			g.setColor(0xffffff);
			// Paints over the black outline where the tail meets the box, so the two read as one
			// shape.
			g.drawLine(sx + 10, sy - tailh, sx + 15, sy - tailh);

		} else {
			// no description

			if (image != null) {
				// With no text, the marker is redrawn in red: its frame color when there is an
				// image, its fill otherwise. Placemark and renderer are both switched and then
				// restored, because DEFAULT copies the colors from the placemark inside
				// drawMarker.
				tailh = image.getHeight() - imageOffsetY;
				int tc = textColor, modelTc = model.textColor;
				model.textColor = textColor = 0xff0000;
				drawMarker(g, model, canvas);
				model.textColor = modelTc;
				textColor = tc;
			} else {
				int tmp = this.color, modelColor = model.balloonColor;
				model.balloonColor = this.color = 0xff0000;
				drawMarker(g, model, canvas);
				model.balloonColor = modelColor;
				this.color = tmp;
			}
		} // have description

		// The tail height chosen here carries over to later balloons from this renderer.
		tailHeight = tailh;

	}	// drawBalloon


	public static PlacemarkRenderer create() {
		return new PlacemarkRenderer();
	}


	/**
	 * Style 5 makes drawMarker draw this image at these offsets.
	 */
	public final void setImage(Image image, int offsetX, int offsetY) {
		style = 5;
		this.image = image;
		imageOffsetX = offsetX;
		imageOffsetY = offsetY;
	} // setImage


	private synchronized int getLoadCount() {
		return loadingCount;
	}
	
	/**
	 * Takes a slot when fewer than three loads run, and returns the count before taking it; a
	 * count above 2 means no slot was taken.
	 */
	private synchronized int beginLoad() {
		return loadingCount > 2 ? loadingCount : loadingCount++;
	}
	
	private synchronized int endLoad() {
		return loadingCount--;
	}

	/**
	 * Same slot-limited load as Placemark.run, but into this renderer's own image, with a count
	 * shared only among this renderer's threads.
	 */
	public final void run() {

		try {

			if (imageUrl != null && image == null) {

				// wait for a free load slot
				while (beginLoad() > 2) {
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

				endLoad();

			} // if imageUrl != null

		} catch (Exception ex) {

			ex.printStackTrace();
			endLoad();
			imageUrl = null; // failed - do not retry

		}

	}


} // PlacemarkRenderer
