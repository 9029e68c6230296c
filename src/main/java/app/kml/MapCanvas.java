/*
 * Full-screen game canvas that shows one map component and routes painting and input to it. A Menu
 * drawn over the component sees key and pointer presses first and swallows the ones it handles,
 * and the rest reach the component. Commands go into that Menu while it exists. Adding or removing
 * any other command drops the Menu, and from then on commands and the listener go to the canvas's
 * own handling until rebuildCommandHandler makes a fresh Menu.
 */
package app.kml;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.menu.Menu;
import app.menu.MenuItem;

public final class MapCanvas extends GameCanvas {
	
	private Component model;

	private Menu	commandHandler;

	/**
	 * Shared canvas, built with no component, so setModel must be given one before the canvas
	 * paints or takes input.
	 */
	public static MapCanvas instance = new MapCanvas(null);

	
	private MapCanvas (Component model) {		
	
		super(false);

		setFullScreenMode(true);
		commandHandler = new Menu(this);
		setModel(null);
		
	} // MapCanvas
	
	
	/**
	 * Null is ignored; otherwise the component's origin is reset, it is sized to the whole canvas
	 * and this canvas is stored in it before a repaint.
	 */
	public final void setModel(Component model) {
	
		if(model == null) return;

		this.model = model;
		this.model.originX = 0;
		this.model.originY = 0;

		this.model.width  = getWidth();
		this.model.height = getHeight();
		this.model.canvas = this;

		repaint();

	} // setModel
	

	public final void paint (Graphics g) {

		model.paint(g);

		// The menu paints after the component, so it lies on top.
		if (commandHandler != null) {
			commandHandler.paint(g);
		}

	} // paint
	


	public final void keyPressed (int keyCode) {

		if (commandHandler != null) {
			// Presses go to the menu first; a key the menu does not handle goes to the model.
			if (commandHandler.keyPressed(keyCode, getGameAction(keyCode))) {
				return;
			}
		}

		model.keyPressed(keyCode);
	} // keyPressed
	

	public final void keyReleased (int keyCode) {
		model.keyReleased(keyCode);
	} // keyReleased
	
	/**
	 * Auto-repeat counts as a fresh press, but the menu never sees it.
	 */
	public final void keyRepeated (int keyCode) {
		model.keyPressed(keyCode);
	} // keyRepeated	
	
	public final void pointerPressed (int x, int y) {

		if (commandHandler != null) {
			if (commandHandler.pointerPressed(x, y)) {
				return;
			}
		}

		model.pointerPressed(x, y);
	} // pointerPressed

	public final void pointerDragged (int x, int y) {
		model.pointerReleased(x, y);
	} // pointerDragged

	
	// //////////////////////////////////////////////////////////////////////
	// Command Handler


	public final void rebuildCommandHandler() {

		commandHandler = new Menu(this);

	} // rebuildCommandHandler


	public final void addCommand (Command cmd) {

		if(cmd instanceof MenuItem && commandHandler!=null) {
			commandHandler.addCommand((MenuItem) cmd);
		} else {
			// Once the Menu is dropped, later MenuItems also go to the platform.
			commandHandler = null;
			super.addCommand(cmd);
		}

	} // addCommand


	public final void removeCommand (Command cmd) {

		if(cmd instanceof MenuItem && commandHandler != null) {
			commandHandler.removeCommand((MenuItem) cmd);
		} else {
			commandHandler = null;
			super.removeCommand(cmd);
		}

	} // removeCommand


	public final void setCommandListener (CommandListener clr) {

		if(commandHandler != null) {
			commandHandler.setCommandListener(clr);
		} else {
			super.setCommandListener(clr);
		}

	} // setCommandListener


} // MapCanvas
