package com.renrevex.solver3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.renrevex.solver3.util.Security;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith( RobolectricTestRunner.class )
public class InAppTest {

    @Rule
    public Host host = new Host();

    @Before
    public void setUp() throws Exception {
        host.signedIn( "token-1" );
        host.screenshots();
    }

    /**
     * Reads the second status value, which these tests treat as the count of bought extra moves.
     */
    static String extraMoves( MainActivity main ) {
        return ( (TextView) main.findViewById( R.id.status_textview_value2 ) ).getText().toString();
    }

    boolean owned() throws Exception {
        return !host.billing.getPurchases( 3, "com.renrevex.solver3", "inapp", null )
                .getStringArrayList( "INAPP_PURCHASE_DATA_LIST" ).isEmpty();
    }

    @Test
    public void unpaidPackShowsThePurchaseError() throws Exception {
        MainActivity main = host.launch();
        host.settleUntil( () -> InApp.mHelper.mSetupDone );

        host.viewWithText( "Buy pack 1" ).performClick();
        host.settle();
        String message = shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString();
        assertTrue( message, message.startsWith( "Error: Error purchasing: " ) );
        // The failed buy leaves the main screen shown and credits nothing, hence "0" below.
        assertEquals( View.VISIBLE, main.findViewById( R.id.screen_main ).getVisibility() );
        assertEquals( "0", extraMoves( main ) );
    }

    @Test
    public void withoutBillingAPackShowsTheNoBillingAlert() throws Exception {
        // Maps the billing intent to a null component and binder, so the app gets no billing
        // service; only the alert's title is checked, and there is no wait for setup.
        shadowOf( host.app ).setComponentNameAndServiceForBindServiceForIntent( Host.billingIntent(), null, null );
        MainActivity main = host.launch();

        host.viewWithText( "Buy pack 2" ).performClick();
        host.settle();
        assertEquals( main.getString( R.string.inapp_error_title ),
                shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle().toString() );
    }

    @Test
    public void paidPackIsVerifiedConsumedAndItsMovesShown() throws Exception {
        // With paid set, getBuyIntent returns a BUY_INTENT whose extras carry the signed purchase
        // data, and the pack stays owned until it is consumed.
        host.billing.setPaid( true );
        final MainActivity main = host.launch();
        host.settleUntil( () -> InApp.mHelper.mSetupDone );

        host.viewWithText( "Buy pack 3" ).performClick();
        // pack3 is PACK_MOVES[2] = 400 extra moves once the purchase is credited; the wait polls
        // for that value instead of sleeping a fixed time.
        host.settleUntil( () -> extraMoves( main ).equals( "400" ) );
        // The purchase must have been consumed, so getPurchases lists nothing.
        assertFalse( owned() );
        assertEquals( View.VISIBLE, main.findViewById( R.id.screen_main ).getVisibility() );
    }

    @Test
    public void packOwnedFromBeforeIsConsumedAtStart() throws Exception {
        host.billing.setPaid( true );
        host.billing.getBuyIntent( 3, "com.renrevex.solver3", "pack2", "inapp", "" );
        assertTrue( owned() );

        final MainActivity main = host.launch();
        host.settleUntil( () -> extraMoves( main ).equals( "150" ) );
        assertFalse( owned() );
    }

    @Test
    public void verifyPurchaseChecksTheSignatureOrAsksThePurchaseServer() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance( "RSA" ).generateKeyPair();
        String key = Base64.getEncoder().encodeToString( keyPair.getPublic().getEncoded() );
        String data = "{\"productId\":\"pack1\",\"purchaseToken\":\"p-1\"}";
        Signature signer = Signature.getInstance( "SHA1withRSA" );
        signer.initSign( keyPair.getPrivate() );
        signer.update( data.getBytes() );
        String signature = Base64.getEncoder().encodeToString( signer.sign() );

        assertTrue( Security.verifyPurchase( key, data, signature ) );
        // Changing the data after signing must make the check fail.
        assertFalse( Security.verifyPurchase( key, data.replace( "pack1", "pack5" ), signature ) );
        assertFalse( Security.verifyPurchase( key, data, "" ) );

        // With the key "remote", the results depend on MainActivity.theToken and the product id.
        // pack1 is one of BackendServer's pack1 to pack5 and pack9 is not, and with a null token
        // the check fails.
        MainActivity.theToken = "token-1";
        assertTrue( Security.verifyPurchase( "remote", data, signature ) );
        assertFalse( Security.verifyPurchase( "remote", data.replace( "pack1", "pack9" ), signature ) );
        MainActivity.theToken = null;
        assertFalse( Security.verifyPurchase( "remote", data, signature ) );
    }
}
