/*
 * Starts the web stub as a child JVM, acting as HTTP proxy, and the MIDlet headless in this JVM,
 * then gives tests helpers to drive and inspect them. start must run first: it sets map, width and
 * height, which every other helper reads. Input helpers go through serially, so they run on the
 * emulator's event thread. paint records one frame into pixels, texts, textPlaces, images and
 * rects. painted, place, pixel and paintedImage read that last frame, and await repaints on every
 * poll. The stub's output lines and a copy of stdout are kept for the log checks.
 */
package app.kml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import app.web.AppUtil;

import static org.junit.Assert.fail;

/**
 * Runs the program as a user would: the web stand-in stubs/WebStub.java, serving src/test/web, as
 * the HTTP proxy, and the MIDlet in MicroEmulator, headless; one of each per test JVM. It paints
 * the screen into an image and keeps what was drawn: pixels, strings and images.
 */
final class Midlet {
	/**
	 * Filled by the reader thread in start and read by count on the test thread, hence the
	 * synchronized list.
	 */
	static final List<String> stubLog = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Every byte the program writes to System.out, appended as a char.
	 */
	static final StringBuffer printed = new StringBuffer();
	/**
	 * The canvas's private model field, read by reflection in start.
	 */
	static MapCanvas2 map;
	static int width, height;
	/**
	 * The last frame's RGB values, row by row, width values per row.
	 */
	static int[] pixels;
	static final List<String> texts = new ArrayList<String>();
	/**
	 * Parallel to texts: entry i is where texts entry i was drawn.
	 */
	static final List<int[]> textPlaces = new ArrayList<int[]>();
	/** Each drawn image as {x, y, width, height}, with the anchor as given. */
	static final List<int[]> images = new ArrayList<int[]>();
	/**
	 * Each drawRect call of the last paint as {x, y, w, h}.
	 */
	static final List<int[]> rects = new ArrayList<int[]>();

	static void start(String kmlUrl) throws Exception {
		int port;
		// Binding port 0 picks a free port. It is closed at once so the stub can bind it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		// The java launcher runs the stub as a single source file.
		final Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/WebStub.java", "" + port, "src/test/web").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		final BufferedReader log = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		// Blocks until the stub prints its first line, and fails unless that line starts with
		// "ready".
		if (!log.readLine().startsWith("ready")) fail("the stub did not start");
		// Drains the stub's output for the life of the JVM, so each request line reaches stubLog.
		new Thread(() -> {
			try {
				for (String line; (line = log.readLine()) != null; ) stubLog.add(line);
			} catch (IOException e) {
			}
		}).start();
		// Sets the proxy for this whole JVM, so the MIDlet's requests and served() go to the stub.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		final PrintStream out = System.out;
		// Tees stdout: each byte still reaches the console and is copied into printed.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				printed.append((char) b);
			}
		}, true));
		List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system"));
		if (kmlUrl != null) {
			// Given a KML URL, a temporary JAD carries it as the KML-URL property.
			File jad = File.createTempFile("map", ".jad");
			jad.deleteOnExit();
			FileWriter w = new FileWriter(jad);
			w.write("KML-URL: " + kmlUrl + "\n");
			w.close();
			args.addAll(Arrays.asList("--propertiesjad", jad.getPath()));
		}
		args.add("app.kml.MapMidlet");
		Headless.main(args.toArray(new String[0]));
		Field model = MapCanvas.class.getDeclaredField("model");
		model.setAccessible(true);
		map = (MapCanvas2) model.get(MapCanvas.instance);
		// The size is read once. paint and pixel keep using it even after full screen changes the
		// canvas height.
		width = MapCanvas.instance.getWidth();
		height = MapCanvas.instance.getHeight();
	}

	/** Runs on the emulator's event thread, as its own paints and keys do, and waits for it. */
	static void serially(Runnable r) {
		// The latch holds the caller until the runnable has run on the event thread.
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(AppUtil.midlet).callSerially(() -> {
			r.run();
			done.countDown();
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void paint() {
		serially(Midlet::paintNow);
	}

	/**
	 * Synchronized with the readers, so they never see lists half cleared. Clearing first makes
	 * the records cover only this paint.
	 */
	private static synchronized void paintNow() {
		texts.clear();
		textPlaces.clear();
		images.clear();
		rects.clear();
		J2SEMutableImage image = new J2SEMutableImage(width, height);
		java.awt.Graphics2D g2 = (java.awt.Graphics2D) image.getImage().getGraphics();
		g2.setClip(0, 0, width, height);
		// Each drawing call is recorded, then passed on, so the pixels are still drawn.
		Graphics g = new J2SEDisplayGraphics(g2, image) {
			public void drawString(String s, int x, int y, int anchor) {
				texts.add(s);
				textPlaces.add(new int[] {x, y});
				super.drawString(s, x, y, anchor);
			}

			public void drawImage(Image img, int x, int y, int anchor) {
				images.add(new int[] {x, y, img.getWidth(), img.getHeight()});
				super.drawImage(img, x, y, anchor);
			}

			public void drawRect(int x, int y, int w, int h) {
				rects.add(new int[] {x, y, w, h});
				super.drawRect(x, y, w, h);
			}
		};
		MapCanvas.instance.paint(g);
		pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
	}

	static int pixel(int x, int y) {
		// Drops alpha so results compare with 0xRRGGBB values such as 0xff0000.
		return pixels[y * width + x] & 0xffffff;
	}

	static synchronized boolean painted(String text) {
		for (String s : texts) {
			// The pattern must match the whole string: " To load:.*" matches " To load:9".
			if (s.matches(text)) return true;
		}
		return false;
	}

	/** Where the text was last drawn. */
	static synchronized int[] place(String text) {
		// Matches the exact string. A text that was never drawn gives index −1, and get throws.
		return textPlaces.get(texts.lastIndexOf(text));
	}

	static synchronized boolean paintedImage(int w, int h) {
		for (int[] i : images) {
			if (i[2] == w && i[3] == h) return true;
		}
		return false;
	}

	/** True once every tile in the cache has its image: a batch is read tile by tile. */
	static boolean tilesLoaded() {
		// Holds the cache list's lock while scanning. An empty cache counts as loaded.
		synchronized (TileCache.m_list) {
			for (Object tile : TileCache.m_list) {
				if (((TileCache) tile).image == null) return false;
			}
		}
		return true;
	}

	static boolean requested(String urlPart) {
		return count(urlPart) > 0;
	}

	static int count(String urlPart) {
		int n = 0;
		synchronized (stubLog) {
			for (String line : stubLog) {
				// Counts substring matches, so each repeat of a request adds one.
				if (line.contains(urlPart)) n++;
			}
		}
		return n;
	}

	/** Paints every 100 ms until the condition holds; fails after 15 s. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// 150 polls, 100 ms apart, plus the time each paint takes.
		for (int i = 0; i < 150; i++) {
			paint();
			if (condition.getAsBoolean()) return;
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what + "; painted " + texts);
	}

	/** A pixel of a file or tile as the stub serves it. */
	static int served(String url, int x, int y) throws IOException {
		// The URL is fetched through the proxy that start set, so the stub serves it.
		return ImageIO.read(new URL(url)).getRGB(x, y) & 0xffffff;
	}

	static Vector layers() throws Exception {
		Field layers = MapCanvas2.class.getDeclaredField("layers");
		layers.setAccessible(true);
		return (Vector) layers.get(map);
	}

	/** The placemark of that name in the map's layers, or null. */
	static Placemark placemark(String name) throws Exception {
		for (Object layer : layers()) {
			// Calls loadPoints on every layer for each lookup.
			for (Object p : ((KmlTrackLoader) layer).loadPoints()) {
				if (((Placemark) p).name.equals(name)) return (Placemark) p;
			}
		}
		return null;
	}

	static void awaitPlacemark(String name) throws InterruptedException {
		await(name, () -> {
			try {
				return placemark(name) != null;
			} catch (Exception e) {
				// Wraps the checked exception, because a BooleanSupplier cannot throw one.
				throw new RuntimeException(e);
			}
		});
	}

	static void tapOn(Placemark p) {
		// Map coordinates are turned into screen coordinates before the tap.
		tap(map.toScreenX(p.screenX), map.toScreenY(p.screenY));
	}

	static void addLayer(String url) {
		serially(() -> map.addLayer(new KmlTrackLoader(url)));
	}

	static void tap(int x, int y) {
		serially(() -> MapCanvas.instance.pointerPressed(x, y));
	}

	static void gameKey(int action) {
		key(MapCanvas.instance.getKeyCode(action));
	}

	static void key(int keyCode) {
		// Sends only keyReleased. Tests that need keyPressed call it through serially.
		serially(() -> MapCanvas.instance.keyReleased(keyCode));
	}
}
