/*
 * Waits 2 seconds, then polls TileCache.loadPending while TileCache.initialised holds.
 */
package app.kml;

final class Watchdog implements Runnable {
	
	public final void run() {
		
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		while (TileCache.initialised) {
			try {
				// Polls every 100 ms while loads pend, else every second.
				if (!TileCache.loadPending()) {
					Thread.sleep(1000);

				} else {
					Thread.sleep(100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
};
