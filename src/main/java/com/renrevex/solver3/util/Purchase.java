/*
 * Parses the purchase JSON once, keeping the sku, the token that consuming needs, and the original
 * text for toString.
 */
package com.renrevex.solver3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase data that the billing service signs.
 */
public class Purchase {

    String mSku;
    String mToken;
    String mOriginalJson;

    public Purchase( String jsonPurchaseInfo ) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // A malformed string, or a missing productId or purchaseToken, throws JSONException, so a
        // built Purchase always has both fields.
        JSONObject o = new JSONObject( jsonPurchaseInfo );
        mSku = o.getString( "productId" );
        mToken = o.getString( "purchaseToken" );
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
