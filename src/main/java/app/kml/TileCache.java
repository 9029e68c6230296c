/*
 * Keeps a move-to-front list of map tiles in memory and loads missing ones from bundled cache
 * files, an RMS record or the network. Each tile is keyed by position, zoom, source and edge size.
 * getTile finds or creates a tile and puts it at the head, so removeLast evicts the least recently
 * requested one. The Watchdog thread that initialize starts calls loadPending, whose get pass
 * either queues every pending tile for one batched POST in fetchBatch or fetches a single tile
 * over HTTP. All of this state is static and shared by every caller and that thread, and the
 * integer state field tracks each tile through loading. Tiles created before initialize has read
 * the config use the default cache path and hashing.
 */
package app.kml;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import app.web.AppUtil;
import app.web.HttpFetcher;

/**
 *
 *  Purpose: Cache over tiles (jpegs) provided as Image.
 * The tiles can be restored from RMS records.
*/

final public class TileCache {
    /**
     * Location of the tile, either a bundled resource or a network URL; it is cleared after a
     * successful single HTTP load and kept on failure so the tile can be retried.
     */
    private String url = null;
    private TileSource source;
    /**
     * Position of the source's name in m_allSources, stored as a single byte in the record header.
     */
    private int index = 0;
        
    /**
     * Tile origin: x / m_imaSize selects the source tile for the URL, and x / size selects the
     * cache file tile.
     */
    private int x,y;
    private int size, zoom;
    /**
     * Corner of this tile inside its m_imaSize source image, always a multiple of size; the crop
     * proxy receives these values.
     */
    private int offx,offy;

	/**
	 * Holds header plus image bytes while readImage assembles them, and is set back to null once
	 * the image is decoded.
	 */
	private byte data[] = null;
	
	// Downloaded image. Shared, don't modify it !
    public Image image;
    // 1 while the tile still has to be loaded
    public int state = 0;
    /**
     * RMS record id of this tile, or -1 when it has none.
     */
    protected int rmsId = -1;
	/**
	 * 1x1 placeholder for tiles whose HTTP answer was not OK, so they count as having an image and
	 * are not requested again.
	 */
	private static Image emptyImage = Image.createImage(1,1);

	/**
	 * When true, get queues tiles for fetchBatch; when false, it fetches one tile per pass and
	 * sub-tile URLs go through the crop proxy.
	 */
	public static boolean directLoad = true;

	
	// Draw elements
	static int m_nbIma = 20; // Default buffer size
	/**
	 * Cap that get trims m_list down to at the start of each pass.
	 */
	private static int m_nbImaVis = 16; // Default visible buffer size
	/**
	 * Edge of one source tile; tiles with a smaller size are cut out of it at offx, offy.
	 */
	private static int m_imaSize = 256; // Default image size
	/**
	 * Tiles held in memory, with the most recently requested first.
	 */
	static Vector m_list = new Vector();
	/**
	 * Opened as "CacheRMS" by whichever method first needs it.
	 */
	private static RecordStore rs = null;

	private static ProgressListener listener = null;
	private static String m_stationName = null;
	
	// records released from the RMS
	private static Vector m_indexList = new Vector();

	/**
	 * Wraps full-size tile URLs in the convert proxy. readImage turns it on after an IOException,
	 * and a tiles_per_file config line turns it off.
	 */
	public static boolean proxyMode = true;
	public static boolean noGif = false;
	public static boolean mapQuest = false;
	
	/**
	 * Set after the first SecurityException; from then on get marks tiles state 4 instead of
	 * connecting.
	 */
	public static boolean securityDenied = false ;
	public static boolean landscape = false;
	
	static boolean initialised = false;

	// debug
	public String debugInfo = null;

	public static String clientId = "34";
	public static String clientVersion = "w2.89";
	
	/**
	 * Counts every image byte readImage reads, in both single and batch loads.
	 */
	public static int bytesLoaded = 0;
	
	// cache files are named <source>_<17-zoom>[/<hash>]/<x>_<y>.mgm
	private static int hashSize = 1;
    private static int m_tilePerFile = 1;
	private static String m_cachePath = "/cache/";
	private static String m_cacheSuffix = ".mgm";

	static String separator = "/";

	/**
	 * Tiles that one get pass collects for fetchBatch; it is cleared at the start of each pass.
	 */
	private static Vector m_downloads = new Vector();
	
	/**
	 * Source names, whose positions serve as index values; unknown names are appended on first
	 * use.
	 */
	private static Vector m_allSources = new Vector();

	private static String downloaderUrl = "http://mob.mapproxy.example/mob/fetcher2.php";

	private static boolean m_initialised = false;

	public static Vector defaultSources = null;
	
	/**
	 * Runs once per process: it fills the fixed source names, applies /MGMapsCache/cache.conf if
	 * present, and starts the Watchdog thread.
	 */
	public static void initialize() {
		if(!m_initialised) {
			initialised = true;
			m_allSources.addElement("MicrosoftMap");
			m_allSources.addElement("MicrosoftSat");
			m_allSources.addElement("GoogleMap");
			m_allSources.addElement("GoogleSat");
			m_allSources.addElement("YahooMap");
			m_allSources.addElement("YahooSat");
			m_allSources.addElement("OpenStreetMap");
			
			// A missing resource or a bad number throws inside this block and is swallowed, so the
			// defaults and any lines parsed before the failure stay in effect.
			try {
				DataInputStream is = new DataInputStream(AppUtil.midlet.getClass().getResourceAsStream("/MGMapsCache/cache.conf"));
				loadConfig(is);
				is.close();
			} catch(Exception ex) {
			}
			
			Thread t = new Thread(new Watchdog());
			t.start();
			m_initialised = true;
		}
	}

	private static void addFirst(TileCache image) {
		m_list.insertElementAt(image,0);
	}
	
	/**
	 * Hands the least recently requested tile to moveToRms. Callers loop only while the list is
	 * non-empty, since Vector.lastElement throws on an empty Vector.
	 */
	private static boolean removeOne() {
		TileCache buff = null;
		boolean ret = false;
        if ((buff = removeLast()) != null) {
			buff.moveToRms();
			ret = true;
        } 
		return ret;
	}

	private static TileCache removeLast() {
		TileCache ret;
		if((ret = (TileCache)m_list.lastElement()) != null) {
			m_list.removeElement(ret);
		}
		return ret;
	}

	/**
	 * Drops every tile from memory, as removeOne does one at a time, so the view loads afresh.
	 */
	public static void flush() {
		while(m_list.size() > 0) {
			removeOne();
		}
	}

    /**
     * Evicts tiles from the tail through removeOne until at most newSize remain. newSize then
     * becomes the limit get applies after each single load.
     */
    public static void setCacheSize(int newSize) {
		while(m_list.size() > newSize) {
			removeOne();
		}
		m_nbIma = newSize;
    }
	
    public static void resetVisibleCount(int new_m_nbImaVis) {
		m_nbImaVis = new_m_nbImaVis;
    }
	
	public static void setListener(ProgressListener p) {
		listener = p;
	}

	/**
	 * Counts only tiles in state 1 that have no image; tiles that are downloading, failed or
	 * already loaded are not counted.
	 */
	public static int countToLoad() {
		int res = 0;
		for(int i = 0 ; i < m_list.size() ; i++) {
			TileCache tmpEntry =
				(TileCache) m_list.elementAt(i);
			if(tmpEntry.state == 1 && tmpEntry.image == null) {
				res++;
			}
		}
		return res;
	}
	
    /**
     * First looks for a bundled file under m_cachePath; on a hit the image is set and no download
     * is needed. Otherwise url points at the source tile, either through the full-tile proxy or,
     * for smaller tiles, with crop offsets computed here. A null source falls back to the first
     * default source, and index stays 0.
     */
    private TileCache(int iX,int iY,int iZoom,TileSource source, int iSize) {
		// Construit un buffer d'image vide de la taille choisie
		index = 0;
		x=iX;
		y=iY; 
		zoom = iZoom;
		this.source = source;
		if(source != null) {
			index = indexOfSource(source.getName());
		} else {
			this.source = (TileSource)defaultSources.elementAt(0);
		}
		size = iSize;

		state = 1;
	    
		offx = 0;
		offy = 0;
		
		try {
			String cacheName = m_cachePath + this.buildCacheName();
			Image im = Image.createImage(cacheName);
			url = cacheName;
			// cache hit 
			image = im;
			return;
		} catch (Exception e) {
			debugInfo = "not in file, id:" + rmsId;
		}
		// not in the cache files, build the network url
		if(image != null) {
			return;
		}
		
		// Proxy url
		if(m_imaSize == size) {
			String tmpString = tileUrl(x/m_imaSize, y/m_imaSize, zoom);
			if(proxyMode) {
				// Translate server
				tmpString = "http://mapproxy.example/convert.php?in=jpg&out=png&url=" + AppUtil.encodeUrl(tmpString);
			}
			url = tmpString;
		} else {
			// With m_imaSize 256 and size 128, x = 700 gives xx = 188 and offx = 188 / 128 * 128 =
			// 128, while the source tile is 700 / 256 = 2.
			int xx = x % m_imaSize;
			int yy = y % m_imaSize;
			
			offx = xx / size;
			offy = yy / size;
			offx = offx * size;
			offy = offy * size;
			String tmpString = tileUrl(x/m_imaSize, y/m_imaSize, zoom);
			// With directLoad on, url keeps the plain tile URL, and fetchBatch sends the offsets
			// alongside it instead.
			if(!directLoad) {
				tmpString = "http://mapproxy.example/convert.php?in="+"jpg"+"&out=png&offx="+offx+"&offy="+offy+"&sizex="+size+"&sizey="+size+"&url="+AppUtil.encodeUrl(tmpString);
			}
			url = tmpString;
		}
    }
	
	/**
	 * With size 256, x = 512, y = 256 and hashSize 16, the tile name is 2_1 and the hash folder is
	 * ((2 << 8) + 1) % 16 = 1. That gives "/1/2_1.mgm" before the source and zoom prefix is added.
	 */
	private String buildCacheName() {
		// from tile (x,y) gives the cache filename for this tile
		// need to handle normal size + tiles of size >256
		String tmpString =  "/" + (x / size) + "_" + (y / size) + m_cacheSuffix;
		if(hashSize != 1) {
			tmpString = "/" + ((((x / size) << 8) + (y / size)) % hashSize) + tmpString;
		}
		tmpString = source.getName() + "_" + (17 - zoom) + tmpString;
		System.out.println("Cache name:"+tmpString);
		return tmpString;
	}
	
	/**
	 * Unknown names are appended, so each source keeps the same index for the rest of the run.
	 */
	private static int indexOfSource(String source) {
		int ret =  m_allSources.indexOf(source);
		if(ret == -1) {
			m_allSources.addElement(source);
			ret =  m_allSources.indexOf(source);
		}
		return ret;
	}
	
	/**
	 * Emits one digit per level from 16 down to zoom, giving 17 - zoom digits. Each step halves
	 * zoom2 and subtracts it from x or y when the point lies in the right or lower half. For zoom
	 * 15, x = 3 and y = 1, zoom2 starts at 4. At 2 the point is upper-right, so digits[1] is
	 * emitted and x becomes 1. At 1 it is lower-right, so digits[3] is emitted.
	 */
	public static String quadKey(int x, int y, int zoom, char digits[]) {
		StringBuffer quadkey = new StringBuffer();
		int zoom2 = 1 << (17 - zoom);
	
		for (int i = 16; i >= zoom; i--) {
			zoom2 = zoom2 / 2;
			if (y < zoom2) {
				if (x < zoom2) {
					quadkey.append(digits[0]);
	
				} else {
					quadkey.append(digits[1]);
					x = x - zoom2;
	
				}
	
			} else {
				if (x < zoom2) {
					quadkey.append(digits[2]);
					y = y - zoom2;
				} else {
					quadkey.append(digits[3]);
					x = x - zoom2;
					y = y - zoom2;
				}
			}
	
		}
	
	
		return quadkey.toString();
	}
    
    private String tileUrl(int x, int y, int zoom) {
		return source.tileUrl(x,y,zoom,m_imaSize);
    }
	
	/**
	 * Tiles still waiting or downloading become state 5 if they have an RMS record and state 6
	 * otherwise. The next get drops state 6 tiles, and getTile turns state 5 back into 1 when the
	 * tile is requested again.
	 */
	public static void markPending() {
		for (int i = 0; i < m_list.size(); i++) {
			TileCache buff = (TileCache)m_list.elementAt(i);
			if (buff.state == 1
			|| buff.state == 2) {
				if (buff.rmsId != -1) {
					buff.state = 5;
				} else {
					buff.state = 6;
				}

			}

		}
	}
	
	
	/**
	 * Reads len bytes big-endian as unsigned values, so bytes 0x01, 0x02 give 258. With len 4, a
	 * first byte of 0x80 or more yields a negative int.
	 */
	private static int read(byte[] data, int offset, int len) {
		int ret = 0;
		while(len-- > 0) {
			int aInt;
			aInt = data[offset++];
			if(aInt < 0) {
				aInt+=256;
			}
			ret = (ret << 8) + aInt;
		}
		return ret;
	}
	
	/**
	 * Expects the layout readImage writes: x, y and zoom as 4 bytes each, the source index as one
	 * byte at offset 12, a 2-byte length, then the image bytes from offset 15. On success it sets
	 * state 3 and returns true.
	 */
	private boolean getFromRMS()
	{
		// Tries to get from RMS
		
		if(rmsId == -1 || image != null) return false;

		try {
			if(rs == null) {
				rs = RecordStore.openRecordStore("CacheRMS",true);
			}
			byte[] data = rs.getRecord(rmsId);

			try {
				int x = read(data, 0, 4);
				int y = read(data, 4, 4);
				int z = read(data, 8, 4);
				int idx = data[12];
				int sz = read(data, 13, 2);

				// restore
				this.x = x;
				this.y = y;
				this.zoom = z;
				this.index = idx;
				this.size = sz;
				// 15 is the mark of the beginning of the image bytes
				image = Image.createImage(data, 15, data.length -15);
				state = 3;

			} catch (Exception ex) {
				// Try to delete it
				rs.deleteRecord(rmsId);
				// And reload it
				state = 1;
				rmsId = -1;
				System.out.println("ERROR: getFromRMS: RMS initialisation, (removing it) cache:"+rmsId+" exception:"+ex);

				return false;
			}

		} catch (InvalidRecordIDException ex) {
			// Not in RMS
			System.out.println("getFromRMS: Exception during RMS invalid recordid: \n"+rmsId);
			// The record no longer exists, so the id is forgotten and later passes skip the RMS
			// lookup.
			rmsId = -1;

			return false;
		} catch (Exception ex) {
			// Not in RMS
			System.out.println("getFromRMS: Exception during RMS reading...I \n"+ex);
			return false;
		}
		// OK found in RMS
		return true;
	}
	/**
	 * Writes the low intSize bytes of data, most significant first; with intSize 2, a length above
	 * 65535 keeps only its low 16 bits.
	 */
	private static void writeInt(ByteArrayOutputStream baos, int data, int intSize) {
		
		while(intSize-- > 0) {
			baos.write((data >> (8 * intSize)) & 0xff);
		}
	}
	
	/**
	 * The len counter runs down to 0 only when it starts positive. With len 0, as for a single
	 * HTTP fetch, the stream is read to its end. In a batch, len must match the tile's bytes
	 * exactly, so the next tile header stays aligned. A read or decoding error leaves no image and
	 * the tile in state 1, to be loaded again.
	 */
	private void readImage(InputStream is, int len) {
		ByteArrayOutputStream baos;
		data = null;

		baos = new ByteArrayOutputStream();

		int i = 0;
		// header: x, y, zoom, source index and length, followed by the image bytes
		writeInt(baos, x, 4);
		writeInt(baos, y, 4);
		writeInt(baos, zoom, 4);
		baos.write(index);
		writeInt(baos, len, 2);
		try {
			while (((i = is.read()) != -1)) {
				bytesLoaded++;
				baos.write(i);
				if(--len == 0) {
					break;
				}
			}
			data = baos.toByteArray();
			// Skips the 15 header bytes so only the image bytes are decoded.
			int sizeofHeader = 12+1+2;
			byte[] imgData = new byte[data.length - sizeofHeader];
			System.arraycopy(data, sizeofHeader, imgData, 0, imgData.length);
			
			image = Image.createImage(imgData, 0, imgData.length);
			data = null;
		} catch (IOException ex) {
			System.out.println("Switching to proxy download....");
			// url is built in the constructor, so this switch affects only tiles constructed
			// afterwards.
			proxyMode = true;
			state = 1;
		} catch (Exception ex) {
			System.out.println("EXCEPTION in CreateImage...");
			ex.printStackTrace();
			data = null;
			state = 1;
		}
	}
	
    /**
     * One loading pass. It trims m_list to m_nbImaVis and then walks it, removing state 6 tiles on
     * the way. In directLoad mode every tile in state 1 without an image is queued for a single
     * fetchBatch call. Otherwise the first such tile is tried from RMS and then over HTTP, ret
     * becomes true once that attempt completes, and the remaining tiles wait for a later pass.
     * loadPending hands this return value to the Watchdog.
     */
    public static boolean get() {
		TileCache tempImage;

		boolean ret = false;
		int nbLoaded = 0;
		int loopCount = 0;
		m_downloads.removeAllElements();
		try {
			// Too much image, reduce
			while (m_list.size() > m_nbImaVis) {		
				// Tiles trimmed here are dropped without moveToRms, so their records are not
				// listed as released.
				removeLast();
			}
			int i = 0;
			while (i < m_list.size()) {

				tempImage =
					(TileCache) m_list.elementAt(i);
				if (tempImage.image == null 
					&& tempImage.state == 1) {
					if (ret == false) {

						try {
							if (tempImage.state == 1) {
								if(directLoad) {
									m_downloads.addElement(tempImage);
								} else {
									
									HttpConnection hc = null;
									InputStream dis = null;
		
									try {
		
										if (tempImage.getFromRMS()) {
											if(listener != null) listener.onProgress();
										} else {	
		
											if(!securityDenied) {
												if(tempImage.url == null) {
														// ERROR
														tempImage.state = 6;
		
												} else {
		
													hc = HttpFetcher.open(tempImage.url);
											
													hc.setRequestMethod(HttpConnection.GET);
													hc.setRequestProperty("Referer", "http://tiles.ask.com"); 
													hc.setRequestProperty("User-Agent", 
														"Mozilla/5.0 (Windows; U; Windows NT 5.1; fr; rv:1.8.1) Gecko/20061010 Firefox/2.0");
											
													// Make sur we have a valid answer
													int responseCode;
													// A non-OK answer gets the placeholder image and
													// state 4, so this tile is not fetched again.
													if ((responseCode = hc.getResponseCode()) != HttpConnection.HTTP_OK) {
														tempImage.state = 4;
														tempImage.image = emptyImage;
														if(listener != null) listener.onProgress();
													} else {
											
														tempImage.state = 2;
														if(listener != null) listener.onProgress();
														
														dis = hc.openInputStream();
														hc.getType();
														// A length of 0 makes readImage read the stream to
														// its end.
														tempImage.readImage(dis, 0);
	                            
														if(tempImage.image != null) tempImage.state = 3;
	                            
														// A successful load can push m_list past m_nbIma, so
														// the oldest tiles are evicted through removeOne.
														while (m_list.size() > m_nbIma) {
															removeOne();
														}
														if(listener != null) listener.onProgress();

														if(tempImage.image != null) tempImage.url = null;
													}
												}
											} else {
												tempImage.state = 4;
											}
										}
		
									} catch (IllegalArgumentException e) {
										System.out.println("Illegal argument exception: url:" + tempImage.url);
										e.printStackTrace();
									} catch (ConnectionNotFoundException e) {
										System.out.println("ERROR while fetching image:" + e);
										tempImage.state = 6;
									} catch(SecurityException ex) {
										// The tile stays in state 1; the next pass sees the flag
										// and sets it to 4 without connecting.
										securityDenied = true;
									} catch (ClassCastException e) {
										System.out.println("URL was:" + tempImage.url);
										// The finally block closes the stream and connection
										// first; then the outer catch at the Exception handler
										// reports the error.
										throw new IllegalArgumentException("Not an HTTP URL");
		
									} finally {
		
										if (dis != null) {
											dis.close();
										}
										if (hc != null) {
											hc.close();
										}
									}
									// Also reached after an RMS hit, so one tile from any origin
									// ends the pass's loading.
									ret = true;
								}
							}
						} catch (OutOfMemoryError ex) {
							new Alert("ERROR", "You are running out of memory. Reduce the cache size...", null, AlertType.ERROR);
							// Should hope that system is able to garbage collect

							System.gc();
						} catch (Exception ex) {
							Alert alert = new Alert("ERROR", "Critic error. Please report it to support@mapcache.example. \n\nError:" + ex, null, AlertType.ERROR);
							alert.setTimeout(Alert.FOREVER);

							ex.printStackTrace();
						}
					}
				} else {
					if (tempImage.state == 6) {
						// Stepping i back means the tile that shifted into this slot is still
						// examined after the i++ below.
						m_list.removeElement(tempImage);
						// the next tile is now at i
						i--;
						// unload	
						tempImage.moveToRms();
					} else if(tempImage.image != null) {

						nbLoaded++;
					}
				}
				loopCount++;
				if(loopCount > 1000) {
					// reports a suspiciously long loop
					System.out.println("Error in get Image");
					dumpState();
				}
				i++;
			}
			if(m_downloads.size() > 0) {
				fetchBatch(m_downloads);	
			}
			if(nbLoaded > m_nbImaVis) {
				tempImage = removeLast();
				if(tempImage != null) {
					// A tail tile with an RMS record keeps its id and goes to state 5 so getTile
					// can revive it; one without a record is released.
					if(tempImage.rmsId != -1) {
						tempImage.image = null;
						tempImage.state = 5;
					} else {
						tempImage.moveToRms();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return ret;
    }
	
    /**
     * Sends one POST to downloaderUrl for every queued tile and reads the answers back in request
     * order. The body holds nbReq, then req<i> = jpg|png|offx|offy|size|size|<tile number> for
     * each tile, then each distinct encoded URL once as tile<j>. For example, two 128-pixel tiles
     * cut from the same source tile share tile0 and differ only in their offsets. Every tile is
     * set to state 2 before sending.
     */
    private static void fetchBatch(Vector v) {
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		int i;
		
		StringBuffer requests = new StringBuffer();
		StringBuffer debug = new StringBuffer();
		
		if(v.size() == 0) {
			return;
		}
		requests.append("nbReq=" + v.size());
		Vector tiles = new Vector();
		
		for(i = 0 ; i < v.size() ; i++) {
			TileCache tempImage =
					(TileCache) v.elementAt(i);
			tempImage.state = 2;
			String sUrl = AppUtil.encodeUrl(tempImage.url);
			if(tiles.indexOf(sUrl) == -1) {
				tiles.addElement(sUrl);
			}
			requests.append("&req" + i + "=" + "jpg" + "|png|" + tempImage.offx +
					"|" + tempImage.offy + "|" + tempImage.size + "|" + tempImage.size + "|" + tiles.indexOf(sUrl));
		}

		for(i = 0 ; i < tiles.size() ; i++) {
			requests.append("&tile" + i + "=" + tiles.elementAt(i));
		}

		System.out.println(requests);

		
		try {
			AppUtil.log("before open");
			hc = HttpFetcher.open(downloaderUrl);
			
			hc.setRequestMethod(HttpConnection.POST);
			AppUtil.log("before post");
			byte postData[] = requests.toString().getBytes();
			// Content-Length is the byte count of the body written below.
			hc.setRequestProperty("Content-Length", Integer.toString(postData.length));
			hc.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			dos = hc.openDataOutputStream();
			for(i = 0 ; i < postData.length ; i++) {
				dos.writeByte(postData[i]);
			}
			dos.close();
			dos = null;
			debug.append(hc.getResponseMessage() + "\r\n");
			dis = new DataInputStream(hc.openInputStream());
			hc.getLength();
			// Each answer is a 2-byte code and a 4-byte length followed by that many bytes. Non-OK
			// answers skip their bytes so the next header stays aligned, and exactly v.size()
			// answers are read.
			for(i = 0 ; i < v.size() ; i++) {
				int code = dis.readShort();
				int imageLen = dis.readInt();
				
				try {
					
					TileCache tempImage =
					(TileCache) v.elementAt(i);
					if(code == HttpConnection.HTTP_OK) {
						tempImage.readImage(dis, imageLen);
					} else {
						tempImage.image = null;
						dis.skipBytes(imageLen);
						System.out.println("Null ima...");
					}
					if(listener != null) listener.onProgress();
				} catch(Exception ex) {
					// A failure on one tile is reported, and the loop goes on to the next header.
					ex.printStackTrace();
					AppUtil.showError(ex);
					AppUtil.log(ex.toString());
				}
			}
			dis.close();
			
		} catch(IOException ex) {
			// An IOException abandons the remaining answers, and those tiles keep state 2.
			ex.printStackTrace();
		}
		finally {
			try {
				if(hc != null) hc.close();
			} catch(IOException ex) {}
			try {
				if(dis != null) dis.close();
			} catch(IOException ex) {}
			try {
				if(dos != null) dos.close();
			} catch(IOException ex) {}
		}
	}

	// moves images to rms
    private void moveToRms() {
		// Writes nothing to the store: it lists the tile's record id and record size in
		// m_indexList as released, forgets rmsId, and drops image and data.
		try {
			if (rmsId != -1) {
				if(rs == null) {
					rs = RecordStore.openRecordStore("CacheRMS",true);
				}
				TileKey entry = new TileKey();
				entry.recordId = rmsId;
				
				entry.size = rs.getRecordSize(rmsId);
				m_indexList.addElement(entry);
				
				System.out.println("Adding element:"+rmsId+" size:"+entry.size);
				rmsId = -1;
	
			}
			image = null;
			data = null;
		} catch (Exception ex) {
			System.out.println("ERROR in bufferImage.delete()");
			ex.printStackTrace();
		}
    }


	
	/**
	 * Called when a loop in get or getTile exceeds 1000 steps.
	 */
	public static void dumpState() {
		System.out.println("----------------------------------------------");
		System.out.println(buildDump());
		System.out.println("----------------------------------------------");
	}
	
	/**
	 * Reports list size and limits, RMS store usage, released records, and each slot's record id,
	 * state, image presence and key. Opening the store here creates "CacheRMS" if it is missing.
	 */
	private static String buildDump() {
			StringBuffer sb = new StringBuffer();
			sb.append("Total: " + m_list.size() + " m_nbIma:" + m_nbIma + " m_nbImaVis:" + m_nbImaVis + "\n");
			try {
				if(rs == null) {
					rs = RecordStore.openRecordStore("CacheRMS",true);
				}
				sb.append("RecordStore, size:" + rs.getSize() + " avail:" + rs.getSizeAvailable() + " Number:"
					+ rs.getNumRecords() + "\n");
				sb.append("*********************\n");
			} catch(Exception ex) {
				
			}
			Enumeration tmpM_indexList =
					m_indexList.elements();
			while (tmpM_indexList.hasMoreElements()) {
				TileKey buff =
						(TileKey) tmpM_indexList.nextElement();
				sb.append("elemRms:" + buff.recordId + " size:" + buff.size + "\n");
			}

			
			for(int i = 0 ; i < m_list.size() ; i++) {
				TileCache buff =
						(TileCache) m_list.elementAt(i);
				sb.append("Slot[" + i + "]:");
							sb.append(" rmsID:" + buff.rmsId + " state:" + buff.state + " ima:" + (buff.image == null ? "null":"ok"));
							sb.append(" x:" + buff.x + " y:" + buff.y + " " + buff.zoom + " idx:" + buff.index + " " + buff + " \n");
			}
			return sb.toString();
	}

	/**
	 * One loading pass for the Watchdog; true asks it to poll again soon.
	 */
	static boolean loadPending() {
		return get();
	}

	public static TileCache getTile(int x, int y, int zoom, TileSource source, int size) {
		return getTile(x, y, zoom, source, size, true);
	}
	
    /**
     * Searches linearly. A hit is moved to the head, and a hit in state 5 goes back to 1 so the
     * next get loads it again. With no match and create set, a new tile is built, which also
     * checks the bundled files, and placed at the head. Any exception yields null.
     */
    public static TileCache getTile(int x, int y, int zoom, TileSource source, int size, boolean create) {
		int loopCount = 0;
		// Trouve l'image demandée dans le buffer, ou la crée
		try {
			TileCache buff = null;
			Enumeration tmpM_list = m_list.elements();
			
			while (tmpM_list.hasMoreElements()) {
				buff =
						(TileCache) tmpM_list.nextElement();
				if(buff == null) {
					return null;
				}
				if (buff.matchIDs(x,y,zoom,source,size)) {
					// Returning right after this change means the enumeration is not used again on
					// the modified list.
					m_list.removeElement(buff);
					addFirst(buff);
					// it was removed, avoid dangerous state
					if(buff.state == 5) {
						buff.state = 1;
					}
					return buff;
				}
				loopCount++;
				if(loopCount > 1000) {
					// reports a suspiciously long loop
					System.out.println("Error in get Image");
					dumpState();
				}
			}
			if(create) {
				buff = new TileCache(x,y,zoom,source, size);
				addFirst(buff);
				return buff;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
    }


    private boolean matchIDs(  int iX,
    		int iY,
    		int iZoom,
    		TileSource source,
    		int size) {
    	// The source is compared by its name's index, so two sources with the same name match.
    	return ((this.x == iX) && (this.y == iY) && (this.zoom == iZoom) && (this.index == indexOfSource(source.getName())) && (this.size == size));
    }

	
    public final String toString() {
			return "bufferImage, x:" + x + " y:" + y+ " zoom:" + zoom + " size:" + size + " idx:" + index;
    }
	
	/**
	 * Reads newline-terminated name=value lines byte by byte. tiles_per_file switches the bundled
	 * cache path to /MGMapsCache/ and turns proxyMode off; hash_size sets the folder count
	 * buildCacheName uses. Reading stops at end of stream or at the first line that does not split
	 * into two parts. A final line with no trailing newline is not applied.
	 */
	private static void loadConfig(DataInputStream s) {
		try {
			while(true) {
				
		        StringBuffer sb = new StringBuffer();
				int ch;
	            while ((ch = s.read()) != -1) {
	                sb.append((char)ch);
					if(ch == '\n') {
						break;
					}
	            }
				
				if(ch == -1) {
					return;
				}
				// parse the parameter
				String tmpString = sb.toString().trim();
				String[] sp = AppUtil.splitString(tmpString, '=');
				if(sp.length < 2) {
					break;
				}
				if(sp[0].equals("tiles_per_file")) {
					m_tilePerFile = Integer.parseInt(sp[1]);
					System.out.println("tiles per files:" + m_tilePerFile);
					m_cachePath = "/MGMapsCache/";
					proxyMode = false;
				} else if(sp[0].equals("hash_size")) {
					hashSize = Integer.parseInt(sp[1]);
					System.out.println("hash size:" + hashSize);
				}
			} } catch(IOException ex) {
				ex.printStackTrace();
			}
	}

}
