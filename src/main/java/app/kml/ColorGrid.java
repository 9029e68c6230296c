/*
 * Holds an int array of cells plus one color; the array constructor copies its input, so later
 * changes to the input don't reach the grid.
 */
package app.kml;

public final class ColorGrid {

	public int[] cells;
	public int color = 0xff0000;
	

	public ColorGrid(int size) {
		cells = new int[size];
	} // ColorGrid
	

	public ColorGrid(int[] _cells) {
		cells = new int[_cells.length];
		System.arraycopy(_cells, 0, cells, 0, _cells.length);
	} // ColorGrid
	

} // ColorGrid
