package app.kml;

final class GameThread extends Thread {

	private Refreshable loop;
	private int delay = 100;
	
	public final void startLoop(Refreshable loop) {
		this.loop = loop;
		this.start();
	}
	
	
	public final void run() {
	
		// Calls reset about every 100 ms until isDone; an interrupt only cuts one wait short.
		while (!loop.isDone()) {
			
			loop.reset();
			try {
				sleep(delay);
			} catch (InterruptedException ie) {
				yield();
			}
		}
	}
}
