/*
 * Runs MainActivity through Host to check three things. Each help menu item opens its own screen.
 * The interstitial is logged as loaded before it is shown. The ad area receives a banner or a
 * medium rectangle according to its size in dp.
 */
package com.renrevex.solver3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class HelpAndAdsTest {

    @Rule
    public Host host = new Host();

    @Test
    public void eachHelpItemOpensItsScreen() throws Exception {
        MainActivity main = host.launch();
        // Each row pairs a menu id with a text its help screen must show; screens holds the
        // matching activity class at the same index.
        int[][] items = { { R.id.action_help_how, R.string.help_how_text },
                { R.id.action_help_faq, R.string.help_faq_text },
                { R.id.action_help_about, R.string.help_about_text } };
        Class<?>[] screens = { HelpHowActivity.class, HelpFaqActivity.class, HelpAboutActivity.class };
        for ( int i = 0; i < items.length; i++ ) {
            main.onOptionsItemSelected( new RoboMenuItem( items[i][0] ) );
            // Settling turns the started intent into the new top activity.
            host.settle();
            Activity help = host.top();
            assertSame( screens[i], help.getClass() );
            assertNotNull( host.viewWithText( main.getString( items[i][1] ) ) );
            // Finishing and settling again pops back to MainActivity before the next item.
            help.finish();
            host.settle();
        }
    }

    @Test
    public void interstitialIsRequestedAndShownOnceLoaded() throws Exception {
        host.launch();
        // The Ads log entries are read in order, so loading must be logged before showing.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag( "Ads" );
        assertEquals( "interstitial main-interstitial loaded", logs.get( 0 ).msg );
        assertEquals( "interstitial main-interstitial shown", logs.get( 1 ).msg );
    }

    @Test
    public void adAreaGetsOneBannerOrMediumRectangleWhereThatFits() throws Exception {
        MainActivity main = host.launch();
        LinearLayout adLayout = (LinearLayout) main.findViewById( R.id.adLayout );
        // Sizes are given in dp and converted with the screen density, e.g. 320 dp at density 2 is
        // 640 px.
        float density = main.getResources().getDisplayMetrics().density;

        // A 320 by 100 dp area fits a banner but not a 250 dp high medium rectangle.
        adLayout.layout( 0, 0, (int) ( 320 * density ), (int) ( 100 * density ) );
        main.onWindowFocusChanged( true );
        // a dialog takes the focus and gives it back
        main.onWindowFocusChanged( false );
        // Regaining focus must not add a second ad, so exactly one child is expected.
        main.onWindowFocusChanged( true );
        assertEquals( 1, adLayout.getChildCount() );
        assertSame( AdSize.BANNER, ( (AdView) adLayout.getChildAt( 0 ) ).getAdSize() );

        // Emptying the area lets the next focus change place a new ad for the taller 320 by 250 dp
        // size.
        adLayout.removeAllViews();
        adLayout.layout( 0, 0, (int) ( 320 * density ), (int) ( 250 * density ) );
        main.onWindowFocusChanged( true );
        assertSame( AdSize.MEDIUM_RECTANGLE, ( (AdView) adLayout.getChildAt( 0 ) ).getAdSize() );
    }
}
