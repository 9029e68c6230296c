package app.kml;

/**
 * Holds a tile column and row; both start at zero.
 */
final class TileKey {

	int column, row;
			
	
	TileKey(TileCache tileCache) {  }
	

}
