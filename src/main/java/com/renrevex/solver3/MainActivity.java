/*
 * Main screen that ties together the sign-in token, ScreenshotService, in-app billing and ads.
 * onCreate stores the activity in the static instance and in InApp.activity, then restores the
 * saved token or opens HelloActivity, and finally starts billing setup. onStart launches the
 * service when a token exists and the service thread is not running, and the main button switches
 * the service on and off. The running state is always read from ScreenshotService.thread. The
 * static theToken and instance are shared with InApp and ClearTokenTask. onResume fetches the move
 * counts on a background thread while the extra-moves view still reads "-1". The options menu
 * clears the token or opens the help screens.
 */
package com.renrevex.solver3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrevex.solver3.auth.HelloActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;

import java.io.IOException;

public class MainActivity extends ActionBarActivity
{

    /*****
     * INTERSTITIAL Declare an interstitial ad
     */
    private InterstitialAd interstitial;

    
    
    /**
     * Set true whenever this activity starts the service, and false when sendMessage stops it.
     */
    public boolean serviceStarted = false;
    
    /**
     * Click handler for the main button. If there is no token, it opens HelloActivity in
     * FOREGROUND mode and leaves the service untouched.
     */
    public void sendMessage( View view ) {
        
        // only if theToken is not null
        if ( MainActivity.theToken != null ) {
            Intent intent = new Intent( this, ScreenshotService.class );
            
            String mainButtonString = "";
            Drawable drawable = null;
            Button mainButton = (Button) findViewById( R.id.main_button );
            
            // A non-null thread counts as running, so the click stops the service and turns the
            // button red with the stopped text. A null thread counts as stopped, so the service is
            // started and the button turns green.
            if ( ScreenshotService.thread != null ) {
                // was true
                // now false
                serviceStarted = false;
                stopService( intent );

                mainButtonString = getResources().getString( R.string.button_service_stopped );
                drawable = getResources().getDrawable( R.drawable.button_red );

            } else {
                // was false
                // now true
                serviceStarted = true;
                startService( intent );

                mainButtonString = getResources().getString( R.string.button_service_running );
                drawable = getResources().getDrawable( R.drawable.button_green );

                /*****
                 * INTERSTITIAL
                 */
                AdRequest adRequest = new AdRequest.Builder().build();
                // Each start also reloads the interstitial. The listener set in onCreate shows the
                // ad as soon as it has loaded.
                interstitial.loadAd( adRequest );

            }
            mainButton.setText( mainButtonString );
            mainButton.setBackgroundDrawable( drawable );
        } else {
            // no token yet
            // redirect the user to log in
            Intent intent = new Intent( this, HelloActivity.class );
            // The mode is passed under TYPE_KEY as the name string of the enum constant, not as
            // the enum itself.
            String typeName = HelloActivity.Type.FOREGROUND.name();
            intent.putExtra( HelloActivity.TYPE_KEY, typeName );
            startActivity( intent );
        }
    }
    
    /**
     * Shown by the pack buttons while billing is unavailable. Its button listener is empty, so
     * pressing it only closes the dialog.
     */
    void showNoBillingAlert(){
        new AlertDialog.Builder( this )
        .setTitle( R.string.inapp_error_title )
        .setMessage( R.string.inapp_error_body )
        .setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
            }
        } )
        .setIcon( android.R.drawable.ic_dialog_alert )
        .show();
        return;
    }
    
    
    /**
     * BUTTON with informative info about what is this pack1 in-app purchase button
     * @param view
     */
    public void pack1( View view ) {
        // Blocks purchases until InApp.onCreate has built mHelper and its asynchronous setup has
        // finished; otherwise an explanatory alert is shown.
        if ( InApp.mHelper != null && InApp.mHelper.mSetupDone ) {
            InApp.pack1( view );
        } else {
            showNoBillingAlert();
        }
    }
    
    /**
     * BUTTON with informative info about what is this pack2 in-app purchase button
     * @param view
     */
    public void pack2( View view ) {
        if ( InApp.mHelper != null && InApp.mHelper.mSetupDone ) {
            InApp.pack2( view );
        } else {
            showNoBillingAlert();
        }
    }
    
    /**
     * BUTTON with informative info about what is this pack3 in-app purchase button
     * @param view
     */
    public void pack3( View view ) {
        if ( InApp.mHelper != null && InApp.mHelper.mSetupDone ) {
            InApp.pack3( view );
        } else {
            showNoBillingAlert();
        }
    }
    
    /**
     * BUTTON with informative info about what is this pack4 in-app purchase button
     * @param view
     */
    public void pack4( View view ) {
        if ( InApp.mHelper != null && InApp.mHelper.mSetupDone ) {
            InApp.pack4( view );
        } else {
            showNoBillingAlert();
        }
    }
    
    /**
     * BUTTON with informative info about what is this pack5 in-app purchase button
     * @param view
     */
    public void pack5( View view ) {
        if ( InApp.mHelper != null && InApp.mHelper.mSetupDone ) {
            InApp.pack5( view );
        } else {
            showNoBillingAlert();
        }
    }    
    
    /**
     * Called when 'Reset' option is clicked from Settings in the options
     * menu.
     * @param item the item that was selected
     * @return true if the callback was processed, false otherwise
     */
    public boolean actionSettingsReset( MenuItem item ) {
        // The token is cleared with GoogleAuthUtil in the background, because that call does
        // blocking I/O. The saved preference is removed right away on this thread, so the stored
        // token is gone before the task sets theToken to null.
        ClearTokenTask clearTokenTask = new ClearTokenTask();
        clearTokenTask.execute();

        // get the shared preference
        SharedPreferences savedSession = instance.getPreferences( Context.MODE_PRIVATE );
        SharedPreferences.Editor ed = savedSession.edit();
        // token: session
        ed.remove( PREFS_TOKEN );
        // commit writes synchronously. Its boolean result is not checked.
        ed.commit();
        return true;
    }


    /**
     * Called when 'How to Use' option is clicked from Help in the options
     * menu.
     * @param item the item that was selected
     * @return true if the callback was processed, false otherwise
     */
    public boolean actionHelpHow( MenuItem item ) {
        Intent intent = new Intent( this, HelpHowActivity.class );
        startActivity( intent );
        return true;
    }


    /**
     * Called when 'FAQ' option is clicked from Help in the options
     * menu.
     * @param item the item that was selected
     * @return true if the callback was processed, false otherwise
     */
    public boolean actionHelpFaq( MenuItem item ) {
        Intent intent = new Intent( this, HelpFaqActivity.class );
        startActivity( intent );
        return true;
    }


    /**
     * Called when 'About' option is clicked from Help in the options
     * menu.
     * @param item the item that was selected
     * @return true if the callback was processed, false otherwise
     */
    public boolean actionHelpAbout( MenuItem item ) {
        Intent intent = new Intent( this, HelpAboutActivity.class );
        startActivity( intent );
        return true;
    }

    // clears the token with the google play api
    private class ClearTokenTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground( Void... params )
        {
            try
            {
                // Uses the static instance as context and whatever theToken holds when the task
                // runs. Errors are only printed, and theToken is set to null afterwards in every
                // case.
                GoogleAuthUtil.clearToken( instance, theToken );
            }
            catch ( GooglePlayServicesAvailabilityException e )
            {
                e.printStackTrace();
            }
            catch ( GoogleAuthException e )
            {
                e.printStackTrace();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }

            // even in case of an exception still set the token to null
            theToken = null;
            return null;
        }

    }



    // The Header key for the token in the shared preferences
    public static final String PREFS_TOKEN = "session";
    // Debug tag, for logging
    public static final String TAG = "MainActivity";
    // The current activity
    public static MainActivity instance;

    // The token
    public static String theToken;


    public static final boolean debug = false;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );
        // The fragment is added only on the first creation. On re-creation the FragmentManager
        // restores it, and adding it again would create a second copy.
        if ( savedInstanceState == null ) {
            getSupportFragmentManager().beginTransaction()
                    .add( R.id.container, new PlaceholderFragment() )
                    .commit();
        }

        // Must be set before the getPreferences call below and before InApp.onCreate at the end,
        // which builds IabHelper with InApp.activity.
        instance = this;
        // InApp uses this activity for its dialogs and views
        InApp.activity = this;

        // interstitial begins
        // Create the interstitial
        interstitial = new InterstitialAd( instance );
        interstitial.setAdUnitId( getResources().getString( R.string.ad_unit_main_interstitial_id ) );

        // Create ad request
        AdRequest adRequest = new AdRequest.Builder().build();

        // show the interstitial as soon as it is loaded
        interstitial.setAdListener( new AdListener() {
            
            public void onAdLoaded() {
                
                interstitial.show();
            }
            
        });
        
        // The same interstitial object is loaded again by sendMessage and onResume. Every load
        // that completes is shown by the listener above.
        interstitial.loadAd( adRequest );
        // interstitial ends
                
        
        String token = instance.getPreferences( Context.MODE_PRIVATE )
                .getString( PREFS_TOKEN, "" );
        
        // check if there is a token
        // if not start hello activity
        if ( token == null || token.equals( "" ) ) {
            // getString returns "" when the key is missing, so a missing token and an empty one
            // are both treated as no token. With theToken null, onStart will not start the
            // service.
            theToken = null;
            
            Intent intent = new Intent( this, HelloActivity.class );
            String typeName = HelloActivity.Type.FOREGROUND.name();
            intent.putExtra( HelloActivity.TYPE_KEY, typeName );
            startActivity( intent );
        } else {
            // Restores the token that saveToken stored in the preferences.
            theToken = token;
        }
        
        // InApp
        InApp.onCreate();
    }
    
    
    @Override
    protected void onStart() {
        // The service is started only when a token exists and ScreenshotService.thread is null,
        // and the alert appears only in that case. If the service is already running, the button
        // keeps the state that PlaceholderFragment gave it.
        super.onStart();
        
        // if the token is not null then ONLY
        // proceed with launching the service
        if ( theToken != null ) {
            
            // service: start the service if it hasn't been started already
            // and set the text and color on the button
            // get the UI components
            String mainButtonString = "";
            Drawable drawable = null;

            Intent intent = new Intent( this, ScreenshotService.class );
            Button mainButton = (Button) findViewById( R.id.main_button );
            
            if ( ScreenshotService.thread == null ) {

                serviceStarted = true;
                startService( intent );
                
                // finally update the UI
                mainButtonString = getResources().getString( R.string.button_service_running );
                drawable = getResources().getDrawable( R.drawable.button_green );
                mainButton.setText( mainButtonString );
                mainButton.setBackgroundDrawable( drawable );

                // alert that the service is running
                new AlertDialog.Builder( this )
                .setTitle( R.string.service_running_title )
                .setMessage( R.string.service_running_body )
                .setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                    }
                } )
                .setIcon( android.R.drawable.ic_dialog_alert )
                .show();

            }
            
        }

        // Reset to 0 on every start, whether or not the service was launched just now.
        ScreenshotService.lastDisplayedI = 0;

    }


    /**
     * If mHelper is null, the result is neither given to the helper nor passed to super, so it is
     * dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Pass on the activity result to the helper for handling
        if ( InApp.mHelper != null && !InApp.mHelper.handleActivityResult( requestCode, resultCode, data ) ) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    /**
     * Saves the token in the shared preferences.
     * @param token
     */
    public static void saveToken( String token ) {
        // Does nothing while instance is null. It only writes the preference and does not set
        // theToken. getPreferences is private to this activity class, so onCreate reads the value
        // back from the same place.
        if ( instance != null ) {
            SharedPreferences savedSession = instance.getPreferences( Context.MODE_PRIVATE );
            SharedPreferences.Editor ed = savedSession.edit();
            // token: session
            ed.putString( PREFS_TOKEN, token );
            ed.commit();
        }
        
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.main, menu );
        return true;
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Handle item selection
        switch ( item.getItemId() ) {

        // Each handler returns true to mark the item as handled. Unknown IDs fall through to
        // super.
        case R.id.action_settings_reset:
            return actionSettingsReset( item );

        case R.id.action_help_how:
            return actionHelpHow( item );

        case R.id.action_help_faq:
            return actionHelpFaq( item );

        case R.id.action_help_about:
            return actionHelpAbout( item );

        default:
            return super.onOptionsItemSelected( item );
        }
    }
    
    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        // Runs on every focus change. By then the layout has been measured, so getWidth and
        // getHeight return real sizes.
        super.onWindowFocusChanged( hasFocus );

        // check what are the dpi of the device
        // for deciding which ad banner to show
        // These are the requirements:
        // >= 320x50        banner
        // >= 300x250       medium rectangle
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // main button last version
        Button mainButton = (Button) findViewById( R.id.main_button );
        int mainButtonPxWidth = mainButton.getWidth();
        int mainButtonPxHeight = mainButton.getHeight();
        // Converts px to dp and rounds to the nearest whole number. Example: 601 px at density 1.5
        // gives 400.67, plus 0.5 gives 401.17, truncated to 401.
        int mainButtonDpWidth = (int) ( mainButtonPxWidth / displayMetrics.density + 0.5 );
        int mainButtonDpHeight = (int) ( mainButtonPxHeight / displayMetrics.density + 0.5 );

        // inner layout
        LinearLayout adLayout = (LinearLayout) findViewById( R.id.adLayout );
        // the ad is added on the first focus only, not again on each change
        if ( adLayout.getChildCount() > 0 ) {
            // Having a child serves as the marker that the ad was already added. This keeps later
            // focus changes from stacking more AdViews.
            return;
        }
        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        
        AdView adView = new AdView( this );

        int adLayoutPxWidth = adLayout.getWidth();
        int adLayoutPxHeight = adLayout.getHeight();
        int adLayoutDpWidth = (int) ( adLayoutPxWidth / displayMetrics.density + 0.5 );
        int adLayoutDpHeight = (int) ( adLayoutPxHeight / displayMetrics.density + 0.5 );


        // use the medium rectangle only if the layout is at least 300x250 dp
        if ( adLayoutDpWidth >= 300 && adLayoutDpHeight >= 250 ) {
            // Example at density 2.0: a 720x600 px layout is 360x300 dp and gets the medium
            // rectangle, while a 720x400 px layout is 360x200 dp and gets the banner.
            adView.setAdUnitId( getResources().getString( R.string.ad_unit_top_rectangle_id ) );
            adView.setAdSize( AdSize.MEDIUM_RECTANGLE );
        } else {
            adView.setAdUnitId( getResources().getString( R.string.ad_unit_top_banner_id ) );
            adView.setAdSize( AdSize.BANNER );
        }
        // The ad fills the layout's width, and its height wraps the ad size chosen above.
        adLayout.addView( adView, adParams );

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adView.loadAd( adRequestBuilder.build() );

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // fetch the daily moves from the server when they are not known yet
        
        if ( theToken != null ) {
            TextView extraMovesTextView = (TextView) instance.findViewById( 
                R.id.status_textview_value2 );
            String extraMovesString = extraMovesTextView.getText().toString();

            // The fetch runs only while the extra-moves view still reads "-1". Once the view shows
            // any other text, later resumes skip the fetch.
            if ( extraMovesString.equals( "-1" ) ) {
                
                // fetch the moves on a thread of its own, not on the UI thread
                new Thread() {
                    // InApp.updateMoves waits on a network thread, so calling it here keeps the UI
                    // thread free.
                    public void run() {
                        InApp.updateMoves();
                    }
                }.start();

                /*****
                 * INTERSTITIAL
                 */
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd( adRequest );
                
            }
            
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView( LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState ) {
            View rootView = inflater.inflate( R.layout.fragment_main,
                    container, false );


            // The button's text and color reflect ScreenshotService.thread at the moment the view
            // is created.
            Button mainButton = (Button) rootView.findViewById( R.id.main_button );
            // check if the service has been started or not
                // depending on that set the text and color on the button
                if ( ScreenshotService.thread == null ) {
                    // the service is not running
                    String mainButtonString = getResources().getString( R.string.button_service_stopped );

                    Drawable drawable = getResources().getDrawable( R.drawable.button_red );

                    mainButton.setText( mainButtonString );
                    mainButton.setBackgroundDrawable( drawable );
                } else {
                    // the service is running
                    String mainButtonString = getResources().getString( R.string.button_service_running );

                    Drawable drawable = getResources().getDrawable( R.drawable.button_green );
                    mainButton.setText( mainButtonString );
                    mainButton.setBackgroundDrawable( drawable );
                }            
            
            // compute the dimensions in px and dp
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            
            // The view has not been laid out when onCreateView runs, so these sizes are 0 here.
            // onWindowFocusChanged measures after layout.
            int mainButtonPxWidth = mainButton.getWidth();
            int mainButtonPxHeight = mainButton.getHeight();
            
            int rootViewPxWidth = rootView.getWidth();
            int rootViewPxHeight = rootView.getHeight();
            
            // in dp
            int mainButtonDpWidth = (int) ( mainButtonPxWidth / displayMetrics.density + 0.5 );
            int mainButtonDpHeight = (int) ( mainButtonPxHeight / displayMetrics.density + 0.5 );
            
            int rootViewDpWidth = (int) ( rootViewPxWidth / displayMetrics.density + 0.5 );
            int rootViewDpHeight = (int) ( rootViewPxHeight / displayMetrics.density + 0.5 );

            // It was inflated with attachToRoot set to false, because the FragmentManager attaches
            // the returned view to the container itself.
            return rootView;
        }

    }

}
