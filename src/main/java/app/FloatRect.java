/*
 * Float rectangle stored as a top-left corner plus a size, not as two corners.
 */
package app;

public class FloatRect {
	public float x, y, width, height;

	public FloatRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Widens the integer Point and Size, so position (3, 4) with size 10 by 20 gives the same
	 * values as floats.
	 */
	public FloatRect(Point position, Size size) {
		this(position.x, position.y, size.width, size.height);
	}
}
