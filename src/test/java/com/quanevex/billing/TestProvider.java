/*
 * A Billing provider with fixed answers that records every item it is asked to buy and every
 * activity-result request code it receives. Only isSupported and the display name depend on the
 * supported flag, and it always reports itself available.
 */
package com.quanevex.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** A provider that is supported or not and keeps what it is asked to do. */
public class TestProvider extends Billing {
	public final boolean supported;
	public final List<String> purchases = new ArrayList<String>();
	public final List<Integer> results = new ArrayList<Integer>();

	public TestProvider(Activity activity, boolean supported) {
		super(activity, null);
		this.supported = supported;
	}

	@Override public boolean isAvailable() { return true; }
	@Override public boolean isSupported() { return supported; }
	@Override public void destroy() {}
	@Override public boolean doRestore(boolean forced) { return false; }
	@Override public boolean consumeItem(Activity activity, String itemId) { return false; }
	@Override public int getRestoreInterval() { return 0; }
	@Override public String getDisplayName() { return supported ? "Supported" : "Unsupported"; }
	@Override public int getIconId() { return com.k3.meter.R.drawable.play_icon; }
	@Override public boolean openMarketActivity() { return false; }

	@Override
	public boolean purchaseItem(Activity activity, String itemId) {
		// Always accepts, so the purchase counts as started.
		purchases.add(itemId);
		return true;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false and so never claims a result, which lets BillingUiTest see the same
		// request code reach every provider.
		results.add(requestCode);
		return false;
	}
}
