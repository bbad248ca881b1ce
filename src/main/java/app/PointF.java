/*
 * Mutable float point with public coordinates.
 */
package app;

public class PointF {
	public float x, y;

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
