/*
 * Renders a tiled map with KML tracks and placemarks, and registers itself as the model of
 * MapCanvas.instance. Positions are world integers: longitude -180..180 maps to 0..2^25, and zoom
 * is a shift, so one screen pixel covers 1 << zoom units and zoomLevel() is 17 - zoom. paint
 * fetches tiles from TileCache and can fall back to scaled parts of cached lower-level tiles; it
 * then overlays tracks, placemarks, the selection, a direction arrow, a scale bar and buttons.
 * Keys and taps pan, zoom through a preview rectangle, select or open placemarks and switch tile
 * sources. A once-per-second thread clears messages, applies a pending zoom and reloads layers
 * after the view has been idle.
 */
package app.kml;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import app.web.AppUtil;

/**
 * Holds the map state in instance fields that paint, the input handlers, the animation methods and
 * the run thread all read and write.
 */
public final class MapCanvas2 extends Component  implements Refreshable,
    ProgressListener, Layer, Runnable, CommandListener {

  /**
   * Top-left of the map area on the canvas; paint resets both to 0 before drawing, so screen
   * positions below are relative to the canvas origin.
   */
  protected int offsetX = 0;
  protected int offsetY = 0; // top and side margins

  /**
   * Map area size in pixels, refreshed from getWidth and getHeight at the start of each paint.
   */
  protected int viewWidth = 100;
  protected int viewHeight = 100;

  /**
   * One source row read from a tile image by drawTileImage, kept between calls and reallocated
   * only when the source width changes.
   */
  private int[] pixelRow = null; // buffer

  /**
   * tileRow holds that row stretched to the output width; columnIndex maps each output column to
   * its source column.
   */
  private int[] tileRow = null;
  private int[] columnIndex = null;

  private int[] pixelBuffer = null;

  /**
   * selected is the placemark paint treats as chosen; allowSelect decides whether it and its
   * detail are drawn on top.
   */
  private Placemark selected=null;
  private boolean allowSelect=true;
  /**
   * Flat list of all placemarks, layer points first, rebuilt on each selectAdjacent call;
   * selectedIndex points into it.
   */
  private Vector pendingElements=new Vector();

  /**
   * Placemarks not owned by a layer; they are drawn and searched after the layers' points.
   */
  public Vector elements = new Vector();
  /**
   * View center in world units: x grows east from longitude -180 at 0 to 180 at 2^25, and y grows
   * southward (see lonToX and latToY). The constructor overwrites both.
   */
  protected int centerX = 8388608; // tile center

  protected int centerY = 8388608; // tile center

  /**
   * Tile edge in pixels; paint and tile lookups use tileSizeCopy, which updateTileCache copies
   * from tileSize.
   */
  private static int tileSize = 128;
  private static int tileSizeCopy = 128;

  /**
   * Zoom as a shift: one screen pixel spans 1 << zoom world units. setZoom keeps it within 0..17;
   * the level shown is 17 - zoom, so shift 0 is the closest view.
   */
  private int zoom = 1;
  private boolean dirty = false;

  private boolean showCrosshair = true;
  private boolean showScaleBar = true;

  /**
   * Tile source currently drawn, chosen from mapTypes through the map type menu.
   */
  private TileSource mapType;

  /**
   * Status line under the tile counter; setZoom writes the new level into it and it stays until
   * replaced.
   */
  private String message = "";

  /**
   * Text drawn in a box near the bottom; showMessage sets it and run clears it about ten seconds
   * later.
   */
  private String transientMessage = null;
  private MathUtil fullTrack = null;

  private Placemark selectedMarker = null;

  /**
   * Level, on the 17 - zoom scale, that the zoom preview or the delayed zoom aims at; previewX and
   * previewY are the screen center of the preview rectangle.
   */
  private int zoomTarget = 16;
  private boolean zoomPreview = false;
  private int previewX;
  private int previewY;

  /**
   * When set, paintTile may fill a missing tile from a cached tile of a lower level.
   */
  private boolean useCachedTiles = true;

  /**
   * Time of the last handled key; run applies a pending zoomTarget once a second has passed since
   * it.
   */
  private long messageTime = 0;

  /**
   * Time the transient message was shown, or 0 when none is waiting to be cleared.
   */
  private long messageStart = 0;

  /**
   * Placemark the direction arrow points to; set by selectAdjacent.
   */
  private Placemark lastSelected = null;

  private boolean moved = true;

  private boolean pressed = false;

  private boolean loaded = false;

  private static Font smallFont = null;
  private static Font bigFont = null;
  private static int fontHeight;


  private boolean fullScreen = true;

  /**
   * KmlTrackLoader layers in the order added; their points are drawn before elements and searched
   * first.
   */
  private Vector layers = new Vector();

  private KmlTrackLoader currentLayer = null;

  private String statusText = null;

  private boolean showMemory = true;
  private boolean showDirection = true;
  private TileSource pendingMapType = null;

  private boolean inAnimation = false;

  private boolean started = false;
  private boolean running = true;

  private static Image loadingImage = null;
  private static Image loadingIndicator = null;
  private GameThread moveAnimator=null;

  private int selectedIndex = -1;

  private static int buttonHeight = 20;
  private static int buttonsX = 30;
  private int pointerX = 0;
  private int pointerY = 0;

  /**
   * Per button, its left x and width as drawn by the last paint; indices 0..4 are X, +, -, M and
   * >.
   */
  private int[][] buttonBounds = new int[5][2];

  /**
   * View as seen on the previous run tick; any difference from the current view restarts the idle
   * timer.
   */
  private int lastCenterX = -1;
  private int lastCenterY = -1;
  private int lastZoom = 0;

  /**
   * When the view last changed, or 0 once the idle reload for that change has run.
   */
  private long idleStart = 0;
  /**
   * Loadable objects consulted for input: every one must accept input for keys to be handled, and
   * be ready for canSelect to return true.
   */
  private Vector listeners = new Vector();
  private List mapTypeMenu = null;
  private Displayable previousDisplayable;
  /**
   * Move animation state: start and target in world units, per-stage distances in stepX and stepY,
   * and the current stage out of animSteps.
   */
  private int startX, startY,targetX,targetY;
  private int animSteps = 10;
  private int stepX,stepY;
  /**
   * True while no move animation runs; moveToLatLon starts a new one only then.
   */
  private boolean animDone=true;
  private int animStep=0;

  
  /**
   * Registers as the model of the shared MapCanvas, then sets up fonts, the tile sources, the tile
   * cache and the background thread. started is false in every new instance, so the setup block
   * always runs.
   */
  public MapCanvas2() {
    MapCanvas mc=MapCanvas.instance;
    mc.setModel(this);
    mc.setFullScreenMode(true);
	mc.rebuildCommandHandler();
    if (!started) {
      this.viewWidth = getWidth();
      this.viewHeight = getHeight();
      this.centerX = 16994944;
      this.centerY = 11543168;

      smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
          Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

      bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
          Font.SIZE_LARGE);
      // Fonts used in displaying strings

      Placemark.defaultBalloonWidth = viewWidth / 2;
      // Default balloon size is half the view width and a third of its height, as measured here.
      Placemark.defaultBalloonHeight = viewHeight / 3;

      // Each tile source is a named URL template with bang-delimited placeholders; the order of
      // addition here is the order of the map type menu.
      TemplateTileSource mtm = new TemplateTileSource();
      mtm.name = "MicrosoftMap";
      // Sources that set quadDigits get one of the two four-character digit sets declared at the
      // end of the class.
      mtm.quadDigits = microsoftQuadDigits;
      mtm.template =
          "http://r0.ortho.tiles.virtualearth.net/tiles/r!quad!.png?g=1";
      mapTypes.addElement(mtm);

      TemplateTileSource mts = new TemplateTileSource();
      mts.name = "MicrosoftSat";
      mts.template =
          "http://h0.ortho.tiles.virtualearth.net/tiles/h!quad,0123!.jpg?g=1";
      mapTypes.addElement(mts);

      TemplateTileSource googleMap = new TemplateTileSource();
      googleMap.name = "GoogleMap";
      googleMap.template = "http://mt.google.com/mt?v=" +
          TileCache.clientVersion +
          "&x=!x!&y=!y!&zoom=!zoom!";
      mapTypes.addElement(googleMap);

      TemplateTileSource googleSat = new TemplateTileSource();
      googleSat.name = "GoogleSat";
      googleSat.quadDigits = googleSatQuadDigits;
      googleSat.template = "http://kh.google.com/kh?v=" +
          TileCache.clientId + "&t=t!quad!";
      mapTypes.addElement(googleSat);

      TemplateTileSource osm = new TemplateTileSource(
          "OpenStreetMap",
          "http://tile.openstreetmap.org/!z!/!x!/!y!.png");
      mapTypes.addElement(osm);

      YahooTileSource yahoo = new YahooTileSource();
      mapTypes.addElement(yahoo);

      YahooTileSource yahooSat = new YahooTileSource();
      yahooSat.name = "YahooSat";
      yahooSat.aerial = true;
      mapTypes.addElement(yahooSat);

      // The cache gets the same Vector, so both see any later change to the list.
      TileCache.defaultSources = mapTypes;

      // The first source added is the default.
      mapType = (TileSource) mapTypes.elementAt(0);

      // Registers this canvas as the cache's progress listener before initializing it; onProgress
      // only repaints.
      TileCache.setListener(this);
      TileCache.initialize();

      (new Thread(this)).start();
      started = true;

      // In handleKey, 3 zooms in and 1 zooms out.
      showMessage("Use 1 and 3 to zoom/unzoom");
    }
  }

  /**
   * Adds a KML layer to the map and starts loading it.
   */
  public final void addLayer(KmlTrackLoader layer) {
    // The layer is added before loadFrom is called, so paint, findElementAt and the idle reload in
    // run include it from then on.
    layers.addElement(layer);
    layer.loadFrom(this);
  }

  /**
   * World to screen: the offset from the center is divided by 1 << zoom, truncating toward zero.
   * Example: zoom 4, view width 240, x = centerX + 320 gives 120 + 20 = 140.
   */
  public final int toScreenX(int x) {
    return offsetX + viewWidth / 2 + (x - centerX) / (1 << zoom);
  }

  /**
   * Same mapping for y; a larger world y lands lower on screen.
   */
  public final int toScreenY(int y) {
    return offsetY + viewHeight / 2 + (y - centerY) / (1 << zoom);
  }

  /**
   * Example: shift 3 gives level 14, the level moveToLatLonZoom uses.
   */
  public final int zoomLevel() {
    return 17 - zoom;
  }

  /**
   * Takes a level on the 17 - zoom scale, not a shift. Example: setZoom(14) gives zoom 3; results
   * outside 0..17 are clamped.
   */
  private void setZoom(int zoom) {

    int z = 17 - zoom;
    if (z < 0) {
      z = 0;
    }

    if (z > 17) {
      z = 17;
    }

    // Only a real change updates the status line, marks the cache pending and resyncs zoomTarget;
    // a call with the current level only ends the preview.
    if (z != this.zoom) {
      this.zoom = z;

      message = "Zoom:" + (17 - this.zoom);
      TileCache.markPending();
      zoomTarget = 17 - this.zoom;
    }

    zoomPreview = false;
  }

  /**
   * Sizes the tile cache for the view: the tiles across and down plus two each, doubled.
   */
  public final void updateTileCache(boolean bottomPriority) {

    TileCache.proxyMode = true;
    tileSizeCopy = tileSize;
    TileCache.directLoad = true;
    int oldCacheSize = TileCache.m_nbIma;
    // * binds before <<. Example: 240 by 320 with 128-pixel tiles gives (2 + 1) * (2 + 2) << 1 =
    // 24.
    int needCache = (2 + viewWidth / tileSizeCopy) *
        (2 + viewHeight / tileSizeCopy) << 1;

    // The cache only grows here; a smaller need keeps the current m_nbIma.
    if (needCache > oldCacheSize) {
      oldCacheSize = needCache;
    }

    TileCache.setCacheSize(oldCacheSize);
    TileCache.resetVisibleCount(oldCacheSize);
  }

  /**
   * Background loop, one tick per second; each tick catches its own exceptions so one failure does
   * not end the thread.
   */
  public final void run() {
    running = true;
    while (running) {

      try {
        Thread.sleep(1000);

        // Transient messages last about ten seconds, checked at one-second granularity.
        if (messageStart != 0) {
          if (System.currentTimeMillis() - messageStart > 10000) {
            messageStart = 0;
            transientMessage = null;
            requestRepaint();
          }
        }

        // messageTime is reset by every key, so a zoomTarget raised by the zoom-in preview is
        // applied one to two seconds after the last key, unless FIRE applied it first.
        if (messageTime != 0) {
          if (System.currentTimeMillis() - messageTime > 1000) {
            messageTime = 0;

            if (zoomTarget != 17 - zoom) {
              setZoom(zoomTarget);
            }

            requestRepaint();
          }
        }

        // Idle reload: a tick that sees the view changed starts the timer; a later unchanged tick,
        // once more than three seconds have passed, reloads layers whose refreshMode is 1 and
        // stops the timer, so each change causes at most one reload. The first tick counts as a
        // change because lastCenterX starts at -1.
        if (centerX == lastCenterX && centerY == lastCenterY &&
            lastZoom == zoom) {
          if (idleStart != 0) { // reload timer on idle
            if (System.currentTimeMillis() - idleStart > 3000) {
              idleStart = 0; // stop timer
              for (Enumeration e = layers.elements();
                   e.hasMoreElements(); ) {
                KmlTrackLoader kml = (KmlTrackLoader) e.nextElement();
                if (kml.refreshMode == 1) {
                  // During a selection animation those layers are skipped, and with idleStart
                  // already 0 they wait for the next view change.
                  if (inAnimation) {
                    continue;
                  }
                  kml.loadFrom(this);
                }
              }
            }
          }
        }
        else {
          idleStart = System.currentTimeMillis();
        }

        // Snapshot for the next tick's comparison.
        lastCenterX = centerX;
        lastCenterY = centerY;
        lastZoom = zoom;

      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

  }

  /**
   * When gr is set, draws every placemark, layers first and then elements. Unless top is set, it
   * returns the placemark closest to the cursor that lies less than maxDistance pixels away. With top set,
   * it returns the current selection instead. Placemarks without a layer get this one.
   */
  private Placemark findElementAt(Graphics gr, int cursorX, int cursorY,
                                  int z, int maxDistance, boolean top) {
    Placemark closestElement = null;

    // circleSize shrinks to the best distance found and only a strictly smaller one replaces it,
    // so on a tie the first placemark wins, layer points before elements.
    int circleSize = maxDistance;
    int distance = 0;
    
    
    for (Enumeration e = layers.elements();
         e.hasMoreElements(); ) {
      KmlTrackLoader kml = (KmlTrackLoader) e.nextElement();

      // Points are fetched from each layer on every call, once per paint or tap.
      Vector trackPoints=kml.loadPoints();
      
      
        for (Enumeration en = trackPoints.elements();
             en.hasMoreElements(); ) {
          Placemark placemark = (Placemark) en.nextElement();
          if (placemark.layer == null) {
            placemark.setLayer(this);
          }

          if (gr != null) {
            placemark.draw(gr, this);
          }

          if (!top) {
            distance = placemark.screenDistance(cursorX, cursorY, z);

            if (distance < circleSize) {
              circleSize = distance;
              closestElement = placemark;
            }
          }
        
      }
    }

    {
      for (Enumeration e = elements.elements(); e.hasMoreElements(); ) {
        Placemark placemark = (Placemark) e.nextElement();

        if (placemark.layer == null) {
          placemark.setLayer(this);
        }

        if (gr != null) {
          placemark.draw(gr, this);
        }

        if (!top) {
          distance = placemark.screenDistance(cursorX, cursorY, z);

          if (distance < circleSize) {
            circleSize = distance;
            closestElement = placemark;
          }

        }
      }
    }

    // With top set no distances were computed; the result is simply the current selection.
    if (top) {
      closestElement = selected;
    }

    return closestElement;
  }

  /**
   * Draws in a fixed order, later items covering earlier ones: tiles, crosshair, counters, tracks,
   * direction arrow, placemarks with the selection, map name, scale bar, zoom preview, transient
   * message, buttons and the bytes counter. The clip is narrowed to the map area and restored at
   * the end.
   */
  public final void paint(Graphics gr) {
    offsetX = 0;
    offsetY = 0;

    viewWidth = getWidth();
    viewHeight = getHeight();

    int xSave = gr.getClipX();
    int ySave = gr.getClipY();
    int widthSave = gr.getClipWidth();
    int heightSave = gr.getClipHeight();

    gr.setClip(this.offsetX, offsetY, viewWidth, viewHeight);

    gr.setColor(0x808080);
    gr.fillRect(this.offsetX, offsetY, viewWidth, viewHeight);

    fontHeight = gr.getFont().getHeight();

    // Baseline for the map name: two text lines and 10 pixels above the bottom edge.
    int oy = viewHeight - fontHeight - fontHeight - 10;

    int scale = 1 << zoom;
    // startX and startY2 are the view's top-left in pixels at the current zoom. Example: centerX
    // 1000000, zoom 4, width 240 gives 62500 - 120 = 62380.
    int startX = centerX / scale - viewWidth / 2;

    // Rounded screen position in tiles
    int startY2 = centerY / scale - viewHeight / 2;

    // Starting above the view by the remainder into the first tile keeps the grid tile-aligned.
    // Example: startY2 62380 with 128-pixel tiles gives 62380 % 128 = 44, so the first row is
    // drawn at -44. The do-while loops draw at least one tile even for an empty view.
    int topY = offsetY - (startY2 % tileSizeCopy);
    int realY2 = startY2; // Top tile offset in tile pixels

    do {
      int leftX = offsetX - (startX % tileSizeCopy);
      int realX2 = startX;

      do {

        paintTile(gr, leftX, topY, realX2, realY2);
        leftX += tileSizeCopy;
        realX2 += tileSizeCopy;
      } while (leftX < viewWidth);

      topY += tileSizeCopy;
      realY2 += tileSizeCopy;
    } while (topY < viewHeight);

    // draw cross cursor
    if (showCrosshair) {
      // A 20-pixel red square marks the center, the point that key selection and moves refer to.
      gr.setColor(0xff0000);
      gr.drawRect(this.offsetX + (viewWidth / 2) - 10,
                  (offsetY + viewHeight / 2) - 10, 20, 20);
    }

    gr.setFont(smallFont);

    // The pending-tile count shows only while the network is allowed and only when non-zero.
    if (TileCache.securityDenied == false) {
      int loadingTiles = TileCache.countToLoad();

      if (loadingTiles > 0) {
        drawShadowText(gr, " To load:" + loadingTiles, 10 + this.offsetX, 1 + offsetY);
      }
    }
    else {
      drawShadowText(gr, "Network disabled", 10 + this.offsetX, 1 + offsetY);
    }

    // Status message one line below the counter, then the bytes counter one line lower.
    int textY = offsetY + 1 + fontHeight + 2;
    drawShadowText(gr, message, 10 + this.offsetX, textY);
    int memY = textY + fontHeight + 1;

    for (Enumeration e = layers.elements();
         e.hasMoreElements(); ) {
      KmlTrackLoader kml = (KmlTrackLoader) e.nextElement();

      Vector tracks = kml.getTracks();

      for (int ti = 0; ti < tracks.size(); ti++) {
        ColorGrid cg=(ColorGrid)tracks.elementAt(ti);
        // Track cells are flat world coordinates that drawPolyline reads as (y, x) pairs; a null
        // array is skipped.
        int[] track=cg.cells;
        if (track != null) {
          drawPolyline(gr, track, startX, startY2, scale, cg.color);
        }

      }
    }

    // Direction indicator toward lastSelected, drawn only once selectAdjacent has picked one.
    if (showDirection) {
      Graphics g=gr;
      try {
        
        if (lastSelected != null) {
          // Offsets are turned from world units into pixels by the same shift toScreenX uses.
          int deltaX = lastSelected.screenX - centerX;
          int deltaY = lastSelected.screenY - centerY;
          deltaX = deltaX / (1 << zoom);
          deltaY = deltaY / (1 << zoom);

          // Within a pixel of the target, two circles replace the arrow.
          if (deltaX == 0 && deltaY == 0) {
            // do not draw direction

            g.setColor(0x0000FF);
            g.drawArc(offsetX + (viewWidth / 2) - 20,
                      offsetY + (viewHeight / 2) -
                      20, 40, 40, 0, 360);
            g.drawArc(offsetY + (viewWidth / 2) - 19,
                      offsetY + (viewHeight / 2) -
                      19, 38, 38, 0, 360);
          }
          else {
            // radius is the pixel distance and metersPerPixel turns it into meters. Example: m
            // 12345 gives 12345 / 1000 = 12 and (12345 / 100) % 10 = 3, shown as 12.3 km; above
            // 200000 m whole kilometers, below 2000 m meters.
            int radius = (int) Math.sqrt(deltaX * deltaX +
                deltaY * deltaY);
            int m = metersPerPixel(radius);
            String s;

            if (m > 1999) {
              if (m > 200000) {
                s = "Dist:" + (m / 1000) + " km";
              }
              else {
                s = "Dist:" + (m / 1000) + "." +
                    (m / 100) % 10 + " km";
              }
            }
            else {
              s = "Dist:" + (m) + " m";
            }

            g.setColor(0x000000);
            drawShadowText(g, s, offsetX + (viewWidth / 2) + 1, offsetY + 40 + 1);

            g.setColor(0xffffff);

            drawShadowText(g, s, offsetX + (viewWidth / 2), offsetY + 40);

            // Rescales the offset to a length of 20 pixels. Example: (30, 40) with radius 50
            // becomes (12, 16).
            deltaX = deltaX * 20 / radius;
            deltaY = deltaY * 20 / radius;
            g.setColor(0x0000ff);

            int rx = offsetX + viewWidth / 2 + deltaX;
            int ry = offsetY + viewHeight / 2 + deltaY;

            radius = (radius == 0)
                ? 1
                : radius;

            // For a target under 60 pixels away the arrow base moves along the direction by delta
            // * radius / 20 - delta * 3. Example: radius 50 with (12, 16) moves it by (30 - 36, 40
            // - 48) = (-6, -8).
            if (radius < 60) {
              rx += deltaX * radius / 20 - deltaX * 3;
              ry += deltaY * radius / 20 - deltaY * 3;
            }

            // A quarter of the 20-pixel direction; (-dvy, dvx) is perpendicular to it, so the
            // shaft runs 5 pixels either side of its axis.
            int dvx = deltaX / 4;
            int dvy = deltaY / 4;

            // Two triangles fill the shaft from the base to base + delta.
            g.fillTriangle(rx - dvy, ry + dvx,
                           rx + deltaX - dvy, ry + deltaY + dvx,
                           rx + deltaX + dvy, ry + deltaY - dvx);

            g.fillTriangle(rx - dvy, ry + dvx,
                           rx + deltaX + dvy, ry + deltaY - dvx,
                           rx + dvy, ry - dvx);

            rx += deltaX;
            ry += deltaY;

            // Head: tip at twice delta from the base, back corners half a delta, 10 pixels, either
            // side.
            g.fillTriangle(rx + deltaX, ry + deltaY,
                           rx - deltaY / 2, ry + deltaX / 2,
                           rx + deltaY / 2, ry - deltaX / 2);

            // Black outline of shaft and head, traced from the base again.
            g.setColor(0x000000);

            rx -= deltaX;
            ry -= deltaY;

            g.drawLine(rx - dvy, ry + dvx, rx + deltaX - dvy,
                       ry + deltaY + dvx);
            g.drawLine(rx + deltaX - dvy, ry + deltaY + dvx,
                       rx + deltaX - deltaY / 2,
                       ry + deltaY + deltaX / 2);
            g.drawLine(rx + 2 * deltaX, ry + 2 * deltaY,
                       rx + deltaX - deltaY / 2,
                       ry + deltaY + deltaX / 2);
            g.drawLine(rx + 2 * deltaX, ry + 2 * deltaY,
                       rx + deltaX + deltaY / 2,
                       ry + deltaY - deltaX / 2);
            g.drawLine(rx + deltaX + dvy, ry + deltaY - dvx,
                       rx + deltaX + deltaY / 2,
                       ry + deltaY - deltaX / 2);
            g.drawLine(rx + dvy, ry - dvx, rx + deltaX + dvy,
                       ry + deltaY - dvx);
            g.drawLine(rx + dvy, ry - dvx, rx - dvy, ry + dvx);

          }

          // The target is drawn again on top of the arrow.
          lastSelected.draw(g, this);


          // b ends as a bearing in degrees, or NaN when the center is on the target: the arcsine
          // of the x component is taken as arctan(a / sqrt(1 - a^2)), with a = ±1 set directly
          // because that formula divides by zero there, then negated, and mirrored to π - b when
          // the target lies below the center.
          double b = Double.NaN;

          if (lastSelected != null) {

            int sl_dx = centerX;
            int sl_dy = centerY;
            double sl_dist, sl_a, sl_b;
            float sl_dy2 = -(float) (lastSelected.screenY - sl_dy);
            float sl_dx2 = -(float) (lastSelected.screenX - sl_dx);
            sl_dist = Math.sqrt(sl_dx2 * sl_dx2 + sl_dy2 * sl_dy2);

            if (sl_dist != 0) {
              sl_a = sl_dx2 / sl_dist;

              if (sl_a < -1 || sl_a > 1) {
                sl_b = Double.NaN;
              }
              else if (sl_a == -1) {
                sl_b = -Math.PI / 2;
              }
              else if (sl_a == 1) {
                sl_b = Math.PI / 2;
              }
              else {
                sl_b = MathUtil.arctan(sl_a / Math.sqrt(1 - sl_a * sl_a));
              }
              sl_b = -sl_b;

              if (sl_dy2 < 0) {
                sl_b = Math.PI - sl_b;
              }

              b = Math.toDegrees(sl_b);
            }
          }

          float ang = (float) b;
          float sina = (float) Math.sin(ang);
          float cosa = (float) Math.cos(ang);

          g.setColor(0xFFFF00);
        }
      }
      catch (Exception ex) {
        // A failure only cuts the indicator short; the rest of paint goes on.
        System.out.println("Error, while drawing direction " +
                           ex.toString());
      }
    }

    // Draw Selected element
    if (inAnimation) {
      // While inAnimation, the search is skipped so the chosen placemark stays selected;
      // placemarks, the selection and its detail are drawn only when allowSelect is set.
      if (allowSelect) {
        findElementAt(gr, centerX, centerY, zoom, 20, true);

        if (selected != null) {
          selected.draw(gr, this);
          selected.drawDetail(gr, this);
        }
      }
    }
    else {
      // Otherwise, with pointer events the search is skipped and the tapped selection kept; on
      // key-only devices the placemark nearest the center within 20 pixels becomes selected on
      // every paint, or none does.
      Placemark element = findElementAt(gr, centerX, centerY, zoom, 20,
                                        canvas.hasPointerEvents());

        if (element != null) {
          setSelected(element);
          if (allowSelect) {
            element.draw(gr, this);
            element.drawDetail(gr, this);
          }
        }
        else {
        setSelected(null);
      }

    }

    gr.setFont(smallFont);

    int barY = oy + offsetY;
    // Tile source name at bottom-left; the scale bar sits one line above it.
    String s = mapType.getName();
    gr.setFont(smallFont);

    int streetWidth = gr.getFont().stringWidth(s);
    gr.setColor(0xA0A0A0);
    drawShadowText(gr, s, 1, oy);

    barY -= fontHeight;

    // m is the whole view width in meters; units becomes the power of ten leaving m / units at
    // most 10, doubled if that ratio is above 4 and halved if it is 1, and tick its length in
    // pixels. Example: m 3700 on a 240-pixel view gives units 1000, ratio 3, tick 1000 * 240 /
    // 3700 = 64, labeled 1 km.
    if (showScaleBar) {
      int dist = metersPerPixel(viewWidth);
      int m = dist;
      int units = 1;

      while (m / units > 10) {
        units *= 10;
      }

      int tick = m / units;

      if (tick > 4) {
        units *= 2;
      }
      else if (tick == 1) {
        units /= 2;
      }

      tick = units * viewWidth / m;

      String sm = "m";

      int barMass = units;

      if (units >= 1000) {
        barMass = units / 1000;
        sm = "km";
      }

      gr.setColor(0xffffff);
      gr.fillRect(0, barY + fontHeight - 4, tick + 2, 5);

      gr.setColor(0xff0000);
      gr.fillRect(1, barY + fontHeight - 3, tick, 3);

      drawShadowText(gr, barMass + " " + sm, 1, barY - 4);
    }

    // The preview rectangle is the view divided by 2 to the number of levels between current and
    // target. Example: zoom 5 (level 12) with zoomTarget 14 gives 1 << 2 = 4, a 60 by 80 box on a
    // 240 by 320 view, centered on previewX, previewY.
    if (zoomPreview) {
      int zoomF = 1;

      if (zoom > 17 - zoomTarget) {
        zoomF = (1 << zoom - (17 - zoomTarget));
      }
      else {
        zoomF = (1 << - (zoom) + (17 - zoomTarget));
      }

      gr.setColor(0x000000);

      int rect1 = viewWidth / zoomF;
      int rect2 = viewHeight / zoomF;

      // Black one pixel up-left, then white, gives an outline visible on light and dark tiles.
      gr.drawRect(offsetX + previewX - 1 - rect1 / 2,
                  offsetY + previewY - 1 - rect2 / 2, rect1, rect2);

      gr.setColor(0xffffff);
      gr.drawRect(offsetX + previewX - rect1 / 2,
                  offsetY + previewY - rect2 / 2, rect1, rect2);

    }

    // drawLabelBox centers the box horizontally itself; only the y passed here matters.
    if (transientMessage != null) {
      drawLabelBox(gr, transientMessage, 10, viewHeight - 50, 0, 0xffffff);
    }

    gr.setFont(smallFont);

    // Buttons appear only with pointer events, laid right to left from 4 pixels inside the right
    // edge with 4-pixel gaps: X, +, -, M, >. pointerPressed tests taps against the bounds stored
    // by this last painted layout.
    if (canvas.hasPointerEvents()) {
      int y = 4;
      gr.setFont(smallFont);
      buttonHeight = gr.getFont().getHeight();
      buttonsX = offsetX + viewWidth - 4;

      int xx = buttonsX;
      xx -= drawButton(gr, 0, "X", xx, y + offsetY) + 4;

      xx -= drawButton(gr, 1, "+", xx, y + offsetY) + 4;
      xx -= drawButton(gr, 2, "-", xx, y + offsetY) + 4;
      xx -= drawButton(gr, 3, "M", xx, y + offsetY) + 4;

      xx -= drawButton(gr, 4, ">", xx, y + offsetY) + 4;
    }

    // Downloaded bytes from TileCache.bytesLoaded; above 900 KB shown in MB with two decimals, the
    // 100 + ... substring(1) step keeping a leading zero. Example: 1536 KB gives 1.50 Mb, and 1075
    // KB gives 1 and 4, then "104", then "04", so 1.04 Mb.
    if (showMemory) {
      int bytes_loaded = TileCache.bytesLoaded / 1024;
      String s2;

      if (bytes_loaded > 900) {
        s2 = "" + (bytes_loaded / 1024) + "." + ("" + (100 + ( (bytes_loaded * 100) / 1024) %
            100)).substring(1) + " Mb";
      }
      else {
        s2 = bytes_loaded + " Kb";
      }

      drawShadowText(gr,
                     s2,
                     this.offsetX + 10,
                     memY);
    }

    // Restores the caller's clip saved at the start.
    gr.setClip(xSave, ySave, widthSave, heightSave);

  }

  // Draws one tile; when it is not loaded yet, a scaled part of a cached
  // tile of a lower zoom is shown instead.
  private void paintTile(Graphics gr, int x, int y, int realX, int realY) {
    // Tile-aligned origin in pixels at the current zoom, the key the cache is asked for.
    int tileX = realX - realX % tileSizeCopy;
    int tileY = realY - realY % tileSizeCopy;
    TileCache tile = TileCache.getTile(tileX, tileY, zoom, mapType,
                                       tileSizeCopy);
    TileCache found = tile;
    int srcX = 0;
    int srcY = 0;
    int srcSize = tileSizeCopy;
    int level = zoom;
    int levelX = tileX;
    int levelY = tileY;

    // Walks up one level at a time until a cached image is found, level 17 is reached or the
    // source square would drop below 1 pixel. Each step halves the pixel coordinates; srcX and
    // srcY track where the wanted tile lies inside the ancestor, and srcSize halves. Example:
    // 128-pixel tiles, tileX 384: one level up gives halfX 192, srcX 64, levelX 128, srcSize 64,
    // the right half of ancestor tile 128.
    if (useCachedTiles) {
      for (; (found == null || found.image == null) && level < 17 &&
           srcSize > 1; srcSize = srcSize / 2) {
        level++;
        int halfX = levelX / 2;
        int halfY = levelY / 2;
        srcX = srcX / 2 + halfX % tileSizeCopy;
        srcY = srcY / 2 + halfY % tileSizeCopy;
        levelX = halfX / tileSizeCopy * tileSizeCopy;
        levelY = halfY / tileSizeCopy * tileSizeCopy;
        // A null result leaves the previous candidate in found.
        TileCache parent = TileCache.getTile(levelX, levelY, level, mapType,
                                              tileSizeCopy, false);
        if (parent != null) {
          found = parent;
        }
      }

      // Only when the wanted tile has no image is the ancestor part stretched to full tile size;
      // the ancestor's state becomes 1 and nothing else is drawn for this tile.
      if (tile.image == null && found != null && found.image != null) {
        drawTileImage(gr, found.image, x, y, srcX, srcY, srcSize,
                      tileSizeCopy);
        found.state = 1;
        return;
      }
    }

    // A tile with an image is drawn as is, with the loading pattern over it when its state is 4;
    // with no image the pattern is drawn, plus the spinner when state is 2.
    if (found != null && found.image != null) {
      gr.drawImage(found.image, x, y, Graphics.TOP | Graphics.LEFT);
      if (found.state == 4) {
        drawLoading(gr, x, y, tileSizeCopy, false);
      }
    }
    else {
      boolean rotating = false;
      if (found != null && found.state == 2) {
        rotating = true;
      }
      drawLoading(gr, x, y, tileSizeCopy, rotating);
    }
  }

  /**
   * Meters spanned by distanceTo pixels: a constant times cos(latitude) times the world units
   * those pixels cover, (1 << zoom) * distanceTo. The latitude comes from yToLat at centerY + zoom
   * * (viewHeight / 2).
   */
  private int metersPerPixel(int distanceTo) {
    float lat = yToLat(centerY + zoom * (viewHeight / 2));
    double meter = 1.194302913224441 * Math.cos(Math.toRadians(lat));

    return (int) (meter * ((1 << zoom) * distanceTo));
  }

  /**
   * Draws each segment as a band of two triangles. Points are (y, x) pairs in world units, ending
   * at a -1 or at the array end, shifted so realX2, realY2 is the top-left pixel.
   */
  private void drawPolyline(Graphics gr, int[] track, int realX2, int realY2,
                            int scale, int color) {
    int dx = 0;
    int dy = 0;

    gr.setColor(color);

    for (int i = 0; i < track.length && track[i] != -1; i += 2) {
      int x = track[i + 1] / scale - realX2;
      int y = track[i] / scale - realY2;
      if (i > 0) {
        int s = dy - y;
        int s2 = dx - x;
        long k = 179;
        if (s2 < 0) {
          s2 = -s2;
        }
        if (s < 0) {
          s = -s;
        }
        // approximate segment length, scaled by 256
        long d2 = (s2 > s ? s2 : s) << 8;
        // d3 is the smaller of 256 * max(|dx|, |dy|) and 179 * (|dx| + |dy|); len then scales it
        // by 354 / 512, since 65536 / (1024 - 358) is 98 in integer math. Example: a segment 30
        // wide and 40 high gives min(10240, 12530) * 354 / 512 = 7080.
        long d = (s2 + s) * k;
        long d3 = d2 < d ? d2 : d;
        int len = (int) (d3 * (256L + 65536L / (1024L - 2L * k)) / 512L);
        // Repeated points give len 0; 256 keeps the division below from dividing by zero.
        if (len == 0) {
          len = 256;
        }
        int width = 512;

        // Halving len and width together keeps width / len, and so the band's half-width, about
        // the same while len stays at most 65536.
        while (len > 65536 && width > 1) {
          len >>= 1;
          width >>= 1;
        }

        // (nx, ny) is the segment turned a quarter and scaled by width / len. Example: for the 30
        // by 40 segment, 40 * 512 / 7080 = 2 and -30 * 512 / 7080 = -2, about 2 pixels either
        // side.
        int nx = (y - dy) * width / len;
        int ny = -(x - dx) * width / len;

        gr.fillTriangle(dx - nx, dy - ny, x - nx, y - ny, x + nx, y + ny);
        gr.fillTriangle(dx - nx, dy - ny, dx + nx, dy + ny, x + nx, y + ny);
      }
      dx = x;
      dy = y;
    }
  }

  /**
   * Draws text in a rounded box padded 2 pixels per side; the x argument is replaced by a position
   * that centers the text across the canvas width.
   */
  private void drawLabelBox(Graphics gr, String text, int x, int y,
                            int borderColor, int backColor) {

    int width = gr.getFont().stringWidth(text);

    int height = gr.getFont().getHeight();

    x = (getWidth() - width) / 2;

    gr.setColor(backColor);
    gr.fillRoundRect(x - 2, y - 2, width + 4, height + 4, 5, 5);
    gr.setColor(borderColor);
    gr.drawRoundRect(x - 2, y - 2, width + 4, height + 4, 5, 5);
    gr.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws a square part of a tile image, scaled up to aSize pixels.
   */
  private void drawTileImage(Graphics gr, Image image, int bx, int by,
                             int tx, int ty, int bSize, int aSize) {
    // A 1-pixel-wide image is skipped.
    if (image.getWidth() == 1) {
      return;
    }

    // Buffers are kept between calls and reallocated only when a size changes.
    if (pixelRow == null || pixelRow.length != bSize) {
      pixelRow = new int[bSize];
    }

    if (tileRow == null || tileRow.length != aSize) {
      tileRow = new int[aSize];
    }

    if (columnIndex == null || columnIndex.length != aSize) {
      columnIndex = new int[aSize];
    }

    // Nearest-neighbour column map. Example: bSize 64, aSize 128 maps j to j / 2, so each source
    // pixel fills two columns.
    for (int j = 0; j < aSize; j++) {
      columnIndex[ (j)] = (j * bSize / aSize) % bSize;
    }

    int lasty = -1;

    // Rows outside the view are skipped before any pixels are read.
    for (int y2 = 0; y2 < aSize; y2++) {
      if (by + y2 < 0 || by + y2 >= viewHeight) {
        continue;
      }

      int y = ty + y2 * bSize / aSize;

      // A source row is read and stretched only when it differs from the last one, so at 2x each
      // read serves two output rows.
      if (y != lasty) {
        image.getRGB(pixelRow, 0, bSize, tx, y, bSize, 1);

        lasty = y;

        for (int x2 = 0; x2 < aSize; x2++) {
          tileRow[x2] = pixelRow[columnIndex[ (x2)]];
        }
      }

      try {
        // For a tile starting left of the view, drawing starts -bx pixels into the row, aSize + bx
        // wide at x 0. An exception from a row is swallowed, leaving that row undrawn while the
        // rest go on.
        if (bx < 0) {
          drawRgbRow(gr, tileRow, -bx, aSize, 0, by + y2, aSize + bx, 1, false);
        }
        else {
          drawRgbRow(gr, tileRow, 0, aSize, bx, by + y2, aSize, 1, false);
        }
      }
      catch (Exception ex) {

      }
    }
  }

  private static void drawLoading(Graphics gr, int bx, int by, int tileSize,
                                  boolean rotating) {

    // Images are loaded once; if loading fails, white 64 and 32 pixel images take their place so
    // later drawing still works.
    if (loadingImage == null) {
      try {
        loadingImage = Image.createImage("/loading.png");
        loadingIndicator = Image.createImage("/loading_indic.png");
      }
      catch (IOException ex) {
        loadingImage = Image.createImage(64, 64);
        loadingIndicator = Image.createImage(32, 32);
        ex.printStackTrace();
      }
    }

    int loadingSize = loadingImage.getWidth();
    // Covers the tile with tileSize / loadingSize copies per side, 2x2 for a 128 tile and a 64
    // image.
    int insets = tileSize / loadingSize;

    for (int ox = 0; ox < insets; ox++) {
      for (int oy = 0; oy < insets; oy++) {
        gr.drawImage(loadingImage, bx + (ox * loadingSize),
                     by + oy * loadingSize, Graphics.TOP | Graphics.LEFT);
      }
    }
    // The indicator is centered on the tile.
    if (rotating) {
      gr.drawImage(loadingIndicator,
                   bx + (tileSize - loadingIndicator.getWidth()) / 2,
                   by + (tileSize - loadingIndicator.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Black copy one pixel down-right, then white on top; it leaves the graphics color white.
   */
  private static void drawShadowText(Graphics gr, String s, int x, int y) {
    gr.setColor(0xFF000000);
    gr.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

    gr.setColor(0xff, 0xff, 0xff);
    gr.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // =========================================================================
  public static int lonToX(float longitude) {
    // Maps -180..180 degrees onto 0..2^25. Example: 0 gives 16777216, 90 gives 25165824.
    return (int) (16777216.0f * (longitude + 180.0f) / 180.0f);
  }

  /**
   * Clamping to ±89 keeps sin below 1 so the log stays finite.
   */
  public static int latToY(float latitude) {
    if (latitude < -89.0f) {
      latitude = -89.0f;
    }
    if (latitude > 89.0f) {
      latitude = 89.0f;
    }

    double sin_phi = Math.sin(Math.toRadians(latitude));
    // y = 2^24 * (1 - ln((1 + sin) / (1 - sin)) / (2π)), so latitude 0 maps to 16777216 and
    // northern latitudes to smaller y.
    double phi = -MathUtil.ln((sin_phi + 1.0) / (1.0 - sin_phi)) /
        (2.0 * Math.PI) + 1.0;
    return (int) (phi * 16777216.0);
  }

  /**
   * Moves the center to a position, animated for short moves; farther than twice the view size in
   * pixels on either axis it jumps.
   */
  private void moveToLatLon(float longitude, float latitude) {

    int x = lonToX(longitude);
    int y = latToY(latitude);
    // Pixel distances between the current and new center.
    int dx=toScreenX(centerX)-toScreenX(x);
    int dy=toScreenX(centerY)-toScreenX(y);
    
    if(Math.abs(dx)>getWidth()<<1 || Math.abs(dy)>getHeight()<<1){
      this.centerX = x;
      this.centerY = y;
      return;
    }
    // With no animation running one is started from the current center; otherwise the center is
    // set directly.
    if(animDone){
      startX=centerX;
      startY=centerY;
      targetX=x;
      targetY=y;
      // Steps are absolute and step picks the sign. Example: a distance of 1005 in 10 steps gives
      // steps of 100, and isDone adds the last 5.
      stepX=Math.abs(startX-targetX)/animSteps;
      stepY=Math.abs(startY-targetY)/animSteps;
      animStep=0;
      
      
      moveAnimator = new GameThread();
      moveAnimator.startLoop(this);
      animDone=false;
    }else{
      this.centerX = x;
      this.centerY = y;
     
    }
  }

  /**
   * Switches to level 14, shift 3, before moving.
   */
  public final void moveToLatLonZoom(float longitude, float latitude,
                               int zoom) {

    int oldX = centerX;
    int oldY = centerY;

    setZoom(14);

    
    // Dividing by 8 turns world units into pixels at shift 3; a move of more than one view marks
    // the cache pending.
    int dx = Math.abs( (oldX - lonToX(longitude)) / 8);
    int dy = Math.abs( (oldY - latToY(latitude)) / 8);

    if (dx > getWidth() || dy > viewHeight) {
      TileCache.markPending();
    }
    
    moveToLatLon(longitude, latitude);
  }

  // Degree coord to integer
  public static float xToLon(int screen) {
    // Inverse of lonToX. Example: 16777216 gives 0 and 0 gives -180.
    return screen * 180.0f / 16777216.0f - 180.0f;
  }

  /**
   * Inverse of latToY: scales the offset from the 16777216 row, computes its exponential by series
   * and returns 2 arctan(e) - π/2 in degrees. Example: 16777216 gives exponent 0, exp(0) = 1, 2
   * arctan(1) - π/2 = 0.
   */
  public static float yToLat(int tile) {

    double ez = 0;

    ez = (tile - 16777216.0f) / (-5.340353715440872e+06);

    double eph = ez;

    final long itr = 50;

    // exp(ez) by its series
    double ans_exp = 1;

    // pos_arg is set for a negative argument; the series is then summed for the absolute value and
    // inverted, since exp(-x) = 1 / exp(x).
    boolean pos_arg = false;

    if (eph == 0) {
      ans_exp = 1;
    }
    else {
      pos_arg = (eph < 0);

      if (pos_arg) {
        eph = -eph;
      }

      double ww = eph;

      // Sums 1 plus the terms x^1 / 1! through x^48 / 48!: each pass adds ww and turns it into the
      // next term.
      for (long i = 2; i < itr; i += 1) {
        ans_exp += ww;
        ww = ww * eph / i;
      }

      if (pos_arg) {
        ans_exp = 1 / ans_exp;
      }
    }

    double e_exp = ans_exp;

    final double pi_2 = (Math.PI / 2);

    double ea = e_exp;

    double sa = ea;

    double phi = (2 * MathUtil.arctan(sa)) - pi_2;

    double fi = Math.toDegrees(phi);

    float f = (float) fi;

    return f;
  }

  /**
   * Steps the selection by direction through all placemarks, moves the view to it and aims the
   * arrow at it; returns false when there are none.
   */
  private boolean selectAdjacent(int direction) {
    // inAnimation keeps paint from replacing the selection with the nearest placemark and holds
    // off idle reloads until the next key clears it.
    inAnimation = true;

    // The placemarks on the map: the layers' points, then elements.
    pendingElements.removeAllElements();
    for (Enumeration e = layers.elements(); e.hasMoreElements(); ) {
      Vector points = ((KmlTrackLoader) e.nextElement()).loadPoints();
      for (int i = 0; i < points.size(); i++) {
        pendingElements.addElement(points.elementAt(i));
      }
    }
    for (int i = 0; i < elements.size(); i++) {
      pendingElements.addElement(elements.elementAt(i));
    }

    if (pendingElements.size() != 0) {
      int selectedIndex = 0;

      // With nothing selected the first placemark is chosen; otherwise the stored index moves by
      // direction and wraps. Example: 3 placemarks, index 2, direction 1 gives 3, wrapped to 0.
      if (this.selected != null) {
        selectedIndex = this.selectedIndex + direction;
      }

      if (selectedIndex >= pendingElements.size()) {
        selectedIndex = 0;
      }

      if (selectedIndex < 0) {
        selectedIndex = pendingElements.size() - 1;
      }

      Placemark el = (Placemark) pendingElements.elementAt(selectedIndex);

      setSelected(el);

      // Short moves are animated; lastSelected and the stored index are set after, for the arrow
      // and the next step.
      moveToLatLon(selected.lon, selected.lat);

      lastSelected=selected;
      this.selectedIndex = selectedIndex;
      requestRepaint();
      return true;
    }
    return false;
  }

  /**
   * run clears the message about ten seconds later.
   */
  private void showMessage(String s) {
    transientMessage = s;
    messageStart = System.currentTimeMillis();
    requestRepaint();
  }

  /**
   * Draws a button whose right edge is near x, width being the text plus 8 pixels, records its
   * bounds under bn and returns the width so the caller can place the next one to its left.
   */
  private int drawButton(Graphics graphics, int bn, String s, int x, int y) {

    int width = graphics.getFont().stringWidth(s);
    width += 8;

    int x1 = x - (width - 2);

    graphics.setColor(0x000000);
    graphics.fillRoundRect(x1, y, width, buttonHeight, 6, 6);
    graphics.setColor(0xffffff);
    graphics.drawRoundRect(x1, y, width, buttonHeight, 6, 6);
    graphics.drawString(s, x1 + width / 2, y, Graphics.TOP | Graphics.HCENTER);

    buttonBounds[bn][0] = x1;
    buttonBounds[bn][1] = width;

    return width;
  }

  /**
   * Every tap records the point for dragging. A tap in the button row runs that button.
   * Elsewhere, it selects the nearest element within 10 pixels.
   */
  public
  final void pointerPressed(int x, int y) {
    int b = -1;
    pointerX = x;
    pointerY = y;

    // The button row spans y 4 to 4 + buttonHeight, as painted; x is tested against the last
    // painted bounds and the first match wins.
    if (y >= 4 && y <= 4 + buttonHeight) {
      for (int i = 0; i < buttonBounds.length; i++) {
        if (x >= buttonBounds[i][0] && x <= buttonBounds[i][0] + buttonBounds[i][1]) {
          b = i;
          break;
        }
      }
    }

    switch (b) {
      case 0:
        fullScreen = !fullScreen;
        canvas.setFullScreenMode(fullScreen);
        if (fullScreen) {
          showMessage("FullScreen");
        }
        else {
          showMessage("Normal");
        }
        break;
      case 1:
        showMessage("Zoom +");
        // + and - step the level by one through setZoom, which clamps it.
        setZoom(17 - zoom + 1);
        break;
      case 2:
        showMessage("Zoom -");
        setZoom(17 - zoom - 1);

        break;
      case 3:
        showMapTypeMenu();
        break;
      // > acts like key 0.
      case 4:
        handleKey('0');
        break;
      default:
        break;
    }

    if (b == -1) {
      Placemark previous = selected;
      // Tap position converted to world units around the center.
      int newX = centerX + (x - viewWidth/2) * (1<<zoom);
      int newY = centerY + (y - viewHeight/2) * (1<<zoom);

      // Search only, no drawing: the nearest placemark within 10 pixels, or none.
      setSelected(findElementAt(null, newX, newY, zoom, 10, false));
      // Tapping the same placemark again opens it: each layer holding it gets onOpened, and if the
      // last such layer returns true allowSelect is left alone; otherwise canSelect recomputes it.
      // Two taps on empty map change nothing here.
      if (previous == selected) {

       
        boolean forward = true;
        for (Enumeration e = layers.elements();
             e.hasMoreElements(); ) {
          KmlTrackLoader loader = (KmlTrackLoader) e.nextElement();

          Vector placemarks = loader.loadPoints();

          if (placemarks.contains(selected)) {
            System.out.println("fire opened");
            forward = !loader.onOpened(selected);
          }
        }

        if (forward & (selected != null)) {
          allowSelect = canSelect(selected);
        }
      }

    }
    requestRepaint();
  }

  private void setSelected(Placemark element) {
    // Setting the same element again does nothing.
    if (element != selected) {
      if (selected != null) {
        for (Enumeration e = layers.elements();
             e.hasMoreElements(); ) {
          KmlTrackLoader loader = (KmlTrackLoader) e.nextElement();

          Vector placemarks = loader.loadPoints();

          placemarks.contains(selected);
        }
      }

      selected = element;

      // allowSelect comes from isVisible of the layers holding the new element, the last one
      // winning; if none holds it, or it is null, allowSelect keeps its previous value.
      if (element != null) {
        for (Enumeration e = layers.elements();
             e.hasMoreElements(); ) {
          KmlTrackLoader loader = (KmlTrackLoader) e.nextElement();

          Vector placemarks = loader.loadPoints();

          if (placemarks.contains(element)) {
            allowSelect = loader.isVisible(element);
          }
        }
      }
    }
  }

  /**
   * Pans by the whole drag from the press point in world units, so the map follows the finger.
   * Example: zoom 4, a 10-pixel drag right lowers centerX by 160.
   */
  public final void pointerReleased(int x, int y) {
    int dx = x - pointerX;
    int dy = y - pointerY;

    centerX -= dx * (1 << zoom);
    centerY -= dy * (1 << zoom);

    pointerX = x;
    pointerY = y;
    requestRepaint();
  }

  /**
   * Only direction keys act on press, routed through keyReleased so the listener check applies;
   * other keys act when released.
   */
  public final void keyPressed(int keyCode) {
    int action = toGameAction(keyCode);

    if (action == Canvas.LEFT || action == Canvas.RIGHT ||
        action == Canvas.UP ||
        action == Canvas.DOWN) {
      keyReleased(keyCode);
    }
  }

  public final void keyReleased(int keyCode) {
    boolean accepted = true;

    // One listener not accepting input blocks the key.
    for (int i = 0; i < listeners.size(); i++) {
      if (!( (Loadable) listeners.elementAt(i)).acceptsInput()) {
        accepted = false;
        break;
      }
    }

    if (accepted) {
      handleKey(keyCode);
    }
  }

  //=====================================
  private void handleKey(int keyCode){
      // Timestamp for the delayed zoom in run.
      messageTime = System.currentTimeMillis();
      int action = toGameAction(keyCode);
      // Any key ends a selection animation's hold on the selection.
      inAnimation = false;
      // World units per pixel; arrow keys pan 20 pixels.
      int offset = 1 << zoom;
      boolean handled = false;

      switch (keyCode)
      {
        case ' ':
        case '5':
          zoomPreview = false;
          showMapTypeMenu();
          handled = true;
          break;

        // Toggles the scale bar and flushes the tile cache.
        case '#':
        case 'q':
          showScaleBar = !showScaleBar;
          if (showScaleBar) {
            showMessage("Show scale bar");
          }
          else {
            showMessage("Remove scale bar");
          }
          TileCache.flush();
          handled = true;
          break;

        // Zoom in through the preview: the first press starts it at the view center with the
        // current level as target, and each press raises the target by one up to 17. FIRE applies
        // it at once; otherwise run applies it after the keys stop.
        case '+':
        case '3':
        case 'i':
          if (17 - zoom < 17) {
            if (!zoomPreview) {
              previewX = viewWidth / 2;
              previewY = viewHeight / 2;
              zoomTarget = 17 - zoom;
            }
            if (zoomTarget < 17) {
              zoomTarget++;
            }
            zoomPreview = true;
            showMessage("Zoom in...");
          }
          handled = true;
          break;

        // Zoom out, only above level 1: in preview it lowers the target and ends the preview once
        // back at the current level; otherwise it zooms out at once.
        case '-':
        case '1':
        case 'u':
          if (17 - zoom > 1) {
            if (zoomPreview) {
              zoomTarget--;
              if (zoomTarget == 17 - zoom) {
                zoomPreview = false;
              }
            }
            else {
              setZoom(17 - zoom - 1);
            }
            showMessage("Zoom out...");
          }
          handled = true;
          break;

        // handled stays false, so any game action mapped to this key still runs below.
        case '0':
        case 'd':
          showMessage("No loc..");
          break;

        // 7 and 9 step backward and forward through the placemarks.
        case '7':
        case 'o':
          if (selectAdjacent(-1)) {
            showMessage("Sel previous element...");
          }
          else {
            showMessage("No element to select.");
          }
          handled = true;
          break;

        case '9':
        case 'p':
          if (selectAdjacent(1)) {
            showMessage("Sel next element...");
          }
          else {
            showMessage("No element to select.");
          }
          handled = true;
          break;

        default:
          break;
      }

      if (!handled) {
        if (!zoomPreview) {
          switch (action) {
            case Canvas.UP:
              centerY -= offset * 20;
              moved = false;
              break;
            case Canvas.LEFT:
              centerX -= offset * 20;
              moved = false;
              break;
            case Canvas.RIGHT:
              centerX += offset * 20;
              moved = false;
              break;
            case Canvas.DOWN:
              centerY += offset * 20;
              moved = false;
              break;
            // FIRE offers the selection to each layer holding it; the first onOpened that returns
            // true ends the method without a repaint, otherwise canSelect recomputes allowSelect.
            case Canvas.FIRE:
              System.out.println("fire... currentsel:" + selected);
              for (Enumeration e = layers.elements();
                   e.hasMoreElements(); ) {
                KmlTrackLoader loader = (KmlTrackLoader) e.nextElement();

                Vector placemarks = loader.loadPoints();

                if (placemarks.contains(selected) && loader.onOpened(selected)) {
                  return;
                }
              }
              allowSelect = canSelect(selected);
              break;
            default:
              break;
          }
        }
        else {
          // In preview, arrows move the rectangle 4 pixels and FIRE recenters on it, then zooms.
          // Example: zoom 5, previewX 140 on a 240-pixel view moves centerX by 20 * 32 = 640.
          switch (action) {
            case Canvas.UP:
              previewY -= 4;
              break;
            case Canvas.LEFT:
              previewX -= 4;
              break;
            case Canvas.RIGHT:
              previewX += 4;
              break;
            case Canvas.DOWN:
              previewY += 4;
              break;
            case Canvas.FIRE: {
              zoomPreview = false;
              int scale = 1 << zoom;
              centerX += (previewX - viewWidth / 2) * scale;
              centerY += (previewY - viewHeight / 2) * scale;
              setZoom(zoomTarget);
              break;
            }
            default:
              break;
          }
        }
      }

      requestRepaint();
  }
  /**
   * True for null, or when every listener is ready; one unready listener makes it false.
   */
  private boolean canSelect(Placemark ph) {
    boolean can = true;

    if (ph != null) {
      {
        for (int i = 0; i < listeners.size(); i++) {
          if (!( (Loadable) listeners.elementAt(i)).isReady()) {
            can = false;

          }
        }

      }

    }

    return can;
  }

  public final void onProgress() {
    requestRepaint();
  }

  /**
   * Fills a URL template from the current view: center, zero altitude, heading and speed, a
   * bounding box, the zoom level and a range.
   */
  public final String substituteUrl(String template) {
    template = AppUtil.replaceFirstFloat(template, "!lat!", yToLat(centerY));
    template = AppUtil.replaceFirstFloat(template, "!lon!", xToLon(centerX));
    template = AppUtil.replaceFirstFloat(template, "!alt!", 0f);
    template = AppUtil.replaceFirstFloat(template, "!dir!", 0f);
    template = AppUtil.replaceFirstFloat(template, "!speed!", 0f);
        // View size in world units, since 17 - (17 - zoom) is zoom; the box spans 90 percent of
        // it. Example: zoom 4, width 240 gives 3840 and w 3456, longitudes at centerX ± 1728.
        int wx = viewWidth  * (1 << (17-(17-zoom)));
        int wy = viewHeight * (1 << (17-(17-zoom)));

        int scale=9;
        int div=10;
        int w = wx*scale/div;
        int h = wy*scale/div;
        float swlat = yToLat(centerY-h/2);
        float nelat = yToLat(centerY+h/2);

        // World y grows southward, so the swap makes swlat the smaller latitude.
        if(swlat>nelat){
          float temp =swlat;
          swlat=nelat;
          nelat=temp;
        }

        template = AppUtil.replaceFirstFloat(template, "!minlon!", xToLon(centerX-w/2));
        template = AppUtil.replaceFirstFloat(template, "!minlat!", (swlat));
        template = AppUtil.replaceFirstFloat(template, "!maxlon!", xToLon(centerX+w/2));
        template = AppUtil.replaceFirstFloat(template, "!maxlat!", (nelat));

    template = AppUtil.replaceFirstInt(template, "!zoom!", 17-zoom);
    template = AppUtil.replaceFirstFloat(template, "[bboxWest]",
                                    xToLon(centerX-w/2));
     template = AppUtil.replaceFirstFloat(template, "[bboxSouth]",
                                     (swlat));


     template = AppUtil.replaceFirstFloat(template, "[bboxEast]",
                                     xToLon(centerX+w/2));
      template = AppUtil.replaceFirstFloat(template, "[bboxNorth]",
                                     (nelat));

    template = AppUtil.replaceFirstFloat(template, "[lookatLon]",
                                    xToLon(centerX));
    template = AppUtil.replaceFirstFloat(template, "[lookatLat]",
                                    yToLat(centerY));
    template = AppUtil.replaceFirst(template, "[lookatTilt]", "0.0");
    template = AppUtil.replaceFirst(template, "[lookatHeading]", "0.0");
    // The range doubles with each level out: 2000 at shift 0, 32000 at shift 4.
    template = AppUtil.replaceFirstInt(template, "[lookatRange]",
                                       (1 << zoom) * 2000);

    return template;
  }

  /**
   * Remembers the current screen so commandAction can return to it; the list is built once from
   * mapTypes, so a list index is a mapTypes index.
   */
  private void showMapTypeMenu() {
       previousDisplayable = AppUtil.display.getCurrent();

       Display display = AppUtil.display;

       if (mapTypeMenu == null) {
         mapTypeMenu = new List("Choose map type", List.IMPLICIT);

         for (int i = 0; i < mapTypes.size(); i++) {
           TileSource source = (TileSource) mapTypes.elementAt(i);
           mapTypeMenu.append(source.getName(), null);
         }

         mapTypeMenu.addCommand(new Command("Ok", Command.ITEM, 0));
         mapTypeMenu.addCommand(new Command("Cancel", Command.EXIT, 0));

         mapTypeMenu.setCommandListener(this);

       }

       display.setCurrent(mapTypeMenu);
     }

     /**
      * Any command from the menu returns to the previous screen; Ok or selecting an item switches
      * the source, Cancel only returns.
      */
     public final void commandAction(Command command, Displayable displayable) {
       if (displayable == mapTypeMenu) {

         AppUtil.display.setCurrent(previousDisplayable);

         if (command.getCommandType() == Command.ITEM ||
             command == List.SELECT_COMMAND) {
           TileSource newType = (TileSource) mapTypes.elementAt(
               mapTypeMenu.getSelectedIndex());

           // A new source marks the cache pending; choosing the current one changes nothing.
           if (newType != mapType) {
             mapType = newType;
             TileCache.markPending();
           }
         }
       }
     }

  /**
   * Shared by all instances and with TileCache.defaultSources.
   */
  private static Vector mapTypes = new Vector();

  /**
   * Digit sets assigned to quadDigits in the constructor.
   */
  private static char[] googleSatQuadDigits = {
      'q', 'r', 't', 's'};
  private static char[] microsoftQuadDigits = {
      '0', '1', '2', '3'};

  /**
   * Draws one row of width pixels from buffer at offset, without alpha.
   */
  private static void drawRgbRow(Graphics gr, int[] buffer, int offset,
                                 int stride, int x, int y, int width, int height,
                                 boolean processAlpha) {
    gr.drawRGB(buffer, offset, stride, x, y, width, 1, false);
  }

  /**
   * One animation stage: each axis is set to the start plus animStep stages toward the target, the
   * sign taken from which side of the target the center is on; then the stage count advances.
   */
  public final void step() {

    if(centerX>targetX)
      centerX=startX-stepX*animStep;
    else 
      centerX=startX+stepX*animStep;
    
    if(centerY>targetY)
      centerY=startY-stepY*animStep;
    else 
      centerY=startY+stepY*animStep;
    
    animStep++;
      requestRepaint();
    
  }
  public final boolean isDone() {

    // After animSteps stages the center snaps to the exact target, and animDone lets moveToLatLon
    // start another animation.
    if (animStep==animSteps) {
      centerX=targetX;
      centerY=targetY;
      
      requestRepaint();
      
      animDone=true;
      return true;
    }
    else {
      return false;
    }
  }

}
