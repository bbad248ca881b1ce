// Stand-in for the ad SDK's AdView (the SDK is not served here): a plain grey box of the ad's
// size that says "Ad" once loaded, and keeps whether it is paused or destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
	private AdSize adSize;
	private boolean loaded;
	public boolean paused, destroyed;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) { this.adSize = adSize; }
	public void setAdUnitId(String adUnitId) {}

	/**
	 * Only marks the view loaded and redraws; nothing is fetched, and it never throws where the
	 * SDK's loadAd throws on an unset size or unit ID.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
		invalidate();
	}

	public void pause() { paused = true; }
	public void resume() { paused = false; }
	public void destroy() { destroyed = true; }

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = adSize.getWidth() < 0 ? MeasureSpec.getSize(widthSpec) : Math.round(adSize.getWidth() * density);
		int height = adSize.getHeight();
		if (height < 0) {
			float screenDp = getResources().getDisplayMetrics().heightPixels / density;
			height = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
		}
		setMeasuredDimension(width, Math.round(height * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(96, 96, 96));
		if (!loaded) return;
		paint.setColor(Color.WHITE);
		paint.setTextSize(getHeight() * 0.5f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, paint);
	}
}
