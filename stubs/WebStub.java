/*
 * WebStub: a stand-in for the web services the MIDlet calls -- the map proxy (fetcher2.php),
 * the tile renderers of the seven map sources, the image resizer (img.php), the KMZ proxy
 * (kmlProxy.php) and plain web hosts. It is NOT the real services: tiles are plain generated
 * images labelled with the source and tile numbers, and web files come from a local folder.
 *
 * Run:   java stubs/WebStub.java PORT FOLDER
 * Use it as the HTTP proxy of the emulator's JVM: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 * Requests then arrive in absolute form and are told apart by their full URL.
 * Log (stdout): "ready PORT", then one line per request, "METHOD URL STATUS", and one line per
 * URL fetched internally, "FETCH URL STATUS". Internal fetches never use the network.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.*;
import javax.imageio.ImageIO;

public class WebStub {

    record Reply(int status, String type, byte[] body) {
        static Reply notFound() {
            return new Reply(404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Tile URL patterns of the seven sources: name, URL regex, labels of the captured groups. */
    static final Object[][] TILE_SOURCES = {
        {"MicrosoftMap", "http://r\\d\\.ortho\\.tiles\\.virtualearth\\.net/tiles/r([0-3]+)\\.png\\?g=1", "q"},
        {"MicrosoftSat", "http://h\\d\\.ortho\\.tiles\\.virtualearth\\.net/tiles/h([0-3]+)\\.jpg\\?g=1", "q"},
        {"GoogleMap", "http://mt\\d?\\.google\\.com/mt\\?v=[^&]*&x=(-?\\d+)&y=(-?\\d+)&zoom=(-?\\d+)", "x y zoom"},
        {"GoogleSat", "http://kh\\d?\\.google\\.com/kh\\?v=[^&]*&t=(t[qrts]*)", "q"},
        {"OpenStreetMap", "http://tile\\.openstreetmap\\.org/(\\d+)/(\\d+)/(\\d+)\\.png", "z x y"},
        {"YahooMap", "http://png\\.maps\\.yimg\\.com/png\\?v=[^&]*&x=(-?\\d+)&y=(-?\\d+)&z=(-?\\d+)", "x y z"},
        {"YahooSat", "http://aerial\\.maps\\.yimg\\.com/tile\\?v=[^&]*&t=a&x=(-?\\d+)&y=(-?\\d+)&z=(-?\\d+)", "x y z"},
    };
    static final Pattern TILE_HOSTS = Pattern.compile(
        "http://([rh]\\d\\.ortho\\.tiles\\.virtualearth\\.net|(mt|kh)\\d?\\.google\\.com"
        + "|tile\\.openstreetmap\\.org|(png|aerial)\\.maps\\.yimg\\.com)(/.*)?");

    /** host (without port), path, query of an http URL. */
    static final Pattern URL_PARTS = Pattern.compile("http://([^/?#:]*)(?::\\d+)?([^?#]*)(?:\\?([^#]*))?.*");

    static Path folder;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log("ready " + port);
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String url = ex.getRequestURI().toString();
        if (!url.startsWith("http://")) { // not in proxy form: rebuild from the Host header
            url = "http://" + ex.getRequestHeaders().getFirst("Host") + url;
        }
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            if (method.equals("POST") && url.matches("http://mob\\.mapproxy\\.example/.*mob/fetcher2\\.php(\\?.*)?")) {
                reply = mapProxy(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if (method.equals("GET")) {
                reply = answerGet(url);
            } else {
                reply = Reply.notFound();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
        }
        log(ex.getRequestMethod() + " " + url + " " + reply.status());
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /** An internal fetch: the same dispatch as a GET, without the network. Null when not 200. */
    static byte[] get(String url) throws IOException {
        Reply reply = answerGet(url);
        log("FETCH " + url + " " + reply.status());
        return reply.status() == 200 ? reply.body() : null;
    }

    /** An internal fetch decoded as an image; null when absent or not an image. */
    static BufferedImage getImage(String url) throws IOException {
        byte[] data = url == null ? null : get(url);
        return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
    }

    static Reply answerGet(String url) throws IOException {
        Matcher parts = URL_PARTS.matcher(url); // lenient: fetched URLs may hold spaces etc.
        if (!parts.matches()) {
            return Reply.notFound();
        }
        String host = parts.group(1), path = parts.group(2), query = parts.group(3);
        if (path.endsWith("/mob/img.php")) {
            return resize(queryParams(query));
        }
        if (host.equals("kmlproxy.example") && path.endsWith("/tools/kmlProxy.php")) {
            return kmlFromKmz(queryParams(query).get("url"));
        }
        if (TILE_HOSTS.matcher(url).matches()) {
            return tile(url);
        }
        return file(host, decode(path));
    }

    /** fetcher2.php: crops of tiles, framed as short status, int length, bytes. */
    static Reply mapProxy(String body) throws IOException {
        Map<String, String> params = queryParams(body);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        int count = Integer.parseInt(params.getOrDefault("nbReq", "0"));
        for (int i = 0; i < count; i++) {
            String[] req = params.getOrDefault("req" + i, "").split("\\|");
            byte[] png = req.length >= 7 ? crop(params.get("tile" + req[6]), req) : null;
            if (png == null) { // told in a line of text, as a failed PHP fetch would be
                byte[] reason = "no tile\n".getBytes(StandardCharsets.UTF_8);
                out.writeShort(404);
                out.writeInt(reason.length);
                out.write(reason);
            } else {
                out.writeShort(200);
                out.writeInt(png.length);
                out.write(png);
            }
        }
        out.flush();
        return new Reply(200, "application/octet-stream", buffer.toByteArray());
    }

    /** The PNG of the sizex x sizey crop at offx,offy of the tile at url; null when impossible. */
    static byte[] crop(String url, String[] req) throws IOException {
        BufferedImage image = getImage(url);
        if (image == null) {
            return null;
        }
        try {
            int x = Integer.parseInt(req[2]), y = Integer.parseInt(req[3]);
            int w = Integer.parseInt(req[4]), h = Integer.parseInt(req[5]);
            return toPng(image.getSubimage(x, y, w, h));
        } catch (RuntimeException e) { // bad numbers or a crop outside the tile
            return null;
        }
    }

    /** A renderer stand-in: a plain tile labelled with the source name and the tile numbers. */
    static Reply tile(String url) throws IOException {
        for (Object[] source : TILE_SOURCES) {
            Matcher m = Pattern.compile((String) source[1]).matcher(url);
            if (!m.matches()) {
                continue;
            }
            String[] labels = ((String) source[2]).split(" ");
            StringBuilder numbers = new StringBuilder();
            for (int i = 0; i < labels.length; i++) {
                numbers.append(i == 0 ? "" : " ").append(labels[i]).append(' ').append(m.group(i + 1));
            }
            return new Reply(200, "image/png", drawTile((String) source[0], numbers.toString()));
        }
        return Reply.notFound();
    }

    static byte[] drawTile(String name, String numbers) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hash = (name + "\n" + numbers).hashCode() * 0x9E3779B1; // spread similar texts apart
        Color background = new Color(128 + (hash >>> 25), 128 + ((hash >>> 17) & 127), 128 + ((hash >>> 9) & 127));
        g.setColor(background);
        g.fillRect(0, 0, 256, 256);
        g.setColor(background.darker().darker());
        g.drawRect(0, 0, 255, 255);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(name, (256 - fm.stringWidth(name)) / 2, 124);
        g.drawString(numbers, (256 - fm.stringWidth(numbers)) / 2, 124 + fm.getHeight());
        g.dispose();
        return toPng(image);
    }

    /** img.php: the image at url, scaled to sizex pixels wide. */
    static Reply resize(Map<String, String> params) throws IOException {
        String url = params.get("url");
        BufferedImage image = getImage(url);
        if (image == null) {
            return Reply.notFound();
        }
        int width = Math.max(1, Integer.parseInt(params.getOrDefault("sizex", "30")));
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        return new Reply(200, "image/png", toPng(scaled));
    }

    /** kmlProxy.php: the first .kml entry of the KMZ at url. */
    static Reply kmlFromKmz(String url) throws IOException {
        byte[] kmz = url == null ? null : get(url);
        if (kmz != null) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(kmz))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (e.getName().toLowerCase().endsWith(".kml")) {
                        return new Reply(200, "application/vnd.google-earth.kml+xml", zip.readAllBytes());
                    }
                }
            }
        }
        return Reply.notFound();
    }

    /** A plain web file: FOLDER/host/path. */
    static Reply file(String host, String path) throws IOException {
        if (host.isEmpty() || host.contains("..") || path.contains("..")) {
            return Reply.notFound();
        }
        Path file;
        try {
            file = folder.resolve(host).resolve(path.replaceFirst("^/+", ""));
        } catch (InvalidPathException e) {
            return Reply.notFound();
        }
        if (!Files.isRegularFile(file)) {
            return Reply.notFound();
        }
        String name = file.getFileName().toString().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = switch (ext) {
            case "kml" -> "application/vnd.google-earth.kml+xml";
            case "kmz" -> "application/vnd.google-earth.kmz";
            case "gpx" -> "application/gpx+xml";
            case "xml" -> "text/xml";
            case "rss" -> "application/rss+xml";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            default -> "application/octet-stream";
        };
        return new Reply(200, type, Files.readAllBytes(file));
    }

    static byte[] toPng(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Splits a=b&c=d on '&', each pair on the first '=', and %-decodes each value once. */
    static Map<String, String> queryParams(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    /** %xx decoding that leaves '+' and stray '%' alone (the client does not escape '%'). */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int hi = i + 2 < bytes.length ? Character.digit(bytes[i + 1], 16) : -1;
            int lo = i + 2 < bytes.length ? Character.digit(bytes[i + 2], 16) : -1;
            if (bytes[i] == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
