/*
 * Drives the running map with keys, taps and drags through the Midlet harness, then checks the
 * model's zoom level and centre, the painted texts and the stub's request log. The methods run in
 * name order against one MIDlet started once for the class, so each test starts from the state the
 * one before it left. a_zoom ends at level 16, which the pans assume, and d counts OpenStreetMap
 * fetches because c_mapType switched to that source.
 */
package app.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.menu.MenuItem;
import app.web.AppUtil;

/**
 * Zoom, pan, map type, scale bar, full screen and the soft-key menu; zoom first, from the start
 * view.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapNavigationTest {

	/**
	 * Turns screen pixels into centre units: 1 shifted left by (17 − level), so 2 at level 16,
	 * where a 20 px pan moves the centre by 40.
	 */
	static int scale() {
		return 1 << (17 - Midlet.map.zoomLevel());
	}

	@BeforeClass
	public static void start() throws Exception {
		Midlet.start(null);
		// Waits until no " To load:" text is painted and every cached tile has its image, so the
		// tests start from a fully loaded view.
		Midlet.await("the tiles", () -> !Midlet.painted(" To load:.*") && Midlet.tilesLoaded());
	}

	@Test
	public void a_zoom() throws Exception {
		int x = Midlet.map.centerX;
		Midlet.key('3');
		Midlet.paint();
		// The last rectangle drawn is the zoom box that '3' opened, and box[2] is its width: half
		// the screen.
		int[] box = Midlet.rects.get(Midlet.rects.size() - 1);
		assertEquals(Midlet.width / 2, box[2]);
		Midlet.gameKey(Canvas.RIGHT);
		Midlet.paint();
		// While the box is shown, one RIGHT key moves it 4 px right instead of panning.
		assertEquals(box[0] + 4, Midlet.rects.get(Midlet.rects.size() - 1)[0]);
		Midlet.gameKey(Canvas.FIRE);
		assertEquals(17, Midlet.map.zoomLevel());
		// FIRE zooms into the box. The centre moves by the box's 4 px shift times 2, the scale at
		// level 16, where the zoom started.
		assertEquals(x + 4 * 2, Midlet.map.centerX);
		// Level 17 is not loaded yet: the centre tile of level 16 shows, scaled twice, 4 px further right.
		Midlet.paint();
		// At double scale, 12 screen px is 6 tile px. That gives 64 + 4 + 6 = 74 across and 64 + 6
		// = 70 down.
		assertEquals(Midlet.served(MapStartTest.CENTRE_TILE, 64 + 4 + 6, 64 + 6), Midlet.pixel(Midlet.width / 2 + 12, Midlet.height / 2 + 12));
		Midlet.await("level 17", Midlet::tilesLoaded);
		Midlet.paint();
		assertFalse("nothing left to load", Midlet.painted(" To load:.*"));
		// '1' unzooms at once to 16, with no box.
		Midlet.key('1');
		assertEquals(16, Midlet.map.zoomLevel());
		Midlet.paint();
		int[] minus = Midlet.place("-");
		// Taps just below the point where "-" was last drawn. Each button tap moves the level by
		// exactly one.
		Midlet.tap(minus[0], minus[1] + 2);
		assertEquals(15, Midlet.map.zoomLevel());
		int[] plus = Midlet.place("+");
		Midlet.tap(plus[0], plus[1] + 2);
		assertEquals(16, Midlet.map.zoomLevel());
	}

	@Test
	public void b_pan() {
		int x = Midlet.map.centerX, y = Midlet.map.centerY;
		Midlet.gameKey(Canvas.RIGHT);
		// One key press pans 20 px at the current scale. UP lowers centerY.
		assertEquals(x + 20 * scale(), Midlet.map.centerX);
		Midlet.gameKey(Canvas.UP);
		assertEquals(y - 20 * scale(), Midlet.map.centerY);
		Midlet.tap(100, 150);
		// The press at (100, 150) and the drag to (110, 140) are asserted to move centerX by +10
		// px and centerY by −10 px at the current scale.
		Midlet.serially(() -> MapCanvas.instance.pointerDragged(110, 140));
		assertEquals(x + 10 * scale(), Midlet.map.centerX);
		assertEquals(y - 10 * scale(), Midlet.map.centerY);
	}

	@Test
	public void c_mapType() throws Exception {
		Display display = Display.getDisplay(AppUtil.midlet);
		// '5' opens a list of seven map types, with OpenStreetMap at index 4.
		Midlet.key('5');
		Midlet.await("the list", () -> display.getCurrent() instanceof List);
		List types = (List) display.getCurrent();
		assertEquals(7, types.size());
		assertEquals("OpenStreetMap", types.getString(4));
		types.setSelectedIndex(4, true);
		// The choice reaches the map model as the list's SELECT_COMMAND, sent on the event thread.
		Midlet.serially(() -> Midlet.map.commandAction(List.SELECT_COMMAND, types));
		Midlet.await("the map", () -> display.getCurrent() == MapCanvas.instance);
		// Level-16 requests to the new source show the switch took effect.
		Midlet.await("OpenStreetMap tiles", () -> Midlet.requested("FETCH http://tile.openstreetmap.org/16/"));
		assertTrue(Midlet.painted("OpenStreetMap"));
		// A space reopens the same List instance.
		Midlet.key(' ');
		Midlet.await("the list", () -> display.getCurrent() == types);
		types.setSelectedIndex(0, true);
		// A Cancel command of type EXIT, sent with index 0 selected, must leave OpenStreetMap in
		// place.
		Midlet.serially(() -> Midlet.map.commandAction(new Command("Cancel", Command.EXIT, 0), types));
		Midlet.await("the map", () -> display.getCurrent() == MapCanvas.instance);
		Midlet.paint();
		assertTrue(Midlet.painted("OpenStreetMap"));
	}

	@Test
	public void d_scaleBarAndFullScreen() throws Exception {
		Midlet.paint();
		// The scale bar reads like "100 m" or "2 km".
		assertTrue(Midlet.painted("[0-9]+ k?m"));
		int fetched = Midlet.count("FETCH http://tile.openstreetmap.org/");
		Midlet.key('#');
		// The first '#' hides the scale bar. A rise in the OpenStreetMap fetch count is the sign
		// that the view reloaded.
		Midlet.await("the tiles again", () -> Midlet.count("FETCH http://tile.openstreetmap.org/") > fetched);
		assertFalse(Midlet.painted("[0-9]+ k?m"));
		Midlet.key('#');
		Midlet.paint();
		assertTrue(Midlet.painted("[0-9]+ k?m"));
		int height = MapCanvas.instance.getHeight();
		int[] x = Midlet.place("X");
		// The place of "X" is read once and tapped twice. The first tap shows "Normal" and a
		// shorter canvas, and the second tap restores "FullScreen" and the original height.
		Midlet.tap(x[0], x[1] + 2);
		Midlet.paint();
		assertTrue(Midlet.painted("Normal"));
		assertTrue(MapCanvas.instance.getHeight() < height);
		Midlet.tap(x[0], x[1] + 2);
		Midlet.paint();
		assertTrue(Midlet.painted("FullScreen"));
		assertEquals(height, MapCanvas.instance.getHeight());
	}

	@Test
	public void e_softKeyMenu() {
		MenuItem one = new MenuItem("One", Command.SCREEN, 2);
		MapCanvas.instance.addCommand(one);
		MapCanvas.instance.addCommand(new MenuItem("Two", Command.SCREEN, 2));
		final Command[] chosen = new Command[1];
		// The listener records the command chosen, so the menu choice can be checked by identity.
		MapCanvas.instance.setCommandListener((c, d) -> chosen[0] = c);
		// Key code −6 opens the soft-key menu of the added commands.
		Midlet.serially(() -> MapCanvas.instance.keyPressed(-6));
		Midlet.paint();
		assertTrue(Midlet.painted("Two"));
		Midlet.serially(() -> MapCanvas.instance.keyPressed(MapCanvas.instance.getKeyCode(Canvas.DOWN)));
		// One DOWN, then FIRE, picks the command "One".
		Midlet.serially(() -> MapCanvas.instance.keyPressed(MapCanvas.instance.getKeyCode(Canvas.FIRE)));
		assertSame(one, chosen[0]);
	}

	@Test
	public void f_pressPans() {
		int x = Midlet.map.centerX;
		// keyPressed pans the same 20 px as the keyReleased used in b_pan.
		Midlet.serially(() -> MapCanvas.instance.keyPressed(MapCanvas.instance.getKeyCode(Canvas.RIGHT)));
		assertEquals(x + 20 * scale(), Midlet.map.centerX);
	}

	@Test
	public void g_dragFromButton() {
		Midlet.paint();
		int[] minus = Midlet.place("-");
		Midlet.tap(minus[0], minus[1] + 2);
		int x = Midlet.map.centerX, y = Midlet.map.centerY;
		// The drag starts on the "-" button just tapped. x, y and scale() are taken after that
		// tap's zoom change.
		Midlet.serially(() -> MapCanvas.instance.pointerDragged(minus[0] - 10, minus[1] + 12));
		assertEquals(x + 10 * scale(), Midlet.map.centerX);
		assertEquals(y - 10 * scale(), Midlet.map.centerY);
	}

	@Test
	public void h_previewZoomsAfterASecondAtLevel8() throws Exception {
		while (Midlet.map.zoomLevel() > 8) Midlet.key('1');
		// '3' is sent without FIRE, yet level 9 must be reached within await's 15 s.
		Midlet.key('3');
		Midlet.await("level 9", () -> Midlet.map.zoomLevel() == 9);
	}
}
