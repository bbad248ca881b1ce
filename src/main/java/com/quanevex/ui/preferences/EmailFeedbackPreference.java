/*
 * Shows a preference row that opens the user's mail app with a feedback message filled in when it
 * is tapped. The click is posted to a Handler, which calls sendFeedbackEmail. That method builds
 * the recipient address and subject from getAppName and shows a toast if it fails.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.Preference;

import java.util.Locale;

public class EmailFeedbackPreference extends Preference implements Preference.OnPreferenceClickListener {

    public EmailFeedbackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

    /**
     * Example: a name of "My App" gives "myapp". With no name, package "com.quanevex.app" gives "app".
     */
    public final String getAppName() {
        String name = getContext().getApplicationInfo().name;
        if (name != null) {
            return name.toLowerCase(Locale.ENGLISH).replace(" ", "");
        }
        String packageName = getContext().getPackageName();
        int lastDot = packageName.lastIndexOf('.');
        if (lastDot >= 0) {
            packageName = packageName.substring(lastDot + 1);
        }
        return packageName;
    }

    /**
     * Returns true when a mail activity was started, and false after a short toast when no app can
     * handle the intent.
     */
    public boolean sendFeedbackEmail() {
        boolean started;
        Context context = getContext();
        String appName = getAppName();
        String email = appName + "@mail.example";
        String subject = "Feedback for " + appName;
        Intent intent = new Intent("android.intent.action.SENDTO");
        // A bare mailto: data URI limits SENDTO to email apps, and the address goes in the EMAIL
        // extra as a one-element array.
        intent.setData(Uri.parse("mailto:"));
        if (email != null) {
            intent.putExtra("android.intent.extra.EMAIL", new String[]{email});
        }
        if (subject != null) {
            intent.putExtra("android.intent.extra.SUBJECT", subject);
        }
        // Resolving the intent first avoids starting an intent that no app can handle.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            started = false;
        } else {
            context.startActivity(intent);
            started = true;
        }
        if (!started) {
            Toast.makeText(getContext(), "Unable to send email.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Posting runs the work after the click callback returns, on the looper of the thread that
        // handled the click. Any exception from the send, such as a failed activity start, becomes
        // a long toast instead of propagating.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    EmailFeedbackPreference.this.sendFeedbackEmail();
                } catch (Exception e) {
                    Toast.makeText(EmailFeedbackPreference.this.getContext(), "Failed to send email", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Reports the click as handled.
        return true;
    }
}
