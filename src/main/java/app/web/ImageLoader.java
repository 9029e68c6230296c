/*
 * Downloads one image for ImageCache on its own thread and replaces the cached placeholder only
 * when decoding succeeds.
 */
package app.web;

import javax.microedition.lcdui.Image;

final class ImageLoader implements Runnable {
    private final String url;

    ImageLoader(String url) {
        this.url = url;
    }

    public final void run() {
        Image image = ImageCache.fetchFromWeb(url);
        if (image != null) {
            ImageCache.cache.put(url, image);
        }
    }
}
