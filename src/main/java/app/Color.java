/*
 * Holds one colour as four public int channels that callers read and set directly.
 */
package app;

/**
 * An ARGB colour with 0..255 channels.
 */
public class Color {
	public int r, g, b, a;

	public Color(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
}
