/*
 * Drives the app by hand under Robolectric. Host prepares the device, launch opens MainActivity
 * and settles it, and each step from the steps property then acts on the top screen before the
 * output is printed. Printing walks the top window's views and reports the latest dialog and
 * toast. Every step is followed by two seconds of repeated settling, so that work finished on
 * other threads reaches the screen.
 */
package com.renrevex.solver3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: the app under Robolectric, its host, as on a device with a Google account
 * (-Daccount, player@gmail.com by default), the stand-in billing service and the backend stand-in.
 * It opens MainActivity from the launcher and prints the screen; then it takes the steps of
 * -Dsteps, separated by ";", and prints the screen after each:
 *   tap:TEXT   taps the view that shows TEXT
 *   menu:ID    picks the menu item of that id, e.g. menu:action_help_faq
 *   shot:FILE  takes a screenshot: the PNG FILE lands in the Screenshots folder
 *   back       leaves the top screen
 * An image toast is saved as target/toast.png. Left out of the test run: mvn test -Dtest=AppRun
 */
@RunWith( RobolectricTestRunner.class )
public class AppRun {

    @Rule
    public Host host = new Host();

    @Test
    public void run() throws Exception {
        // Added before launch, so the account is on the device when HelloActivity lists accounts.
        host.addAccount( System.getProperty( "account", "player@gmail.com" ) );
        // Creates the Screenshots folder up front; shot steps call it again for the target path.
        host.screenshots();
        host.launch();
        print( host );
        // An empty property splits to one empty step, which matches no branch and is skipped, so
        // the run only prints the first screen.
        for ( String step : System.getProperty( "steps", "" ).trim().split( "\\s*;\\s*" ) ) {
            // Takes the text after the first colon; a step without one, like back, keeps the whole
            // step, which no branch reads.
            String argument = step.substring( step.indexOf( ':' ) + 1 ).trim();
            if ( step.startsWith( "tap:" ) ) {
                host.viewWithText( argument ).performClick();
            } else if ( step.startsWith( "menu:" ) ) {
                // The id name is looked up in the app's resources; an unknown name gives id 0.
                MainActivity.instance.onOptionsItemSelected( new RoboMenuItem(
                        host.app.getResources().getIdentifier( argument, "id", host.app.getPackageName() ) ) );
            } else if ( step.startsWith( "shot:" ) ) {
                // The file is copied under a fresh name, Screenshot_ plus the current
                // milliseconds, so repeated shots get distinct names.
                Files.copy( Paths.get( argument ), host.screenshots().toPath().resolve( "Screenshot_"
                        + System.currentTimeMillis() + ".png" ) );
            } else if ( step.equals( "back" ) ) {
                // Only marks the top activity finishing; the next settle pops it and resumes the
                // one below.
                host.top().finish();
            } else {
                // Unknown steps are neither echoed nor followed by a print.
                continue;
            }
            System.out.println( "> " + step );
            // the app's answers come off the UI thread, the worker's within a tick
            for ( long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
                Thread.sleep( 50 );
                host.settle();
            }
            print( host );
        }
    }

    static void print( Host host ) throws Exception {
        System.out.println( "== screen: " + host.top().getClass().getSimpleName() );
        printTexts( host.top().getWindow().getDecorView() );
        // Only the most recent dialog is reported, and only while it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if ( dialog != null && dialog.isShowing() ) {
            System.out.println( "== dialog: " + shadowOf( dialog ).getTitle() + " / " + shadowOf( dialog ).getMessage() );
        }
        Toast toast = ShadowToast.getLatestToast();
        // A toast with a custom view is taken to hold an ImageView with id image whose drawable is
        // a bitmap; it is written as a PNG at quality 100.
        if ( toast != null && toast.getView() != null ) {
            Bitmap image = ( (BitmapDrawable) ( (ImageView) toast.getView().findViewById( R.id.image ) )
                    .getDrawable() ).getBitmap();
            try ( FileOutputStream out = new FileOutputStream( "target/toast.png" ) ) {
                image.compress( Bitmap.CompressFormat.PNG, 100, out );
            }
            System.out.println( "== toast: image, saved as target/toast.png" );
        } else if ( toast != null ) {
            // A plain text toast is printed as its text.
            System.out.println( "== toast: " + ShadowToast.getTextOfLatestToast() );
        }
    }

    static void printTexts( View view ) {
        // Hidden views and all their children are skipped.
        if ( view.getVisibility() != View.VISIBLE ) {
            return;
        }
        // Clickable texts are printed in brackets, e.g. a button showing Buy as [Buy].
        if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 ) {
            System.out.println( "  " + ( view.isClickable() ? "[" + ( (TextView) view ).getText() + "]"
                    : ( (TextView) view ).getText() ) );
        }
        for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ ) {
            printTexts( ( (ViewGroup) view ).getChildAt( i ) );
        }
    }
}
