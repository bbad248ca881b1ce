// Stand-in for the ad SDK's AdSize (the SDK is not served here): a banner's size in dp.
package com.google.android.gms.ads;

public final class AdSize {
	/** Full width; 32, 50 or 90 dp tall by the screen's height. */
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
}
