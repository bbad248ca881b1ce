/*
 * Keeps the metrics reference that the context holds at construction, so build it only after the
 * metrics are set.
 */
package app.core;

import android.util.DisplayMetrics;

/**
 * The display metrics of the app.
 */
public class DisplayInfo {
	public DisplayMetrics metrics;

	public DisplayInfo(AppContext context) {
		metrics = context.metrics;
	}
}
