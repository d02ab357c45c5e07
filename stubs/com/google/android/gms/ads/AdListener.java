// Stand-in for the Google ads SDK's AdListener: no ad network can be reached here.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * The SDK's AdListener also has onAdFailedToLoad and onAdClosed, which this stub lacks.
     */
    public void onAdLoaded() {
    }
}
