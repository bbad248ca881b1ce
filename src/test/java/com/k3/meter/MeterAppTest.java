/*
 * Drives MeterApp under Robolectric on a simulated device. Each test sets up the device's sensors,
 * starts the activity, feeds tilt and heading readings, steps the game by ticks, and then reads
 * the app's fields or taps its on-screen buttons. The helpers keep one activity controller and one
 * app per launch. A later start() without an argument relaunches on whatever device the last setUp
 * left, so stored preferences and purchases carry over between launches within a test. Taps go
 * through the app's own buttonRect, so they follow its layout rather than fixed coordinates.
 */
package com.k3.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.FloatRect;
import app.IntRect;
import app.core.graphics.GameSurfaceView;

import com.google.android.gms.ads.AdView;
import com.quanevex.billing.Billing;
import com.quanevex.billing.google.v3.BillingServiceV3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class MeterAppTest {
	ActivityController<MeterApp> controller;
	MeterApp app;

	/**
	 * Reuses the device state from the last setUp call; the relaunch checks in the dpi, slider and
	 * purchase tests depend on this.
	 */
	void start() {
		controller = Device.start();
		app = controller.get();
	}

	void start(boolean compass) {
		Device.setUp(compass);
		start();
	}

	/**
	 * Steps the game while holding the app's monitor, the same way MeterStartTest steps it.
	 */
	void update(int ticks) {
		synchronized (app) {
			app.updateGame(ticks);
		}
	}

	/**
	 * Taps the centre of the button's rectangle, so a button at x 100, y 20, 40 wide and 40 high
	 * is tapped at (120, 40).
	 */
	void tapButton(int index) {
		FloatRect r = app.buttonRect(index);
		Device.tap(app, r.x + r.width / 2, r.y + r.height / 2);
	}

	@Test
	public void levelsShowTheMedianOfRecentTiltsInDegreesEvery12Ticks() {
		start(true);
		// Gravity tilted 45° on both axes: roll and pitch of pi/4 radians, then a spike.
		for (float x : new float[] { 9.8f, 9.8f, -50f }) {
			Device.tilt(x, 9.8f, 9.8f);
			update(1);
		}
		assertEquals(Math.PI / 4, app.values[0], 1e-5);
		assertEquals(Math.PI / 4, app.values[1], 1e-5);
		// The first update refreshed the shown angle; the next refresh comes 12 ticks later.
		assertEquals(Math.PI / 4, app.displayX, 1e-5);
		// Three ticks so far plus these six make nine, short of the twelve after the refresh at
		// tick 1, so displayX still shows pi/4 while values[0] has already moved to 0.
		for (int i = 0; i < 6; ++i) {
			Device.tilt(0, 0, 9.8f);
			update(1);
		}
		assertEquals(0, app.values[0], 1e-5);
		assertEquals(Math.PI / 4, app.displayX, 1e-5);
		// Four more ticks reach tick 13, twelve after the first refresh, so the shown angle takes
		// the level median of 0.
		update(4);
		assertEquals(0, app.displayX, 1e-5);
	}

	@Test
	public void compassShowsTheAzimuth() {
		start(true);
		// The heading passes to displayZ unchanged: 271.5 in, 271.5 shown.
		Device.heading(271.5f);
		update(1);
		assertEquals(271.5f, app.displayZ, 0);
		// Rendering lays out the screen; with a compass the levels start at the left edge, with an
		// inset of 0.
		Device.render(app);
		assertEquals(0, app.leftInset);
	}

	@Test
	public void withoutACompassSensorThereIsNoCompassAndTheLevelsShiftRight() {
		start(false);
		assertNull(app.orientationSensor);
		Device.render(app);
		// Without the compass the inset is an eighth of the screen width, for example 135 px on a
		// display 1080 px wide.
		assertEquals(app.displayMetrics.widthPixels / 8, app.leftInset);
	}

	@Test
	public void calibrateMakesTheCurrentReadingsTheZeroLevels() {
		start(true);
		// Opposite signs on x and y give zero levels of +pi/4 and -pi/4, so each axis keeps its
		// own sign.
		Device.tilt(9.8f, -9.8f, 9.8f);
		update(1);
		tapButton(3);
		assertEquals(Math.PI / 4, app.zeroX, 1e-5);
		assertEquals(-Math.PI / 4, app.zeroY, 1e-5);
	}

	@Test
	public void aTapFiresOnlyWhenReleasedOverTheButtonItWasPressedOn() {
		start(true);
		Device.tilt(9.8f, 0, 9.8f);
		update(1);
		FloatRect calibrate = app.buttonRect(3), about = app.buttonRect(1);
		// Pressing selects the button under the finger without running it yet.
		Device.touch(app, MotionEvent.ACTION_DOWN, calibrate.x + 1, calibrate.y + 1);
		assertEquals(3, app.selectedMarker);
		// Releasing over a different button clears the selection to -1 and runs neither button:
		// zeroX stays 0 and no about box opens.
		Device.touch(app, MotionEvent.ACTION_UP, about.x + 1, about.y + 1);
		assertEquals(-1, app.selectedMarker);
		assertEquals(0, app.zeroX, 0);
		assertFalse(app.isAboutShown());
	}

	@Test
	public void dpiComesFromStoredValueElseDeviceListElseXdpiElse250() {
		// This manufacturer and model are found in the app's device list at 320 dpi.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone One");
		start(true);
		assertEquals(320, app.dpi, 0);
		// The listed value is stored and wins at the next start, whatever the device.
		ShadowBuild.setModel("Unlisted");
		start();
		assertEquals(320, app.dpi, 0);
		// Not listed and nothing stored: the display's xdpi, else 250.
		app.prefs.preferences.edit().remove("dpi_read").commit();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setXdpi(222);
		start();
		assertEquals(222, app.dpi, 0);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setXdpi(0);
		// The 222 from xdpi was not stored, because with xdpi now 0 the next start ignores it and
		// uses 250.
		start();
		assertEquals(250, app.dpi, 0);
	}

	@Test
	public void parseDpiReadsNaANumberOrANumberAndFactor() {
		start(true);
		float xdpi = app.dpi;
		// Text that cannot be parsed returns false and leaves dpi as it was.
		assertFalse(app.parseDpi("junk"));
		assertFalse(app.parseDpi(""));
		assertEquals(xdpi, app.dpi, 0);
		// "NA" is accepted and stored as 0, which keeps the display's xdpi in effect.
		assertTrue(app.parseDpi("NA"));
		assertEquals(0, app.prefs.getStoredFloat("dpi_read", -1), 0);
		assertEquals(xdpi, app.dpi, 0);
		assertTrue(app.parseDpi("320"));
		assertEquals(320, app.dpi, 0);
		// A number and a factor multiply: 160 × 1.5 = 240.
		assertTrue(app.parseDpi("160 1.5"));
		assertEquals(240, app.dpi, 0);
		// A factor that cannot be read is dropped, so 160 alone is stored.
		assertTrue(app.parseDpi("160 x"));
		assertEquals(160, app.prefs.getStoredFloat("dpi_read", -1), 0);
	}

	@Test
	public void rulerSliderSetsStoresAndRestoresTheDpiAdjustment() {
		start(true);
		// Button 2 opens the ruler slider; with no adjustment yet, the thumb sits at the middle of
		// the track.
		tapButton(2);
		assertEquals(app.slider.length / 2, app.slider.thumbOffset);
		IntRect r = app.slider.getBounds();
		// The right end of the track is +100, its left end -100.
		Device.touch(app, MotionEvent.ACTION_MOVE, r.x + r.width - 1, r.y + 1);
		assertEquals(100, app.dpiAdjust, 0);
		assertEquals(100, app.prefs.getStoredFloat("dpi_adjust", 0), 0);
		// The first stored adjustment also sets the reported flag to 1.
		assertEquals(1, app.prefs.preferences.getInt("dpi_adjust_reported", 0));
		// A second finger goes down at the left end while the first and third rest at the right.
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[3];
		MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[3];
		for (int i = 0; i < 3; ++i) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			places[i] = new MotionEvent.PointerCoords();
			places[i].x = i == 1 ? r.x + 1 : r.x + r.width - 1;
			places[i].y = r.y + 1;
		}
		// Pointer index 1 is packed into the action's index bits, so the event says the second
		// finger went down. The slider follows that finger to the left end, not finger 0 still at
		// the right.
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		((GameSurfaceView)app.renderer).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 3, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(-100, app.dpiAdjust, 0);
		// A fresh press at the left end keeps -100, so the value comes from the position of the
		// touch.
		Device.touch(app, MotionEvent.ACTION_DOWN, r.x + 1, r.y + 1);
		assertEquals(-100, app.dpiAdjust, 0);
		// A touch outside closes it.
		Device.touch(app, MotionEvent.ACTION_DOWN, r.x - 5, r.y + r.height + 5);
		// Closing drops the slider object, leaving the field null.
		assertNull(app.slider);
		// The relaunch restores -100 from preferences, and reopening places the thumb at offset 0,
		// the left end.
		start();
		assertEquals(-100, app.dpiAdjust, 0);
		tapButton(2);
		assertEquals(0, app.slider.thumbOffset);
	}

	@Test
	public void aboutBoxSlidesInAndOutAndBackThenLeaves() {
		start(true);
		// Ten ticks bring aboutProgress from 0 to 1, fully shown.
		tapButton(1);
		update(10);
		assertEquals(1, app.aboutProgress, 0);
		Device.render(app);
		// Back while the box is shown hides it and keeps the activity open; ten more ticks slide
		// it out to 0.
		app.onBackPressed();
		assertFalse(app.isAboutShown());
		update(10);
		assertEquals(0, app.aboutProgress, 0);
		assertFalse(app.isFinishing());
		// A tap on a button closes a shown box instead of running the button.
		tapButton(1);
		update(10);
		tapButton(3);
		assertFalse(app.isAboutShown());
		update(10);
		// With no box shown, back goes on to finish the activity.
		app.onBackPressed();
		assertTrue(app.isFinishing());
	}

	@Test
	public void bannerSitsAtTheBottomAndFollowsTheActivity() {
		start(true);
		AdView ad = app.adBanner.adView;
		// The banner's view is laid out at the bottom of the root frame.
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams)ad.getLayoutParams()).gravity);
		IntRect bounds = app.adBanner.getBounds();
		// The banner's bottom edge meets the display's height, and bannerHeight reports the
		// banner's own height.
		assertEquals(app.displayMetrics.heightPixels, bounds.y + bounds.height);
		assertEquals(bounds.height, app.bannerHeight());
		// Pause and resume of the activity reach the ad view.
		controller.pause();
		assertTrue(ad.paused);
		controller.resume();
		assertFalse(ad.paused);
		// Destroying the activity destroys the ad and clears the banner's reference to it.
		controller.pause().stop().destroy();
		assertTrue(ad.destroyed);
		assertNull(app.adBanner.adView);
	}

	@Test
	public void sensorsListenWhileFocusedAndTheScreenStaysOn() {
		start(true);
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors have listeners while the activity runs; pausing removes them.
		assertTrue(shadowOf(sensors).hasListener(app.accelerometerSensor));
		assertTrue(shadowOf(sensors).hasListener(app.orientationSensor));
		Device.render(app);
		// Keep-screen-on is checked after the first render.
		assertTrue(app.rootLayout.getKeepScreenOn());
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(app.accelerometerSensor));
		assertFalse(shadowOf(sensors).hasListener(app.orientationSensor));
	}

	@Test
	public void buyStartsAnUnpaidPurchaseAndOwningFullHidesBannerAndBuy() {
		start(true);
		Billing billing = app.billingHelper.billing;
		// Button 4 buys; it launches the store through an IntentSender request.
		tapButton(4);
		ShadowActivity.IntentSenderRequest request = shadowOf(app).getLastIntentSenderRequest();
		assertEquals(BillingServiceV3.PURCHASE_REQUEST, request.requestCode);
		// The user leaves the store's screen without paying.
		app.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
		// A second delivery of the same result is refused, so the app had already passed the
		// cancel to billing, and nothing is owned.
		assertFalse(billing.handleActivityResult(request.requestCode, Activity.RESULT_CANCELED, null));
		assertFalse(billing.isPurchased("full"));
		start();
		// After a relaunch, the banner and the buy button's image are still present.
		assertTrue(app.adBanner != null && app.markerImages[4] != null);

		Device.store.own("full");
		// A forced restore reports that it started; Device.idle lets the store's answer arrive
		// before the next launch reads ownership.
		assertTrue(app.billingHelper.billing.restore(true));
		Device.idle();
		start();
		// Owning "full" removes the banner and the buy image and gives the buy button zero width.
		assertNull(app.adBanner);
		assertNull(app.markerImages[4]);
		assertEquals(0, app.buttonRect(4).width, 0);
	}
}
