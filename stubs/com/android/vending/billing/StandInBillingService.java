// Stand-in for the Play billing service (Google Play's in-app billing, version 3): no store can
// be reached here. Billing is supported and nothing is paid: a buy is refused as not paid, unless
// a test's own call to setPaid(true) says that the user pays. Then the buy intent carries the
// purchase data and its signature, as the store's purchase screen returns them, and the pack is
// owned until it is consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keyPair;
    private boolean paid;
    // purchase token -> {purchase data, signature}
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public StandInBillingService( Context context ) throws GeneralSecurityException {
        this.context = context;
        keyPair = KeyPairGenerator.getInstance( "RSA" ).generateKeyPair();
    }

    /** Only a test calls this, to play a user who pays. */
    public void setPaid( boolean paid ) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported( int apiVersion, String packageName, String type ) {
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type,
            String developerPayload ) {
        Bundle bundle = new Bundle();
        if ( !paid ) {
            // Play billing returns RESULT_OK and a buy intent here; a user's cancel reaches the
            // app later as the purchase activity's result, not in this bundle.
            bundle.putInt( "RESPONSE_CODE", RESULT_USER_CANCELED );
            return bundle;
        }
        String token = UUID.randomUUID().toString();
        String data = "{\"orderId\":\"" + token + "\",\"packageName\":\"" + packageName
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"developerPayload\":\"" + developerPayload
                + "\",\"purchaseToken\":\"" + token + "\"}";
        String signature = sign( data );
        // A second buy of an owned sku adds another purchase here, where Play billing answers
        // ITEM_ALREADY_OWNED (7).
        owned.put( token, new String[] { data, signature } );

        Intent purchase = new Intent( "com.android.vending.billing.PURCHASE" );
        purchase.putExtra( "RESPONSE_CODE", RESULT_OK );
        purchase.putExtra( "INAPP_PURCHASE_DATA", data );
        purchase.putExtra( "INAPP_DATA_SIGNATURE", signature );
        bundle.putInt( "RESPONSE_CODE", RESULT_OK );
        bundle.putParcelable( "BUY_INTENT",
                PendingIntent.getActivity( context, 0, purchase, PendingIntent.FLAG_IMMUTABLE ) );
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases( int apiVersion, String packageName, String type,
            String continuationToken ) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for ( String[] purchase : owned.values() ) {
            data.add( purchase[0] );
            signatures.add( purchase[1] );
        }
        Bundle bundle = new Bundle();
        bundle.putInt( "RESPONSE_CODE", RESULT_OK );
        bundle.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", data );
        bundle.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", signatures );
        // Play billing's getPurchases also gives INAPP_PURCHASE_ITEM_LIST and a continuation
        // token; this stub gives neither and ignores type.
        return bundle;
    }

    @Override
    public synchronized int consumePurchase( int apiVersion, String packageName, String purchaseToken ) {
        return owned.remove( purchaseToken ) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private String sign( String data ) {
        try {
            Signature signature = Signature.getInstance( "SHA1withRSA" );
            signature.initSign( keyPair.getPrivate() );
            signature.update( data.getBytes() );
            return Base64.encodeToString( signature.sign(), Base64.NO_WRAP );
        } catch ( GeneralSecurityException e ) {
            throw new IllegalStateException( e );
        }
    }
}
