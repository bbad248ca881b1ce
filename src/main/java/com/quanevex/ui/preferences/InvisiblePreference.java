/*
 * Base preference whose subclasses override shouldHide; the answer is read once, when the
 * preference is attached.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

/**
 * A preference that hides itself, once attached, when shouldHide() says so.
 */
public class InvisiblePreference extends Preference {
    public InvisiblePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean shouldHide() {
        return false;
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // Checked after the superclass attaches, so shouldHide can use the preference manager.
        // Hiding it later needs a direct call to setVisible.
        if (shouldHide()) {
            setVisible(false);
        }
    }
}
