/*
 * Mutable map filled by IabHelper.queryInventory, with one Purchase for each product id.
 */
package com.quanevex.billing.google.v3;

import java.util.HashMap;
import java.util.Map;

/**
 * The items that the user owns, by item id.
 */
public class Inventory {
    public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
}
