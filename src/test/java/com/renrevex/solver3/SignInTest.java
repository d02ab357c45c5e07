/*
 * Robolectric tests of sign-in. With no saved token, the first launch opens HelloActivity, which
 * lists the device's Google accounts as child views of hello_accounts. Clicking an account is
 * expected to get a token through GoogleAuthUtil and bring MainActivity to the top. The token is
 * stored in the "MainActivity" preferences under PREFS_TOKEN and in the static
 * MainActivity.theToken. The other tests cover a device with no account, the main button pressed
 * while no token is held, and the reset menu item that clears the token.
 */
package com.renrevex.solver3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrevex.solver3.auth.HelloActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith( RobolectricTestRunner.class )
public class SignInTest {

    @Rule
    public Host host = new Host();

    @Test
    public void firstLaunchSignsInWithTheAccountPicked() throws Exception {
        // Added before launch so HelloActivity lists it as its first account view.
        host.addAccount( "player@gmail.com" );
        host.launch();
        HelloActivity hello = (HelloActivity) host.top();
        assertEquals( "FOREGROUND", hello.getIntent().getStringExtra( HelloActivity.TYPE_KEY ) );

        LinearLayout accounts = (LinearLayout) hello.findViewById( R.id.hello_accounts );
        assertEquals( "player@gmail.com", ( (TextView) accounts.getChildAt( 0 ) ).getText().toString() );
        accounts.getChildAt( 0 ).performClick();
        host.settleUntil( () -> host.top() instanceof MainActivity );

        String saved = host.app.getSharedPreferences( "MainActivity", Context.MODE_PRIVATE )
                .getString( MainActivity.PREFS_TOKEN, "" );
        assertFalse( saved.isEmpty() );
        assertEquals( saved, MainActivity.theToken );
    }

    @Test
    public void withNoGoogleAccountSignInSaysSoAndStays() throws Exception {
        // No addAccount here: the device holds no Google account.
        host.launch();
        HelloActivity hello = (HelloActivity) host.top();
        assertEquals( hello.getString( R.string.hello_no_account ),
                ( (TextView) hello.findViewById( R.id.hello_text ) ).getText().toString() );
        assertEquals( 0, ( (LinearLayout) hello.findViewById( R.id.hello_accounts ) ).getChildCount() );
        assertFalse( hello.isFinishing() );
    }

    @Test
    public void mainButtonWithoutTokenOpensSignIn() throws Exception {
        host.launch();
        // Closing HelloActivity leaves MainActivity on top with no token.
        host.top().finish();
        host.settle();
        MainActivity main = (MainActivity) host.top();

        main.findViewById( R.id.main_button ).performClick();
        host.settle();
        assertTrue( host.top() instanceof HelloActivity );
        // host.service stays null: the click opens sign-in instead of starting the service.
        assertNull( host.service );
    }

    @Test
    public void resetClearsTheTokenAndTheSavedSession() throws Exception {
        host.signedIn( "token-1" );
        MainActivity main = host.launch();
        assertEquals( "token-1", MainActivity.theToken );

        // Called directly with a fake menu item, so no options menu has to be inflated.
        main.onOptionsItemSelected( new RoboMenuItem( R.id.action_settings_reset ) );
        host.settleUntil( () -> MainActivity.theToken == null );
        assertFalse( host.app.getSharedPreferences( "MainActivity", Context.MODE_PRIVATE )
                .contains( MainActivity.PREFS_TOKEN ) );
    }
}
