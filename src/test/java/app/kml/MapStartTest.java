package app.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.web.AppUtil;

/**
 * The start screen, its tiles and Exit, in that order: Exit ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapStartTest {

	/** Bing's quadkey of tile 33193, 22545 at level 16, where 2.34 E 48.86 N lies. */
	static final String CENTRE_TILE = "http://r0.ortho.tiles.virtualearth.net/tiles/r1202200110121003.png?g=1";

	@BeforeClass
	public static void start() throws Exception {
		Midlet.start(null);
	}

	@Test
	public void a_tilesLoadInOneBatch() throws Exception {
		Midlet.paint();
		Midlet.paint();
		assertTrue(Midlet.texts.toString(), Midlet.painted(" To load:9"));
		assertTrue(Midlet.painted("0 Kb"));
		Midlet.await("the tiles", () -> !Midlet.painted(" To load:.*") && Midlet.tilesLoaded());
		assertEquals(1, Midlet.count("POST http://mob.mapproxy.example/mob/fetcher2.php 200"));
		assertTrue(Midlet.painted("[1-9][0-9]* Kb"));
		// The view centre shows pixel 64, 64 of the centre tile; 5 px down-right clears the crosshair.
		assertEquals(Midlet.served(CENTRE_TILE, 69, 69), Midlet.pixel(Midlet.width / 2 + 5, Midlet.height / 2 + 5));
	}

	@Test
	public void b_startScreen() throws Exception {
		Midlet.paint();
		for (String quadKey : new String[] {"1202200110121000", "1202200110121001", "1202200110121002", "1202200110121003"}) {
			assertTrue(quadKey, Midlet.requested("FETCH http://r0.ortho.tiles.virtualearth.net/tiles/r" + quadKey));
		}
		assertEquals(0xff0000, Midlet.pixel(Midlet.width / 2 - 10, Midlet.height / 2));
		for (String text : new String[] {"Use 1 and 3 to zoom/unzoom", "MicrosoftMap", "100 m", "X", "\\+", "-", "M", ">", "Exit"}) {
			assertTrue(text, Midlet.painted(text));
		}
	}

	@Test
	public void c_exitKeyEndsTheMidlet() {
		assertNotNull(MIDletBridge.getMIDletContext(AppUtil.midlet));
		MapCanvas.instance.keyPressed(-6);
		assertNull(MIDletBridge.getMIDletContext(AppUtil.midlet));
	}
}
