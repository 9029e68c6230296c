package app.kml;

/**
 *  Interface of everything that GameThread steps until it is done.
 */
interface Refreshable {

	public void step();

	public boolean isDone();
}
