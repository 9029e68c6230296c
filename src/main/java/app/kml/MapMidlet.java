package app.kml;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import app.menu.MenuItem;
import app.web.AppUtil;

/**
 * The map MIDlet: opens the map screen, with the KML layer named by the KML-URL attribute of its
 * JAD, and an Exit command on the soft-key menu.
 */
public final class MapMidlet extends MIDlet implements CommandListener {

	private MenuItem exit = new MenuItem("Exit", Command.EXIT, 2);

	protected void startApp() {
		// startApp runs again when the MIDlet resumes: the map is already there.
		if (AppUtil.midlet == this) return;
		AppUtil.init(this);
		MapCanvas2 map = new MapCanvas2();
		map.updateTileCache(false);
		String kmlUrl = getAppProperty("KML-URL");
		if (kmlUrl != null) {
			map.addLayer(new KmlTrackLoader(kmlUrl));
		}
		MapCanvas.instance.addCommand(exit);
		MapCanvas.instance.setCommandListener(this);
		AppUtil.display.setCurrent(MapCanvas.instance);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			notifyDestroyed();
		}
	}
}
