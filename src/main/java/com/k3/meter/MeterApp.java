/*
 * Runs a spirit-level, ruler and compass screen on the frame loop that QGameApp supplies. initGame
 * creates the helpers, sensors and scale factors, and startGame then loads the images, the ad
 * banner and the screen density. After that, updateGame and renderFrame alternate. updateGame
 * feeds each roll, pitch and heading reading into a window of up to 51 samples and publishes
 * per-axis medians in values, plus a slower copy in displayX/Y/Z for the printed numbers.
 * renderFrame draws from that shared state, and dispatchTouch turns pointer-0 taps into actions
 * such as the about box, zero calibration, a ruler adjustment slider and a purchase. The ruler
 * density comes from storage, a device table in the assets, or the display's xdpi, plus a
 * persisted slider adjustment.
 */
package com.k3.meter;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quanevex.billing.Billing;
import com.quanevex.qlib.android.QGameApp;
import com.google.android.gms.ads.AdSize;

import app.Color;
import app.FloatRect;
import app.IntRect;
import app.MathUtils;
import app.Point;
import app.PointF;
import app.Size;
import app.Style;
import app.TouchAction;
import app.ui.Slider;

import app.core.AppContext;
import app.core.AssetSource;
import app.core.AzimuthSensor;
import app.core.BillingManager;
import app.core.DisplayInfo;
import app.core.ObjectList;
import app.core.OrientationSensor;
import app.core.Storage;
import app.core.ads.AdLoader;
import app.core.ads.BannerAd;
import app.core.graphics.CanvasRenderer;
import app.core.graphics.CopyableMatrix;
import app.core.graphics.Sprite;
import app.core.graphics.TextStyle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registered as the listener when initGame creates its BillingManager.
 */
public class MeterApp extends QGameApp implements BillingManager.Listener {

	public DisplayInfo displayHelper; 
	public BillingManager billingHelper;
	
	// Sensors we are using.
	public OrientationSensor accelerometerSensor;
	/**
	 * Null when the device reports no default orientation sensor; renderFrame then skips the
	 * compass and shifts both levels right.
	 */
	public AzimuthSensor orientationSensor;
	
	// Storage.
	public Storage prefs;
	/**
	 * Ruler correction in dots per inch, from -100 to +100 when set through the slider; it is
	 * added to dpi before tick spacing is computed and persisted as dpi_adjust.
	 */
	public float dpiAdjust;
	
	// Current readings.
	public float[] values; 

	// One sensor reading.
	public class Sample {
		/**
		 * Roll and pitch copied from the accelerometer helper; they stay zero when there is no
		 * accelerometer.
		 */
		public float accelX, accelY;
		public float heading;
	}
	
	// Single value for sorting.
	public class SortedValue {
		public float value;
		public SortedValue(float value) {
			this.value = value;
		}
	}
	
	/**
	 * Sliding window of raw readings. updateGame trims it to 50 before adding, so it holds at most
	 * 51, and onFocusChanged empties it when focus returns.
	 */
	public ObjectList<Sample> samples;  // Recent samples.

	// Assets
	public Sprite background, fade;
	public Sprite compassImage, meterImage, meterBackground, bubbleImage;
	/**
	 * Indexed by button number 0 to 4. Slot 0 is never loaded, and slot 4 is loaded only when the
	 * purchase button is offered. Null slots are skipped when drawing.
	 */
	public Sprite[] markerImages;
	public Sprite[] markerSelectedImages;
	/**
	 * Button pressed by pointer 0 on Down, or -1; it is drawn with its selected image and cleared
	 * on every pointer-0 Up.
	 */
	public int selectedMarker;
	
	public Sprite aboutImage;
	/**
	 * The sign encodes direction: positive moves toward 1 (shown), negative moves toward 0
	 * (hidden), and 0 means no box is drawn.
	 */
	public float aboutProgress;
		
	// UI
	public Slider slider;
	/**
	 * scale is the larger screen side over 512; iconScale shrinks it further on physically wide
	 * screens and sizes the loaded images and fonts.
	 */
	public float scale, iconScale;
	
	// Horizontal offset of the spirit levels.
	public int leftInset = 0;
	
	public Sprite lineImage;
	/**
	 * Stays -1 until startGame sets it; rulers are drawn only once it is positive.
	 */
	public float dpi = -1;
	public Style titleFont, textFont;
	
	/**
	 * Null once the full purchase is made; bannerHeight then returns 0 and drawing uses the whole
	 * screen height.
	 */
	public BannerAd adBanner;
	
	// Zero levels.
	public float zeroX, zeroY;
	// Display level.
	public float displayX, displayY, displayZ;
	// When sampleCountdown becomes zero display is updated.
	public int sampleCountdown;

	// Setups game.
	@Override
	public void initGame() {
		
		// Both helpers must exist before startGame, which reads displayHelper.metrics and
		// billingHelper.billing.
		displayHelper = new DisplayInfo(appContext);
		billingHelper = new BillingManager(appContext, this);
		
		// Each sensor wrapper is created only if the system reports a default sensor of that type,
		// so either field can stay null; later uses check for null.
		if (((SensorManager)appContext.app.getSystemService(Context.SENSOR_SERVICE))
										.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			accelerometerSensor = new OrientationSensor(appContext);
		}
		
		if (((SensorManager)appContext.app.getSystemService(Context.SENSOR_SERVICE))
									.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
			orientationSensor = new AzimuthSensor(appContext); 
		}
		prefs = new Storage(appContext);

		values = new float[3];
		samples = new ObjectList<Sample>();
		markerImages = new Sprite[5];
		markerSelectedImages = new Sprite[5];
		selectedMarker = -1;
		
		int largerDimension = MathUtils.max(appContext.getScreenSize().width, appContext.getScreenSize().height);
		// For example, a 1920 by 1080 screen gives 1920 / 512 = 3.75.
		scale = largerDimension / 512f;
		DisplayMetrics metrics = new DisplayMetrics();
		appContext.app.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// widthPixels / xdpi is the width in inches. A 2.5 inch wide phone gives 0.5 * ((2.5 - 4)
		// / 8 + 1) + 0.5 = 0.906, clamped to 1, so iconScale equals scale. A 10 inch tablet gives
		// 1.375, so icons shrink by that factor.
		iconScale = scale / MathUtils.max(1f, 0.5f * ((metrics.widthPixels / metrics.xdpi - 4) / 8 + 1) + 0.5f);

		// Read the unit setting.
		SharedPreferences settings = prefs.context.app.getSharedPreferences("storage", Context.MODE_PRIVATE);
		try {
			settings.getInt("metric", 1);
		}
		catch (ClassCastException e) { }
		
		values[2] = values[1] = values[0] = 0;
		
		// Restores the ruler correction saved by the slider, or 0 when none is stored.
		dpiAdjust = prefs.getStoredFloat("dpi_adjust", 0);
	}
	
	/**
	 * Listening is tied to window focus: listeners are registered at game rate on gaining focus
	 * and unregistered on losing it. The inner null check covers wrappers that hold no hardware
	 * sensor.
	 */
	@Override
	public void onFocusChanged(final boolean focus) {
		
		if (focus) {
			if (accelerometerSensor != null)
				if (accelerometerSensor.sensor != null) accelerometerSensor.sensorManager.registerListener(
						accelerometerSensor,
						accelerometerSensor.sensor,
						SensorManager.SENSOR_DELAY_GAME);
			
			if (orientationSensor != null)
				if (orientationSensor.sensor != null) orientationSensor.sensorManager.registerListener(
						orientationSensor,
						orientationSensor.sensor,
						SensorManager.SENSOR_DELAY_GAME);
			
			// Make sure there are no old samples.
			if (samples != null) samples.clear();
		}
		else {
			if (accelerometerSensor != null)
				if (accelerometerSensor.sensor != null) accelerometerSensor.sensorManager.unregisterListener(
						accelerometerSensor,
						accelerometerSensor.sensor);
			if (orientationSensor != null)
				if (orientationSensor.sensor != null) orientationSensor.sensorManager.unregisterListener(
						orientationSensor,
						orientationSensor.sensor);
		}
	}
	
	/**
	 * Also sets the about animation speed: 5 / 50 = 0.1 of the full motion per tick, so opening or
	 * closing takes 10 ticks.
	 */
	@Override
	public int getTargetFps() { return 50; }

	@Override
	public void updateGame(int ticks) {
		
		// About animation.
		if (aboutProgress > 0) aboutProgress = MathUtils.min(1f, ticks * 5f / getTargetFps() + aboutProgress);
		else if (aboutProgress < 0) aboutProgress = MathUtils.min(0f, ticks * 5f / getTargetFps() + aboutProgress);
		
		// A fresh sample each tick; with no accelerometer it stays all zero, so the levels read
		// zero.
		Sample sample = new Sample();
		
		if (accelerometerSensor != null) {
			sample.accelX = accelerometerSensor.roll;
			sample.accelY = accelerometerSensor.pitch;
			sample.heading = (orientationSensor != null ? orientationSensor.getAzimuth() : 0);
		}

		// Drop the oldest samples.
		while (samples.size() > 50) samples.remove(0);
		// Trimming before adding caps the window at 51 readings, so the median lags a sudden tilt
		// until about half the window holds new values.
		samples.add(sample);
		// Sort the values and take the middle one.
		ObjectList<SortedValue> sortedAccelX = new ObjectList<SortedValue>();
		ObjectList<SortedValue> sortedAccelY = new ObjectList<SortedValue>();
		ObjectList<SortedValue> sortedHeadings = new ObjectList<SortedValue>();
		// Each axis is sorted on its own, so the three medians may come from different samples.
		// Rebuilding the lists every tick costs on the order of n squared comparisons for n
		// readings.
		for (int i = 0; i < samples.size(); ++i) {
			insertSorted(sortedAccelX, samples.get(i).accelX);
			insertSorted(sortedAccelY, samples.get(i).accelY);
			insertSorted(sortedHeadings, samples.get(i).heading);
		}
		
		// Median by index size/2, for example index 25 of 51. The list is never empty because a
		// sample was just added. The median goes in a new sample, so the list keeps raw readings.
		sample = new Sample();
		sample.accelX = sortedAccelX.get(sortedAccelX.size() / 2).value;
		sample.accelY = sortedAccelY.get(sortedAccelY.size() / 2).value;
		sample.heading = sortedHeadings.get(sortedHeadings.size() / 2).value;
		
		values[0] = sample.accelX;
		values[1] = sample.accelY;
		values[2] = sample.heading;

		// The printed numbers refresh only when the countdown reaches zero, which happens every 12
		// ticks (about a quarter second at 50 fps). The bubbles use values every tick.
		sampleCountdown = MathUtils.max(0, sampleCountdown - ticks);
		if (sampleCountdown <= 0) {
			sampleCountdown = 12;
			displayX = values[0];
			displayY = values[1];
			displayZ = values[2];
		}

		requestRedraw();
	}
	
	/**
	 * True only while the box is opening or fully open; a closing box (negative progress) counts
	 * as hidden.
	 */
	public final boolean isAboutShown() { return aboutProgress > 0; }

	@Override
	public void onSizeChanged(Size newSize) {
		requestRedraw();
	}
	
	/**
	 * Consumes the back key only to close the about box; otherwise it returns false and leaves the
	 * key unhandled here.
	 */
	@Override
	public boolean handleBackPressed() {
		
		if (isAboutShown()) {
			animateAbout(false);
			return true;
		}
		return false;
	}

	/**
	 * Flips the sign of aboutProgress so the current position is kept and only the direction
	 * changes, then adds 0.001. A closed box at 0 becomes 0.001 and starts opening, and a fully
	 * open box becomes -0.999 and moves back toward 0. The about image is loaded on first use,
	 * before renderFrame needs it.
	 */
	public final void animateAbout(boolean toVisible) {
		
		if (aboutImage == null) {
			aboutImage = Sprite.loadScaled("about.png", iconScale / 2f);
		}
		aboutProgress = (toVisible ? MathUtils.abs(aboutProgress) : -MathUtils.abs(aboutProgress)) + 0.001f;
	}

	@Override
	public void renderFrame(CanvasRenderer canvas) {
		
		Size displaySize = appContext.getScreenSize();
		
		// Keep the screen on.
		if (!keepScreenOn) {
			// Posted once, the first time a frame is drawn.
			keepScreenOn = true;
			handler.post(keepScreenRunnable);
		}

		// Draw background image.
		canvas.canvas.save();
		canvas.applyClip();
		// The image is stretched over the area above the banner; with no banner, bannerHeight is 0
		// and the image fills the screen.
		canvas.tmpRectF.set(0, 0, displaySize.width, displaySize.height - bannerHeight());
		canvas.canvas.drawBitmap(background.bitmap, null, canvas.tmpRectF, canvas.paint);
		canvas.canvas.restore();

		// Stretch the last row of the background image over the banner area.
		float bannerTop = displaySize.height - bannerHeight();
		// Only the bottom pixel row of the image is used, stretched to the banner's height, so the
		// area behind the banner continues the background's bottom colour.
		int lastRow = background.getHeight() - 1;
		canvas.canvas.save();
		canvas.applyClip();
		canvas.tmpRect.set(0, lastRow, background.getWidth(), lastRow + 1);
		canvas.tmpRectF.set(0, bannerTop, displaySize.width, bannerHeight() + bannerTop);
		canvas.canvas.drawBitmap(background.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
		canvas.canvas.restore();
		
		// Draw spirit levels.
		
		int centerY = (displaySize.height - bannerHeight()) / 2;
		
		// Get tilt angles. 
		float topTiltX = -MathUtils.wrapAngle(values[0] - zeroX);
		// Both levels take this same pair of tilts, swapped and re-signed for the second one, so
		// each tube's long axis follows a different tilt.
		float topTiltY = MathUtils.wrapAngle(values[1] - zeroY);
		
		// Compass size.
		int compassSize = displaySize.width * 2 / 4;

		// Without a compass, the levels move right by an eighth of the width into the compass's
		// space; leftInset keeps that value afterwards.
		if (orientationSensor == null) leftInset = displaySize.width * 1 / 8; 
			
		CopyableMatrix m = new CopyableMatrix();
		// Rotates -90° about (compassSize + leftInset, centerY), which is the centre passed to
		// drawLevel, so the first level turns in place.
		m.postTranslate(-compassSize - leftInset, -centerY);
		m.postRotate(-90);
		m.postTranslate(compassSize + leftInset, centerY);

		canvas.save(); {
			canvas.setMatrix(m);
			// The first level prints displayX, the slowed copy of roll, while its bubble follows
			// the per-tick median.
			drawLevel(canvas, leftInset + compassSize, centerY, topTiltX, topTiltY, MathUtils.wrapAngle(displayX - zeroX));
		} canvas.restore();
			
		// The second level stays upright at a quarter of the width. Its long axis gets the Y tilt
		// and its cross axis the negated X tilt, and it prints displayY.
		drawLevel(canvas, displaySize.width / 4 + leftInset, centerY, topTiltY, -topTiltX, MathUtils.wrapAngle(displayY - zeroY));

		// Draw scales.
		if (dpi > 0) {
			
			// The top ruler is in centimetres; the bottom one, drawn upward from the banner's top
			// edge, is in inches.
			drawScale(canvas, true, true);
			drawScale(canvas, false, false);
		}
		
		// Draw compass.
		if (orientationSensor != null) {
			
			// The compass turns about its own centre at four fifths of the width, by the negated
			// live azimuth minus 90 degrees. The printed heading uses displayZ, which refreshes
			// every 12 ticks.
			int right = displaySize.width * 4 / 5;
			CopyableMatrix cm = new CopyableMatrix();
			cm.postTranslate(-right, -centerY);
			cm.postRotate(-orientationSensor.getAzimuth() - 90);
			cm.postTranslate(right, centerY);
			
			canvas.setMatrix(cm);
			canvas.drawBitmap(right - compassImage.getWidth() / 2, centerY - compassImage.getHeight() / 2, compassImage);
			canvas.setMatrix(null);
			
			drawCenteredText(canvas, right, (int)((displaySize.height * 0.66f) + (26 * iconScale)),
					String.format("%.1f\u00b0", displayZ));
		}
		
		// Draw the fade at 40% opacity.
		canvas.paint.setAlpha((int)(0.40f * 255));
		canvas.canvas.save();
		canvas.applyClip();
		canvas.tmpRectF.set(0, 0, displaySize.width, displaySize.height - bannerHeight());
		canvas.canvas.drawBitmap(fade.bitmap, null, canvas.tmpRectF, canvas.paint);
		canvas.canvas.restore();
		// Restores full opacity because later drawing calls share this paint.
		canvas.paint.setAlpha(255);
		
		// Draw all buttons.
		for (int i = 0; i < markerImages.length; ++i) {
			
			if (markerImages[i] == null) continue;
			// A button shows its selected image while pointer 0 holds it down.
			canvas.drawBitmapInRect(buttonRect(i), i != selectedMarker ? markerImages[i] : markerSelectedImages[i]);
		}
					
		// Draw slider.
		if (slider != null) {
			
			int top = slider.position.y - MathUtils.min(slider.thumb.getHeight() - slider.track.getHeight(), 0) / 2;

			// Left end of the track.
			float left = slider.position.x;
			// The track image is drawn in four pieces: its left half as the left cap, one
			// stretched column up to the thumb, another stretched column from the thumb to length,
			// and its right half as the right cap.
			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(0, 0, slider.track.getWidth() / 2, slider.track.getHeight());
			canvas.tmpRectF.set(left, top, slider.track.getWidth() / 2 + left, slider.track.getHeight() + top);
			canvas.canvas.drawBitmap(slider.track.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			// Track part left of the thumb.
			float fillLeft = slider.track.getWidth() / 2 + slider.position.x;
			// For an odd width such as 21, the fill column is 10 and the empty column 11, the
			// pixels on either side of the centre. For an even width such as 20, they are the two
			// middle columns, 9 and 10.
			int leftColumn = (slider.track.getWidth() - 1) / 2;
			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(leftColumn, 0, leftColumn + 1, slider.track.getHeight());
			canvas.tmpRectF.set(fillLeft, top, slider.thumbOffset + fillLeft, slider.track.getHeight() + top);
			canvas.canvas.drawBitmap(slider.track.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			// Track part right of the thumb.
			float emptyLeft = slider.track.getWidth() / 2 + slider.position.x + slider.thumbOffset;
			int rightColumn = (slider.track.getWidth() + 1) / 2;
			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(rightColumn, 0, rightColumn + 1, slider.track.getHeight());
			canvas.tmpRectF.set(emptyLeft, top, (slider.length - slider.thumbOffset) + emptyLeft, slider.track.getHeight() + top);
			canvas.canvas.drawBitmap(slider.track.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			// Right end of the track.
			float capLeft = slider.track.getWidth() / 2 + (slider.position.x + slider.length);
			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(rightColumn, 0, slider.track.getWidth() / 2 + rightColumn, slider.track.getHeight());
			canvas.tmpRectF.set(capLeft, top, slider.track.getWidth() / 2 + capLeft, slider.track.getHeight() + top);
			canvas.canvas.drawBitmap(slider.track.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();
	
			// The thumb is centred horizontally at the end of the left cap plus thumbOffset, and
			// vertically on the track.
			canvas.drawBitmap(slider.track.getWidth() / 2 + slider.position.x + slider.thumbOffset - slider.thumb.getWidth() / 2,
				(slider.track.getHeight() - slider.thumb.getHeight()) / 2 + top,
				slider.thumb);

			IntRect bounds = slider.getBounds();
			StringBuilder bui = new StringBuilder();
			// For dpi 320 and dpiAdjust -15 the text reads Dots per inch 320 - 15, with the sign
			// written apart from the value.
			bui.append("Dots per inch ").append((int)dpi).append(dpiAdjust < 0 ? " - " : " + ").append((int)(dpiAdjust < 0 ? -dpiAdjust : dpiAdjust));
			textFont.drawText(canvas, new Color(120, 120, 120, 255), bounds.x + bounds.width / 2, 0.22f * displaySize.height, bui.toString(), CanvasRenderer.Alignment.Center); 

		}

		
		// About box.
		if (aboutProgress != 0) {
			// p is an ease-in-out curve of a = 1 - |aboutProgress|. a = 0 (fully shown) gives 0,
			// 0.25 gives 0.125, 0.5 gives 0.5, 0.75 gives 0.875, and a near 1 gives almost 1. The
			// box therefore slides up from a full screen height below into place.
			float p;
			float a = 1 - MathUtils.abs(aboutProgress);
			if (a <  0.5f) p = a * (1f - (0.5f - a) * 2f);
			else p = 1f - (1f - (a - 0.5f) * 2f) * (1f - a);

			canvas.save();
			CopyableMatrix aboutTransform = new CopyableMatrix();
			aboutTransform.postTranslate(0, p * displaySize.height);
			canvas.setMatrix(aboutTransform);
			
			// The box is 60% by 40% of the larger screen side, centred on the screen.
			int size = MathUtils.max(displaySize.width, displaySize.height);
			int w = size * 6 / 10;
			int h = size * 4 / 10;

			int px = (displaySize.width - w) / 2;
			int py = (displaySize.height - h) / 2;

			// The about image is split into corners, edges and centre.
			int cw = aboutImage.getWidth() / 2;
			int ch = aboutImage.getHeight() / 2;
			float rightX = px + w - cw;
			float bottomY = py + h - ch;
			float middleX = px + cw;
			float middleRight = w - cw * 2 + middleX;
			float middleY = py + ch;
			float middleBottom = h - ch * 2 + middleY;
			
			// Corners.
			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(0, 0, cw, ch);
			canvas.tmpRectF.set(px, py, cw + px, ch + py);
			canvas.canvas.drawBitmap(aboutImage.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(0, ch, cw, ch + ch);
			canvas.tmpRectF.set(px, bottomY, cw + px, ch + bottomY);
			canvas.canvas.drawBitmap(aboutImage.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(cw, 0, cw + cw, ch);
			canvas.tmpRectF.set(rightX, py, cw + rightX, ch + py);
			canvas.canvas.drawBitmap(aboutImage.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(cw, ch, cw + cw, ch + ch);
			canvas.tmpRectF.set(rightX, bottomY, cw + rightX, ch + bottomY);
			canvas.canvas.drawBitmap(aboutImage.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			// Top and bottom edges.
			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(cw, 0, cw + 1, ch);
			canvas.tmpRectF.set(middleX, py, middleRight, ch + py);
			canvas.canvas.drawBitmap(aboutImage.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(cw, ch, cw + 1, ch + ch);
			canvas.tmpRectF.set(middleX, bottomY, middleRight, ch + bottomY);
			canvas.canvas.drawBitmap(aboutImage.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			// Sides.
			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(0, ch, cw, ch + 1);
			canvas.tmpRectF.set(px, middleY, cw + px, middleBottom);
			canvas.canvas.drawBitmap(aboutImage.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(cw, ch, cw + cw, ch + 1);
			canvas.tmpRectF.set(rightX, middleY, cw + rightX, middleBottom);
			canvas.canvas.drawBitmap(aboutImage.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			// Centre.
			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRect.set(cw, ch, cw + 1, ch + 1);
			canvas.tmpRectF.set(middleX, middleY, middleRight, middleBottom);
			canvas.canvas.drawBitmap(aboutImage.bitmap, canvas.tmpRect, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();
			
			// Draw messages.
			titleFont.drawText(canvas, new Color(0, 0, 0, 255), displaySize.width / 2, displaySize.height / 2 - h * 0.25f, "Meter", CanvasRenderer.Alignment.Center);
			textFont.drawText(canvas, new Color(120, 120, 120, 255), displaySize.width / 2, displaySize.height / 2 - h * 0.15f, "Version " + appContext.name, CanvasRenderer.Alignment.Center);
			textFont.drawText(canvas, new Color(0, 0, 0, 255), appContext.getScreenSize().width / 2, displaySize.height / 2 - h * 0.02f, "Measure angles with spirit levels.\nPush middle calibrate button to set new zero level.\nPush configuration button to adjust the ruler.\nTwist phone few times to calibrate the compass.\nRuler has length in centimeters and inches.", CanvasRenderer.Alignment.Center);
			textFont.drawText(canvas, new Color(0, 0, 0, 255), appContext.getScreenSize().width / 2, displaySize.height / 2 + h * 0.35f, "Copyright \u00a9 Sample Studio", CanvasRenderer.Alignment.Center);
			
			// Pairs with the canvas.save above and drops the slide transform.
			canvas.restore();
		}
	}

	/**
	 * A linear scan inserts v before the first strictly greater value, so the list stays ascending
	 * and equal values keep their arrival order; an empty list gets v at index 0.
	 */
	public void insertSorted(ObjectList<SortedValue> values, float v) {

		int i = 0;
		for (; i < values.size(); ++i) {
			if (values.get(i).value > v) {
				break;
			}
		}
		values.add(i, new SortedValue(v));
	}

	/**
	 * Returns the first button whose rectangle holds the truncated point, or -1. A zero-size
	 * rectangle can never match, because its right bound equals its left.
	 */
	public int buttonAt(PointF point) {
		
		for (int i = 0; i < markerImages.length; ++i) {
			
			FloatRect r = buttonRect(i);
			float px = (int)point.x;
			float py = (int)point.y;
			if (px >= r.x && py >= r.y && px < r.x + r.width && py < r.y + r.height) return i;
		}
		return -1;
	}
	
	/**
	 * Index 1 sits at the bottom right above the banner and 2 at the top right. Index 3 sits at
	 * three quarters of the height above the banner, shifted by leftInset. Index 4 sits at the
	 * left just above the banner, and only while the banner has a nonzero width. Any other index
	 * gets an empty rectangle. Indexes 1 to 3 read loaded images, so this must run after
	 * startGame.
	 */
	public FloatRect buttonRect(int index) {
		
		Size displaySize = appContext.getScreenSize(); 
		switch (index) {
		case 1 : return new FloatRect(new Point(displaySize.width - markerImages[1].getWidth(), displaySize.height - markerImages[1].getHeight() - bannerHeight()), markerImages[1].getSize());
		case 2 : return new FloatRect(new Point(displaySize.width - markerImages[1].getWidth(), 0), markerImages[1].getSize());
		case 3 : return new FloatRect(new Point(leftInset + (displaySize.width - markerImages[3].getWidth()) / 3, (int)((displaySize.height - bannerHeight()) * 0.75f)), markerImages[3].getSize());
		case 4 : 
			IntRect adRect = adBanner != null ? adBanner.getBounds() : null;
			if (adRect == null || adRect.width == 0 || markerImages[4] == null) return new FloatRect(0, 0, 0, 0);
			return new FloatRect(new Point(0, displaySize.height - adRect.height - markerImages[4].getSize().height), markerImages[4].getSize());
		}
		return new FloatRect(0, 0, 0, 0);
	}
	
	// Dispatches touch event to application.
	@Override
	public void dispatchTouch(int pointer, TouchAction action, float x, float y) {

		PointF point = new PointF(x, y);
		// While the slider is open it takes every touch: presses inside move it, a Down outside
		// closes it, and the buttons get nothing until it is gone.
		if (slider != null) {

			IntRect r = slider.getBounds();
			
			boolean contains = (int)x >= r.x && (int)y >= r.y && (int)x < r.x + r.width && (int)y < r.y + r.height;
			if (contains) {
				// The offset is measured from the end of the left cap and clamped to 0..length.
				// For example, with length 300, a touch 150 px past that point gives value 100 and
				// dpiAdjust 0, while 0 gives -100 and 300 gives +100.
				float offset = (int)(x - slider.position.x);
				slider.thumbOffset = MathUtils.min(slider.length, MathUtils.max((int)(offset - slider.track.getWidth() / 2), 0));
				slider.setValue(slider.thumbOffset * 200 / slider.length);
				
				// Every move writes the adjustment straight to storage, so it survives a restart
				// and initGame reads it back.
				dpiAdjust = slider.thumbOffset * 200 / slider.length - 100;
				SharedPreferences.Editor editor = prefs.preferences.edit();
				editor.putFloat("dpi_adjust", dpiAdjust);
				editor.commit();
				
				// The first nonzero adjustment sets the dpi_adjust_reported flag to 1; later moves
				// find it set and skip the write.
				if (dpiAdjust != 0) {
					
					SharedPreferences settings = prefs.context.app.getSharedPreferences("storage", Context.MODE_PRIVATE);
					int reported = 0;
					try {
						reported = settings.getInt("dpi_adjust_reported", 0);
					}
					catch (ClassCastException e) { }
					
					if (reported == 0) {
						SharedPreferences.Editor reportedEditor = prefs.preferences.edit();
						reportedEditor.putInt("dpi_adjust_reported", 1);
						reportedEditor.commit();
					}
				}
			}
			else if (action == TouchAction.Down) {
				slider = null;
			}
			return;
		}
		
		// Down selects the button under the pointer; Up activates it if it is still selected.
		if (action == TouchAction.Up) {
			
			// Only pointer 0 selects and activates, and an Up acts only when it lands on the same
			// button as its Down.
			int buttonAt = buttonAt(point);
			if (pointer == 0) {

				// Both sides may be -1, so tapping empty space while the about box is shown closes
				// it.
				if (buttonAt == selectedMarker) {
					if (isAboutShown()) animateAbout(false);
					else switch (buttonAt) {
					case 0 : 
						synchronized (this) { finish(); }
						break;
					case 1 : {
						if (!isAboutShown()) animateAbout(true);
						requestRedraw();
						break;
					}
					case 3 : {
						// Stores the current medians as the new zero, so both levels read 0 at
						// this pose.
						zeroX = values[0];
						zeroY = values[1];
						
						requestRedraw();
						break;
					}
					case 2 : {
						
						// The slider is 200 * iconScale pixels long with a value range of 200 and
						// sits near the right edge at 15% of the height. Its value is set to
						// dpiAdjust + 100, the inverse of the mapping used while dragging.
						slider = new Slider(Sprite.loadScaled("slider.png", iconScale / 2f), Sprite.loadScaled("slider_thumb.png", iconScale / 2f), (int)(200 * iconScale), 200);
						slider.position = new Point((int)(appContext.getScreenSize().width - (slider.getBounds().width * 1.02f)), (int)(appContext.getScreenSize().height * 0.15f));
						
						slider.setValue((int)dpiAdjust + 100);
						break;
					}
					case 4 : {
						Billing billing = billingHelper.billing;
						if (billing != null) {
							AppContext context = billingHelper.context;
							// A purchase starts from the app's activity. Failures are logged and
							// not rethrown.
							if (context != null) {
								try {
									billing.purchase(context.app, "full");
								}
								catch (Exception e) {
									Log.e("QBilling", "Failed to start purchase: " + e.toString());
								}
							}
						}
						break;
					}
					}
				}
				// Cleared on each pointer-0 Up, whether or not a button was triggered.
				selectedMarker = -1; 
			}				
		}
		else if (action == TouchAction.Down) {
			
			// Down only records the button; any action waits for the matching Up.
			if (pointer == 0) selectedMarker = buttonAt(point);
			
			requestRedraw();
		}
	}

	/**
	 * Draws in the bold title style in black, centred on centerX; used for the angle and heading
	 * readouts.
	 */
	public void drawCenteredText(CanvasRenderer canvas, int centerX, int top, String text) {

		titleFont.drawText(canvas, new Color(0, 0, 0, 255), centerX, top, text, CanvasRenderer.Alignment.Center);
	}
	
	/**
	 * Tick spacing is 10 * d / posPerMeasure pixels. For inches d = (dpi + dpiAdjust) / 10, so
	 * ticks are an eighth of an inch apart: 50 px at 400 dpi. For centimetres d is also divided by
	 * 2.54, giving 1 mm steps of about 15.7 px.
	 */
	public void drawScale(CanvasRenderer canvas, boolean cm, boolean toTop) {

		Size displaySize = appContext.getScreenSize();
		float leftMargin = displaySize.width / 60f;
		float top = toTop ? 0 : displaySize.height - bannerHeight();
		// lineDir is negative for the bottom ruler so its ticks grow upward from top.
		float lineDir = toTop ? leftMargin : -leftMargin;
				
		float d = (dpi + dpiAdjust) / 10;
		if (cm) d /= 2.54f;
		
		// Returns without drawing when dpi plus the adjustment is negative.
		if (d < 0) return;
		
		int posPerMeasure = (cm ? 10 : 8);
		float x = leftMargin;
		int i = 0;
		while (x < displaySize.width - leftMargin) {
			
			float r = 0;
			// Inch ticks have length 3 at whole inches, 2 at halves, 1.5 at quarters and 1 at
			// eighths. Centimetre ticks have 3 at whole centimetres, 2 at 5 mm and 1 at each
			// millimetre.
			if (!cm) {
				if (i % 8 == 0) r = 3;
				else if (i % 4 == 0) r = 2;
				else if (i % 2 == 0) r = 1.5f;
				else r = 1;
			}
			else {
				if (i % 10 == 0) r = 3;
				else if (i % 5 == 0) r = 2;
				else r = 1;
			}
			
			float scaleTop = top;
			// For the bottom ruler the start moves up by the tick length, so every tick ends flush
			// with the banner edge.
			if (!toTop) scaleTop += r * lineDir;
			float length = leftMargin * r;
			
			canvas.canvas.save();
			canvas.applyClip();
			canvas.tmpRectF.set(x, scaleTop, 1 + x, length + scaleTop);
			canvas.canvas.drawBitmap(lineImage.bitmap, null, canvas.tmpRectF, canvas.paint);
			canvas.canvas.restore();

			// Only major ticks get a label, i / posPerMeasure. The first one also gets the unit
			// and two leading spaces, as in 0 cm.
			if (r == 3) {
				String text = "" + (i / posPerMeasure);
				if (i == 0) text = "  " + text + (cm ? " cm" : " in");
				textFont.drawText(canvas, new Color(0, 0, 0, 255), x, textFont.height / 2f + ((toTop ? 15 : -15) * scale + (2.5f * lineDir + top)), text, CanvasRenderer.Alignment.Center);
			}
			x = 10f * d / posPerMeasure + x;
			i++;
		}
	}

	/**
	 * Builds the key used in deviceInfo.csv, with spaces turned into underscores: manufacturer M
	 * and model A 1 give Android:M:A_1.
	 */
	public final String deviceName() {
		
		StringBuilder bui = new StringBuilder();
		bui.append("Android").append(':').append(Build.MANUFACTURER).append(':').append(Build.MODEL);
		return bui.toString().replace(' ', '_');
	}

	// Parses a dpi entry ("NA", a number, or a number and a factor) and stores it.
	public final boolean parseDpi(final String str) {
		
	   	// Text containing NA stores 0 as a marker and leaves dpi unchanged. 326 gives 326, and 326
	   	// 1.5 gives 489, the factor being the text after the first space. An unparsable number
	   	// counts as 0 and stores nothing; an unparsable or non-positive factor is ignored.
	   	float parsedDpi = 0;
	   	
	   	if (str != null && str.length() > 0) {
	   		
	   		if (str.contains("NA")) {
	   			SharedPreferences.Editor editor = prefs.preferences.edit();
	   			editor.putFloat("dpi_read", 0);
	   			editor.commit();
	   		}
	   		else {
		   		float p = 0;
		   		int l = str.indexOf(" ");
		   		String num = str.substring(0, l < 0 ? str.length() : l);
	
		   		try {
		   			p = Float.parseFloat(num);
		   		}
		   		catch (NumberFormatException ex) {
		   			p = 0;
		   		}
	
		   		if (l > 0) {
			   		
			   		float factor = 0;
			   		String factorPart = str.substring(l);
			   		
			   		try {
			   			factor = Float.parseFloat(factorPart);
			   		}
			   		catch (NumberFormatException ex) {
			   			factor = 0;
			   		}
			   		
			   		if (factor > 0) {
			   			p *= factor;
			   		}
		   		}
	   			parsedDpi = p;
	   		}
	   	}
   		if (parsedDpi > 0) {
   			dpi = parsedDpi;
   			SharedPreferences.Editor editor = prefs.preferences.edit();
   			editor.putFloat("dpi_read", parsedDpi);
   			editor.commit();
   		}
   		
   		// True once any entry has been stored, either a positive density or the NA marker 0; false
   		// while the key is absent and reads -1.
   		return prefs.getStoredFloat("dpi_read", -1) >= 0;
	}
	
	// Draw a spirit level with its bubble and angle.
	public void drawLevel(CanvasRenderer canvas, int centerX, int centerY, float tilt, float crossTilt, float measure) {
		
		// The bubble may move 35% of the tube image's width along the tube and 18% of its height
		// across it.
		float maxBubbleOffsetY = 0.18f * meterImage.getHeight();
		float maxBubbleOffsetX = 0.35f * meterImage.getWidth();
		
		// deg converts radians to degrees times scale. The bubble therefore reaches its limit at
		// 40 / scale degrees along the tube and 20 / scale across; with scale 2 that is 20 and 10
		// degrees.
		float deg = scale * (180f / (float)Math.PI);

		// Draw background.
		canvas.drawBitmap(centerX - (meterBackground.getWidth() / 2), centerY - (meterBackground.getHeight() / 2), meterBackground);
		// Clips to a band 2 * maxBubbleOffsetY tall around the centre so the bubble stays inside
		// the tube.
		canvas.setClip(new IntRect(0, (int)(centerY - maxBubbleOffsetY), appContext.getScreenSize().width, (int)(2 * maxBubbleOffsetY)));

		// Draw bubble.
		canvas.drawBitmap(centerX - (bubbleImage.getWidth() / 2) - MathUtils.max(-maxBubbleOffsetX, MathUtils.min(maxBubbleOffsetX, deg * tilt * maxBubbleOffsetX / 40)), centerY - (bubbleImage.getHeight() / 2) - MathUtils.max(-maxBubbleOffsetY, MathUtils.min(maxBubbleOffsetY, deg * crossTilt * maxBubbleOffsetY / 20)), bubbleImage);
		// The clip is removed before the marks so the tube image and text are drawn whole.
		canvas.setClip(null);
		
		// Draw level marks.
		canvas.drawBitmap(centerX - (meterImage.getWidth() / 2), centerY - (meterImage.getHeight() / 2), meterImage);
		// The reading is printed at 72% of the height above the banner, converted from radians to
		// degrees with one decimal: 0.5236 shows as 30.0°.
		drawCenteredText(canvas, centerX, (int)((appContext.getScreenSize().height - bannerHeight()) * 0.72f), String.format("%.1f", 180 * measure / (float)Math.PI) + "\u00b0");
	}
	
	@Override
	public void startGame() {

		// Assets load here, after initGame has set iconScale; the tube, bubble, compass and button
		// images are scaled by half of it.
		background = Sprite.load("bg.jpg");
		fade = Sprite.load("fade.png");
		
		bubbleImage = Sprite.loadScaled("bubble.png", iconScale / 2f);
		meterImage = Sprite.loadScaled("meter.png", iconScale / 2f);
		meterBackground = Sprite.loadScaled("meter_bg.png", iconScale / 2f);
		compassImage = Sprite.loadScaled("compass.png", iconScale / 2f);

		lineImage = Sprite.load("line.jpg");
		
		markerImages[1] = Sprite.loadScaled("m2.png", iconScale / 2f);
		markerImages[2] = Sprite.loadScaled("m3.png", iconScale / 2f);
		markerImages[3] = Sprite.loadScaled("calibrate.png", iconScale / 2f);

		markerSelectedImages[1] = Sprite.loadScaled("m2_s.png", iconScale / 2f);
		markerSelectedImages[2] = Sprite.loadScaled("m3_s.png", iconScale / 2f);
		markerSelectedImages[3] = Sprite.loadScaled("calibrate_s.png", iconScale / 2f);

        Billing billing = billingHelper.billing;
        // The ad banner and buy button are offered unless billing exists and reports the full
        // purchase; with no billing object both are shown.
        boolean buyAvailable = !(billing != null && billing.isPurchased("full"));
        if (buyAvailable) {

        	// The ad unit id is looked up by resource name AD_ID; if the resource is missing, null
        	// is passed to the banner.
        	int identifier = appContext.app.getResources().getIdentifier("AD_ID", "string", appContext.app.getPackageName());
        	String ad_id = identifier > 0 ? appContext.app.getResources().getString(identifier) : null;

        	adControllers.add(adBanner = new BannerAd(appContext, ad_id, AdSize.SMART_BANNER, false));
	        adBanner.context.app.handler.post(new AdLoader(adBanner));
	        
			// Buy images use 0.4 of iconScale, a little smaller than the 0.5 the other buttons
			// use.
			markerImages[4] = Sprite.loadScaled("buy.png", iconScale * 0.4f);
			markerSelectedImages[4] = Sprite.loadScaled("buy_s.png", iconScale * 0.4f);
        }
		
		// Uses the display's xdpi, or 250 when it is not positive; this value stays unless storage
		// or the device table gives one.
		float dpiHint = (displayHelper.metrics.xdpi > 0 ? displayHelper.metrics.xdpi : 250);

		dpi = dpiHint;
		// Get dpi. Prefer to reported values.
		float storedDpi = prefs.getStoredFloat("dpi_read", -1);
		// A positive stored density wins. A stored 0 from an NA entry keeps the display value. A
		// missing key (-1) triggers the device table lookup; if a matching line is found, parseDpi
		// stores a density or the NA marker, and later starts skip the lookup.
		if (storedDpi > 0) {
			dpi = storedDpi;
		}
		else if (storedDpi != 0 || !(dpi > 0)) {
		
			// Look up this device in the asset csv file.
			String device = deviceName();
			AssetSource source = new AssetSource(appContext, "deviceInfo.csv");
			try {
				source.stream = appContext.app.getAssets().open(source.name);
			}
			catch (IOException e) { }
			InputStream in = source.stream;

			byte[] data = null;
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				byte[] buffer = new byte[4000];
				// Reads the whole asset into memory in 4000-byte chunks until read returns 0 or
				// -1.
				while (true) {
					int read = in.read(buffer);
					if (read <= 0) break;
					stream.write(buffer, 0, read);
				}
				in.close();
				data = stream.toByteArray();
			}
			catch (IOException e) { }

			String text = new String(data);
			int end;
			// Scans line by line with double quotes removed. The first line starting with the
			// device key supplies the text after the key and one separator character, up to the
			// next semicolon: Android:M:A_1;326;x gives 326.
			for (int start = 0; start < text.length(); start = end + 1) {
				end = text.indexOf("\n", start);
				if (end < 0) end = text.length();
				String line = text.substring(start, end).replace("\"", "");
				if (line.startsWith(device)) {
					int separator = line.indexOf(";", device.length() + 1);
					int stop = separator < 0 ? line.length() : separator;
					parseDpi(line.substring(device.length() + 1, stop));
					break;
				}
			}
		}
		
		// Font sizes follow iconScale: 24 for titles and 12 for body text, each times that factor.
		float textSize = 24 * iconScale;
		titleFont = new TextStyle("Arial", textSize, true);

		textSize = 12 * iconScale;
		textFont = new TextStyle("Arial", textSize, false);
	}

	/**
	 * Banner height in pixels, or 0 without a banner or before it has bounds; several layouts
	 * subtract it to stay above the banner.
	 */
	public int bannerHeight() {
		return adBanner != null && adBanner.getBounds() != null ? adBanner.getBounds().height : 0;
	}
}
