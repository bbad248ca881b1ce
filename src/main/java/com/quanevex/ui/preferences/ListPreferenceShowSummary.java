/*
 * Shows a list preference's chosen entry in its summary, after any summary text set at inflation.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.lib.ui.preferences.SummaryChangeListener;

public class ListPreferenceShowSummary extends ListPreference {
    /**
     * Captured once, after the parent constructor runs, so later setSummary calls don't change the
     * text getSummary builds.
     */
    public CharSequence baseSummary = super.getSummary();

    public ListPreferenceShowSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(new SummaryChangeListener(this));
    }

    /**
     * Example: base "Mode" and entry "Fast" give "Mode Fast". An empty base gives just the entry,
     * and no selection gives the base alone.
     */
    @Override
    public CharSequence getSummary() {
        if (baseSummary == null || baseSummary.length() == 0) {
            return super.getEntry();
        }
        CharSequence entry = super.getEntry();
        if (entry != null) {
            return baseSummary + " " + entry;
        }
        return this.baseSummary;
    }
}
