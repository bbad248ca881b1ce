/*
 * Opens the help pager screen when this preference row is tapped. The launch is posted to a
 * Handler so it runs after the click callback returns, and any exception from it is shown as a
 * long toast instead of being thrown.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.Preference;

import com.quanevex.ui.helppager.HelpPagerActivity;

public class HtmlHelpPreference extends Preference implements Preference.OnPreferenceClickListener {
    public HtmlHelpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = HtmlHelpPreference.this.getContext();
                    // Touches the activity's static state before launching it.
                    int startPage = HelpPagerActivity.startPage;
                    // No new-task flag is set, so this needs the preference's context to be able
                    // to start activities directly.
                    context.startActivity(new Intent(context, HelpPagerActivity.class));
                } catch (Exception e) {
                    Toast.makeText(HtmlHelpPreference.this.getContext(), "Failed to launch help", Toast.LENGTH_LONG).show();
                }
            }
        });
        return true;
    }
}
