/*
 * Caches Images by resolved source string. A source containing ':' is fetched over HTTP; any other
 * source is loaded as a jar resource. A failed load caches the /wait.png placeholder instead. For
 * a threaded load the placeholder is cached at once, and ImageLoader overwrites the entry when its
 * download succeeds. A failed download leaves the placeholder in place, so that source is not
 * tried again.
 */
package app.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class ImageCache {
    private static Image waitImage = null;

    /**
     * Shared by caller threads and ImageLoader threads; Hashtable synchronizes each get and put.
     */
    static Hashtable cache = new Hashtable();//<String,Image>

    public static Image load(String src) {
        return loadImage(src, null, false);
    }

    public static Image loadImage(String src, String baseUrl, boolean threaded) {
        if (src == null) {
            return null;
        }
        if (!src.startsWith("http://") && baseUrl != null) {
            src = baseUrl + src;
        }
        try {
            Image image = (Image) cache.get(src);
            if (image == null) {
                System.out.println("Tryinbg to get:" + src);
                // A ':' anywhere in src is taken to mean a URL.
                if (src.indexOf(':') != -1) {
                    System.out.println("Loading from web");
                    if (threaded) {
                        Thread thread = new Thread(new ImageLoader(src));
                        thread.start();
                    } else {
                        image = fetchFromWeb(src);
                    }
                } else {
                    // Sources of length 0 or 1 are not loaded and fall through to the placeholder.
                    if (src.length() > 1) {
                        try {
                            image = Image.createImage(src);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // The placeholder is created once, shared by every failed or pending entry, and
                // cached under src.
                if (image == null) {
                    if (waitImage == null) {
                        waitImage = Image.createImage("/wait.png");
                    }
                    image = waitImage;
                }
                cache.put(src, image);
                System.out.println("Ima creation ok..");
            }
            return image;
        } catch (Exception e) {
            System.out.println("Error while creating image:" + src);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows 307, 302 and 301 redirects, resolving relative locations the same way as
     * HttpFetcher. On 200 the body is decoded through AppUtil.loadImage. Any other status, or an
     * exception, gives null.
     */
    static Image fetchFromWeb(String url) {
        Image image = null;
        HttpConnection hc = null;
        InputStream is = null;
        try {
            hc = HttpFetcher.open(url);
            int status = hc.getResponseCode();
            while (status == HttpConnection.HTTP_TEMP_REDIRECT || status == HttpConnection.HTTP_MOVED_TEMP || status == HttpConnection.HTTP_MOVED_PERM) {
                String location = hc.getHeaderField("Location");
                if (!location.startsWith("http://") && !location.startsWith("https://")) {
                    location = "http://" + hc.getHost() + (location);
                }
                url = location;
                hc.close();
                hc = HttpFetcher.open(url);
                status = hc.getResponseCode();
            }
            if (status == HttpConnection.HTTP_OK) {
                is = hc.openInputStream();
                image = AppUtil.loadImage(is);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (hc != null) {
                    hc.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return image;
    }

}
