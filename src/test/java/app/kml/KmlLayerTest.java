package app.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

import app.web.ImageCache;

/**
 * The KML layer named in the JAD: placemarks, a line, a block, balloons and stepping through them.
 * The view starts at 2.33597 E 48.86020 N, 46603 px a degree east and 70837 px a degree north.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KmlLayerTest {

	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("http://layers.example/test.kml");
		Midlet.awaitPlacemark("Block A");
	}

	@Test
	public void a_placemarksAndLine() throws Exception {
		Midlet.paint();
		assertTrue("the default pin", Midlet.paintedImage(22, 30));
		assertTrue("the style's icon", Midlet.paintedImage(20, 20));
		// The line's first leg runs east at 48.8612 N, 71 px above the centre.
		assertEquals(0xff0000, Midlet.pixel(Midlet.width / 2, Midlet.height / 2 - 71));
		assertEquals(1, ((KmlTrackLoader) Midlet.layers().get(0)).getTracks().size());
		assertTrue(Midlet.requested("GET http://files.example/icon.png 200"));
	}

	@Test
	public void b_tapShowsBalloon() throws Exception {
		Midlet.tapOn(Midlet.placemark("Plain"));
		Midlet.paint();
		assertTrue(Midlet.painted("Plain") && Midlet.painted("Quiet") && Midlet.painted("Rivoli"));
		Midlet.tap(Midlet.width - 10, Midlet.height / 2);
		Midlet.paint();
		assertFalse(Midlet.painted("Quiet"));
	}

	@Test
	public void c_blockIsDrawnAndNamed() throws Exception {
		Midlet.paint();
		// 0.001 degrees east by 0.0005 north: 47 x 35 px.
		boolean drawn = false;
		for (int[] r : Midlet.rects) {
			drawn |= Math.abs(r[2] - 47) <= 1 && Math.abs(r[3] - 35) <= 1;
		}
		assertTrue(drawn);
		Midlet.tapOn(Midlet.placemark("Block A"));
		Midlet.paint();
		assertTrue(Midlet.painted("Block A"));
	}

	@Test
	public void d_nextAndPrevious() throws Exception {
		Midlet.tap(Midlet.width - 10, Midlet.height / 2);
		Placemark plain = Midlet.placemark("Plain"), iconic = Midlet.placemark("Iconic");
		Midlet.key('9');
		assertFalse("moves in steps", Midlet.map.centerX == plain.screenX);
		Midlet.await("the first placemark", () -> Midlet.map.centerX == plain.screenX && Midlet.map.centerY == plain.screenY);
		Midlet.key('9');
		Midlet.await("the next placemark", () -> Midlet.map.centerX == iconic.screenX && Midlet.map.centerY == iconic.screenY);
		Midlet.key('7');
		Midlet.await("the previous placemark", () -> Midlet.map.centerX == plain.screenX && Midlet.map.centerY == plain.screenY);
		Midlet.gameKey(Canvas.RIGHT);
		Midlet.paint();
		assertTrue(Midlet.painted("Dist:[0-9]+ m"));
		boolean arrow = false;
		for (int x = Midlet.width / 2 - 40; x < Midlet.width / 2; x++) {
			arrow |= Midlet.pixel(x, Midlet.height / 2) == 0x0000ff;
		}
		assertTrue("the arrow points west", arrow);
	}

	@Test
	public void e_sharedStyleOnlyWhereNamed() throws Exception {
		// The Style stands before every placemark; only Iconic names it.
		assertSame(PlacemarkRenderer.DEFAULT, Midlet.placemark("Plain").renderer);
		assertNotSame(PlacemarkRenderer.DEFAULT, Midlet.placemark("Iconic").renderer);
	}

	@Test
	public void f_missingLocalIconGivesWaitImage() throws Exception {
		// The style's icon is an absent jar path: the wait image stands in and the layer loads on.
		Midlet.addLayer("http://layers.example/missing-icon.kml");
		Midlet.awaitPlacemark("Unlisted");
		assertNotNull(ImageCache.load("icons/missing.png"));
	}

	@Test
	public void g_storedTrack() throws Exception {
		// A store of this JVM's own: the file store is shared by every emulator of the user.
		MemoryRecordStoreManager memory = new MemoryRecordStoreManager();
		memory.init(MIDletBridge.getMicroEmulator());
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(memory);
		// Access data, skip count, point count, oldest and youngest stamps, then two points.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[64]);
		out.writeInt(0);
		out.writeInt(2);
		out.writeLong(1000);
		out.writeLong(2000);
		for (int i = 0; i < 2; i++) {
			out.writeFloat(2.334f + i / 1000f);
			out.writeFloat(48.859f);
			out.writeFloat(35);
			out.writeFloat(90);
			out.writeFloat(1);
			out.writeLong(1000 + 1000 * i);
		}
		RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
		int[] track = ((ColorGrid) new KmlTrackLoader("http://layers.example/none.kml").getTracks().elementAt(0)).cells;
		assertEquals(4, track.length);
		assertEquals(MapCanvas2.lonToX(2.335f), track[3]);
		RecordStore.deleteRecordStore("GPSTrack");
	}

	@Test
	public void h_styleIconShowsItsOwnImage() throws Exception {
		Midlet.addLayer("http://layers.example/styleicon.kml");
		Midlet.awaitPlacemark("Waypoint");
		// marker.png is 80 x 60; the icon of the style before it is 20 x 20.
		Midlet.await("the style's image", () -> Midlet.paintedImage(80, 60));
	}

	@Test
	public void i_waypointStyleInAnyCase() throws Exception {
		assertSame(Midlet.placemark("Styled").renderer, Midlet.placemark("Waypoint").renderer);
	}

	@Test
	public void j_pairsWithoutHeight() throws Exception {
		Midlet.addLayer("http://layers.example/pairs.kml");
		KmlTrackLoader pairs = (KmlTrackLoader) Midlet.layers().lastElement();
		Midlet.await("the line", () -> pairs.getTracks().size() > 0);
		int[] line = ((ColorGrid) pairs.getTracks().elementAt(0)).cells;
		// Four points; the line ends at the last, 2.3370 E 48.8580 N.
		assertEquals(MapCanvas2.latToY(48.858f), line[6]);
		assertEquals(MapCanvas2.lonToX(2.337f), line[7]);
		assertTrue(line.length == 8 || line[8] == -1);
	}

	@Test
	public void k_blockWithCentreOffScreen() throws Exception {
		// Dragged so that the block's centre lies 10 px right of the view, its left half inside.
		Placemark block = Midlet.placemark("Block A");
		int x = Midlet.map.toScreenX(block.screenX), y = Midlet.map.toScreenY(block.screenY);
		Midlet.tap(40, Midlet.height / 2);
		Midlet.serially(() -> MapCanvas.instance.pointerDragged(40 + Midlet.width + 10 - x, Midlet.height - y));
		assertEquals(Midlet.width + 10, Midlet.map.toScreenX(block.screenX));
		assertEquals(Midlet.height / 2, Midlet.map.toScreenY(block.screenY));
		Midlet.paint();
		boolean drawn = false;
		for (int[] r : Midlet.rects) {
			drawn |= r[0] < Midlet.width && Math.abs(r[2] - 47) <= 1 && Math.abs(r[3] - 35) <= 1;
		}
		assertTrue(drawn);
	}
}
