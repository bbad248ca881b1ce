/*
 * Inflates each custom preference from the app's preference layout and checks how it reads stored
 * values and system settings. It also checks what a change or click returns and which activity or
 * toast follows. Stored values go into the default shared preferences before inflation, and system
 * state is set through Settings.Secure, so a fresh inflate shows how the preference combines both.
 * nextStarted idles the main looper first, so that starts posted to it are counted too.
 */
package com.quanevex.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.k3.meter.R;
import com.quanevex.ui.helppager.HelpPagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@SuppressWarnings("unchecked")
	<T> T inflate(String key) {
		PreferenceScreen screen = new PreferenceManager(activity).inflateFromResource(activity, R.xml.preference_controls, null);
		return (T)screen.findPreference(key);
	}

	void store(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, value).commit();
	}

	Intent nextStarted() {
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void accessibilitySwitchIsOnOnlyWhileTheServiceIsEnabled() {
		store("accessibility", true);
		// A stored true is overridden while the service is not enabled, so the switch shows off.
		AccessibilitySwitchPreference preference = inflate("accessibility");
		assertFalse(preference.isChecked());
		// Turning it on is accepted and sends the user to the accessibility settings screen, while
		// turning it off is refused.
		assertTrue(preference.callChangeListener(true));
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", nextStarted().getAction());
		assertFalse(preference.callChangeListener(false));

		Settings.Secure.putInt(activity.getContentResolver(), "accessibility_enabled", 1);
		// The enabled list is separated by colons, the meter's service is its second entry, and
		// the master flag is set to 1.
		Settings.Secure.putString(activity.getContentResolver(), "enabled_accessibility_services",
				"other/x.Service:com.k3.meter/app.lib.helpers.services.AppAccessibilityService");
		store("accessibility", true);
		preference = inflate("accessibility");
		// With the service enabled the switch is on, and turning it on opens nothing.
		assertTrue(preference.isChecked());
		assertTrue(preference.callChangeListener(true));
		assertNull(nextStarted());
	}

	@Test
	public void notificationSwitchAsksForAccessUntilGranted() {
		store("notifications", true);
		NotificationListenerSwitchPreference preference = inflate("notifications");
		// Without listener access the switch is off even though true is stored, and its off
		// summary is the disabled summary.
		assertFalse(preference.isChecked());
		assertEquals(preference.disabledSummary, preference.getSummaryOff());
		// Unlike the accessibility switch, turning it on is refused while access is missing, yet
		// the listener settings screen still opens.
		assertFalse(preference.callChangeListener(true));
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());

		Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
				"com.k3.meter/app.lib.helpers.services.AppNotificationListenerService");
		// The refused change left the switch off; once access is granted it shows on.
		store("notifications", false);
		preference = inflate("notifications");
		// Access alone turns the switch on, whatever value is stored.
		assertTrue(preference.isChecked());
		assertTrue(preference.callChangeListener(true));
		assertNull(nextStarted());
	}

	@Test
	public void autoOnSwitchIsOnWithNothingStoredElseKeepsWhatIsStored() {
		// With nothing stored, the switch defaults to on.
		AutoOnSwitchPreference preference = inflate("auto_on");
		assertTrue(preference.isChecked());
		store("auto_on", false);
		assertFalse(((AutoOnSwitchPreference)inflate("auto_on")).isChecked());
	}

	@Test
	public void autoOnSwitchKeepsADefaultOfOffFromXml() {
		// A default of off from the layout is kept.
		AutoOnSwitchPreference preference = inflate("auto_on_default_off");
		assertFalse(preference.isChecked());
	}

	@Test
	public void feedbackSendsAMailOrSaysItCannot() {
		EmailFeedbackPreference preference = inflate("feedback");
		// With no app for mailto intents, nothing starts and a toast says so.
		preference.performClick();
		assertNull(nextStarted());
		assertEquals("Unable to send email.", ShadowToast.getTextOfLatestToast());

		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "mail";
		mail.activityInfo.name = "mail.Compose";
		// Registering a handler for SENDTO with mailto lets the click send a mailto intent with
		// the preference's recipient and subject.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
		preference.performClick();
		Intent sent = nextStarted();
		assertEquals("mailto:", sent.getDataString());
		assertEquals("meter@mail.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback for meter", sent.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void helpOpensTheHelpPagesAtTheStartPage() {
		HtmlHelpPreference preference = inflate("help");
		// The click opens HelpPagerActivity. Launched with that intent, the pager sits on its
		// start page, and the first page loads the help index from the app's assets.
		preference.performClick();
		Intent help = nextStarted();
		assertEquals(HelpPagerActivity.class.getName(), help.getComponent().getClassName());
		HelpPagerActivity pages = Robolectric.buildActivity(HelpPagerActivity.class, help).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(HelpPagerActivity.startPage, pages.pager.getCurrentItem());
		WebView page = (WebView)pages.pager.getChildAt(0);
		assertEquals("file:///android_asset/help/index.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void launchPreferenceStartsItsActivityOrSaysItCannot() {
		LaunchActivityPreference preference = inflate("help_pages");
		preference.performClick();
		Intent started = nextStarted();
		assertEquals(new ComponentName(activity, HelpPagerActivity.class), started.getComponent());
		// The started intent is flagged to begin a new task.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		preference.activityClassName = "no.such.Activity";
		// An unknown class name starts nothing and shows a failure toast.
		preference.performClick();
		assertNull(nextStarted());
		assertEquals("Failed to start activity", ShadowToast.getTextOfLatestToast());

		// Built from an empty attribute set, the preference starts disabled.
		assertFalse(new LaunchActivityPreference(activity, Robolectric.buildAttributeSet().build()).isEnabled());
	}

	@Test
	public void listSummaryShowsTheBaseAndTheChosenEntry() {
		ListPreferenceShowSummary preference = inflate("unit");
		// Before a value is chosen, only the base summary shows.
		assertEquals("Shown in", preference.getSummary().toString());
		assertTrue(preference.callChangeListener("in"));
		// After the value "in" is set, the summary appends that entry's label to the base.
		preference.setValue("in");
		assertEquals("Shown in inches", preference.getSummary().toString());

		// Without a base summary, the chosen entry's label is the whole summary.
		ListPreferenceShowSummary plain = new ListPreferenceShowSummary(activity, Robolectric.buildAttributeSet().build());
		plain.setEntries(new CharSequence[] { "centimetres" });
		plain.setEntryValues(new CharSequence[] { "cm" });
		plain.setValue("cm");
		assertEquals("centimetres", plain.getSummary().toString());
	}
}
