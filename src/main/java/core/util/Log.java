package core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Logging and small stream helpers.
 */
public final class Log {

    private Log() {
    }

    /**
     * Prints the line on the standard output.
     */
    public static void log(String line) {
        System.out.println(line);
    }

    /**
     * Reads the stream to its end and returns its UTF-8 text, trimmed. The stream is not closed.
     */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), "UTF-8").trim();
    }
}
