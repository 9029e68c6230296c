/*
 * Base for screen parts: empty paint, key and pointer hooks to override, a 100 by 100 default
 * size, and helpers that go through the canvas.
 */
package app.kml;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Component {

	protected int originX = 0, originY = 0, width = 100, height = 100;
	/**
	 * Read from MapCanvas.instance once, when each component is constructed.
	 */
	public Canvas canvas = MapCanvas.instance;

	public void paint(Graphics g) {
	}

	public void keyPressed(int keyCode) {
	}

    public void keyReleased(int keyCode) {
    }

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int toGameAction(int keyCode) {
		return canvas.getGameAction(keyCode);
	}

	public void requestRepaint() {
		canvas.repaint();
	}
}
