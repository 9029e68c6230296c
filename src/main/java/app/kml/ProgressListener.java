/*
 * Callback with one no-argument hook, fired as tile loading progresses.
 */
package app.kml;

public interface ProgressListener {
	public void onProgress();
}
