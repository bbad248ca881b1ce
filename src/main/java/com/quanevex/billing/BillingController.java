/*
 * Process-wide list of billing backends that decides how a purchase starts. An unforced call with
 * exactly one supported backend purchases through it directly. Otherwise it stores the activity
 * and item and opens BillingSelectActivity for a result with request code 7100. The single
 * instance is created lazily on the first getInstance call.
 */
package com.quanevex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import com.quanevex.billing.ui.BillingSelectActivity;

import java.util.ArrayList;

public class BillingController extends ArrayList<Billing> {

    public static BillingController instance;
    /**
     * Pending selection for the chooser screen; written only when launchPurchase opens
     * BillingSelectActivity.
     */
    public Activity activity;
    public String itemId;

    public static BillingController getInstance() {
        if (instance == null) {
            instance = new BillingController();
        }
        return instance;
    }

    private BillingController() {
    }

    public boolean launchPurchase(Context context, String id, boolean forced) {
        if (!(context instanceof Activity)) {
            // Unwraps one level of theme wrapper to reach an Activity; anything else is rejected.
            if ((context instanceof ContextThemeWrapper)) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            }
            if (!(context instanceof Activity)) throw new IllegalArgumentException("No access to activity");
        }
        Activity activity = (Activity) context;
        if (!forced) {
            // Purchase directly only when exactly one billing is supported
            Billing option = null;
            for (Billing billing : this) {
                if (billing.isSupported()) {
                    if (option == null) {
                        option = billing;
                    } else {
                        // A second supported backend clears the choice. So two or more supported
                        // backends, or none, fall through to the chooser.
                        option = null;
                        break;
                    }
                }
            }
            if (option != null) {
                return option.purchase(activity, id);
            }
        }
        this.activity = activity;
        this.itemId = id;

        Intent intent = new Intent(activity, BillingSelectActivity.class);
        intent.putExtra("itemId", id);
        activity.startActivityForResult(intent, 7100);
        return true;
    }
}
