/*
 * Helpers that shape the Robolectric environment before MeterApp starts and then drive it. setUp
 * must come before start: it registers the sensors, installs the store package, routes the billing
 * bind intent to store and clears static billing state. start runs the activity lifecycle and
 * creates the surface; tilt, heading and tap feed input; idle drains the main looper so posted
 * work runs; render draws one frame into a bitmap.
 */
package com.k3.meter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.IntRect;
import app.core.graphics.CanvasRenderer;
import app.core.graphics.GameSurfaceView;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.quanevex.billing.BillingController;
import com.quanevex.billing.BillingFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part: plays the phone that MeterApp runs on (sensors, the Play Store and its billing
 * service) and the window that shows its surface.
 */
public final class Device {
	/**
	 * Bound as the billing service, so tests reach the store side through this field.
	 */
	public static PlayStoreBillingStandIn store;

	private Device() {}

	/** A phone with an accelerometer, a compass when asked, and the Play Store. */
	public static void setUp(boolean compass) {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		// Without a registered sensor, getDefaultSensor returns null and no events could be sent.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Without compass, AzimuthSensor finds no orientation sensor.
		if (compass) shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		PackageInfo playStore = new PackageInfo();
		playStore.packageName = "com.android.vending";
		// The installed package lets the explicit bind intent resolve.
		shadowOf(app.getPackageManager()).installPackage(playStore);
		store = new PlayStoreBillingStandIn(app);
		// Maps the intent with BIND_ACTION and the store package to store, so a matching
		// bindService connects to it and receives its binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PlayStoreBillingStandIn.BIND_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// Static state can outlive a test, so both values are reset and each test starts without
		// them.
		BillingController.instance = null;
		BillingFactory.providersCreated = false;
	}

	/** Starts MeterApp as Android does: created, resumed, its surface created, window focus. */
	public static ActivityController<MeterApp> start() {
		// visible() attaches the window, but the surface still needs the callbacks below.
		ActivityController<MeterApp> controller = Robolectric.buildActivity(MeterApp.class).create().start().resume().visible();
		GameSurfaceView view = (GameSurfaceView)controller.get().renderer;
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Robolectric creates no real surface, so surfaceCreated is called on each registered
		// callback. GameSurfaceView is one of them, and it marks the surface ready and calls
		// tryStartGame.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		// Focus arrives after the surface exists, in the order the method promises.
		controller.windowFocusChanged(true);
		// Runs everything posted to the main looper during startup before returning.
		idle();
		return controller;
	}

	public static void idle() {
		// Runs the tasks already due on the main looper, such as those posted by
		// queryInventoryAsync.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gravity along the device's axes, m/s². */
	public static void tilt(float x, float y, float z) {
		// Lying flat is (0, 0, 9.81), which OrientationSensor reads as roll and pitch 0; (9.81, 0,
		// 0) gives roll π/2.
		sensor(Sensor.TYPE_ACCELEROMETER, x, y, z);
	}

	public static void heading(float azimuth) {
		// The azimuth goes in the first value, the one AzimuthSensor reads; the other two stay 0.
		sensor(Sensor.TYPE_ORIENTATION, azimuth, 0, 0);
	}

	private static void sensor(int type, float... values) {
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Returns the sensor added in setUp; events reach only the listeners registered for it.
		Sensor sensor = sensors.getDefaultSensor(type);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
	}

	/** A finger on the surface view, as Android hands it on. */
	public static void touch(MeterApp app, int action, float x, float y) {
		((GameSurfaceView)app.renderer).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A finger down and up at one point. */
	public static void tap(MeterApp app, float x, float y) {
		// Both events use the same point, so the gesture is a tap and not a drag.
		touch(app, MotionEvent.ACTION_DOWN, x, y);
		touch(app, MotionEvent.ACTION_UP, x, y);
	}

	/** One frame of the surface, with the window's other views (the banner) over it. */
	public static Bitmap render(MeterApp app) {
		// The bitmap is sized to the app's display metrics, the screen size the app itself
		// measures.
		Bitmap bitmap = Bitmap.createBitmap(app.displayMetrics.widthPixels, app.displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
		CanvasRenderer renderer = new CanvasRenderer();
		renderer.canvas = new Canvas(bitmap);
		// bounds tells the renderer the full area it may draw in.
		renderer.bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Taken under the app's monitor, the lock GameSurfaceView holds while it changes
		// surfaceReady, so rendering does not overlap those changes.
		synchronized (app) {
			app.renderFrame(renderer);
		}
		IntRect banner = app.adBanner != null ? app.adBanner.getBounds() : null;
		if (banner != null) {
			// Clipping and then translating makes the banner draw in its own coordinates at its
			// screen position, over the frame and only inside its rectangle.
			renderer.canvas.clipRect(banner.x, banner.y, banner.x + banner.width, banner.y + banner.height);
			renderer.canvas.translate(banner.x, banner.y);
			app.adBanner.adView.draw(renderer.canvas);
		}
		// Runs the tasks posted while the frame was drawn before returning.
		idle();
		return bitmap;
	}
}
