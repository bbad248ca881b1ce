/*
 * Abstract base for a store billing backend. Subclasses supply the store operations: availability,
 * purchase, consume, restore and activity results. The base class keeps purchase and restore
 * timestamps, in seconds, in the "billing_prefs" SharedPreferences under a per-device,
 * per-subclass key prefix, so two backends never read each other's values. purchase stamps
 * last_purchase_time after a successful launch, restore throttles calls to doRestore, and
 * isRestoreNeeded and isPurchased compare those stamps with restored_time. A non-null context must
 * be set before any of these run.
 */
package com.quanevex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Billing {

    public static class Purchase {
        public String itemId;

        @Override
        public String toString() {
            return "Purchase(id:" + itemId + ")";
        }
    }

    /**
     * One day in seconds; an unforced restore runs only once the last recorded restore is older
     * than this.
     */
    private static final long MIN_RESTORE_INTERVAL = 86400L;

    /**
     * Whole Unix seconds, the unit of every stored timestamp and of getRestoreInterval in the
     * comparisons below.
     */
    public static final long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    public Context context;
    public BillingListener listener;

    /**
     * Set from doRestore's result and makes later restore calls return at once; nothing in this
     * class sets it back to false.
     */
    public boolean restoring;
    public boolean inProgress;

    public abstract boolean isAvailable();

    public abstract boolean isSupported();

    public abstract void destroy();

    public abstract boolean doRestore(boolean forced);

    public abstract boolean purchaseItem(Activity activity, String itemId);

    public abstract boolean consumeItem(Activity activity, String itemId);

    /**
     * Seconds after the last purchase used by isRestoreNeeded; zero also makes any stored item
     * time count as owned in isPurchased.
     */
    public abstract int getRestoreInterval();

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public Billing(Context context, BillingListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Hashes the ANDROID_ID secure setting plus the concrete subclass's simple name with SHA-1,
     * turns the bytes into hex and appends "/". If SHA-1 is missing, the unhashed text is used
     * instead. It is recomputed on every call.
     */
    public final String getStorageKeyPrefix() {
        StringBuilder result = new StringBuilder();

        String key = Settings.Secure.getString(context.getContentResolver(), "android_id") + getClass().getSimpleName();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(key.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            // Masking with 255 maps a signed byte to 0..255 first, so -1 gives "ff", while values
            // under 16 give a single digit.
            for (int i = 0; (i < digest.length) && (i < 20); ++i)
                sb.append(Integer.toHexString(digest[i] & 255));
            key = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }

        result.append(key).append("/");

        return result.toString();
    }

    public final long getRestoredTime() {
        SharedPreferences sp = context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE);
        // Zero means no restore has been recorded yet.
        long result = sp.getLong(getStorageKeyPrefix() + "restored_time", 0);
        return result;
    }

    public boolean isRestoreNeeded() {
        long restoredTime = getRestoredTime();
        long increasedTime = context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE).getLong(getStorageKeyPrefix() + "last_purchase_time", 0L);
        long currentTime = getCurrentTimeSeconds();
        // No recorded restore always asks for one, and so does a purchase stamped after the last
        // restore. Example: purchase at 1000, interval 3600, restore at 2000 gives false until now
        // passes 4600. After that it gives true until restored_time reaches 4600.
        if (restoredTime == 0)
            return true;
        if (increasedTime > restoredTime) {
            return true;
        } else if ((increasedTime != 0) && (restoredTime < increasedTime + getRestoreInterval()) && (currentTime > increasedTime + getRestoreInterval())) {
            return true;
        }

        return false;
    }

    public boolean isPurchased(String id) {
        long purchasedTime = context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE).getLong(getStorageKeyPrefix() + "item_time_" + id, 0L);
        long restoredTime = getRestoredTime();

        // Example: item time 500 and restored time 600 gives false unless the interval is zero.
        // With no restore yet, any stored item time is at least 0, so it counts.
        boolean res = purchasedTime >= restoredTime;
        res = (res) || ((purchasedTime > 0L) && (getRestoreInterval() == 0));

        // When both times are zero the state is unknown, so the method logs and reports not
        // purchased.
        if ((restoredTime == 0L) && (purchasedTime == 0L))
            Log.w("Billing", "Purchases not yet restored. Purchase state not known.");
        else {
            return res;
        }

        return false;
    }

    public final void saveItemTime(String id, long purchaseTime) {
        SharedPreferences.Editor editor = context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE).edit();
        editor.putLong(getStorageKeyPrefix() + "item_time_" + id, purchaseTime);
        // commit writes synchronously, so a following read sees the new time.
        editor.commit();
    }

    public final boolean restore(boolean forced) {
        // A restore already under way reports true without starting another.
        if (restoring) {
            Log.w("Billing", "Already restoring");
            return true;
        }

        if (!forced) {
            long restoredTime = getRestoredTime();
            long currentTime = getCurrentTimeSeconds();
            // Needs a prior restore, a clock not behind it and more than a day elapsed. Example:
            // restored at 1000 runs only once now exceeds 87400. With no restore recorded, only a
            // forced call proceeds.
            if (!((restoredTime != 0) && (currentTime >= restoredTime) && (restoredTime + MIN_RESTORE_INTERVAL < currentTime))) {
                return false;
            }
        }
        restoring = doRestore(forced);
        return restoring;
    }

    public boolean purchase(Activity activity, String itemId) {
        if ((itemId == null) || (itemId.length() == 0)) {
            throw new IllegalArgumentException("Not valid id");
        }

        boolean result = purchaseItem(activity, itemId);
        // The purchase is stamped only when purchaseItem reports a successful launch; a stamp
        // later than restored_time makes isRestoreNeeded true.
        if (result) {
            SharedPreferences.Editor editor = context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE).edit();
            editor.putLong(getStorageKeyPrefix() + "last_purchase_time", getCurrentTimeSeconds());
            editor.commit();
        }

        return result;
    }

    public boolean consume(Activity activity, String itemId) {
        if ((itemId == null) || (itemId.length() == 0)) {
            throw new IllegalArgumentException("Not valid id");
        }

        return consumeItem(activity, itemId);
    }

    public abstract String getDisplayName();

    public abstract int getIconId();

    public abstract boolean openMarketActivity();

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    public static enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_BILLING_FAILED, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ALREADY_OWNED, RESULT_ERROR;

        /**
         * Every code except RESULT_OK counts as a failure.
         */
        public boolean isSuccess() {
            return this == RESULT_OK;
        }
    }

    public static String getResourceString(Context context, String name) {
        try {
            Resources r = context.getResources();
            // A missing name makes getIdentifier return 0 and getString throw, which is caught, so
            // the method returns null.
            return context.getString(r.getIdentifier(name, "string", context.getPackageName()));
        } catch (Exception e) {
        }
        return null;
    }
}
