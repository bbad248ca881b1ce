/*
 * Sends a switch's changes through onSwitchChanged and makes sure the switch has a state before
 * initialize runs.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

/**
 * Base of the switches: its own change listener, which hands the new value to onSwitchChanged.
 * Once attached, a switch with no stored value and no default gets its initial value, then
 * initialize() sets its state.
 */
public class SwitchPreference extends androidx.preference.SwitchPreference implements Preference.OnPreferenceChangeListener {
    // Set from XML while the superclass constructs, so it takes no initializer.
    private Object givenDefaultValue;

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize() {
    }

    /**
     * True accepts the change.
     */
    public boolean onSwitchChanged(boolean checked) {
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A switch's new value arrives as a Boolean. Returning false keeps the old state and
        // leaves storage unchanged.
        return onSwitchChanged((Boolean) newValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Records the default given in XML while passing it on to the superclass unchanged.
        return givenDefaultValue = super.onGetDefaultValue(a, index);
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        // Also records a default set in code, so both routes reach the check made on attach.
        super.setDefaultValue(givenDefaultValue = defaultValue);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // The superclass sets no initial value when nothing is stored and no default is given.
        if (givenDefaultValue == null && (!shouldPersist() || !getSharedPreferences().contains(getKey()))) {
            onSetInitialValue(false, null);
        }
        // Runs last, so a subclass sees the switch's final initial state.
        initialize();
    }
}
