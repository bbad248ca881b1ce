/*
 * Integer rectangle stored as a corner plus a size, so the right edge is x + width.
 */
package app;

public class IntRect {
	public int x, y, width, height;

	public IntRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
