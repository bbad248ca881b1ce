/*
 * Holds only a static flag, and its private constructor keeps it from being instantiated;
 * Device.setUp resets the flag.
 */
package com.quanevex.billing;

/**
 * Whether the providers named in R.string.purchase_providers have been built.
 */
public final class BillingFactory {
    public static boolean providersCreated;

    private BillingFactory() {
    }
}
