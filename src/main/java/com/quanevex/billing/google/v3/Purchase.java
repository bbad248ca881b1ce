/*
 * Parses productId into the inherited itemId and keeps the raw JSON and the signature exactly as
 * given.
 */
package com.quanevex.billing.google.v3;

import com.quanevex.billing.Billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON data and signature.
 */
public class Purchase extends Billing.Purchase {
    public String originalJson;
    public String signature;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        // Throws JSONException for invalid JSON or a missing productId, so no Purchase exists
        // without an id.
        itemId = new JSONObject(originalJson).getString("productId");
    }
}
