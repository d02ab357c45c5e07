/*
 * Maps each sku to its purchase; filled by IabHelper's inventory query.
 */
package com.renrevex.solver3.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the user owns, by sku.
 */
public class Inventory {

    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase( String sku ) {
        // Returns null for a sku with no purchase.
        return mPurchaseMap.get( sku );
    }

    void addPurchase( Purchase purchase ) {
        // A second purchase with the same sku replaces the first.
        mPurchaseMap.put( purchase.getSku(), purchase );
    }
}
