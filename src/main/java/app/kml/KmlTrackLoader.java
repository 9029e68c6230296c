/*
 * Loads map overlays for a MapCanvas2. loadFrom keeps the map and starts an HttpFetcher, and its
 * onData callback pull-parses the response into placemarks, regions and ColorGrid lines; the XML
 * may be KML, GPX, GeoRSS-style or similar. Points go into the shared locations vector, and lines
 * and track points go through addColorGrid into tracks. At the end of each document, placemarks
 * equal to ones from the previous parse are reused, and a network link starts another fetch. When
 * no line was parsed, getTracks reads a binary GPS track from record 1 of the GPSTrack record
 * store, which also fills per-point time, altitude, direction and speed arrays. All line data is
 * stored as alternating map Y and X cells.
 */
package app.kml;

import app.web.AppUtil;
import app.web.FetchListener;
import app.web.HttpFetcher;
import app.web.ImageCache;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class KmlTrackLoader  implements FetchListener
	{
	/**
	 * The address this loader fetches. Parsing replaces it with a network link's href plus view
	 * parameters, and both the reload at the end of a document and onError's message use the
	 * current value.
	 */
	private String url;
	
	/**
	* Set once the track record has been read from the record store
	*/
	private boolean recordLoaded;

	/**
	* The loaded tracks
	*/
	private Vector tracks;
	/**
	 * Time stamps for the points, only set if the track was loaded 
	 * from the recordstore
	 */
	private long[] timestamps;
	
	/**
	 * Per-point values from the record store, indexed like timestamps and sized to its point count
	 * by getTracks.
	 */
	private float[] altitudes;
	private float[] directions;
	private float[] speeds;
		
	/**
	 * Shared by every loader; each point or waypoint start falls back to it when no other style
	 * applies.
	 */
	private static PlacemarkRenderer defaultStyle = PlacemarkRenderer.DEFAULT;
	/**
	* The current style being processed during xml parsing
	*/ 
	private PlacemarkRenderer currentStyle = defaultStyle;
	/**
	 * Whatever bits read from the RecordStore
	 */
	private byte[] recordData;
	private static Loadable sharedCache = null;

	/**
	 * Number of location points loaded from the record store
	 */
	private int recordCount;
	/**
	 * Number of location positions in the track
	 */
	private int trackSize;

	public static int loadStatus = 0;

	/**
	 * Locations found while parsing
	 */
	private Vector locations;

	/**
	 * The map the layer was loaded for, whose view fills the placeholders of a network link
	 */
	private MapCanvas2 mapCanvas;

	/**
	 * Only stores the address; nothing is fetched until loadFrom supplies the map. locations
	 * exists from here on, so loadPoints and the first parse always have a list.
	 */
	public KmlTrackLoader(String url)
		{
		this.url = url;
		locations = new Vector();
		}

	/**
	 * The field keeps the address with its placeholders, and only the request gets the map's
	 * substituted values. The started HttpFetcher reports back to this object as its listener.
	 */
	private void fetchUrl(String url, MapCanvas2 mapCanvas)
		{
		this.url = url;
		// Convert url to a substituted url
		if (mapCanvas != null)
		  {
		  url = mapCanvas.substituteUrl(url);
		  }
		
		HttpFetcher hf = new HttpFetcher(url);
		hf.setListener(this);
		hf.start();		
		}
	/**
	 * Wraps the response in a fresh KXmlParser, with a null encoding so the parser detects it, and
	 * returns parseDocument's result, which is false on every path. A failure while setting up the
	 * parser is printed and also yields false.
	 */
	public final boolean onData(InputStream isO)
		{
		try
			{
			KXmlParser parser = new KXmlParser();
			parser.setInput(isO, null);
			return parseDocument(parser);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			return false;
			}
		}
	/**
	 * 
	 * @param parser
	 * @return false once the document has been processed or has failed
	 */
	private boolean parseDocument(KXmlParser parser)
		{
		// All parse state lives in locals, so each document starts with no styles, flags or
		// pending values from a previous parse; color -1 means no color was given.
		boolean isPoint = false;
		boolean isLineString = false;
		boolean isLineStyle = false;
		boolean readingPlacemark = false;
		boolean isStyle = false;
		boolean readingIcon = false;
		boolean gotNetworkLink = false;
		int color = -1;
		String lat = "";
		String lng = "";
		String name = "";
		String desc = "";
		String photoUrl = null;
		String phone = null;
		String address = null;
		String viewParams = null;
		String iconUrl = null;
		String styleId = null;
		Placemark addPlacemark = new Placemark();
		int longLats[] = null;
		int longLatCount = 0;
		int iconX = 0;
		int iconY = 0;
		boolean isBlockList = false;
		boolean hasChanged = false;
		// Attributes from values elements, copied onto the next point created at an end tag and
		// then cleared.
		Hashtable datasetValues = new Hashtable();
		// Maps lowercased style ids to renderers. Style end tags and styleicon elements fill it,
		// and styleUrl and waypoint style attributes read it, so only styles defined earlier in
		// the same document resolve.
		Hashtable styles = new Hashtable();

		// Keeps the previous parse's locations so that equal placemarks can be swapped back in at
		// the end. locations itself is emptied and refilled in place, so callers holding it see
		// the new contents.
		Vector bufferLocations = new Vector();
		
		for (int i=0; i < locations.size(); i++)
			{
			bufferLocations.addElement(locations.elementAt(i));
			}
		// getTracks reads this many stored placemarks, and a parse leaves it at zero.
		recordCount = 0;
		locations.removeAllElements();
		
		trackSize = 0;
		
		try
			{
			while (true)
				{
				int code;
				code = parser.next();
				// Form tag piece by piece
				switch (code)
					{
					case XmlPullParser.END_DOCUMENT:
						System.out.println("end doc...");

						// At the end merge the datapoints
						for (int j = 0; j < locations.size(); j++)
							{
							// Each new location is compared with every buffered one through its
							// equals. On a match the old object takes the new attributes and
							// replaces the new entry, so objects from earlier loads stay in use.
							Object o = locations.elementAt(j);

							for (int i = 0; i < bufferLocations.size(); i++)
								{
								Placemark p = (Placemark) bufferLocations.elementAt(i);
								if (o.equals(p))
									{
									p.attributes = ((Placemark) o).attributes;
									locations.setElementAt(p, j);
									}
								}
							}
						
						// Points collected by trkpt or rtept that no trkseg end tag flushed become
						// one more line here. trackSize is half the cell count because each point
						// takes a Y and an X cell; for example, 12 cells give 6 points.
						if (longLats != null)
							{
							ColorGrid cg = new ColorGrid(longLatCount);
							trackSize = longLatCount/2;
							System.arraycopy(longLats, 0, cg.cells, 0, longLatCount);
							addColorGrid(cg);
							}
						
						// The link's url, with view parameters already appended at the networklink
						// end tag, is unescaped and fetched. The response reaches onData again,
						// and that parse merges against the locations of this one.
						if (hasChanged)
							{
							// we are a dynamic kml file, reload right away
							String furl = AppUtil.unescapeHtml(url);
							fetchUrl(furl,mapCanvas);
							}
						return false;
					case XmlPullParser.END_TAG:
						{
						String tagName = parser.getName().toLowerCase();
						// Any of these end tags turns the collected values into a point. A
						// placemark does so only while lng is still set, and linestring and georss
						// line elements clear lng, so a line's placemark adds no point.
						if (tagName.equals("item") || tagName.equals("flag") || tagName.equals("poi") || 
								tagName.equals("waypoint") || tagName.equals("result") || 
								tagName.equals("groundoverlay") || (tagName.equals("placemark") && lng != null))
							{
							// End of a point, create the location from what was collected
							isPoint = false;
							try
								{
								// The style in effect at the end tag is used, so a styleUrl
								// anywhere inside the element applies. A failure while creating
								// the point is only printed; phone, photo, description and name
								// are still reset below.
								Placemark p = new Placemark(AppUtil.parseFloat(lng), AppUtil.parseFloat(lat));
								p.renderer = currentStyle;
								if (name != null)
									{
									p.name = name;
									}
								if (phone != null)
									{
									p.phone = phone;
									}
								if (desc != null)
									{
									p.description = desc;
									}
								if (photoUrl != null)
									{
									p.descriptionImageUrl = photoUrl;
									}
								if (address != null)
									{
									p.address = address;
									}
								address = null;
								color = -1;
								Enumeration keys = datasetValues.keys();
								while (keys.hasMoreElements())
									{
									String key = (String) keys.nextElement();
									p.setAttribute(key, datasetValues.get(key));
									}
								datasetValues.clear();
								locations.addElement(p);
								}
							catch (Exception e)
								{
								System.out.println(e+"\nWhile trying to create a location");
								}
							phone = null;
							photoUrl = null;
							desc = null;
							name = null;
							}
						else if (tagName.equals("link") || tagName.equals("networklink"))
							{
							if (tagName.equals("networklink"))
								{
								// Appends the view parameters with ? or &, depending on whether
								// the address already has a query. For example, an href of a.kml
								// becomes a.kml?BBOX=!minlon!,!minlat!,!maxlon!,!maxlat! when no
								// viewFormat replaced the default.
								url += url.indexOf('?') == -1 ? '?':'&';
								url += viewParams;
								}
							
							gotNetworkLink = false;
							}
						else if (tagName.equals("blocks"))
							{
							isBlockList = false;
							}
						else if(tagName.equals("wpt") || tagName.equals("place") || tagName.equals("blip") || tagName.equals("marker"))
							{
							// Ends the waypoint, which was already added at its start tag, so
							// later text children no longer go to it.
							readingPlacemark = false;
							}
						else if (tagName.equals("trkseg"))
							{
							// The segment is a line of its own: the next segment starts a new one
							if (longLats != null)
								{
								ColorGrid cg = new ColorGrid(longLatCount);
								System.arraycopy(longLats, 0, cg.cells, 0, longLatCount);
								addColorGrid(cg);
								// longLatCount is not reset here; the next trkseg or rteseg start
								// does that.
								longLats = null;
								}
							}
						else if (tagName.equals("linestring"))
							{
							// Only coordinates read while isLineString was set reach this point in
							// longLats. The array is passed as is, including any -1 terminator and
							// unused cells, together with the style color if one was read.
							isLineString = false;
							lng = null;
							// Time to stick what you have in...
							if (longLats != null)
								{
								ColorGrid cg = new ColorGrid(longLats);
								if (color != -1)
									{
									cg.color = color;
									}
								addColorGrid(cg);
								longLats = null;
								}
							}
						else if (tagName.equals("style"))
							{
							// Registers the current renderer under the style's id. That renderer
							// is normally the one built at the iconstyle end; a style without an
							// iconstyle registers whatever renderer was current.
							if (styleId != null)
								{
								styles.put(styleId.toLowerCase(), currentStyle);
								}
							}
						else if (tagName.equals("icon"))
							{
							readingIcon = false;
							}
						else if (tagName.equals("iconstyle"))
							{
							// Each iconstyle builds a new renderer. With an icon href, the image
							// is anchored at the hotSpot; without one, the anchor is half the
							// width at the top, so a 32 pixel wide icon is offset by (-16, 0).
							// Without an href, the renderer takes the color read in the style.
							isStyle = false;
							// Create the actual image	
							currentStyle = PlacemarkRenderer.create();		
						
							if (iconUrl != null)
								{
								Image iconImage = ImageCache.load(iconUrl);
								if (iconX == 0 && iconY == 0)
									{
									iconX = iconImage.getWidth()/2;
									}
								currentStyle.setImage(iconImage, -iconX, -iconY);									
								}
							else
								{
								currentStyle.color = color;
								}
							}
						break;
						}
					case XmlPullParser.START_TAG:
						{
						String tagName = parser.getName().toLowerCase();
						// Inside a blocks element only b elements are read; each becomes a Region
						// from its x1, y1, x2, y2 attributes, titled by t. Every other tag is
						// ignored until blocks ends.
						if (isBlockList)
							{
							// Looking for blocks
							if (tagName.equals("b"))
								{
								Region region = new Region(AppUtil.parseFloat(parser.getAttributeValue(null,"x1")),AppUtil.parseFloat(parser.getAttributeValue(null,"y1")),AppUtil.parseFloat(parser.getAttributeValue(null,"x2")),AppUtil.parseFloat(parser.getAttributeValue(null,"y2")));
								
								region.name = parser.getAttributeValue(null,"t");
								
								locations.addElement(region);
								}
							}
						else
							{
							// Not into any blocks
							if (tagName.equals("link") || tagName.equals("networklink"))
								{
								// Each link start resets the view parameters to a bounding-box
								// template whose !name! placeholders the map's substituteUrl
								// fills; a viewFormat read later replaces the template.
								viewParams = "BBOX=!minlon!,!minlat!,!maxlon!,!maxlat!";
								gotNetworkLink = true;
								}
							else if (tagName.equals("blocks"))
								{
								// We are inside a blocks tag and waiting for 
								// b elements to come
								isBlockList = true;
								}
								else if (tagName.equals("href"))
									{
									String data = "";
									code = parser.next();
									data = parser.getText().trim();
									if (gotNetworkLink)
										{
										url = data;
										// Addresses ending in kmz are rewritten to go through a
										// proxy script, with the original address url-encoded as
										// its url parameter.
										if (url.endsWith("kmz"))
											{
											// Needs to go thru the proxy
											url = "http://kmlproxy.example/tools/kmlProxy.php?url="+AppUtil.encodeUrl(url);
											}
										// Reload from the new url at the end of the document
										hasChanged = true;
										}
									else if (readingIcon == true)
										{
										iconUrl = data;
										}
									code = parser.next();
								
									}
								else if(tagName.equals("viewformat"))
									{
									viewParams = readElementText(parser);
									}
									else if(tagName.equals("viewrefreshtime"))
										{
										String data;
									code = parser.next();
									data = parser.getText();
									code = parser.next();
									}
									else if (tagName.equals("viewrefreshmode"))
										{
										String data;
										code = parser.next();
										data = parser.getText();
										code = parser.next();
										if (data.equals("onStop"))
											{
											refreshMode = 1;
											}
										}
								else if (tagName.equals("item") || tagName.equals("waypoint") || 
										tagName.equals("placemark") || tagName.equals("groundoverlay") || 
										tagName.equals("poi") || tagName.equals("flag"))
									{
									isPoint = true;
									currentStyle = defaultStyle;
									continue;
									}
								else if (tagName.equals("name"))
									{
									String data = "";
									code = parser.next();
									data = parser.getText();
									code = parser.next();
									// A name outside a waypoint goes to the pending point. Inside
									// a waypoint it also goes straight to the waypoint, which is
									// already in locations.
									name = data;
									if (readingPlacemark)
										{
										addPlacemark.name = name;
										}
									}
								else if (tagName.equals("street") || tagName.equals("address"))
									{		
									String data = "";
									code = parser.next();
									data = parser.getText();
									code = parser.next();
									address = data;
									}
								else if (tagName.equals("styleurl"))
									{
									code = parser.next();
									String styleUrl = parser.getText();
									// Strips a leading # and then a URL prefix before the
									// lowercased lookup, so #Red and URLred both find a style with
									// id red. An unknown id leaves the current style unchanged,
									// and empty text makes charAt throw, which ends the parse.
									if (styleUrl.charAt(0) == '#')
										{
										styleUrl = styleUrl.substring(1);
										}
									if (styleUrl.startsWith("URL"))
										{
										styleUrl = styleUrl.substring(3);
										}
									PlacemarkRenderer style = (PlacemarkRenderer) styles.get(styleUrl.toLowerCase());
									if (style != null)
										{
										currentStyle = style;
										}
									}
								else if (tagName.equals("style"))
									{
									styleId = parser.getAttributeValue(null,"id");
									}
								else if (tagName.equals("iconstyle"))
									{ 
									// Resets the anchor, so either a hotSpot inside this style or
									// the half-width default at its end decides where the icon
									// sits.
									isStyle = true;
									iconX = 0;
									iconY = 0;
									}
								else if (tagName.equals("linestyle"))
									{ 
									isLineStyle = true;
									}
								else if (parser.getName().equals("styleicon"))
									{ 
									String id = parser.getAttributeValue(null,"id");
									String url = parser.getAttributeValue(null,"url");
									
									String x = parser.getAttributeValue(null,"x");
									String y = parser.getAttributeValue(null,"y");
									
									if (x != null)
										{
										iconX = Integer.parseInt(x);
										}
									if (y != null)
										{
										iconY = Integer.parseInt(y);
										}
									
									currentStyle = PlacemarkRenderer.create();
									// Try load the image for this url using the cache
									Image iconImage = ImageCache.load(url);
									
									if (iconX == 0 && iconY == 0)
										{
										if (iconImage != null)
											{
											iconX = iconImage.getWidth()/2;
											}
										}
									if (iconImage != null)
										{
										currentStyle.setImage(iconImage,-iconX,-iconY);									
										}
									else
										{
										currentStyle.imageUrl = url;
										currentStyle.style = 5;
										}
									styles.put(id.toLowerCase(),currentStyle);
									}
								else if(parser.getName().equals("hotSpot"))
									{
									// Also matched on the raw name; its values are only used when
									// the enclosing iconstyle ends.
									String x = parser.getAttributeValue(null,"x");
									String y = parser.getAttributeValue(null,"y");
									if (x != null)
										{
										iconX = Integer.parseInt(x);
										}
									if (y != null)
										{
										iconY = Integer.parseInt(y);
										}				
									}
								else if (tagName.equals("values"))
									{
									// Every attribute of a values element is kept as a name/value
									// pair for the next point.
									for (int cv=0; cv < parser.getAttributeCount(); cv++)
										{
										datasetValues.put(parser.getAttributeName(cv),parser.getAttributeValue(cv));
										}
									}
								else if (tagName.equals("linestring"))
									{
									isPoint = false;
									isLineString = true;
									}
								else if (tagName.equals("position"))
									{
									// x and y attributes are taken as longitude and latitude.
									lng = parser.getAttributeValue(null,"x");
									lat = parser.getAttributeValue(null,"y");
									}
								else if (tagName.equals("coordinates"))
									{
									String data = "";
									code = parser.next();
									data = parser.getText().trim();
									
									// Seems to be coordinates can take up 3d points, must strip 
									// the third number...
									
									// First count the number of commas
									int commaCount = 0;
									int cursorCommaPos = 0;
									
									while (cursorCommaPos != -1)
										{
										cursorCommaPos = data.indexOf(',', cursorCommaPos+1);
										commaCount++;
										}
									
									// The coordinate count is the number of commas divided by two
									int coordinateCount = (commaCount-1)/2;
									
									// The counting loop adds one for its final failed search, so
									// the estimate is the comma count halved, which fits
									// three-value points: 1,2,0 3,4,0 has four commas, giving 2
									// points and 4 cells. Two-value points give too few, and the
									// growth step below handles that.
									int longi[] = new int[coordinateCount << 1];
									int longCount = 0;
									
									// Keep start of parsing position for segment
									int startIdx = 0;
									int commaLoc = 0;
									
									// Each pass takes the text from startIdx to the next comma as
									// longitude, and the text after it, up to the next comma or an
									// earlier space, as latitude. In 1,2,0 3,4,0 the first pass
									// reads 1 and 2 and stops at the height comma at index 3.
									while ( (commaLoc = data.indexOf(',',startIdx)) != -1)
										{
										String prefix = data.substring(startIdx,commaLoc);
										int spaceOverLoc = data.indexOf(',',commaLoc+1);
										
										int spaceLoc = data.indexOf(' ',commaLoc+1);
										if (spaceLoc != -1 && spaceLoc < spaceOverLoc)
											{
											// A pair without height ends at the space before the next pair
											spaceOverLoc = spaceLoc;
											}
										if (spaceOverLoc == -1)
											{
											spaceOverLoc = data.length();
											}
										String suffix = data.substring(commaLoc+1,spaceOverLoc);
										// The search for the end of this pair starts after its comma
										int cursor = commaLoc+1;
										// Inside a point only the last pair is kept, as the
										// point's lng and lat; otherwise each pair adds a Y cell
										// and then an X cell.
										if (isPoint)
											{
											lng = prefix;
											lat = suffix;
											}
										else
											{	
											// With two-value pairs the estimate is short: 1,2 3,4
											// sizes the array at 2 cells, so the second pair grows
											// it to (2 << 1) + 2 = 6.
											if (longCount >= longi.length)
												{
												// Resize with always one larger to avoid remembering last point
												int tmp[] = new int[(longi.length<<1)+2];
												System.arraycopy(longi,0,tmp,0, longi.length);
												longi = tmp;
												}
												
											longi[longCount++] = MapCanvas2.latToY(AppUtil.parseFloat(suffix));
											longi[longCount++] = MapCanvas2.lonToX(AppUtil.parseFloat(prefix));
										}
									// Skip spaces
									while (cursor < data.length() && data.charAt(cursor) == ' ')
										{
										System.out.println("Chart at:"+cursor+" " +data.charAt(cursor));										
										cursor++;	
										}
									if (cursor >= data.length())
										{
										break;
										}
									
									// The next pair starts at whichever separator, space or
									// newline, comes first. The search begins at the latitude, so
									// any height value is passed over along with its pair, and
									// with no separator left the list is done.
									startIdx = data.indexOf(' ',cursor);
									int newlineLoc = data.indexOf('\n',cursor);
									if (startIdx == -1 && newlineLoc == -1)
										{
										break;
										}
									if (newlineLoc != -1 && (startIdx == -1 || newlineLoc < startIdx))
										{
										// The newline comes first
										startIdx = newlineLoc;
										}
									}
								if (longCount < longi.length)
									{
									// End the line before the unused cells
									longi[longCount] = -1;
									}
								// Only coordinates inside a linestring are kept as a line; the
								// cells of other elements are dropped. The call after this steps
								// onto the end tag.
								if (isLineString)
									{
									longLats = longi;
									longLatCount = longCount;
									}
								code = parser.next();
								}
							else if (tagName.equals("coord"))
								{
								// A coord element both marks a point and sets its position from
								// its lon and lat attributes.
								isPoint = true;
								lng = parser.getAttributeValue(null,"lon");
								lat = parser.getAttributeValue(null,"lat");						
								}
							else if (tagName.equals("trkseg") || tagName.equals("rteseg"))
								{ 
								// A new segment drops any previous array and count, so its points
								// start at cell 0.
								longLats = null;
								longLatCount =  0;
								}
							else if (tagName.equals("result"))
								{										
								isPoint = true;
								}
							else if (tagName.equals("trkpt") || tagName.equals("rtept"))
								{										
								// A missing lat or lon attribute leaves 0 for that value.
								float latt = 0; float lonn = 0;
								for (int i=0; i < parser.getAttributeCount(); i++)
									{
									String an = parser.getAttributeName(i);
									String av = parser.getAttributeValue(i);
									if (an.equals("lat"))
										{
										latt = AppUtil.parseFloat(av);
										}
									if (an.equals("lon"))
										{
										lonn = AppUtil.parseFloat(av);
										}
									}

								if (longLats == null)
									{
									// Initial track possibility
									longLats = new int[256];										
									}
								// Arrays start at 256 cells and grow by 256, which is 128 points
								// at a time. The 129th point, at cells 256 and 257, triggers the
								// first growth to 512.
								if (longLatCount >= longLats.length)
									{
									int tmp[] = new int[longLats.length+256];
									System.arraycopy(longLats,0,tmp,0,longLats.length);
									longLats = tmp;
									}

								longLats[longLatCount++] = (MapCanvas2.latToY(latt));
								longLats[longLatCount++] = (MapCanvas2.lonToX(lonn));
								}
							else if (tagName.equals("res"))
								{	
								int status = Integer.parseInt(parser.getAttributeValue(null,"status"));
								String message = parser.getAttributeValue(null,"message");
								}
							else if(tagName.equals("wpt") || tagName.equals("place") || tagName.equals("blip") || tagName.equals("marker"))
								{
								// Start a new placemark
								// Could be a new style so use it
								readingPlacemark = true;
								name = null;
								// Waypoints are added to locations at the start tag, built from
								// their lon and lat attributes. A style attribute naming an
								// unknown id falls back to the default style.
								float wptLon = AppUtil.parseFloat(parser.getAttributeValue(null,"lon"));
								float wptLat = AppUtil.parseFloat(parser.getAttributeValue(null,"lat"));
								
								// look into the style
								String style = parser.getAttributeValue(null, "style");
								
								currentStyle = defaultStyle;
								PlacemarkRenderer pstyle = currentStyle;
								if (style != null && !style.equals(""))
									{
									pstyle = (PlacemarkRenderer)  styles.get(style.toLowerCase());
									if (pstyle == null)
										{
										pstyle = currentStyle;
										}
									}
								addPlacemark = new Placemark(wptLon,wptLat);
								addPlacemark.renderer = pstyle;
								
								// find all the name/value pairs and add them as attributes
								
								for (int i=0; i < parser.getAttributeCount(); i++)
									{
									String an = parser.getAttributeName(i);
									String av = parser.getAttributeValue(i);
									if (an.equals("name") || an.equals("title"))
										{
										addPlacemark.name = av;
										}
									else if (an.equals("desc"))
										{
										addPlacemark.description = av;										
										}
									else if (an.equals("tel") && !av.equals(""))
										{										
										addPlacemark.phone = av;										
										}
									else if (an.equals("addr") && !av.equals(""))
										{										
										addPlacemark.address= av;										
										}
									else if (an.equals("icon") && !av.equals(""))
										{
										addPlacemark.markerStyle = 5;
										addPlacemark.imageUrl = av;										
										}
									else if (an.equals("category"))
										{
										// category is only parsed, not stored; a non-numeric value
										// throws and ends the parse through the outer catch.
										Integer.parseInt(av);										
										}
									else if (an.equals("photo") && !av.equals(""))
										{
										addPlacemark.descriptionImageUrl = av;
										}
									else if (an.equals("ais"))
										{
										// Write the values as lines of the description
										String[] prop = AppUtil.split(av);
										// Each piece from AppUtil.split is followed by a newline,
										// so pieces a and b give "a\nb\n". The text goes to the
										// pending description used by the next point created at an
										// end tag.
										StringBuffer sb = new StringBuffer();
										for (int j=0; j < prop.length; j++)
											{
											sb.append(prop[j]);
											sb.append("\n");
											}
										desc = sb.toString();										
										}
									else
										{
										addPlacemark.setAttribute(an, av);
										}
									}
								System.out.println("New waypoint..."+addPlacemark.serialize());
								locations.addElement(addPlacemark);
								}
							else if (readingPlacemark)
								{
								// Child element of a placemark, read its text
								code = parser.next();
								String data = parser.getText();
								code = parser.next();
								// Only tags that no earlier branch matched get here, and each such
								// child has its text consumed. Both cmt and desc set the
								// description, and the later one wins.
								if (tagName.equals("name"))
									{
									addPlacemark.name = data;
									}
								else if (tagName.equals("cmt"))
									{
									addPlacemark.description = data;
									}
								else if (tagName.equals("desc"))
									{
									addPlacemark.description = data;
									}
								}
							else if (tagName.equals("pubdate"))
								{
								// Appends to any description collected so far, starting from empty
								// if there is none; the end tag is left for the loop.
								code = parser.next();
								if (desc == null) desc = "";
								desc+="\nPubDate:"+parser.getText();
								}
							else if (tagName.equals("photo"))
								{
								// Builds Flickr static image addresses from the farm, server, id
								// and secret attributes. The _s address becomes the marker image
								// and the _m address the description image, and the point is added
								// at once. photoUrl also stays set for the next point created at
								// an end tag.
								photoUrl = "http://farm"+parser.getAttributeValue(null,"farm")+".static.flickr.com/"+parser.getAttributeValue(null,"server")+"/"+parser.getAttributeValue(null,"id")+"_"+parser.getAttributeValue(null,"secret")+"_s.jpg";
								Placemark p = new Placemark(AppUtil.parseFloat(parser.getAttributeValue(null,"longitude")),AppUtil.parseFloat(parser.getAttributeValue(null,"latitude")));
								p.imageUrl = photoUrl;
								p.descriptionImageUrl = "http://farm"+parser.getAttributeValue(null,"farm")+".static.flickr.com/"+parser.getAttributeValue(null,"server")+"/"+parser.getAttributeValue(null,"id")+"_"+parser.getAttributeValue(null,"secret")+"_m.jpg";
								locations.addElement(p);
								}
							else if (tagName.equals("icon"))
								{
								// Marks that a following href is the icon image address; the icon
								// end tag clears the mark.
								readingIcon = true;
								}
							else if (isPoint)
								{
								// Could be 'text' that starts off the point part
								if (tagName.equals("geo:lat") || tagName.equals("lat") || tagName.equals("latitude"))
									{
									// Point children are read only between a point's start and end
									// tags. Like most branches here, this reads the single text
									// event after the start tag and then steps past the end tag,
									// so it expects the element to hold exactly one text event.
									code = parser.next();
									lat = parser.getText();
									// Jump end tag
									code = parser.next();
									}
								else if (tagName.equals("georss:point"))
									{
									code = parser.next();
									// The text is split on a space, with the first value taken as
									// latitude and the second as longitude.
									String[] latLong = AppUtil.splitString(parser.getText(),' ');
									lat = latLong[0];
									lng = latLong[1];
									}
								else if (tagName.equals("georss:line") || tagName.equals("georss:polygon"))
									{
									code = parser.next();
									// Values alternate latitude and longitude and must come in
									// pairs: 45 -122 46 -121 gives cells Y(45), X(-122), Y(46),
									// X(-121). Clearing lng afterwards keeps the enclosing
									// placemark from adding a point.
									String[] points = AppUtil.splitString(parser.getText().trim(),' ');
									int line[] = new int[points.length];
									for (int i=0; i < line.length; i += 2)
										{
										line[i] = MapCanvas2.latToY(AppUtil.parseFloat(points[i]));
										line[i+1] = MapCanvas2.lonToX(AppUtil.parseFloat(points[i+1]));
										}
									addColorGrid(new ColorGrid(line));
									lng = null;
									}
								else if (tagName.equals("geo:long") || tagName.equals("geo:lon") || tagName.equals("lng") || tagName.equals("longitude"))
									{
									code = parser.next();
									lng = parser.getText();
									code = parser.next();
									}
								else if (tagName.equals("name") || tagName.equals("title"))
									{
									code = parser.next();
									name = parser.getText();
									code = parser.next();
									}
								else if (tagName.equals("link"))
									{
									}
								else if (tagName.equals("type"))
									{
									code = parser.next();
				 					// Its either a category or a description
									// try convert this to a number, if it fails its a description
									String s =parser.getText();
									// Numeric text fills nothing; other text fills the description
									// only when none was set yet.
									try
										{
										Integer.parseInt(s);
										}
									catch (Exception e)
										{
										if (desc == null || desc.equals(""))
											{
											desc = s;
											}
										}
									code = parser.next();
									}
								else if (tagName.equals("severity"))
									{
									code = parser.next();
									// Severities 2 to 5 each pick a fixed color, and every other
									// number gets the default; non-numeric text throws and ends
									// the parse.
									int n = Integer.parseInt(parser.getText());
									switch (n)
										{
										case 2:
											color = 0xff6000;
											break;
										case 3:
											color = 0xff4000;
											break;									
										case 4:
											color = 0xff2000;
											break;						
										case 5:
											color = 0xff0000;
											break;						
										default:
											color = 0xff8080;
											break;
										}
									code = parser.next();
									}
								else if (tagName.equals("color"))
									{
									code = parser.next();
									String s =parser.getText();
									// A color is taken only inside an IconStyle or LineStyle, and
									// the first one read clears the LineStyle flag. Text up to an
									// x is dropped and the rest parsed as hex through a long so
									// 8-digit values fit: ff0000ff is 4278190335 as a long and
									// -16776961 as an int. ffffffff becomes -1, the same value
									// that means no color.
									if (isStyle || isLineStyle)
										{
										isLineStyle = false;
										int xLoc = s.indexOf('x');
										if (xLoc != -1)
											{
											s = s.substring(xLoc + 1);
											}
										long c = Long.parseLong(s , 16);
										color = (int) c;
										}
									code = parser.next();
									}
								else if (tagName.equals("tel") || tagName.equals("phonenumber"))
									{
									code = parser.next();
									phone = parser.getText().trim();
									code = parser.next();
									}
								else if (tagName.equals("photourl"))
									{
									code = parser.next();
									photoUrl = parser.getText();
									code = parser.next();
									}
								else if (tagName.equals("description") || tagName.equals("desc"))
									{
									// The description is the text event's value alone; its end tag
									// is left to the loop.
									code = parser.next();
									desc = parser.getText();
									}
								}
							}
						}
					}
				}

			}
		catch (Exception e)
			{
			// Any exception, such as a malformed number or a missing attribute, ends this
			// document. It is printed, the thread waits a second, and false is returned without
			// the merge, the pending track flush or the reload. locations keeps whatever was added
			// before the failure.
			e.printStackTrace();
			try
				{
				Thread.sleep(1000);
				}
			catch (InterruptedException ex)
				{
				ex.printStackTrace();
				}
			return false;
			}
		}

	/**
	 * Adds this color grid to the list of tracks
	 */
	private void addColorGrid(ColorGrid cg)
		{
		// tracks is created on first use, here or in getTracks.
		if (tracks == null)
			{
			tracks = new Vector();
			}
		tracks.addElement(cg);
		}

    /**
     * Set to 1 when a parsed document has a viewRefreshMode of onStop; parsing never sets it back
     * to 0.
     */
    public int refreshMode = 0;
	
	/**
	 * Returns the current element's text and leaves the parser on its end tag, assuming a single
	 * text event. On a parser exception it prints the error and returns what was read, which is
	 * empty if nothing was.
	 */
	private static String readElementText(KXmlParser parser)
		{
		String s = "";
		try
			{
			int code = parser.next();
			s = parser.getText();
			code = parser.next();
			}

		catch (Exception e)
			{
			e.printStackTrace();
			}
	return s;
	}
	/**
	 * Only prints the error code with the current address; nothing is retried and parsed data is
	 * kept.
	 */
	public final void onError(int code)
		{
    	String s = "Error "+code+" while accessing the URL "+url+"\n check the URL..";
    	System.out.println(s);
    	}

	/**
	 * Opens the GPSTrack store, creating it when absent, and keeps the bytes of record 1; the
	 * store is closed even when reading fails. recordLoaded is set only after a successful read,
	 * so a missing record throws here, is printed, and is retried on the next call.
	 */
	private void loadRecordStore() {
		if (! recordLoaded) {
			RecordStore rs;
			try {
				rs = RecordStore.openRecordStore("GPSTrack", true);
				try {
					recordData = rs.getRecord(1);
					recordLoaded = true;
				} finally {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Parsed lines take precedence: the record store is read only when no grid exists. The record
	 * holds 64 skipped bytes, a skip count, the point count at offset 68 and two time stamps. Then
	 * come 28 bytes per point: longitude, latitude, altitude, direction and speed as floats and a
	 * long time stamp, big-endian as DataInputStream reads them. 10 points need 88 + 280 = 368
	 * bytes.
	 */
	public final Vector getTracks() {
		// Load back the data from this record store if there
		Vector v = null;
		if (tracks == null)
			tracks = new Vector();
		
		if (tracks.size() == 0) {
			// Number of points read so far
			int maxRead = 0; 
			loadRecordStore();
			
			try {				
				if (recordData != null) {
					
					byte[] record = recordData;
					// The point count follows the web service access data and the skip count
					int sizeTrack = new DataInputStream(new ByteArrayInputStream(record, 68, 4)).readInt();

					// Create a new track of that size
					tracks = new Vector();
					
					// The count is read first so that one grid and the four per-point arrays can
					// be sized before the sequential read; the grid gets 2 cells per point.
					ColorGrid cg = new ColorGrid(new int[sizeTrack << 1]);
					addColorGrid(cg);
					timestamps = new long[sizeTrack];
					altitudes = new float[sizeTrack];
					speeds = new float[sizeTrack];
					directions = new float[sizeTrack];
					
					ByteArrayInputStream bais = new ByteArrayInputStream(
							record);

					DataInputStream dis = new DataInputStream(bais);
					// Skip the web service access data
					byte[] skipBytes = new byte[64];

					dis.read(skipBytes);
					
					int skipCount = dis.readInt();
					// The point count, read above
					dis.readInt();

					// The oldest and youngest time stamps are not used
					long oldestStamp = dis.readLong();
					long youngestStamp = dis.readLong();
					for (int i = 0; i < sizeTrack; i++) {
						float lng = dis.readFloat();
						float lat = dis.readFloat();
						float alt = dis.readFloat();
						float dir = dis.readFloat();						
						float sp= dis.readFloat();
						maxRead++;
						long stamp = dis.readLong();
						System.out.println("[" +i+"]"+ lng + " " + lat + " alt:"+alt+" dir:"+dir+" sp:"+sp+" " + stamp);
						
						// Cells follow the parsed layout: Y from latitude at the even index and X
						// from longitude just after it.
						cg.cells[i *2  + 1] = MapCanvas2.lonToX(lng);
						cg.cells[i *2] = MapCanvas2.latToY(lat);
						
						timestamps[i] = stamp;
						altitudes[i] = alt;
						directions[i] = dir;
						speeds[i] = sp;
					}
					v = tracks;
					
					// Read the stored placemarks
					for (int i=0; i < recordCount; i++) {
						// Each stored placemark is a one-byte length from 0 to 255 followed by
						// that many bytes of text for Placemark.parse.
						int len = dis.read();
						byte[] buf = new byte[len];
						dis.read(buf);
						String s = new String(buf);
						System.out.println(s);

						locations.addElement(Placemark.parse(s));
					}
				}

			} catch (Exception e) {
				// On a short or malformed record the failure is printed, and the grid keeps zero
				// cells for the points not read; tracks is still returned.
				System.out.print("Error, while reading at: maxRead:"+maxRead+" sizeTrack:"+trackSize);
				e.printStackTrace();
			}
		} 
		else
			{
			v = tracks;
			}
		return tracks;
	}
	/**
	 * Reads the record bytes if they are not loaded yet but does not decode them; stored
	 * placemarks are only added by getTracks. The returned vector is the live list that later
	 * parses clear and refill.
	 */
	public final Vector loadPoints() {
		loadRecordStore();
		return locations;
	}
	public final void loadFrom(MapCanvas2 mc) {
		// Kept so that a reload at the end of a document with a network link substitutes the same
		// map's view into the address.
		mapCanvas = mc;
		fetchUrl(url,mc);
	}
	public final boolean isVisible(Placemark p) {
		return true;
	}
	public final boolean onOpened(Placemark p) {
		System.out.println("in fireopened");
		return false;
	}
	}
