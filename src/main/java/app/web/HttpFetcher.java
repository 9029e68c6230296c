/*
 * Fetches one URL on a new thread and reports to an optional FetchListener, which must be set
 * before start. A "res:" URL is served from a classpath resource. Other URLs are requested,
 * following up to ten redirects, and a 200 body stream goes to onData. Without a listener, the
 * body is read into output and logged. A non-200 status goes to onError, or becomes an exception
 * shown through AppUtil.showError.
 */
package app.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {
    /**
     * Collects the body text when no listener consumes it, plus an "Error:" line for a non-200
     * status.
     */
    private StringBuffer output = new StringBuffer();
    private String url;
    private FetchListener listener = null;
    private String method = "GET";
    private static String lastUrl = null;
    private static char[] base64Alphabet =
            ("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                    "abcdefghijklmnopqrstuvwxyz" +
                    "0123456789+/").toCharArray();


    public HttpFetcher(String url) {
        this.url = url;
    }

    /**
     * Every call spawns a separate thread running run, so calling it twice fetches twice.
     */
    public final void start() {
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Also used by ImageCache. The cast fails with ClassCastException if Connector returns a
     * connection that is not HTTP.
     */
    public static HttpConnection open(String url) throws IOException {
        return (HttpConnection) Connector.open(url);
    }

    public final void setListener(FetchListener listener) {
        this.listener = listener;
    }

    public final void run() {
        HttpConnection hc = null;
        InputStream dis = null;
        String urlString = this.url;
        // "res:/a.png" opens resource "/a.png"; if the resource is missing, onData receives null.
        // Without a listener nothing is done. The onData result is ignored on this path.
        if (this.url.startsWith("res:")) {
            if (listener != null) {
                try {
                    InputStream in = this.getClass().getResourceAsStream(this.url.substring(4));
                    listener.onData(in);
                    if (in != null) {
                        in.close();
                    }
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    listener.onError(-1);
                    return;
                }
            }
            return;
        }
        try {
            int responseCode = -1;
            int maxLoops = 0;
            // At most ten connections are made. If the tenth still redirects, the loop ends with
            // that 3xx code, which is then handled as a non-OK status below.
            while (maxLoops++ < 10) {
                AppUtil.log("URL:" + urlString);
                hc = (HttpConnection) Connector.open(urlString);
                hc.setRequestMethod(method);


                responseCode = hc.getResponseCode();
                hc.getType();
                if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
                    String location = hc.getHeaderField("Location");
                    if (!location.startsWith("http://") && !location.startsWith("https://")) {
                        location = "http://" + hc.getHost() + (location);
                    }
                    urlString = location;
                    hc.close();
                    AppUtil.log("Status:" + responseCode + " Redirecting to " + urlString);
                } else {
                    break;
                }

            }
            if (responseCode == HttpConnection.HTTP_OK) {
                dis = hc.openInputStream();
                // If onData returns false, run stops here. If it returns true, the read loop below
                // goes on with whatever the listener left unread.
                if (listener != null) {
                    if (!listener.onData(dis)) {
                        return;
                    }
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ich;
                while ((ich = dis.read()) != -1) {
                    baos.write((byte) ich);
                    char c = (char) ich;
                    if (c == '\n') {
                        String str = new String(baos.toByteArray(), "UTF-8");
                        // With a listener present, reading stops at the first newline, before that
                        // line is added to output.
                        if (listener != null) {
                            return;
                        }
                        baos.reset();
                        output.append(str);
                        System.out.println(str);

                    }
                }
                // Each line is decoded separately as UTF-8, and whatever follows the last newline
                // is appended here.
                String str = new String(baos.toByteArray(), "UTF-8");
                output.append(str);
                AppUtil.log("\nLu:" + output.toString());
            } else {
                output.append("Error:" + responseCode);
                if (listener != null) {
                    listener.onError(responseCode);
                } else {
                    throw new IOException("Response status not OK [" + responseCode +
                            "]");

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtil.showError(ex);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (hc != null) {
                    hc.close();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
