// Stand-in for the Google ads SDK's InterstitialAd: no ad network can be reached here, so a load
// reports "loaded" at once and show() displays nothing; both are logged under the tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "Ads";

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd( Context context ) {
    }

    public void setAdUnitId( String adUnitId ) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener( AdListener adListener ) {
        this.adListener = adListener;
    }

    public void loadAd( AdRequest adRequest ) {
        Log.i( TAG, "interstitial " + adUnitId + " loaded" );
        if ( adListener != null ) {
            // Called at once on the caller's thread; the SDK loads in the background and may
            // report onAdFailedToLoad instead.
            adListener.onAdLoaded();
        }
    }

    public void show() {
        Log.i( TAG, "interstitial " + adUnitId + " shown" );
    }
}
