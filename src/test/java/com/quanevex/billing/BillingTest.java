/*
 * Exercises the billing layer against a simulated Google Play store. It covers GoogleBillingV3's
 * connection, purchase, restore, response mapping and stored-time rules, and the
 * BillingController's choice between buying at once and opening a selection screen. The test class
 * is itself the BillingListener: it turns each callback into a short string in heard, so one
 * assert can compare a whole sequence of callbacks. Store work finishes only when Device.idle
 * runs, so tests call it after connecting and after restores.
 */
package com.quanevex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import com.k3.meter.Device;
import com.quanevex.billing.google.v3.GoogleBillingV3;
import com.quanevex.billing.google.v3.IabResult;
import com.quanevex.billing.ui.BillingSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest implements BillingListener {
	Activity activity;
	/**
	 * Callbacks in order of arrival, such as "init RESULT_OK true"; consume callbacks are not
	 * recorded.
	 */
	List<String> heard = new ArrayList<String>();

	@Override public void onInitCompleted(Billing sender, Billing.ResponseCode result, boolean supported) { heard.add("init " + result + " " + supported); }
	@Override public void onPurchased(Billing sender, Billing.Purchase purchase, Billing.ResponseCode result) { heard.add("purchased " + result + " " + (purchase == null ? null : purchase.itemId)); }
	@Override public void onConsumed(Billing sender, Billing.Purchase purchase, Billing.ResponseCode result) {}
	@Override public void onRestored(Billing sender, Billing.ResponseCode result, List<Billing.Purchase> purchases) { heard.add("restored " + result + " " + purchases.size()); }

	@Before
	public void setUp() {
		Device.setUp(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	GoogleBillingV3 connect() {
		// Creating the billing object starts the connection, and idling runs it to the end, so
		// both init and the first restore have been heard on return.
		GoogleBillingV3 billing = (GoogleBillingV3)GoogleBillingV3.createBilling(activity, this);
		Device.idle();
		return billing;
	}

	/**
	 * Writes a time in seconds straight into the billing preferences under the provider's key
	 * prefix, so a test can place purchase and restore times anywhere relative to now.
	 */
	void store(Billing billing, String key, long seconds) {
		billing.context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE).edit().putLong(billing.getStorageKeyPrefix() + key, seconds).commit();
	}

	@Test
	public void googlePlayConnectsRestoresAndOpensTheMarket() {
		GoogleBillingV3 billing = connect();
		// Init is followed by a restore with no purchases, which also sets the restored time
		// checked next.
		assertEquals("[init RESULT_OK true, restored RESULT_OK 0]", heard.toString());
		assertTrue(billing.isSupported());
		assertTrue(billing.getRestoredTime() > 0);
		assertFalse(billing.isPurchased("full"));
		// Consuming an item that is not owned fails.
		assertFalse(billing.consume(activity, "full"));
		// Tries the market scheme first; before checkActivities is turned on, Robolectric records
		// the start even when no app would receive it.
		assertTrue(billing.openMarketActivity());
		assertEquals("market://details?id=com.k3.meter", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
		// Without a market app, the web store; without a browser either, false.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertFalse(billing.openMarketActivity());
		// Registering a browser for the store's web address lets the fallback succeed with an
		// https intent.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.k3.meter")), browser);
		assertTrue(billing.openMarketActivity());
		assertEquals("https", shadowOf(activity.getApplication()).getNextStartedActivity().getData().getScheme());

		Device.store.own("full");
		// A forced restore reads ownership from the store; after idling, "full" counts as
		// purchased.
		assertTrue(billing.restore(true));
		Device.idle();
		assertTrue(billing.isPurchased("full"));
	}

	@Test
	public void withoutThePlayStoreGooglePlayIsNotAvailable() {
		// Removing the Play Store package makes the provider unavailable, and no init callback is
		// delivered.
		shadowOf(activity.getPackageManager()).removePackage("com.android.vending");
		assertFalse(GoogleBillingV3.createBilling(activity, this).isAvailable());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void purchaseStoresTheItemOnlyWhenTheStoreReportsSuccess() {
		GoogleBillingV3 billing = connect();
		heard.clear();
		// A purchase returns true once the store's purchase screen is launched through an
		// IntentSender.
		assertTrue(billing.purchase(activity, "full"));
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertNotNull(request);
		// A cancelled result for the provider's own request code is still handled, so the call
		// returns true and reports RESULT_USER_CANCELED with no item.
		assertTrue(billing.handleActivityResult(request.requestCode, Activity.RESULT_CANCELED, null));
		assertFalse(billing.isPurchased("full"));

		billing.purchase(activity, "full");
		// A response code of 6 in the result data is reported as RESULT_ERROR.
		billing.handleActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		billing.purchase(activity, "full");
		// A request code the provider did not issue is not handled and adds no callback.
		assertFalse(billing.handleActivityResult(request.requestCode + 1, Activity.RESULT_OK, null));
		// Purchase data naming "full" completes the purchase, stores it, and reports RESULT_OK
		// with the item.
		billing.handleActivityResult(request.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"full\"}").putExtra("INAPP_DATA_SIGNATURE", ""));
		assertEquals("[purchased RESULT_USER_CANCELED null, purchased RESULT_ERROR null, purchased RESULT_OK full]", heard.toString());
		assertTrue(billing.isPurchased("full"));

		// The store answers that an owned item is owned, and no purchase starts.
		Device.store.own("full");
		// With the store already owning the item, purchase returns false, and the fourth callback
		// reports RESULT_ALREADY_OWNED.
		assertFalse(billing.purchase(activity, "full"));
		assertEquals("purchased RESULT_ALREADY_OWNED null", heard.get(3));
	}

	@Test
	public void responseCodesFollowTheStoresAnswers() {
		GoogleBillingV3 billing = connect();
		// Store codes 0, 1 and 7 map to their matching response codes, while 3 falls to
		// RESULT_ERROR.
		assertEquals(Billing.ResponseCode.RESULT_OK, billing.billingService.toResponseCode(new IabResult(0, "")));
		assertEquals(Billing.ResponseCode.RESULT_USER_CANCELED, billing.billingService.toResponseCode(new IabResult(1, "")));
		assertEquals(Billing.ResponseCode.RESULT_ALREADY_OWNED, billing.billingService.toResponseCode(new IabResult(7, "")));
		assertEquals(Billing.ResponseCode.RESULT_ERROR, billing.billingService.toResponseCode(new IabResult(3, "")));
	}

	@Test
	public void purchasedAndRestoreNeededFollowTheStoredTimes() {
		GoogleBillingV3 billing = connect();
		long now = Billing.getCurrentTimeSeconds(), hour = 3600;
		// A restored time of 0 means no restore has happened, so nothing counts as purchased and a
		// restore is needed.
		store(billing, "restored_time", 0);
		assertFalse(billing.isPurchased("full"));
		assertTrue(billing.isRestoreNeeded());
		store(billing, "restored_time", now - hour);
		// An item time two hours old is older than the restore one hour ago, so the item is not
		// counted; an item time equal to the restore time is counted.
		store(billing, "item_time_full", now - 2 * hour);
		assertFalse(billing.isPurchased("full"));
		store(billing, "item_time_full", now - hour);
		assertTrue(billing.isPurchased("full"));
		assertFalse(billing.isRestoreNeeded());
		// A purchase after the last restore, or one whose restore interval has run out since.
		store(billing, "last_purchase_time", now - hour / 2);
		assertTrue(billing.isRestoreNeeded());
		// With the last purchase three hours ago, a restore two hours ago is too old and one half
		// an hour ago is recent enough, so this provider's interval lies between those two.
		store(billing, "last_purchase_time", now - 3 * hour);
		store(billing, "restored_time", now - 2 * hour);
		assertTrue(billing.isRestoreNeeded());
		store(billing, "restored_time", now - hour / 2);
		assertFalse(billing.isRestoreNeeded());
		// An unforced restore waits a day after the last one.
		assertFalse(billing.restore(false));
		// A restore half an hour ago blocked the unforced call; moved back 25 hours, the unforced
		// restore goes ahead.
		store(billing, "restored_time", now - 25 * hour);
		assertTrue(billing.restore(false));
	}

	@Test
	public void launchPurchaseBuysAtOnceOnlyWithOneSupportedProvider() {
		// The controller is one shared instance, and providers added here stay in it until clear
		// is called.
		BillingController controller = BillingController.getInstance();
		TestProvider supported = new TestProvider(activity, true);
		controller.add(new TestProvider(activity, false));
		controller.add(supported);
		// With one supported provider among two, the purchase goes straight to it, even through a
		// ContextThemeWrapper around the activity, and no selection screen starts.
		assertTrue(controller.launchPurchase(new ContextThemeWrapper(activity, 0), "full", false));
		assertEquals("[full]", supported.purchases.toString());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// A second supported provider makes the controller open BillingSelectActivity for request
		// code 7100, carrying the item id, and no provider buys yet.
		controller.add(new TestProvider(activity, true));
		controller.launchPurchase(activity, "full", false);
		ShadowActivity.IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BillingSelectActivity.class.getName(), select.intent.getComponent().getClassName());
		assertEquals("full", select.intent.getStringExtra("itemId"));
		assertEquals(7100, select.requestCode);
		assertEquals(1, supported.purchases.size());

		// Even with no providers, the selection screen still opens.
		controller.clear();
		controller.launchPurchase(activity, "full", false);
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
		try {
			// A context that is not an activity and wraps none is rejected with
			// IllegalArgumentException.
			controller.launchPurchase(activity.getApplication(), "full", false);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
