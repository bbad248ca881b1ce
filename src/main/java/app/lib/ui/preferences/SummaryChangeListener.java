/*
 * Preference change listener that rejects no change.
 */
package app.lib.ui.preferences;

import androidx.preference.Preference;

/**
 * Accepts every change of its preference, whose summary then shows the new value.
 */
public class SummaryChangeListener implements Preference.OnPreferenceChangeListener {
    public SummaryChangeListener(Preference preference) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the preference store the new value; returning false would keep the
        // old one.
        return true;
    }
}
