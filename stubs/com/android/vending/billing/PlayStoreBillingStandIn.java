// Stand-in for Google Play's in-app billing service (API 3), bound by the start and the tests in
// place of the Play Store. It answers unpaid: it owns only what a test's own call to own() gives
// it, and a purchase that it is asked for never comes back paid by itself.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	private final Context context;
	private final Set<String> owned = new LinkedHashSet<String>();

	public PlayStoreBillingStandIn(Context context) {
		this.context = context;
	}

	/** Only a test calls this: the user now owns the item. */
	public void own(String sku) {
		owned.add(sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (owned.contains(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		// The store's purchase screen; what it answers is up to whoever plays the user.
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String sku : owned) {
			try {
				// Each record holds only productId, packageName and purchaseState, with no
				// purchaseToken or orderId as the Play Store's records carry.
				data.add(new JSONObject().put("productId", sku).put("packageName", packageName).put("purchaseState", 0).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			items.add(sku);
			// Signatures are empty strings here, while the Play Store signs each record; the
			// continuation token is ignored.
			signatures.add("");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}
}
