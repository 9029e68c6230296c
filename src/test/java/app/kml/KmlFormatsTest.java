package app.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.web.AppUtil;

/**
 * A GPX layer named in the JAD, then GeoRSS, Flickr, network-link and failing layers added the way
 * the MIDlet adds its own. The view starts at 2.33597 E 48.86020 N.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KmlFormatsTest {

	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("http://layers.example/track.gpx");
		Midlet.awaitPlacemark("Bench");
	}

	@Test
	public void a_gpxWaypointsAndTrack() throws Exception {
		Midlet.paint();
		// The track's second leg runs south at 2.3375 E, 71 px right of the centre.
		assertEquals(0xff0000, Midlet.pixel(Midlet.width / 2 + 71, Midlet.height / 2));
		Midlet.tapOn(Midlet.placemark("Bench"));
		Midlet.paint();
		assertTrue(Midlet.painted("Bench"));
	}

	@Test
	public void b_markerImagesLoadReduced() throws Exception {
		Midlet.addLayer("http://layers.example/flickr.xml");
		// marker.png is 80 x 60 and the photo 75 x 75: both are drawn 40 px wide.
		Midlet.await("the marker images", () -> Midlet.paintedImage(40, 30) && Midlet.paintedImage(40, 40));
		assertTrue(Midlet.requested("GET http://files.example/marker.png 200"));
		assertTrue(Midlet.requested("GET http://farm1.static.flickr.com/7/42_abc_s.jpg 200"));
	}

	@Test
	public void c_geoRssBalloon() throws Exception {
		Midlet.addLayer("http://layers.example/news.rss");
		Midlet.awaitPlacemark("Market");
		Midlet.tapOn(Midlet.placemark("Market"));
		Midlet.await("the thumbnail", () -> Midlet.paintedImage(30, 20));
		assertTrue(Midlet.painted("Market") && Midlet.painted("Fresh bread"));
		assertTrue(Midlet.requested("GET http://img.example/mob/img.php?out=png&sizex=30&url=http%3a%2f%2ffiles.example%2fphoto.png 200"));
	}

	@Test
	public void c_geoRssLine() throws Exception {
		// The feed's second item: a georss:line north along 2.3370 E, from 48.8605 to 48.8611 N.
		Midlet.tap(Midlet.width - 10, Midlet.height / 2);
		Midlet.paint();
		int x = Midlet.map.toScreenX(MapCanvas2.lonToX(2.337f)), y = Midlet.map.toScreenY(MapCanvas2.latToY(48.8608f));
		assertTrue(Midlet.pixel(x - 1, y) == 0xff0000 || Midlet.pixel(x, y) == 0xff0000 || Midlet.pixel(x + 1, y) == 0xff0000);
		// It follows the Market point item, and makes no placemark of its own.
		assertNull(Midlet.placemark("Works"));
	}

	@Test
	public void d_networkLinkReloadsOnStop() throws Exception {
		Midlet.addLayer("http://layers.example/network.kml");
		Midlet.awaitPlacemark("Linked");
		Midlet.tapOn(Midlet.placemark("Linked"));
		Midlet.paint();
		assertTrue(Midlet.painted("Linked"));
		Midlet.gameKey(Canvas.LEFT);
		Midlet.await("the reload", () -> Midlet.count("linked.kml?BBOX=2") > 1);
		String reload = null;
		for (String line : Midlet.stubLog) {
			if (line.contains("linked.kml?BBOX=2")) reload = line;
		}
		Matcher m = Pattern.compile(".*BBOX=([-0-9.]+),([-0-9.]+),([-0-9.]+),([-0-9.]+) 200").matcher(reload);
		assertTrue(reload, m.matches());
		float lon = MapCanvas2.xToLon(Midlet.map.centerX), lat = 48.8602f;
		assertTrue(Float.parseFloat(m.group(1)) < lon && lon < Float.parseFloat(m.group(3)));
		assertTrue(Float.parseFloat(m.group(2)) < lat && lat < Float.parseFloat(m.group(4)));
	}

	@Test
	public void e_failingLayerIsReported() throws Exception {
		Midlet.addLayer("http://layers.example/missing.kml");
		Midlet.await("the error", () -> Midlet.printed.indexOf("Error 404 while accessing the URL http://layers.example/missing.kml") != -1);
		int x = Midlet.map.centerX;
		Midlet.gameKey(Canvas.RIGHT);
		assertTrue(Midlet.map.centerX > x);
		Midlet.paint();
		assertTrue(Midlet.painted("MicrosoftMap"));
	}

	@Test
	public void f_brokenImageStreamGivesNull() throws Exception {
		InputStream broken = new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		};
		// The first failure turns on the copying mode; the second fails while copying.
		assertNull(AppUtil.loadImage(broken));
		assertNull(AppUtil.loadImage(broken));
	}

	@Test
	public void g_networkLinkSendsTheView() throws Exception {
		// The linked file's first load carries the view too: no placeholder reaches the server.
		assertFalse(Midlet.requested("BBOX=!"));
	}

	@Test
	public void h_gpxSegments() throws Exception {
		Midlet.addLayer("http://layers.example/segments.gpx");
		KmlTrackLoader gpx = (KmlTrackLoader) Midlet.layers().lastElement();
		Midlet.await("both tracks", () -> gpx.getTracks().size() == 2);
	}
}
