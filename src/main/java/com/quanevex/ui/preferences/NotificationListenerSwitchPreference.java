/*
 * Backs a switch tied to whether the app's notification listener service has been granted access
 * in system settings. initialize sets the switch state and summary once from that check, and
 * disables the row below API 18. Turning the switch on without access opens the system listener
 * settings. isListenerEnabled re-reads the secure setting on every call.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;

import app.lib.helpers.services.AppNotificationListenerService;

public class NotificationListenerSwitchPreference extends SwitchPreference {
    public String disabledSummary = null;

    public NotificationListenerSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Used as the off summary when access is missing; setting it to null keeps the existing
        // off summary.
        this.disabledSummary = "Enable the notification listener from the security settings first.";
    }

    @Override
    public void initialize() {
        setOnPreferenceChangeListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setChecked(false);
            setEnabled(false);
            setSummaryOff("Not supported");
        } else if (!isListenerEnabled()) {
            setChecked(false);
            if (this.disabledSummary != null) {
                setSummaryOff(this.disabledSummary);
            }
        } else {
            setChecked(true);
        }
    }

    @Override
    public boolean onSwitchChanged(boolean checked) {
        // Turning the switch off, or on with access already granted, returns true. Otherwise the
        // user is sent to grant access and false is returned, even when the settings screen can't
        // open.
        if (!checked || isListenerEnabled()) {
            return true;
        }
        Context context = getContext();
        try {
            context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            return false;
        } catch (Exception e) {
            Log.e("NotificationListenerServiceHelper", "Cannot launch settings. " + e.getMessage());
            return false;
        }
    }

    public final boolean isListenerEnabled() {
        Context context = getContext();
        // Matches entries such as
        // "com.quanevex.app/app.lib.helpers.services.AppNotificationListenerService" in the
        // colon-separated list, ignoring case. An unset list counts as no access.
        String listenerName = context.getPackageName() + "/" + AppNotificationListenerService.class.getName();
        String listeners = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "enabled_notification_listeners");
        if (listeners != null) {
            for (String listener : listeners.split(":")) {
                if (listener.equalsIgnoreCase(listenerName)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
