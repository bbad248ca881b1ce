/*
 * Receives a provider's results for setup, purchase, consume and restore, each with a
 * ResponseCode; a restore also hands over the purchases it found.
 */
package com.quanevex.billing;

import java.util.List;

/**
 * Callbacks of a Billing provider. The sender is the provider that reports.
 */
public interface BillingListener {
    void onInitCompleted(Billing sender, Billing.ResponseCode result, boolean isBillingSupported);

    void onPurchased(Billing sender, Billing.Purchase purchase, Billing.ResponseCode result);

    void onConsumed(Billing sender, Billing.Purchase purchase, Billing.ResponseCode result);

    void onRestored(Billing sender, Billing.ResponseCode result, List<Billing.Purchase> purchases);
}
