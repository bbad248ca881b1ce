/*
 * Process-wide holder of the app object, its name and its display metrics, all reached through the
 * static instance.
 */
package app.core;

import android.util.DisplayMetrics;

import app.Size;

import com.quanevex.qlib.android.QGameApp;

/**
 * The running app, its version name and its display metrics. QGameApp.initDisplay fills the one
 * instance.
 */
public class AppContext {
	public static final AppContext instance = new AppContext();

	public QGameApp app;
	public String name;
	public DisplayMetrics metrics;

	/**
	 * Reads metrics on every call, so metrics must be set first, and a later replacement is seen.
	 */
	public Size getScreenSize() {
		return new Size(metrics.widthPixels, metrics.heightPixels);
	}
}
