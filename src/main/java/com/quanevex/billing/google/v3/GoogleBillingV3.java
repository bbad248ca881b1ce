/*
 * Adapts a Google Play in-app billing service to the shared Billing base class. It builds a
 * BillingServiceV3 with the app's public key and forwards purchase, restore and activity-result
 * calls to it. It is also that service's BillingListener: each callback records timestamps in the
 * "billing_prefs" preferences where relevant, then relays the event to the outer listener with
 * this object as the source. The service is created in connect, and only when the Play Store
 * package is installed, so doRestore, destroy and handleActivityResult check it for null first.
 */
package com.quanevex.billing.google.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingListener;
import com.k3.meter.R;

import java.util.List;

public class GoogleBillingV3 extends Billing implements BillingListener {
    public BillingServiceV3 billingService;
    public String publicKey;

    public GoogleBillingV3(Context context, BillingListener listener, String publicKey) {
        super(context, listener);

        this.publicKey = publicKey;
        // The key is stored before this check, so an empty key fails construction without
        // connecting, and a null key throws NullPointerException from length().
        if (publicKey.length() == 0) {
            throw new IllegalArgumentException("Public key is missing");
        }

        // connect runs only while the inherited inProgress flag is false; onInitCompleted later
        // sets it to true.
        if (!inProgress) {
            connect();
        }
    }

    @Override
    public String getDisplayName() {
        return "Google Play";
    }

    @Override
    public int getRestoreInterval() {
        // 2 * 3600 = 7200, which is two hours when counted in seconds like the timestamps saved
        // below.
        return 2 * 3600;
    }

    @Override
    public boolean isAvailable() {
        PackageManager pckMgr = this.context.getPackageManager();

        try {
            // getPackageInfo throws when the package is unknown, and the broad catch turns that or
            // any other failure into false. GET_UNINSTALLED_PACKAGES also matches a package that
            // was removed but kept its data.
            pckMgr.getPackageInfo("com.android.vending", PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (Exception e) {
            Log.w("GoogleBilling", "GooglePlay billing package not available.");
            return false;
        }
    }

    @Override
    public boolean isSupported() {
        return billingService.isBillingSupported();
    }

    @Override
    public boolean consumeItem(Activity currentActivity, String itemId) {
        return billingService.isSubscriptionSupported();
    }

    @Override
    public void onConsumed(Billing billing, Billing.Purchase purchase, Billing.ResponseCode responseCode) {
        if (this.listener != null) {
            this.listener.onConsumed(this, purchase, responseCode);
        }
    }

    @Override
    public void onInitCompleted(Billing billing, Billing.ResponseCode responseCode, boolean isBillingSupported) {
        inProgress = true;
        if (this.listener != null) {
            listener.onInitCompleted(this, responseCode, isBillingSupported);
        }

        // Restoring starts only after a successful init, and only when the inherited
        // isRestoreNeeded agrees.
        if (responseCode.isSuccess() && isRestoreNeeded()) {
            restore(true);
        }
    }

    @Override
    public void onPurchased(Billing billing, Billing.Purchase purchase, Billing.ResponseCode responseCode) {
        if (responseCode.isSuccess()) {
            // Only successful purchases get a timestamp, in seconds and keyed by item id.
            saveItemTime(purchase.itemId, Billing.getCurrentTimeSeconds());
        }

        if (this.listener != null) {
            this.listener.onPurchased(this, purchase, responseCode);
        }
    }

    @Override
    public void onRestored(Billing billing, Billing.ResponseCode responseCode, List<Billing.Purchase> purchases) {
        // The flag is cleared before the success check, so a failed restore also ends the
        // restoring state.
        restoring = false;
        if (responseCode.isSuccess()) {
            SharedPreferences sprefs = this.context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sprefs.edit();
            // commit writes synchronously, so the restore time is stored before the outer listener
            // hears of the result.
            editor.putLong(getStorageKeyPrefix() + "restored_time", Billing.getCurrentTimeSeconds());
            editor.commit();
            for (Billing.Purchase p : purchases) {
                saveItemTime(p.itemId, Billing.getCurrentTimeSeconds());
            }
        }

        if (this.listener != null) {
            this.listener.onRestored(this, responseCode, purchases);
        }
    }

    @Override
    public boolean openMarketActivity() {
       String packageName = context.getApplicationInfo().packageName;

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // NEW_TASK lets startActivity work from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String marketUrl = "market://details?id=" + packageName;

        intent.setData(Uri.parse(marketUrl));

        boolean ok = false;
        try {
            context.startActivity(intent);
            ok = true;
        } catch (Exception e) {
        }

        // Fall back to the web store when no market app handles the intent
        if (!ok) {
            // The same intent is reused, keeping its action and flags, with only the data switched
            // to the web URL.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            try {
                context.startActivity(intent);
                ok = true;
            } catch (Exception e) {
            }

        }

        return ok;
    }

    @Override
    public boolean purchaseItem(Activity currentActivity, String itemId) {
        return billingService.purchaseItem(currentActivity, itemId);
    }

    @Override
    public boolean doRestore(boolean fromStart) {
        if (billingService == null) {
            return false;
        }
        return billingService.doRestore();
    }

    @Override
    public void destroy() {
        if (billingService != null) {
            billingService.destroy();
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.billingService == null) {
            return false;
        }
        return this.billingService.handleActivityResult(requestCode, resultCode, data);
    }

    public static Billing createBilling(Context context, BillingListener listener) {
        String publicKey = context.getResources().getString(R.string.GoogleBillingPublicKey);
        if (publicKey != null && publicKey.length() != 0) {
            return new GoogleBillingV3(context, listener, publicKey);
        }
        // Returns null when the resource key is empty, so callers must be ready for no Google
        // billing.
        return null;
    }

    @Override
    public int getIconId() {
        return R.drawable.play_icon;
    }

    public void connect() {
        // This check is stricter than the constructor's: a 5-character key passes there but throws
        // here.
        if (this.publicKey == null || this.publicKey.length() < 10) {
            throw new IllegalArgumentException("No app key defined");
        }

        // Returning here leaves billingService unset, which the null checks in doRestore, destroy
        // and handleActivityResult allow for.
        if (!isAvailable()) {
            return;
        }

        // Passing this as the listener routes the service's callbacks into onInitCompleted,
        // onPurchased, onRestored and onConsumed above.
        this.billingService = new BillingServiceV3(this.context, this.publicKey, this);
        this.billingService.connect();
   }
}
