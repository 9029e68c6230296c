package app.kml;

final class GameThread extends Thread {

	private Refreshable loop;
	private int delay = 100;
	
	public final void startLoop(Refreshable loop) {
		this.loop = loop;
		this.start();
	}
	
	
	public final void run() {
	
		// Calls step about every 100 ms until isDone; an interrupt only cuts one wait short.
		while (!loop.isDone()) {
			
			loop.step();
			try {
				sleep(delay);
			} catch (InterruptedException ie) {
				yield();
			}
		}
	}
}
