package app.kml;

/**
 *  Interface of all elements that can be asynchronously loaded.
 */
public interface Loadable {
	public boolean isReady();
	public boolean isFailed();
	public boolean acceptsInput();
}
