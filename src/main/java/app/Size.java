/*
 * Mutable integer width and height, used for screen and sprite sizes.
 */
package app;

public class Size {
	public int width, height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
