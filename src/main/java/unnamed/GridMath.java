/*
 * Maps pixel y to 36-pixel rows, rounded to the nearest row, and pixel x to 30-pixel columns
 * starting at 80.
 */
package unnamed;

public final class GridMath {

	public static int rowOf(int y) {
		if((y - 30) + 18 < 0)
			return 0;
		else
			return ((y - 30) + 18) / 36;
	}
	
	public static int columnOf(int x) {
		if(x - 80 < 0)
			return 0;
		else
			return (x - 80) / 30;
	}
	
}
