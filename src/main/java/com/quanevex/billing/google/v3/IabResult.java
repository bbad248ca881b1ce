/*
 * Pairs a response code with a message that already ends in that code.
 */
package com.quanevex.billing.google.v3;

/**
 * The outcome of an in-app billing operation: the billing response code (0 is success) and a
 * message.
 */
public class IabResult {
    public int response;
    public String message;

    public IabResult(int response, String message) {
        this.response = response;
        // For example, IabResult(1, "User canceled.") stores "User canceled. (response: 1)", and
        // toString adds "IabResult: " in front.
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
