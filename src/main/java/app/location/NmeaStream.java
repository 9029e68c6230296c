package app.location;

import core.util.Log;
import java.io.IOException;
import java.io.InputStream;

/**
 * Splits a stream of NMEA text into $...*hh sentences, dropping those whose checksum is wrong.
 */
final class NmeaStream {
    private final InputStream in;

    NmeaStream(InputStream in) {
        this.in = in;
    }

    /**
     * Returns the next sentence with a right checksum, from $ to the two hex digits after *, or
     * null at the end of the stream.
     */
    String next() throws IOException {
        StringBuffer sentence = null;
        int sum = 0;
        int c;
        while ((c = in.read()) != -1) {
            if (c == '$') {
                // A $ starts a new sentence and drops an unfinished one.
                sentence = new StringBuffer("$");
                sum = 0;
            } else if (sentence == null) {
                continue;
            } else if (c == '*') {
                String hex = "" + (char) in.read() + (char) in.read();
                String s = sentence.toString();
                sentence = null;
                try {
                    // The checksum is the XOR of the chars between $ and *.
                    if (Integer.parseInt(hex, 16) == sum) {
                        return s + "*" + hex;
                    }
                } catch (NumberFormatException e) {
                    // not hex digits: dropped like a wrong checksum
                }
                Log.log("NMEA checksum error: " + s + "*" + hex);
            } else {
                sentence.append((char) c);
                sum ^= c;
            }
        }
        return null;
    }

    void close() {
        try {
            in.close();
        } catch (IOException e) {
            Log.log(e.getMessage());
        }
    }
}
