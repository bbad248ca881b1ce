/*
 * Backs a switch that shows whether the app's own accessibility service is active in system
 * settings. initialize registers the preference as its own change listener and turns the switch
 * off when the service isn't active. When the user turns it on, onSwitchChanged opens the system
 * accessibility screen, where the service is enabled. Both paths use isAccessibilityEnabled, which
 * reads two secure settings on every call.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;

import app.lib.helpers.services.AppAccessibilityService;

public class AccessibilitySwitchPreference extends SwitchPreference {
    public AccessibilitySwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize() {
        setOnPreferenceChangeListener(this);
        if (!isAccessibilityEnabled()) {
            setChecked(false);
        }
    }

    @Override
    public boolean onSwitchChanged(boolean checked) {
        if (!checked) {
            return false;
        }
        if (!isAccessibilityEnabled()) {
            getContext().startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
        }
        return true;
    }

    /**
     * True only when the global accessibility flag equals 1 and this service appears in the
     * colon-separated service list, compared without regard to case.
     */
    public final boolean isAccessibilityEnabled() {
        int enabled;
        Context context = getContext();
        // Expected list entry, e.g.
        // "com.quanevex.app/app.lib.helpers.services.AppAccessibilityService".
        String serviceName = context.getPackageName() + "/" + AppAccessibilityService.class.getName();
        try {
            enabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), "accessibility_enabled");
        } catch (Settings.SettingNotFoundException e) {
            Log.e("AccessibilityHelper", "Error finding setting, default accessibility to not found: " + e.getMessage());
            // A missing flag is treated as off, so the method returns false.
            enabled = 0;
        }
        if (enabled == 1) {
            String services = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "enabled_accessibility_services");
            if (services != null) {
                for (String service : services.split(":")) {
                    if (service.equalsIgnoreCase(serviceName)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }
}
