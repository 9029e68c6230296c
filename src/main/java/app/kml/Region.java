/*
 * A rectangle placemark with longitude edges left/right and latitude edges top/bottom, anchored at
 * its centre. updatePosition, run by the constructor, converts the corners to map coordinates;
 * draw maps those to the screen, culls, and outlines the box.
 */
package app.kml;

import javax.microedition.lcdui.Graphics;

final class Region extends Placemark {

	private int screenLeft, screenTop, screenRight, screenBottom;
	private float left, top, right, bottom;

	public Region(float left, float top, float right, float bottom) {
		super(
			  (right + left)/2.f, // longitude
			  (bottom + top)/2.f  // latitude
		);
		this.left 		= left;
		this.top 	    = top;
		this.right 	    = right;
		this.bottom 	= bottom;
		updatePosition();	
	}
	
	public final boolean updatePosition() {
		// The centre held by Placemark is updated as well, then each corner is converted on its
		// own.
		super.updatePosition();
		screenLeft 		= MapCanvas2.lonToX(left);
		screenTop  		= MapCanvas2.latToY(top);
		screenRight     = MapCanvas2.lonToX(right);
		screenBottom    = MapCanvas2.latToY(bottom);		
		return true;
	}
	
	public final void draw(Graphics g, MapCanvas2 mc) {
		
		// Returns without drawing when markerStyle is 2.
		if (markerStyle == 2) return;
		final int x = mc.toScreenX(screenRight),
				  y = mc.toScreenY(screenBottom);
		
		// Culling tests the edges, so a box is drawn when any part of it lies in the view, even
		// with its centre off screen.
		if (!(0 <= x && mc.toScreenX(screenLeft) < mc.viewWidth &&
			  0 <= y && mc.toScreenY(screenTop) < mc.viewHeight)) return;

  	   	int left   = mc.toScreenX(screenLeft),
  	   		top    = mc.toScreenY(screenTop),
  	   		right  = mc.toScreenX(screenRight),
  	   		bottom = mc.toScreenY(screenBottom);

  	   	g.setColor(0xffffff);
  	   	// A white outline, then a black one shifted one pixel right and down.
  	   	g.drawRect(left, top, right - left, bottom - top);
  	   	g.setColor(0x000000);
  	   	g.drawRect(left + 1, top + 1, right - left, bottom - top);
	}
}
