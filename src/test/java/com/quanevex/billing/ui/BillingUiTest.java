/*
 * Tests the provider selection activity, the payment dialog and the payment preference against the
 * shared BillingController. The providers are TestProvider instances, one supported and one not,
 * so rows, clicks and results can be checked through their recorded purchases and request codes.
 * select() launches BillingSelectActivity in one of its two modes. Without an item id it returns
 * the chosen provider's index as a result code; with one it buys through the chosen provider.
 */
package com.quanevex.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.k3.meter.Device;
import com.k3.meter.R;
import com.quanevex.billing.BillingController;
import com.quanevex.billing.TestProvider;
import com.quanevex.billing.google.v3.GoogleBillingV3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BillingUiTest {
	Activity caller;
	TestProvider supported, unsupported;

	@Before
	public void setUp() {
		Device.setUp(true);
		caller = Robolectric.buildActivity(Activity.class).setup().get();
		supported = new TestProvider(caller, true);
		unsupported = new TestProvider(caller, false);
	}

	BillingSelectActivity select(String itemId) {
		Intent intent = new Intent(caller, BillingSelectActivity.class);
		// Leaving out the extra selects the mode that only reports the choice.
		if (itemId != null) intent.putExtra("itemId", itemId);
		return Robolectric.buildActivity(BillingSelectActivity.class, intent).setup().get();
	}

	@Test
	public void selectionListsProvidersAndReturnsTheChosenIndexOrPurchases() {
		BillingController.getInstance().add(unsupported);
		BillingController.getInstance().add(supported);
		BillingSelectActivity activity = select(null);
		ListView list = activity.findViewById(R.id.providerList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Unsupported", ((TextView)row.findViewById(R.id.txt)).getText().toString());
		assertNotNull(((ImageView)row.findViewById(R.id.img)).getDrawable());
		// The unsupported provider's row is shown but disabled.
		assertFalse(row.isEnabled());
		assertTrue(list.getAdapter().getView(1, null, list).isEnabled());
		// A tap on the disabled row selects nothing.
		View shown = list.getChildAt(0);
		// A real down and up touch on the disabled row, followed by a second of looper time for
		// any posted click, leaves the activity open.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, shown.getLeft() + 5, shown.getTop() + 5, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(activity.isFinishing());
		// Position 1 is the supported provider, and the result code is RESULT_FIRST_USER plus that
		// index, here RESULT_FIRST_USER + 1.
		list.performItemClick(row, 1, 1);
		assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		activity = select("full");
		list = activity.findViewById(R.id.providerList);
		// With an item id, the same click buys "full" through that provider and the screen stays
		// open.
		list.performItemClick(row, 1, 1);
		assertEquals("[full]", supported.purchases.toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void selectionWithoutASupportedProviderSaysSoAndReturnsMinusOne() {
		BillingController.getInstance().add(unsupported);
		BillingSelectActivity activity = select("full");
		assertEquals(activity.getString(R.string.text_error_no_providers), ShadowToast.getTextOfLatestToast());
		// With no supported provider, a toast explains it and the result is -1 before the activity
		// finishes.
		assertEquals(-1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void selectionResultStartsThePurchaseAndReachesEveryProvider() {
		BillingController controller = BillingController.getInstance();
		controller.add(supported);
		controller.add(unsupported);
		BillingSelectActivity activity = select(null);
		// The result handling below buys with the controller's activity and item id.
		controller.activity = caller;
		controller.itemId = "full";
		// Back on the selection screen cancels: no purchase.
		activity.onActivityResult(7100, Activity.RESULT_CANCELED, null);
		assertEquals("[]", supported.purchases.toString());
		// RESULT_FIRST_USER is index 0, the supported provider added first, so it buys "full".
		activity.onActivityResult(7100, Activity.RESULT_FIRST_USER, null);
		assertEquals("[full]", supported.purchases.toString());
		// Both results, the cancelled one included, reached both providers, since TestProvider
		// never claims one.
		assertEquals("[7100, 7100]", supported.results.toString());
		assertEquals("[7100, 7100]", unsupported.results.toString());
	}

	@Test
	public void paymentDialogShowsTheProviderListWithoutATitle() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		PaymentDialogFragment fragment = new PaymentDialogFragment();
		// executePendingTransactions makes the show take effect now, so the dialog can be read.
		fragment.show(activity.getSupportFragmentManager(), "payment");
		activity.getSupportFragmentManager().executePendingTransactions();
		Dialog dialog = fragment.getDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotNull(dialog.findViewById(R.id.providerList));
	}

	PaymentPreference paymentPreference() {
		// Inflates the app's preference layout and returns its "buy" preference.
		PreferenceScreen screen = new PreferenceManager(caller).inflateFromResource(caller, R.xml.preference_controls, null);
		return (PaymentPreference)screen.findPreference("buy");
	}

	@Test
	public void paymentPreferenceBuildsGooglePlayAndAClickBuys() {
		PaymentPreference preference = paymentPreference();
		// The preference builds a GoogleBillingV3 as its first provider and shows itself while
		// that provider is available.
		assertTrue(preference.controller.get(0) instanceof GoogleBillingV3);
		assertTrue(preference.isVisible());
		// Idling lets the connection finish, so the click starts the store's purchase request.
		Device.idle();
		preference.performClick();
		assertNotNull(shadowOf(caller).getLastIntentSenderRequest());
	}

	@Test
	public void paymentPreferenceHidesWithoutAProvider() {
		// Without the Play Store no provider is added, the preference hides, and its summary
		// becomes the not-available string.
		shadowOf(caller.getPackageManager()).removePackage("com.android.vending");
		PaymentPreference preference = paymentPreference();
		assertTrue(preference.controller.isEmpty());
		assertFalse(preference.isVisible());
		assertEquals(caller.getString(R.string.paymentpreference_not_available), preference.notAvailableSummary);
	}
}
