/*
 * Lists the device's Google accounts as buttons. Tapping one fetches an OAuth token for SCOPE on a
 * background task. On success the token is handed to MainActivity and the screen closes. With no
 * accounts, or when the token call fails, the screen stays open and only shows a message in
 * helloText.
 */
package com.renrevex.solver3.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrevex.solver3.MainActivity;
import com.renrevex.solver3.R;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

/**
 * Signs the user in: offers the Google accounts on the device, gets a token for the one picked,
 * saves it and goes back to the main screen.
 */
public class HelloActivity extends Activity
{

    // The key of the extra that holds the Type name
    public static final String TYPE_KEY = "type";

    // How the sign-in was started: FOREGROUND when the user is there to pick an account
    public enum Type { FOREGROUND }

    // The scope the token is asked for
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";

    /**
     * Shared by onCreate and GetTokenTask.onPostExecute, which writes the error message into it.
     */
    private TextView helloText;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_hello );
        helloText = (TextView) findViewById( R.id.hello_text );

        // Only accounts of the Google account type are listed.
        Account[] accounts = AccountManager.get( this ).getAccountsByType(
                GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE );
        // With no account the method returns before any buttons are built, so the screen shows
        // only the message.
        if ( accounts.length == 0 ) {
            helloText.setText( R.string.hello_no_account );
            return;
        }

        LinearLayout accountsLayout = (LinearLayout) findViewById( R.id.hello_accounts );
        // account is final so the click listener can capture it; each button starts a token
        // request for its own account.
        for ( final Account account : accounts ) {
            Button button = new Button( this );
            button.setText( account.name );
            button.setOnClickListener( new View.OnClickListener() {
                public void onClick( View view ) {
                    new GetTokenTask().execute( account );
                }
            } );
            accountsLayout.addView( button );
        }
    }

    // gets the token with the google play api, off the UI thread
    private class GetTokenTask extends AsyncTask<Account, Void, String>
    {
        @Override
        protected String doInBackground( Account... accounts )
        {
            try
            {
                // getToken blocks, which is why it runs in doInBackground rather than on the UI
                // thread; only accounts[0] is used, the single account passed to execute.
                return GoogleAuthUtil.getToken( HelloActivity.this, accounts[0], SCOPE );
            }
            catch ( GoogleAuthException e )
            {
                e.printStackTrace();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
            // Either failure yields null, which onPostExecute turns into the error message.
            return null;
        }

        @Override
        protected void onPostExecute( String token )
        {
            // onPostExecute runs on the UI thread, so helloText can be touched here.
            if ( token == null ) {
                helloText.setText( R.string.hello_error );
                return;
            }
            // The token goes both to saveToken and to the static theToken, then finish() closes
            // this screen.
            MainActivity.saveToken( token );
            MainActivity.theToken = token;
            finish();
        }
    }
}
