/*
 * Describes one banner (unit id, size and screen edge) and reports where its created view sits on
 * screen.
 */
package app.core.ads;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.IntRect;
import app.core.AppContext;

/**
 * An ad banner of the app. AdLoader makes and loads its view.
 */
public class BannerAd {
	public AppContext context;
	public String adId;
	public AdSize size;
	public boolean atTop;
	public AdView adView;

	public BannerAd(AppContext context, String adId, AdSize size, boolean atTop) {
		this.context = context;
		this.adId = adId;
		this.size = size;
		this.atTop = atTop;
	}

	/**
	 * The view's rectangle on screen, null until it is laid out.
	 */
	public IntRect getBounds() {
		// Reads the field once, so the null check and the measurements use the same view.
		AdView view = adView;
		if (view == null || !view.isLaidOut()) return null;
		int[] location = new int[2];
		// Screen coordinates include the window's own offset, unlike getLeft and getTop.
		view.getLocationOnScreen(location);
		// For example, a 320 by 50 view at the bottom of a 1920-pixel-high screen gives (0, 1870,
		// 320, 50).
		return new IntRect(location[0], location[1], view.getWidth(), view.getHeight());
	}
}
