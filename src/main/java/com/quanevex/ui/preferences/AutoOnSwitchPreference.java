package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

public class AutoOnSwitchPreference extends SwitchPreference {
    public boolean defaultValue = true;

    public AutoOnSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null default falls back to defaultValue, which is true unless changed, and the switch
     * follows a stored value, else that value.
     */
    @Override
    public void onSetInitialValue(boolean restoreValue, Object givenDefault) {
        Boolean value = (Boolean) (givenDefault == null ? Boolean.valueOf(this.defaultValue) : givenDefault);
        super.onSetInitialValue(false, value);
        setChecked(getPersistedBoolean(value.booleanValue()));
    }
}
