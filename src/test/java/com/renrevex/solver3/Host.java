package com.renrevex.solver3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import server.BackendServer;

/**
 * The host's part of a device, for the start and the tests: the backend stand-in on this
 * machine, a Google account, the stand-in billing service, the Screenshots folder, and the
 * activities and the service that the app asks for, started and stopped as Android would.
 */
public class Host extends ExternalResource {

    Application app;
    /**
     * Most recent activity first; top() peeks it, settle pushes started screens and pops finished
     * ones.
     */
    final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<ActivityController<? extends Activity>>();
    /**
     * Created on the first start of ScreenshotService and reused for later starts until
     * stopService.
     */
    ServiceController<ScreenshotService> service;
    BackendServer backend;
    StandInBillingService billing;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static token is cleared so a token from an earlier test does not carry over.
        MainActivity.theToken = null;
        backend = new BackendServer( BackendServer.DAILY_MOVES );
        // the device trusts the stand-in's certificate, as it would the real servers'
        SSLContext.setDefault( BackendServer.sslContext() );
        billing = new StandInBillingService( app );
        shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( billingIntent(),
                new ComponentName( "com.android.vending", "InAppBillingService" ), billing );
    }

    static Intent billingIntent() {
        // Must match IabHelper's bind intent, both action and package, for the redirect to apply.
        return new Intent( "com.android.vending.billing.InAppBillingService.BIND" )
                .setPackage( "com.android.vending" );
    }

    void addAccount( String name ) {
        shadowOf( AccountManager.get( app ) ).addAccount( new Account( name, "com.google" ) );
    }

    /** A token saved by an earlier sign-in. */
    void signedIn( String token ) {
        // commit writes synchronously, so the token is stored before start is called.
        app.getSharedPreferences( "MainActivity", Context.MODE_PRIVATE ).edit()
                .putString( MainActivity.PREFS_TOKEN, token ).commit();
    }

    File screenshots() {
        File dir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ),
                "Screenshots" );
        dir.mkdirs();
        return dir;
    }

    /** Opens the app from the launcher, before the host answers what it asks for. */
    MainActivity start() {
        // setup runs create, start and resume; nothing the app posts or starts is handled yet.
        activities.push( Robolectric.buildActivity( MainActivity.class,
                new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ) ).setup() );
        return MainActivity.instance;
    }

    MainActivity launch() {
        start();
        settle();
        return MainActivity.instance;
    }

    /** The view on the top screen that shows the text, or null. */
    View viewWithText( String text ) {
        return find( top().getWindow().getDecorView(), text );
    }

    private static View find( View view, String text ) {
        // Matches the whole text exactly, depth first; the first match in child order wins.
        if ( view instanceof TextView && text.equals( ( (TextView) view ).getText().toString() ) ) {
            return view;
        }
        for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ ) {
            View found = find( ( (ViewGroup) view ).getChildAt( i ), text );
            if ( found != null ) {
                return found;
            }
        }
        return null;
    }

    Activity top() {
        return activities.peek().get();
    }

    /** Runs what is posted and answers each start and stop the app asked for, until none is left. */
    @SuppressWarnings( "unchecked" )
    void settle() {
        // Repeats until a pass neither starts nor finishes a screen nor starts or stops a service.
        for ( boolean changed = true; changed; ) {
            shadowOf( Looper.getMainLooper() ).idle();
            Intent started = shadowOf( app ).getNextStartedActivity();
            changed = started != null;
            // A started intent with a component is a new screen: the current top is paused and
            // stopped, and the new one is pushed fully set up.
            if ( started != null && started.getComponent() != null ) {
                activities.peek().pause().stop();
                activities.push( Robolectric.buildActivity( classOf( started ), started ).setup() );
            } else if ( started != null ) {
                // A started intent without a component is answered as the store's purchase screen.
                purchaseScreen( started );
            } else if ( top().isFinishing() && activities.size() > 1 ) {
                // The bottom activity is never popped, so finishing the last screen leaves it on
                // the stack.
                changed = true;
                // Popping destroys the finished screen and brings the one below back through
                // restart and resume.
                activities.pop().pause().stop().destroy();
                activities.peek().restart().resume();
            }
            Intent service = shadowOf( app ).getNextStartedService();
            // Only ScreenshotService starts are honoured; other service intents are taken off the
            // queue and ignored.
            if ( isScreenshotService( service ) ) {
                if ( this.service == null ) {
                    this.service = Robolectric.buildService( ScreenshotService.class, service ).create();
                }
                // startCommand runs onStartCommand with flags 0 and start id 1.
                this.service.startCommand( 0, 1 );
                // the worker watches the folder, or ends when it finds none
                while ( ScreenshotService.thread != null && ScreenshotService.thread.isAlive()
                        && !ShadowCloseWriteFileObserver.watching ) {
                    Thread.yield();
                }
            }
            Intent stopped = shadowOf( app ).getNextStoppedService();
            if ( isScreenshotService( stopped ) ) {
                stopService();
            }
            // Here service is the local intent, so any service start or stop, matched or not,
            // counts as a change and forces another pass.
            changed |= service != null || stopped != null;
        }
    }

    /** The store's purchase screen: the user goes through with it. */
    private void purchaseScreen( Intent purchase ) {
        // The result is sent with the request code the app used and RESULT_OK, with the started
        // intent itself as data, so its extras form the purchase result.
        ShadowActivity.IntentSenderRequest request = shadowOf( top() ).getLastIntentSenderRequest();
        ( (MainActivity) top() ).onActivityResult( request.requestCode, Activity.RESULT_OK, purchase );
    }

    private boolean isScreenshotService( Intent intent ) {
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals( ScreenshotService.class.getName() );
    }

    @SuppressWarnings( "rawtypes" )
    private static Class classOf( Intent intent ) {
        try {
            // The activity class is loaded by name from the intent's component; an unknown name
            // fails with IllegalStateException.
            return Class.forName( intent.getComponent().getClassName() );
        } catch ( ClassNotFoundException e ) {
            throw new IllegalStateException( e );
        }
    }

    /** Settles until the condition holds, for at most ten seconds. */
    void settleUntil( BooleanSupplier condition ) throws InterruptedException {
        // Settles every 20 ms until the condition holds or ten seconds pass, then asserts it, so a
        // timeout fails the test.
        long end = System.currentTimeMillis() + 10000;
        while ( !condition.getAsBoolean() && System.currentTimeMillis() < end ) {
            Thread.sleep( 20 );
            settle();
        }
        assertTrue( condition.getAsBoolean() );
    }

    /** Stops the service's worker, which outlives a test otherwise. */
    void stopService() {
        if ( service != null ) {
            // destroy runs the service's onDestroy; clearing the field lets a later start build a
            // new one.
            service.destroy();
            service = null;
        }
    }

    @Override
    protected void after() {
        // The service is stopped first, then the backend is closed; a close failure is rethrown
        // unchecked because after cannot throw checked exceptions.
        stopService();
        try {
            backend.close();
        } catch ( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }
}
