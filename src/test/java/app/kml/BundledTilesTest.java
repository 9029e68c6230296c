/*
 * Writes a 5 x 5 block of solid blue tiles into a cache folder at the test class path root, then
 * starts the map and checks that the view shows them at once and again after a wait, with no
 * fetcher2.php request; removeTiles deletes them afterwards.
 */
package app.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tiles bundled on the class path, at /cache/<source>_<level>/<x>_<y>.mgm, show without a request.
 */
public class BundledTilesTest {

	static File cache;

	@BeforeClass
	public static void start() throws Exception {
		// The folder sits at the class path root, so the resources /cache/... resolve to the files
		// written here.
		cache = new File(new File(BundledTilesTest.class.getResource("/").toURI()), "cache");
		File level = new File(cache, "MicrosoftMap_16");
		level.mkdirs();
		BufferedImage tile = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = tile.getGraphics();
		g.setColor(new java.awt.Color(0x3366cc));
		g.fillRect(0, 0, 128, 128);
		// The 128 px tiles around the start view's centre, 66386.5, 45090.5 at level 16.
		for (int x = 66384; x <= 66388; x++) {
			for (int y = 45088; y <= 45092; y++) {
				ImageIO.write(tile, "png", new File(level, x + "_" + y + ".mgm"));
			}
		}
		Midlet.start(null);
	}

	@AfterClass
	public static void removeTiles() {
		for (File level : cache.listFiles()) {
			for (File tile : level.listFiles()) tile.delete();
			level.delete();
		}
		cache.delete();
	}

	@Test
	public void bundledTilesShowWithoutRequest() throws Exception {
		Midlet.paint();
		assertEquals(0x3366cc, Midlet.pixel(Midlet.width / 2 + 12, Midlet.height / 2 + 12));
		assertFalse("nothing to load", Midlet.painted(" To load:.*"));
		Thread.sleep(3500);
		// The tiles reach 2.5 tiles, 320 px, on each side of the centre, so the left edge shows
		// blue on any screen up to 640 px wide.
		Midlet.paint();
		assertEquals(0x3366cc, Midlet.pixel(12, Midlet.height / 2));
		assertFalse(Midlet.requested("fetcher2.php"));
	}
}
