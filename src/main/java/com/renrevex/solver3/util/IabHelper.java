/*
 * Wraps the Play in-app billing service. startSetup binds it and sets mService, and
 * queryInventoryAsync, launchPurchaseFlow and consumeAsync then call through that binder.
 * Inventory queries and consumes run on their own threads and post their results through mHandler
 * to the main looper. A purchase is split in two: launchPurchaseFlow records the request code and
 * listener, and the activity must forward its onActivityResult to handleActivityResult, which
 * finishes the flow. Purchase data from the service is accepted only when Security.verifyPurchase
 * passes with the key given to the constructor.
 */
package com.renrevex.solver3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing (version 3) for the move packs: binds to the Play billing service, buys and
 * consumes packs, and checks every purchase that the service reports with
 * {@link Security#verifyPurchase}. Each listener is called on the UI thread.
 */
public class IabHelper {

    /**
     * Response codes as the billing service returns them; IabResult gives codes 0 to 8 readable
     * names.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Billing API version passed on every service call.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle and intent key under which the service returns its response code.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished( IabResult result );
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished( IabResult result, Inventory inventory );
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished( IabResult result, Purchase purchase );
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished( Purchase purchase, IabResult result );
    }

    // true once the billing service is bound and supports in-app billing
    public boolean mSetupDone = false;

    /**
     * The application context, used for binding and for the package name sent with every call.
     */
    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * Set when the service connects and cleared when it disconnects; every other method calls
     * through it.
     */
    IInAppBillingService mService;
    /**
     * Bound to the main looper, so runnables posted from the worker threads run on the UI thread.
     */
    Handler mHandler = new Handler( Looper.getMainLooper() );

    // the purchase flow under way
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param ctx the context that binds the billing service
     * @param base64PublicKey the key that purchases are verified with, see
     *        {@link Security#verifyPurchase}
     */
    public IabHelper( Context ctx, String base64PublicKey ) {
        // The application context is kept rather than ctx itself, so the binding is tied to the
        // application.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging( boolean enable ) {
        mDebugLog = enable;
    }

    void logDebug( String message ) {
        if ( mDebugLog ) {
            Log.d( TAG, message );
        }
    }

    /**
     * Binds the billing service and checks that it supports in-app billing; the listener hears
     * how that went.
     */
    public void startSetup( final OnIabSetupFinishedListener listener ) {
        // Until onServiceConnected runs, mService is null and mSetupDone is false.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected( ComponentName name, IBinder service ) {
                // asInterface wraps the binder; a null result is reported as billing unavailable.
                mService = IInAppBillingService.Stub.asInterface( service );
                if ( mService == null ) {
                    listener.onIabSetupFinished( new IabResult(
                            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable" ) );
                    return;
                }
                int response;
                try {
                    // Asks whether in-app items are supported for this package at API version 3; a
                    // RemoteException counts as ERROR (6).
                    response = mService.isBillingSupported( API_VERSION, mContext.getPackageName(),
                            ITEM_TYPE_INAPP );
                } catch ( RemoteException e ) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Any non-OK code, e.g. 3 for billing unavailable, reaches the listener with
                // mSetupDone still false.
                if ( response != BILLING_RESPONSE_RESULT_OK ) {
                    listener.onIabSetupFinished( new IabResult( response, "In-app billing not supported" ) );
                    return;
                }
                mSetupDone = true;
                logDebug( "Setup successful." );
                listener.onIabSetupFinished( new IabResult( response, "Setup successful" ) );
            }

            @Override
            public void onServiceDisconnected( ComponentName name ) {
                // Only the stub is dropped on disconnect; mSetupDone keeps its value.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
        // setPackage restricts the bind to the com.android.vending package.
        serviceIntent.setPackage( "com.android.vending" );
        // When bindService returns false no connection callback will come, so the listener is told
        // right away. When it returns true, the outcome arrives through onServiceConnected.
        if ( !mContext.bindService( serviceIntent, connection, Context.BIND_AUTO_CREATE ) ) {
            listener.onIabSetupFinished( new IabResult(
                    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable" ) );
        }
    }

    /**
     * Reads the packs that the user owns, off the UI thread; only verified purchases go into the
     * inventory.
     */
    public void queryInventoryAsync( final QueryInventoryFinishedListener listener ) {
        new Thread( "inventory" ) {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // No continuation token is passed, so only the first batch the service returns
                    // is read.
                    Bundle owned = mService.getPurchases( API_VERSION, mContext.getPackageName(),
                            ITEM_TYPE_INAPP, null );
                    int response = owned.getInt( RESPONSE_CODE );
                    if ( response == BILLING_RESPONSE_RESULT_OK ) {
                        // The two lists are parallel: purchase data i is checked against signature
                        // i.
                        ArrayList<String> data = owned.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
                        ArrayList<String> signatures = owned.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
                        for ( int i = 0; i < data.size(); i++ ) {
                            // Only purchases that Security.verifyPurchase accepts are added; the
                            // others are left out and logged when debug logging is on.
                            if ( Security.verifyPurchase( mSignatureBase64, data.get( i ), signatures.get( i ) ) ) {
                                inventory.addPurchase( new Purchase( data.get( i ) ) );
                            } else {
                                logDebug( "Purchase not verified: " + data.get( i ) );
                            }
                        }
                    }
                    // The result carries the service's response even when it is not OK; the
                    // inventory then stays empty.
                    result = new IabResult( response, "Inventory query" );
                } catch ( RemoteException e ) {
                    result = new IabResult( BILLING_RESPONSE_RESULT_ERROR, "Remote exception while querying" );
                } catch ( JSONException e ) {
                    // A JSONException while parsing a Purchase fails the whole query. The listener
                    // still gets the inventory, holding whatever was added before the failure.
                    result = new IabResult( BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data" );
                }
                // Copied to a final local so the posted Runnable can capture it.
                final IabResult finalResult = result;
                mHandler.post( new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished( finalResult, inventory );
                    }
                } );
            }
        }.start();
    }

    /**
     * Asks the billing service for the buy intent of the sku and starts it for a result, which
     * comes back through {@link #handleActivityResult}. A refusal goes to the listener.
     */
    public void launchPurchaseFlow( Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData ) {
        try {
            // extraData is passed through to the service with the buy request.
            Bundle buyIntentBundle = mService.getBuyIntent( API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData );
            int response = buyIntentBundle.getInt( RESPONSE_CODE );
            // A refusal, e.g. 7 for an item already owned, goes straight to the listener and no
            // flow is recorded.
            if ( response != BILLING_RESPONSE_RESULT_OK ) {
                listener.onIabPurchaseFinished( new IabResult( response, "Unable to buy " + sku ), null );
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable( "BUY_INTENT" );
            // Recorded before startIntentSenderForResult so the result can be matched even if it
            // arrives at once.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result comes back to act.onActivityResult under requestCode; the activity must
            // pass it to handleActivityResult.
            act.startIntentSenderForResult( pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
        } catch ( IntentSender.SendIntentException e ) {
            listener.onIabPurchaseFinished( new IabResult( BILLING_RESPONSE_RESULT_ERROR,
                    "Failed to send the buy intent" ), null );
        } catch ( RemoteException e ) {
            listener.onIabPurchaseFinished( new IabResult( BILLING_RESPONSE_RESULT_ERROR,
                    "Remote exception while starting the purchase" ), null );
        }
    }

    /**
     * Takes the result of the purchase flow.
     * @return true when the result belongs to the purchase flow, false to let the activity
     *         handle it
     */
    public boolean handleActivityResult( int requestCode, int resultCode, Intent data ) {
        // A different request code or no pending flow means the result is not the purchase flow's,
        // so the caller handles it.
        if ( requestCode != mRequestCode || mPurchaseListener == null ) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so a repeated result with the same code returns false.
        mPurchaseListener = null;
        if ( data == null ) {
            listener.onIabPurchaseFinished( new IabResult( BILLING_RESPONSE_RESULT_ERROR,
                    "No data in the purchase result" ), null );
            return true;
        }
        // A missing response code is read as OK, so then only resultCode and the signature check
        // decide.
        int response = data.getIntExtra( RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK );
        String purchaseData = data.getStringExtra( "INAPP_PURCHASE_DATA" );
        String signature = data.getStringExtra( "INAPP_DATA_SIGNATURE" );
        // A cancelled screen with no code is reported as USER_CANCELED: resultCode RESULT_CANCELED
        // with response 0 gives code 1, "Purchase not done (response: User canceled)". A non-OK
        // service code is passed on as it is.
        if ( resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK ) {
            listener.onIabPurchaseFinished( new IabResult( response == BILLING_RESPONSE_RESULT_OK
                    ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not done" ), null );
        } else if ( !Security.verifyPurchase( mSignatureBase64, purchaseData, signature ) ) {
            // Data whose signature does not verify is never turned into a Purchase.
            listener.onIabPurchaseFinished( new IabResult( BILLING_RESPONSE_RESULT_ERROR,
                    "Purchase signature verification failed" ), null );
        } else {
            try {
                // Parsing can still fail on data that verified; that case is reported as ERROR
                // with no purchase.
                listener.onIabPurchaseFinished( new IabResult( response, "Purchase successful" ),
                        new Purchase( purchaseData ) );
            } catch ( JSONException e ) {
                listener.onIabPurchaseFinished( new IabResult( BILLING_RESPONSE_RESULT_ERROR,
                        "Bad purchase data" ), null );
            }
        }
        // Every path past the request-code check returns true, having told the listener once.
        return true;
    }

    /**
     * Consumes a purchase off the UI thread, so that the pack can be bought again.
     */
    public void consumeAsync( final Purchase purchase, final OnConsumeFinishedListener listener ) {
        new Thread( "consume" ) {
            public void run() {
                int response;
                try {
                    // Consumes by the purchase's token. The listener gets the response code
                    // whatever it is, and a RemoteException becomes ERROR.
                    response = mService.consumePurchase( API_VERSION, mContext.getPackageName(),
                            purchase.getToken() );
                } catch ( RemoteException e ) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Built on the worker thread; only the listener call is posted to the UI thread.
                final IabResult result = new IabResult( response, "Consuming " + purchase.getSku() );
                mHandler.post( new Runnable() {
                    public void run() {
                        listener.onConsumeFinished( purchase, result );
                    }
                } );
            }
        }.start();
    }
}
