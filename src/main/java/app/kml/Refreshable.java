package app.kml;

/**
 *  Interface of everything that times out.
 */
interface Refreshable {

	public void reset();

	public boolean isDone();
}
