package app.location;

import core.util.Log;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Opens the resources the simulators read.
 */
final class ResourceOpener {

    private ResourceOpener() {
    }

    /**
     * Returns the class path resource at path. A missing one is logged and read as empty.
     */
    static InputStream open(String path) {
        InputStream in = ResourceOpener.class.getResourceAsStream(path);
        if (in == null) {
            Log.log("No resource " + path);
            return new ByteArrayInputStream(new byte[0]);
        }
        return in;
    }
}
