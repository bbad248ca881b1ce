/*
 * Launches an activity named in the layout XML when this preference row is tapped. The constructor
 * reads the class name from an activity attribute with no namespace prefix. Without that
 * attribute, the row is disabled and gets no click listener. Clicks post the launch to a Handler,
 * and any failure is logged and shown as a long toast.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;

public class LaunchActivityPreference extends Preference implements Preference.OnPreferenceClickListener {
    /**
     * Must be a fully qualified class name, because Class.forName resolves it when the row is
     * clicked, not when the preference is built.
     */
    public String activityClassName;

    public LaunchActivityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activityClassName = attrs.getAttributeValue(null, "activity");
        if (this.activityClassName == null) {
            setEnabled(false);
        } else {
            setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                boolean started;
                try {
                    Intent intent = new Intent(getContext(), Class.forName(activityClassName));
                    // A new task, so the start works from a non-activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    started = true;
                } catch (Exception e) {
                    Log.e("LaunchActivityPreference", "Failed to start activity: " + e.getMessage());
                    started = false;
                }
                if (!started) {
                    Toast.makeText(LaunchActivityPreference.this.getContext(), "Failed to start activity", Toast.LENGTH_LONG).show();
                }
            }
        });
        return true;
    }
}
