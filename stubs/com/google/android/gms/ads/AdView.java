// Stand-in for the Google ads SDK's AdView: no ad network can be reached here, so the banner is
// a plain grey placeholder of the ad's size that keeps its unit id.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private String adUnitId;
    private AdSize adSize;

    public AdView( Context context ) {
        super( context );
        setBackgroundColor( Color.LTGRAY );
    }

    public void setAdUnitId( String adUnitId ) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize( AdSize adSize ) {
        this.adSize = adSize;
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth( (int) ( adSize.getWidth() * density ) );
        setMinimumHeight( (int) ( adSize.getHeight() * density ) );
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Does nothing, unlike the SDK's AdView, which requests an ad and shows it.
     */
    public void loadAd( AdRequest adRequest ) {
    }
}
