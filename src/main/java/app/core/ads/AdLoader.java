/*
 * When run, creates, places and loads a BannerAd's view. Because it creates views and adds them to
 * the layout, it belongs on the UI thread.
 */
package app.core.ads;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Makes the banner's view, adds it at the top or bottom of the app's layout and loads an ad.
 */
public class AdLoader implements Runnable {
	public BannerAd banner;

	public AdLoader(BannerAd banner) {
		this.banner = banner;
	}

	@Override
	public void run() {
		AdView view = new AdView(banner.context.app);
		view.setAdSize(banner.size);
		view.setAdUnitId(banner.adId);
		// The view is stored before it is added, so getBounds can find it and returns null only
		// until layout is done.
		banner.adView = view;
		// Full width and wrapped height, pinned to the top or bottom of rootLayout according to
		// atTop.
		banner.context.app.rootLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, banner.atTop ? Gravity.TOP : Gravity.BOTTOM));
		view.loadAd(new AdRequest.Builder().build());
	}
}
