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

	/** A failed entry of a batch brings a line of text; the tile after it still loads. */
	@Test
	public void b_tileAfterAFailedOneInABatchLoads() throws Exception {
		TileCache after = TileCache.getTile(0, 0, 17, new TemplateTileSource("Osm", "http://tile.openstreetmap.org/0/0/0.png"), 128);
		TileCache.getTile(0, 0, 17, new TemplateTileSource("Missing", "http://files.example/missing-tile.png"), 128);
		Midlet.await("the tile after the failed one", () -> after.image != null);
	}

	/** A single download that is no image leaves the tile to load again. */
	@Test
	public void b_unreadableTileIsFetchedAgain() throws Exception {
		TileCache.directLoad = false;
		TileCache.proxyMode = false;
		try {
			TileCache.getTile(0, 0, 17, new TemplateTileSource("Unreadable", "http://files.example/not-an-image.png"), 256);
			Midlet.await("a second request", () -> Midlet.count("GET http://files.example/not-an-image.png 200") > 1);
		} finally {
			TileCache.directLoad = true;
			TileCache.proxyMode = true;
		}
	}
}
