/*
 * Runs the version 3 billing protocol over a bound service. startSetup must come first: it binds
 * with the application context, and the connection callback stores the service, records whether
 * in-app items are supported and sets setupDone. launchPurchaseFlow then stores a request code and
 * a listener, which handleActivityResult uses up when the activity forwards its result.
 * queryInventory reads owned items synchronously, queryInventoryAsync posts that read to the main
 * looper, and dispose unbinds and resets the state. Outcomes travel as IabResult, or as
 * IabException on failure.
 */
package com.quanevex.billing.google.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service, API version 3: binds it, checks in-app support,
 * starts purchases and reads their results, and queries the owned items.
 */
public class IabHelper {
    /**
     * Response codes the store returns; 0 is the only success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** Items are not consumed through the helper. */
    public interface OnConsumeFinishedListener {
    }

    public Context context;
    public boolean setupDone;
    public boolean inAppSupported;
    public IInAppBillingService service;
    public ServiceConnection serviceConnection;
    /**
     * Only the latest launch's code and listener are kept, so only one purchase can be pending at
     * a time.
     */
    public int requestCode;
    public OnIabPurchaseFinishedListener purchaseListener;
    /**
     * Bound to the main looper, so queryInventoryAsync calls its listener on the main thread
     * whichever thread posts the query.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context) {
        // The application context outlives any activity, so the binding is not tied to one screen.
        // The given context is used only when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * When binding fails, the listener is called at once, before this returns. Otherwise it is
     * called from onServiceConnected once the service connects.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts as unavailable, so a null binder reports that code; a RemoteException
                // reports ERROR instead.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // setupDone only records that the check ran; inAppSupported holds whether it
                // passed.
                inAppSupported = response == BILLING_RESPONSE_RESULT_OK;
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(response, inAppSupported ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With service cleared, launches and queries fail with ERROR until the service
                // connects again; setupDone stays true.
                service = null;
            }
        };
        // Android rejects implicit service intents, so the package is set explicitly.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        boolean bound = false;
        try {
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w("IabHelper", "Cannot bind billing service: " + e);
        }
        // A false return and a SecurityException both end up here. Nulling the connection keeps
        // dispose from unbinding something that was never bound.
        if (!bound) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Asks the service for a buy intent and starts it for a result, which handleActivityResult
     * reads. False when the purchase could not start; the listener has heard why.
     */
    public boolean launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // A disconnected service also fails here, even after setup has finished.
        if (!setupDone || service == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up."), null);
            return false;
        }
        try {
            // Uses an empty developer payload, with the same version 3 and inapp type that
            // startSetup checked.
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            // A bundle without RESPONSE_CODE counts as success.
            int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return false;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the flow starts so handleActivityResult can match the result; if
            // starting throws, the catch clears the listener.
            this.requestCode = requestCode;
            purchaseListener = listener;
            // The three zeros set no fill-in flags, so the intent goes out exactly as the store
            // built it.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return true;
        } catch (RemoteException | IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to start purchase: " + e), null);
            return false;
        }
    }

    /**
     * Reads the store's answer to a purchase started by launchPurchaseFlow. False for other
     * requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Copies the listener and clears it before calling it, so each launch is answered once and
        // the listener may start the next purchase.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // A result with another request code, or one arriving with no purchase pending, is left
        // for other handlers.
        if (requestCode != this.requestCode || listener == null) return false;
        purchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        // Missing data counts as ERROR, while a missing RESPONSE_CODE extra counts as success, as
        // in launchPurchaseFlow.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            // A zero code becomes ERROR, so a failed result never looks successful. RESULT_OK with
            // code 0 but no purchase data reports 6, while a nonzero store code passes through
            // unchanged.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response, "Problem purchasing item."), null);
            return true;
        }
        try {
            // Parsing reads productId from the JSON; invalid JSON or a missing key leads to the
            // ERROR below.
            Purchase purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * Makes a blocking call over the binder. It checks only that a service is bound, not
     * setupDone.
     */
    public Inventory queryInventory() throws IabException {
        if (service == null) throw new IabException(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up.");
        try {
            // The null argument means no continuation token is passed.
            Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, "Error refreshing inventory.");
            // The two lists run in parallel: signature i belongs to purchase data i.
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            Inventory inventory = new Inventory();
            for (int i = 0; i < data.size(); ++i) {
                Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                // Keyed by product id, so when an id repeats the later purchase wins.
                inventory.purchaseMap.put(purchase.itemId, purchase);
            }
            return inventory;
        } catch (RemoteException | JSONException e) {
            // Remote failures and parse failures both become ERROR, and the cause is kept.
            throw new IabException(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory.", e);
        }
    }

    /**
     * Queries the owned items on the main thread's next turn and reports them.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Runs on the main looper's next turn, so the binder call also runs on the main thread,
        // and the listener is called only after this method has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Inventory inventory = queryInventory();
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), inventory);
                } catch (IabException e) {
                    // The exception's result is passed on, with no inventory.
                    listener.onQueryInventoryFinished(e.result, null);
                }
            }
        });
    }

    public void dispose() {
        // Unbinds only a connection from a successful bind; a second call finds it null and skips
        // the unbind.
        if (serviceConnection != null) context.unbindService(serviceConnection);
        serviceConnection = null;
        service = null;
        // After dispose, startSetup must run again before any purchase or query.
        setupDone = false;
    }
}
