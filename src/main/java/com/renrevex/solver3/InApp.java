/*
 * Runs in-app billing for five consumable move packs through a static IabHelper and static
 * listeners that every caller shares. onCreate builds the helper and starts asynchronous setup.
 * When setup succeeds it queries the inventory, and the inventory listener consumes an owned pack
 * that has not yet been consumed. Purchases started by pack1 to pack5 show the wait screen, and a
 * successful purchase is consumed at once. The consume listener then fetches fresh move counts
 * from the server with updateMoves, redraws the counts and hides the wait screen. Every listener
 * first checks whether mHelper is null and returns if it is, so disposing the helper stops any
 * callbacks still in flight.
 */
package com.renrevex.solver3;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.renrevex.solver3.util.IabHelper;
import com.renrevex.solver3.util.IabResult;
import com.renrevex.solver3.util.Inventory;
import com.renrevex.solver3.util.Purchase;
import com.renrevex.solver3.util.Security;

import java.util.Locale;

public class InApp
{
    // Debug tag, for logging
    public static final String TAG = "MainActivity";

    
    /**
     * Must be set before onCreate, setWaitScreen or alert runs; MainActivity.onCreate assigns it
     * before it calls InApp.onCreate.
     */
    static Activity activity;
    
    
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    
    
    // The helper object
    static IabHelper mHelper;
    
    
    
    // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs once the purchase result has been passed to mHelper. A successful purchase is
        // consumed right away, so the pack can be bought again, and consuming it triggers the move
        // refresh in mConsumeFinishedListener.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // The wait screen that pack1 to pack5 showed is hidden on each early return, because
            // no consume callback will follow to hide it.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }


            // These are separate ifs, but the five SKU strings differ, so at most one of them
            // matches. Each match goes to the same consume listener.
            if ( purchase.getSku().equals( SKU_PACK1 ) )
            {
                mHelper.consumeAsync( purchase, mConsumeFinishedListener );
            }
            if ( purchase.getSku().equals( SKU_PACK2 ) )
            {
                mHelper.consumeAsync( purchase, mConsumeFinishedListener );
            }
            if ( purchase.getSku().equals( SKU_PACK3 ) )
            {
                mHelper.consumeAsync( purchase, mConsumeFinishedListener );
            }
            if ( purchase.getSku().equals( SKU_PACK4 ) )
            {
                mHelper.consumeAsync( purchase, mConsumeFinishedListener );
            }
            if ( purchase.getSku().equals( SKU_PACK5 ) )
            {
                mHelper.consumeAsync( purchase, mConsumeFinishedListener );
            }
            
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
        // Runs after setup succeeds and picks up packs that are owned but not yet consumed.
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
                // Only an alert is shown on failure. The wait screen is left as it is, because
                // this query does not turn it on.
                complain("Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            
            
            // Check for package items and consume that are not consumed

            Purchase premiumPurchase = inventory.getPurchase(SKU_PACK1);
            // Checks pack1 to pack5 in order and consumes only the first owned pack, then returns.
            // For example, if pack2 and pack4 are both owned, only pack2 is consumed during this
            // query. The consume listener does not query again, and it calls updateUi and
            // setWaitScreen instead of this method.
            if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
                mHelper.consumeAsync( inventory.getPurchase( SKU_PACK1 ),
                        mConsumeFinishedListener );
                return;
            }
            
            premiumPurchase = inventory.getPurchase(SKU_PACK2);
            if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
                mHelper.consumeAsync( inventory.getPurchase( SKU_PACK2 ),
                        mConsumeFinishedListener );
                return;
            }
            
            premiumPurchase = inventory.getPurchase(SKU_PACK3);
            if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
                mHelper.consumeAsync( inventory.getPurchase( SKU_PACK3 ),
                        mConsumeFinishedListener );
                return;
            }
            
            premiumPurchase = inventory.getPurchase(SKU_PACK4);
            if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
                mHelper.consumeAsync( inventory.getPurchase( SKU_PACK4 ),
                        mConsumeFinishedListener );
                return;
            }
            
            premiumPurchase = inventory.getPurchase(SKU_PACK5);
            if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
                mHelper.consumeAsync( inventory.getPurchase( SKU_PACK5 ),
                        mConsumeFinishedListener );
                return;
            }
            
            // if reached there everything is consumed
            updateUi();
            // Reached only when none of the five packs are owned.
            setWaitScreen(false);
        }
    };

    // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
        // Called both for packs recovered from the inventory and for fresh purchases.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // updateMoves blocks the thread this callback runs on until the network thread
            // answers, and only then posts the new counts.
            if (result.isSuccess()) {
                // successfully consumed, so fetch the new move counts
                updateMoves();
            }
            else {
                complain("Error while consuming: " + result);
            }
            // Runs whether consumption succeeded or failed, so the counts are redrawn from
            // ScreenshotService and the wait screen is always hidden here.
            updateUi();
            setWaitScreen(false);
        }
    };

    
    
    
    
    /**
     * Needs activity already set; the helper is built with it as context.
     */
    public static void onCreate()
    {
        String base64EncodedPublicKey = "remote";                
        
        
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper( activity, base64EncodedPublicKey );

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging( true );

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A failed setup only shows an alert. MainActivity's pack buttons check
                // mHelper.mSetupDone before they call pack1 to pack5.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync( mGotInventoryListener );
            }
        });

        
        
    }
    
    
    
    
    /**
     * This method fetches the daily moves, max daily moves
     * and extra moves from the server, waiting for the answer,
     * and then updates the UI.
     */
    public static void updateMoves() {
        // Blocks on join until the server answers, so it should not run on the UI thread.
        // MainActivity.onResume calls it from a thread of its own.
        String theToken = MainActivity.theToken;
        // before sending the request with data,
        // first check if we have a valid token
        if ( theToken != null && !theToken.equals( "" ) ) {
            // The request holds two byte arrays: element 0 is the token and element 1 is the
            // default locale string, such as en_US. Both are encoded with the platform's default
            // charset.
            final byte[][] byteArrays = new byte[2][];
            byteArrays[0] = theToken.getBytes();
            byteArrays[1] = Locale.getDefault().toString().getBytes();

            // Both fields are set before start, and the answer is read after join. start and join
            // order these accesses between the two threads, so each side sees the other's writes.
            Security.NetworkThread thread = new Security.NetworkThread();
            thread.byteArrays = byteArrays;
            thread.start();

            // make sure it's finished 
            try {
                thread.join();
            } catch ( InterruptedException e ) {
                // After an interrupt the answer is still read, and it may be null; the null check
                // below handles that case.
                e.printStackTrace();
            }

            // The expected reply is a status in element 0 and, when the status is OK, a string of
            // the form "daily,max,extra" in element 1.
            String[] answer = thread.answer;

            // if the answer doesn't have at least 1 element
            // simply don't update the moves
            if ( answer == null || answer.length < 1
                    || answer[0] == null ) {
                return;
            }

            // OK
            if ( answer[0].equals( "OK" ) ) {
                // Example: the string "3,5,10" splits into three parts, giving 3 daily moves, 5
                // max daily moves and 10 extra moves. A string with any other number of parts,
                // such as "3,5", or any status other than OK leaves the counts unchanged.
                if ( answer.length >= 2 && answer[1] != null ) {
                    // daily moves,max daily moves,extra moves
                    String message = answer[1];
                    String[] splitMessage = message.split( "," );
                    int theDailyMoves = 0;
                    int theMaxDailyMoves = 0;
                    int theExtraMoves = 0;
                    if ( splitMessage.length == 3 ) {
                        try {
                            // All three values are parsed before any field is assigned. So a bad
                            // part, as in "3,x,10", throws before any update and leaves all three
                            // counts as they were.
                            theDailyMoves = Integer
                                    .parseInt( splitMessage[0] );
                            theMaxDailyMoves = Integer
                                    .parseInt( splitMessage[1] );
                            theExtraMoves = Integer
                                    .parseInt( splitMessage[2] );
                            
                            // update the daily moves, max daily moves and extra moves
                            ScreenshotService.dailyMoves = theDailyMoves;
                            ScreenshotService.maxDailyMoves = theMaxDailyMoves;
                            ScreenshotService.extraMoves = theExtraMoves;
                            
                            // This code runs off the UI thread, so the Runnable
                            // ScreenshotService.updateMoves is posted to the UI thread.
                            // MainActivity.instance must not be null at this point.
                            MainActivity.instance.runOnUiThread( ScreenshotService.updateMoves );
                            
                        } catch ( Exception e ) {
                            // parsing failed, keep the current moves
                        }
                        
                    }
                } else {
                    // don't update the moves
                    return;
                }

            }

        } else {
            // in this case don't update the moves
            return;
        }

    }
    
    
    
    /**
     * Update the value fields according to the current value of variables
     * dailyMoves, maxDailyMoves, extraMoves
     */
    public static void updateUi() {
        // Runs the Runnable directly on the calling thread, unlike updateMoves, which posts it to
        // the UI thread.
        ScreenshotService.updateMoves.run();
    }
    

    // shows or hides the wait screen in place of the main screen
    static void setWaitScreen(boolean set) {
        // The two views are switched in opposite directions, so exactly one is visible. Both IDs
        // must exist in the activity's current layout.
        activity.findViewById( R.id.screen_main ).setVisibility( set ? View.GONE : View.VISIBLE );
        activity.findViewById( R.id.screen_wait ).setVisibility( set ? View.VISIBLE : View.GONE );
    }
    
    /**
     * Adds a prefix to the billing error and shows it as a dialog on activity.
     */
    static void complain(String message) {
        alert("Error: " + message);
    }    
    
    /**
     * The dialog has a single OK button with a null listener, so pressing it just closes the
     * dialog.
     */
    static void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }
    
    
    
    
    
    /**
     * Verifies the developer payload of a purchase.
     * The payload is not checked; every purchase is accepted.
     */
    static boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }
    
    
    
    
    // BUTTON OnClick for Pack1:
    public static void pack1(View view) {
        // The wait screen is shown before the flow starts and hidden by the purchase or consume
        // listener. MainActivity.pack1 checks mHelper and mSetupDone before it calls this method.
        setWaitScreen(true);
        String payload = "";
        mHelper.launchPurchaseFlow( activity, InApp.SKU_PACK1, RC_REQUEST, 
            mPurchaseFinishedListener, payload );
    }

    // BUTTON OnClick for Pack2:
    public static void pack2(View view) {
        // Same as pack1 but for SKU_PACK2; the same purchase listener handles the result.
        setWaitScreen(true);
        String payload = "";
        mHelper.launchPurchaseFlow( activity, InApp.SKU_PACK2, RC_REQUEST, 
            mPurchaseFinishedListener, payload );
    }

    // BUTTON OnClick for Pack3:
    public static void pack3(View view) {
        // Same as pack1 but for SKU_PACK3.
        setWaitScreen(true);
        String payload = "";
        mHelper.launchPurchaseFlow( activity, InApp.SKU_PACK3, RC_REQUEST, 
            mPurchaseFinishedListener, payload );
    }                    
    
    // BUTTON OnClick for Pack4:
    public static void pack4(View view) {
        // Same as pack1 but for SKU_PACK4.
        setWaitScreen(true);
        String payload = "";
        mHelper.launchPurchaseFlow( activity, InApp.SKU_PACK4, RC_REQUEST, 
            mPurchaseFinishedListener, payload );
    }

    // BUTTON OnClick for Pack5:
    public static void pack5(View view) {
        // Same as pack1 but for SKU_PACK5.
        setWaitScreen(true);
        String payload = "";
        mHelper.launchPurchaseFlow( activity, InApp.SKU_PACK5, RC_REQUEST, 
            mPurchaseFinishedListener, payload );
    }    
    
    
    

    
    

    
    
    // These are the IDs of the in-app item and its variations
    static final String SKU_PACK1 = "pack1";
    /**
     * These IDs are sent to launchPurchaseFlow and compared with getSku on the purchases that come
     * back. They must equal the product IDs set up for the app in the store.
     */
    static final String SKU_PACK2 = "pack2";
    static final String SKU_PACK3 = "pack3";
    static final String SKU_PACK4 = "pack4";
    static final String SKU_PACK5 = "pack5";
    
    
    
    
    
    
}
