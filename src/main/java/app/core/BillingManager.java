/*
 * Wraps a Billing provider for the app. It is built with the app, keeps the provider only while
 * the store is usable, and passes activity results on to it.
 */
package app.core;

import android.content.Intent;

import com.quanevex.billing.Billing;
import com.quanevex.billing.google.v3.GoogleBillingV3;

/**
 * The app's Google Play billing. It is dropped when the store is not available, and it gets the
 * activity's results.
 */
public class BillingManager implements ActivityResultListener {
	public interface Listener {
	}

	public AppContext context;
	public Listener listener;
	public Billing billing;

	public BillingManager(AppContext context, Listener listener) {
		this.context = context;
		this.listener = listener;
		billing = GoogleBillingV3.createBilling(context.app, null);
		// A provider that exists but reports no store is destroyed and then nulled, so later code
		// only has to test billing for null.
		if (billing != null && !billing.isAvailable()) {
			billing.destroy();
			billing = null;
		}
		// Registering in the app's listeners is what routes onActivityResult to this object.
		context.app.listeners.add(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billing != null) billing.handleActivityResult(requestCode, resultCode, data);
	}
}
