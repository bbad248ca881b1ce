/*
 * Reads stored values from a private preferences file that is opened once, at construction.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values, in the "storage" shared preferences.
 */
public class Storage {
	public AppContext context;
	public SharedPreferences preferences;

	public Storage(AppContext context) {
		this.context = context;
		preferences = context.app.getSharedPreferences("storage", Context.MODE_PRIVATE);
	}

	public float getStoredFloat(String key, float defaultValue) {
		// A key stored under another type makes getFloat throw ClassCastException. The default is
		// returned instead, just as it is for a missing key.
		try {
			return preferences.getFloat(key, defaultValue);
		}
		catch (ClassCastException e) {
			return defaultValue;
		}
	}
}
