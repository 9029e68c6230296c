/*
 * Static helpers for a MIDP application. init stores the MIDlet, its Display and a small
 * proportional font, and probes optional APIs by class lookup; showError needs that stored
 * display, so init must run first. The other methods are mostly independent: string helpers
 * (split, replace, URL encoding, HTML unescaping and stripping, img src extraction), image
 * decoding that switches for good to a byte-array path after one failed stream decode, and a
 * nearest-neighbour thumbnail scaler.
 */
package app.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppUtil {
    /**
     * Starts false and is set true by the first IOException from stream decoding in loadImage;
     * nothing sets it back, so every later loadImage call buffers the whole stream first.
     */
    private static boolean useStreamFallback = false;
    public static boolean debugEnabled = false;
    /**
     * Holds the value that init returns.
     */
    private static boolean gameCanvasAvailable = true;
    /**
     * log appends each message here with no separator and no size limit.
     */
    private static StringBuffer logBuffer = new StringBuffer();
    private static boolean locationAvailable = false;
    public static boolean fileApiAvailable = false;
    public static Display display;
    public static Font font;
    private static OutputStream logStream = null;
    public static MIDlet midlet;


    /**
     * Any Throwable from Class.forName, including linkage errors from a missing optional API, is
     * swallowed and gives false.
     */
    private static boolean isClassAvailable(String classname) {
        boolean available = false;
        try {
            Class.forName(classname);
            available = true;
        } catch (Throwable t) {
        }

        return available;
    }


    /**
     * Returns true only when the GameCanvas class can be loaded. Location support is judged by the
     * microedition.location.version system property being set, not by a class lookup.
     */
    public static boolean init(MIDlet midlet) {
        AppUtil.midlet = midlet;
        display = Display.getDisplay(midlet);
        locationAvailable = System.getProperty("microedition.location.version") != null;
        System.out.println("JSR179 availibility:" + locationAvailable);
        isClassAvailable("javax.bluetooth.LocalDevice");
        isClassAvailable("javax.obex.ServerRequestHandler");

        fileApiAvailable = isClassAvailable("javax.microedition.io.file.FileConnection");
        System.out.println("JSR075 availibility:" + fileApiAvailable);

        gameCanvasAvailable = isClassAvailable("javax.microedition.lcdui.game.GameCanvas");
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        return gameCanvasAvailable;
    }

    /**
     * The message goes to the buffer with no newline, so consecutive entries run together there.
     */
    public static void log(String s) {
        System.out.println(s);
        logBuffer.append(s);
    }

    /**
     * Returns null on any decoding failure. In stream mode an IOException returns null for this
     * call and turns on the byte path for the next calls. The byte path reads one byte at a time
     * until -1, then decodes the collected array; its exceptions are printed and give null.
     */
    public static Image loadImage(InputStream is) {
        Image out = null;
        byte[] buf = null;
        if (useStreamFallback) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {

                int b;
                while (-1 != (b = is.read())) {
                    baos.write((byte) b);
                }
                buf = baos.toByteArray();
                out = Image.createImage(buf, 0, buf.length);
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("CA MERDE... length:" + baos.size());
            }
        } else {
            try {
                out = Image.createImage(is);
            } catch (IOException ex) {
                useStreamFallback = true;
                System.out.println("GOT AN EXCEPTION DURING createImage with Stream, falling back to old mode");
            }
        }

        return out;

    }


    /**
     * Splits on '!' using the rules of splitString.
     */
    public static String[] split(String msg) {
        return splitString(msg, '!');
    }

    /**
     * Splits a string at the given separator...
     *
     * @param input Strint to split
     * @param c     separator
     * @return Array of split items
     */
    public static String[] splitString(String input, char c) {
        // Separators are not merged, and an empty or trailing piece is kept. For example, "a!!b"
        // gives ["a", "", "b"], "a!" gives ["a", ""] and "" gives [""].
        Vector tokens = new Vector();
        int offset = 0;
        // Find the instance.
        do {
            int end = input.indexOf(c, offset);

            // If the instance is found, take the substring up to the
            // instance.
            String str;
            if (end != -1) {
                str = input.substring(offset, end);
            }
            // Take through to the end of the string.
            else {
                str = input.substring(offset);
            }
            // When no separator is left, end is -1 and offset becomes 0, which ends the do-while.
            // Otherwise offset is at least 1, so the loop goes on.
            offset = end + 1;
            // Add the token to the vector.
            tokens.addElement(str);
        }
        while (offset != 0);

        // Transfer into string array.
        String[] output = new String[tokens.size()];
        for (int i = 0; i < output.length; i++) {
            output[i] = (String) tokens.elementAt(i);
        }

        return output;
    }

    /**
     * The alert stays until the user dismisses it, then the display returns to the screen that was
     * current. If an Alert is already on screen, the new one is not shown at all.
     */
    public static void showError(Exception ex) {
        ex.printStackTrace();
        Alert al = new Alert(
                "ERROR",
                ex.toString(),
                null,
                AlertType.ALARM);
        al.setTimeout(Alert.FOREVER);
        // skip if an Alert is already shown
        if (!(display.getCurrent() instanceof Alert)) {
            display.setCurrent(al, display.getCurrent());
        }

    }


    /**
     * Output width is fixed at 40 pixels and height keeps the aspect ratio by integer division.
     * For example, a 200x100 source gives a 40x20 thumbnail, in which output column 1 reads source
     * column 5 and output row 1 reads source row 5.
     */
    public static Image createThumbnail(Graphics g, int x, int y, Image img, int sampleRatio) {
        int newX = 40;
        Image src = img;
        int offX = 0, offY = 0;
        Graphics gThumb = null;
        int realX = src.getWidth();
        int realY = src.getHeight();
        int newY = img.getHeight() * 40 / img.getWidth();
        Image out = null;
        if (gThumb == null) {
            out = Image.createImage(newX, newY);
            gThumb = out.getGraphics();
            offX = 0;
            offY = 0;
        }

        // Only one source row and one output row are held at a time, so memory grows with the
        // width, not the area.
        int[] inBuffer = new int[realX];
        int[] outBuffer = new int[newX];
        int[] xLookup = new int[newX];
        for (int col = 0; col < newX; col++) {
            xLookup[col] = col * realX / newX;
        }
        // A source row is read and resampled only when it differs from the previous one. When
        // upscaling, such as a 20x10 source to 40x20, rows 0 and 1 both map to source row 0 and
        // reuse the same outBuffer.
        int lastRealY = -1;
        for (int j = 0; j < newY; j++) {
            int realIndex = (j * realY / newY);
            if (realIndex != lastRealY) {
                src.getRGB(inBuffer, 0, realX, 0, realIndex, realX, 1);
                lastRealY = realIndex;
                for (int i = 0; i < newX; i++) {
                    outBuffer[i] = inBuffer[xLookup[i]];
                }
            }
            // With processAlpha false, pixels are drawn fully opaque whatever their alpha byte.
            gThumb.drawRGB(outBuffer, 0, newX, offX, offY + j, newX, 1, false);
        }
        return out;

    }

    /**
     * Each listed character becomes '%' plus Integer.toHexString of its code, which is lowercase:
     * ' ' gives "%20", ':' gives "%3a" and '/' gives "%2f". Every other character, including '%'
     * and non-ASCII characters, is copied unchanged.
     */
    public static String encodeUrl(String surl) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < surl.length(); i++) {
            char c = surl.charAt(i);
            switch (c) {
                case '"':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                case '&':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                case ' ':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                case '>':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                case '<':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                case '(':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                case ')':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                case '?':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                case '@':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                case ':':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                case '/':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                case '=':
                    buffer.append("%" + Integer.toHexString(c));
                    break;
                default:
                    buffer.append(c);
                    break;
            }
        }
        return buffer.toString();
    }

    /**
     * Replaces only the first occurrence; a string without the key comes back as is. For example,
     * ("x=$V&y=$V", "$V", 7) gives "x=7&y=$V". An empty key matches at index 0, so the value is
     * prepended.
     */
    public static String replaceFirstInt(String str, String key, int val) {
        int pos;
        pos = str.indexOf(key);

        String out;
        if (pos != -1) {
            out = str.substring(0, pos) + Integer.toString(val) + str.substring(pos + key.length());
        } else {
            out = str;
        }
        return out;

    }

    /**
     * Replace first occurrence of key by val into str
     */
    public static String replaceFirst(String str, String key, String val) {
        // Same single-replacement rules as replaceFirstInt, with the value inserted verbatim.
        int pos;
        pos = str.indexOf(key);

        String out;
        if (pos != -1) {
            out = str.substring(0, pos) + val + str.substring(pos + key.length());
        } else {
            out = str;
        }
        return out;

    }

    /**
     * The value is formatted by Float.toString, so 2f is inserted as "2.0" and 1.5f as "1.5".
     */
    public static String replaceFirstFloat(String str, String key, float val) {
        int pos;
        pos = str.indexOf(key);

        String out;
        if (pos != -1) {
            out = str.substring(0, pos) + Float.toString(val) + str.substring(pos + key.length());
        } else {
            out = str;
        }
        return out;

    }

    /**
     * An entity is matched by the prefix of the text between '&' and ';'. Unknown entities are
     * dropped, so "a &lt; b" gives "a < b" and "&x;" gives "".
     */
    public static String unescapeHtml(String in) {
        if (in == null) {
            return null;
        }
        // Input without '&' is returned as the same object with no copying.
        int pos = in.indexOf('&');
        if (pos != -1) {
            StringBuffer out = new StringBuffer();
            int oldPos = 0;
            do {
                pos = in.indexOf('&', oldPos);
                if (pos == -1) {
                    out.append(in.substring(oldPos));
                    break;
                } else {
                    out.append(in.substring(oldPos, pos));
                }
                // An '&' with no later ';' makes the method return the original input, dropping
                // any decoding done so far. For example, "&lt; & x" is returned unchanged.
                int pEnd = in.indexOf(';', pos);
                if (pEnd == -1) {
                    return in;
                }
                // The slice runs from '&' up to but not including ';'. Of numeric references only
                // "&#39" is recognised; any other numeric reference becomes "".
                String escaped = in.substring(pos, pEnd);
                String str = "";

                if (escaped.startsWith("&#39")) {
                    str = "'";
                }
                if (escaped.startsWith("&amp")) {
                    str = "&";
                }
                if (escaped.startsWith("&lt")) {
                    str = "<";
                }
                if (escaped.startsWith("&quot")) {
                    str = "\"";
                }
                if (escaped.startsWith("&gt")) {
                    str = ">";
                }
                if (escaped.startsWith("&hellip")) {
                    str = "...";
                }
                out.append(str);
                oldPos = pEnd + 1;
            } while (pos != -1);
            return out.toString();
        }

        return in;
    }

    /**
     * Drops everything from each '<' through the next '>', also drops any lone '>', and then
     * unescapes. For example, "a<b>c</b>" gives "ac". Because unescaping runs last, "&lt;b&gt;"
     * survives as the literal text "<b>".
     */
    public static String stripHtml(String in) {
        if (in == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        int pos = in.indexOf('<');
        if (pos == -1) {
            return unescapeHtml(in);
        }

        {
            // skip is true while outside a tag, and only then are characters copied.
            boolean skip = true;

            for (int i = 0; i < in.length(); i++) {
                char c = in.charAt(i);
                if (c == '<') {
                    skip = false;
                } else if (c == '>') {
                    skip = true;
                } else if (skip) {
                    out.append(c);
                }
            }
        }
        return unescapeHtml(out.toString());
    }

    /**
     * Finds the first "<img" and then the first src=" after it, which may lie in a later tag. It
     * returns the text up to the next double quote, or null if any of these is missing. A
     * single-quoted src is not matched.
     */
    public static String extractImgSrc(String in) {
        String out = null;
        if (in == null) {
            return null;
        }
        int pos;
        pos = in.indexOf("<img");
        if (pos != -1) {
            pos = in.indexOf("src=\"", pos);
            if (pos != -1) {
                pos += 5;
                int pEnd = in.indexOf("\"", pos);
                if (pEnd != -1) {
                    out = in.substring(pos, pEnd);
                    System.out.println("Found:" + out);
                }

            }
        }
        return out;

    }

    /**
     * Float.parseFloat throws NumberFormatException for malformed text and NullPointerException
     * for null.
     */
    public static float parseFloat(String str) {
        return Float.parseFloat(str);
    }

}
