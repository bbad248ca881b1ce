/*
 * Adapts an IabHelper to BillingListener callbacks. connect creates the helper and starts setup,
 * with this object as the listener for setup, purchase and inventory results. Each result is
 * forwarded through toResponseCode, always with null as the first listener argument. The helper
 * reference doubles as the lifecycle flag: destroy disposes of it and nulls it, and every entry
 * point and callback returns early when it is null, so results arriving after destroy are dropped.
 * connect must run before purchaseItem, doRestore or handleActivityResult do anything.
 */
package com.quanevex.billing.google.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingListener;

import java.util.ArrayList;
import java.util.List;

public class BillingServiceV3 implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnIabSetupFinishedListener {
    public IabHelper iabHelper;
    public List<String> ownedSkus = new ArrayList<String>();
    /**
     * Static, so each new instance replaces the key seen by all others.
     */
    public static String base64EncodedPublicKey;
    public Context context;
    public BillingListener listener;

    public BillingServiceV3(Context context, String base64EncodedPublicKey, BillingListener listener) {
        this.context = context;
        BillingServiceV3.base64EncodedPublicKey = base64EncodedPublicKey;
        this.listener = listener;
    }

    /**
     * Request code the purchase flow is launched with.
     */
    public static final int PURCHASE_REQUEST = 10001;

    public void connect() {
        this.iabHelper = new IabHelper(this.context);
        this.iabHelper.startSetup(this);
    }

    public boolean purchaseItem(Activity activity, String itemId) {
        if (this.iabHelper == null) return false;
        return this.iabHelper.launchPurchaseFlow(activity, itemId, PURCHASE_REQUEST, this);
    }

    /**
     * Needs setup to be finished; returning true only means the query was started, and its outcome
     * arrives in onQueryInventoryFinished.
     */
    public boolean doRestore() {
        if (this.iabHelper == null || !this.iabHelper.setupDone) return false;
        this.iabHelper.queryInventoryAsync(this);
        return true;
    }

    public void destroy() {
        if (this.iabHelper != null) {
            this.iabHelper.dispose();
            this.iabHelper = null;
        }
    }

    /**
     * Returns false when no helper exists, so the result is left for other handlers.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.iabHelper != null && this.iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean isPaymentVerified() {
        return true;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (this.iabHelper == null) return;
        if (!result.isSuccess()) {
            Log.e("BillingServiceV3", "Iab setup error: " + result.message);
            this.listener.onInitCompleted(null, toResponseCode(result), false);
        } else {
            this.listener.onInitCompleted(null, Billing.ResponseCode.RESULT_OK, isBillingSupported());
        }
    }

    public boolean isBillingSupported() {
        IabHelper helper = this.iabHelper;
        if (helper == null) {
            Log.e("BillingServiceV3", "Cannot check billing support: no helper initialized");
            return false;
        }
        // Before setup finishes it only logs and still returns the helper's current inAppSupported
        // flag.
        if (!helper.setupDone) {
            Log.e("IabHelper", "Cannot check inapp support: init is not completed.");
        }
        return helper.inAppSupported;
    }

    public boolean isSubscriptionSupported() {
        return false;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        String msg = "Purchase finished: " + result + ", purchase: " + purchase;
        if (this.iabHelper == null) return;

        if (result.isSuccess()) {
            // A successful purchase is reported with toResponseCode, which gives RESULT_OK here;
            // otherwise RESULT_DEVELOPER_ERROR is sent.
            if (isPaymentVerified()) {
                this.listener.onPurchased(null, purchase, toResponseCode(result));
            } else {
                Log.e("BillingServiceV3", "payment verification failed");
                this.listener.onPurchased(null, purchase, Billing.ResponseCode.RESULT_DEVELOPER_ERROR);
            }
        } else {
            Log.w("BillingServiceV3", "Failed to do purchase: " + result);
            this.listener.onPurchased(null, purchase, toResponseCode(result));
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (this.iabHelper == null) return;
        if (!result.isSuccess()) {
            this.listener.onRestored(null, toResponseCode(result), null);
        } else {
            // Clearing first makes ownedSkus match the latest inventory keys exactly; the listener
            // gets a new list built from purchaseMap values.
            this.ownedSkus.clear();
            this.ownedSkus.addAll(new ArrayList(inventory.purchaseMap.keySet()));
            this.listener.onRestored(null, Billing.ResponseCode.RESULT_OK, new ArrayList<Billing.Purchase>(inventory.purchaseMap.values()));
        }
    }
    
    /**
     * Success maps to RESULT_OK, response 1 to RESULT_USER_CANCELED and 7 to RESULT_ALREADY_OWNED.
     * Any other failing response becomes RESULT_ERROR.
     */
    public final Billing.ResponseCode toResponseCode(IabResult result) {
        if (result.isSuccess()) {
            return Billing.ResponseCode.RESULT_OK;
        } else if (result.response == 1) {
            return Billing.ResponseCode.RESULT_USER_CANCELED;
        } else if (result.response == 7) {
            return Billing.ResponseCode.RESULT_ALREADY_OWNED;
        }
        return Billing.ResponseCode.RESULT_ERROR;
    }
}
