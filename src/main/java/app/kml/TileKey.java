package app.kml;

/**
 * An RMS record that the cache let go: its id and its size in bytes.
 */
final class TileKey {

	int recordId, size;
			
	
	TileKey() {  }
	

}
