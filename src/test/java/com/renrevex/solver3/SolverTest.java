/*
 * Robolectric tests of the screenshot service and its round trip with BackendServer, signed in as
 * token-1. host.screenshots() makes the folder that ScreenshotService watches, and
 * ShadowCloseWriteFileObserver reports each file copied there. The app is expected to answer with
 * a toast, either an error text or the screenshot with the move drawn, and to show the daily moves
 * as left/max. The main button's text and background colour show whether the service runs. Other
 * tests cover the service stopping itself, a restart after that, the auto-stop text and a purchase
 * server that never answers.
 */
package com.renrevex.solver3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import server.BackendServer;

@RunWith( RobolectricTestRunner.class )
public class SolverTest {

    /**
     * First-pixel colours of the main button's background: RED when stopped, GREEN when running.
     */
    static final int RED = 0xFFE57373;
    static final int GREEN = 0xFF81C784;

    @Rule
    public Host host = new Host();

    @Before
    public void setUp() throws Exception {
        host.signedIn( "token-1" );
    }

    /** 432x768, a grey 8x8 board of 54 px cells in its top square, with a red and a blue cell side by side in row 2, columns 3 and 4. */
    static final Path BOARD = Paths.get( "src/test/resources/board.png" );
    static final Path GREY = Paths.get( "src/test/resources/grey.png" );

    static String text( MainActivity main, int id ) {
        return ( (TextView) main.findViewById( id ) ).getText().toString();
    }

    /**
     * Assumes the background is a BitmapDrawable and reads only its top-left pixel.
     */
    static int colour( Button button ) {
        return ( (BitmapDrawable) button.getBackground() ).getBitmap().getPixel( 0, 0 );
    }

    @Test
    public void openingSignedInStartsTheServiceWithItsNotification() throws Exception {
        // Without a screenshots folder the service stops itself, as
        // withNoScreenshotsFolderTheServiceStops shows.
        host.screenshots();
        MainActivity main = host.launch();

        assertNotNull( ScreenshotService.thread );
        assertEquals( main.getString( R.string.button_service_running ), text( main, R.id.main_button ) );
        assertEquals( main.getString( R.string.service_running_body ),
                shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString() );
        Notification notification = shadowOf( host.service.get() ).getLastForegroundNotification();
        assertEquals( "service started", shadowOf( notification ).getContentText() );
    }

    @Test
    public void mainButtonStopsAndStartsTheService() throws Exception {
        host.screenshots();
        MainActivity main = host.launch();
        Button button = (Button) main.findViewById( R.id.main_button );

        button.performClick();
        host.settle();
        assertNull( host.service );
        assertNull( ScreenshotService.thread );
        assertEquals( main.getString( R.string.button_service_stopped ), button.getText().toString() );
        assertEquals( RED, colour( button ) );

        button.performClick();
        host.settle();
        assertNotNull( ScreenshotService.thread );
        assertEquals( main.getString( R.string.button_service_running ), button.getText().toString() );
        assertEquals( GREEN, colour( button ) );
    }

    @Test
    public void screenshotComesBackWithTheMoveDrawnAndTheMovesCounted() throws Exception {
        Path dir = host.screenshots().toPath();
        final MainActivity main = host.launch();
        // Waits for the first counters from the server, so the 19/20 checked later comes from this
        // screenshot's solve alone.
        host.settleUntil( () -> text( main, R.id.status_textview_value1 ).equals( "20/20" ) );

        // A new file in the folder is reported once its size stays the same over two polls.
        Files.copy( BOARD, dir.resolve( "Screenshot_1.png" ) );
        host.settleUntil( () -> ShadowToast.getLatestToast() != null
                && ShadowToast.getLatestToast().getView() != null );

        ImageView image = (ImageView) ShadowToast.getLatestToast().getView().findViewById( R.id.image );
        Bitmap drawn = ( (BitmapDrawable) image.getDrawable() ).getBitmap();
        // In BackendServer.bestMove, cell = min(432, 768) / 8 = 54, and the red and blue cells in
        // row 2, columns 3 and 4, are the pair that differs most. The move is therefore {2, 3, 2,
        // 4, 162, 108, 54, 54, 216, 108, 54, 54}, and the drawn image keeps the screenshot's 432
        // px width.
        assertEquals( 432, drawn.getWidth() );
        // the first cell's centre is (188, 134) and its ring's radius 26: the ring's top and left
        assertEquals( Color.WHITE, drawn.getPixel( 188, 108 ) );
        assertEquals( Color.WHITE, drawn.getPixel( 162, 134 ) );
        // the middle of the line to the second cell's centre (242, 134), and a pixel off the move
        assertEquals( Color.WHITE, drawn.getPixel( 215, 134 ) );
        // (100, 300) lies in column 100 / 54 = 1 and row 300 / 54 = 5, away from both move cells,
        // so it keeps the board's grey.
        assertEquals( 0xFF888888, drawn.getPixel( 100, 300 ) );
        // solve takes the move from the daily count while that count is above zero: 20 - 1 = 19.
        assertEquals( "19/20", text( main, R.id.status_textview_value1 ) );
    }

    @Test
    public void errorRepliesAreShownAsToasts() throws Exception {
        Path dir = host.screenshots().toPath();
        host.launch();

        // The solver answers -5 when the board's cells all share one mean colour, and this test
        // expects that reply to appear as "No solution found".
        Files.copy( GREY, dir.resolve( "one.png" ) );
        host.settleUntil( () -> ShadowToast.showedToast( "No solution found" ) );

        // close joins the listening threads, so both ports are free for the new server. With a
        // daily maximum of 0 and no extra moves, 0 + 0 = 0 gives the -3 reply.
        host.backend.close();
        host.backend = new BackendServer( 0 );
        Files.copy( BOARD, dir.resolve( "two.png" ) );
        host.settleUntil( () -> ShadowToast.showedToast( "No moves available - wait tomorrow or buy extra moves" ) );

        // With nothing listening, the connection itself fails.
        host.backend.close();
        Files.copy( BOARD, dir.resolve( "three.png" ) );
        host.settleUntil( () -> ShadowToast.showedToast( "Network error" ) );
    }

    @Test
    public void withNoScreenshotsFolderTheServiceStops() throws Exception {
        MainActivity main = host.launch();
        // No screenshots folder was made, so the service is expected to stop itself and show the
        // unsupported-device toast.
        host.settleUntil( () -> host.service == null );

        assertTrue( ShadowToast.showedToast( "Your device is not yet supported - we hope it will on our next update" ) );
        Button button = (Button) main.findViewById( R.id.main_button );
        assertEquals( main.getString( R.string.button_service_stopped ), button.getText().toString() );
        assertEquals( RED, colour( button ) );
    }

    @Test
    public void serviceStartedAgainAfterItsAutoStopWatchesScreenshots() throws Exception {
        Path dir = host.screenshots().toPath();
        MainActivity main = host.launch();
        final ScreenshotService service = host.service.get();
        host.settleUntil( () -> service.i > 0 );
        // the hour's last tick
        service.i = 7199;
        host.settleUntil( () -> ScreenshotService.thread == null );
        assertTrue( ShadowToast.showedToast( "Solver Service Auto-Stopped - restart if you want" ) );

        main.findViewById( R.id.main_button ).performClick();
        host.settle();
        // ShadowCloseWriteFileObserver never reports files already in the folder when watching
        // starts. The screenshot is therefore copied only after the restarted service has had time
        // to start watching.
        Thread.sleep( 1000 );
        Files.copy( BOARD, dir.resolve( "Screenshot_1.png" ) );
        host.settleUntil( () -> ShadowToast.getLatestToast().getView() != null );
    }

    @Test
    public void workerRewritesTheAutoStopMinutes() throws Exception {
        host.screenshots();
        final MainActivity main = host.start();
        ( (Button) main.findViewById( R.id.main_button ) ).setText( "Running (Auto stop in 7 minutes)" );
        host.settle();

        // The worker is expected to overwrite the text set above with 60 minutes; the wait polls
        // until it does.
        host.settleUntil( () -> text( main, R.id.main_button ).equals( "Running (Auto stop in 60 minutes)" ) );
    }

    @Test
    public void resumingFetchesTheMovesFromTheServer() throws Exception {
        host.screenshots();
        final MainActivity main = host.launch();

        host.settleUntil( () -> text( main, R.id.status_textview_value1 ).equals( "20/20" ) );
        // token-1 has bought nothing on this fresh server, so its extra moves are 0.
        assertEquals( "0", text( main, R.id.status_textview_value2 ) );
    }

    @Test
    public void resumingDoesNotWaitForTheMovesServer() throws Exception {
        host.screenshots();
        // Frees PURCHASE_PORT for a server that accepts but never answers; the solver port stays
        // closed.
        host.backend.close();
        // Uses the same TLS context as BackendServer, so the app completes the handshake and sends
        // its request.
        final ServerSocket slow = BackendServer.sslContext().getServerSocketFactory().createServerSocket();
        slow.setReuseAddress( true );
        slow.bind( new InetSocketAddress( InetAddress.getLoopbackAddress(), BackendServer.PURCHASE_PORT ) );
        final CountDownLatch release = new CountDownLatch( 1 );
        final AtomicBoolean heldTenSeconds = new AtomicBoolean();
        // takes the request and holds it, ten seconds at most, with no answer
        new Thread( () -> {
            try ( Socket socket = slow.accept() ) {
                // Blocks until the app's request arrives, then holds the connection open.
                socket.getInputStream().read();
                // await returns false when its ten seconds run out, so the flag turns true only if
                // the request stays unanswered that long.
                heldTenSeconds.set( !release.await( 10, TimeUnit.SECONDS ) );
            } catch ( Exception e ) {
                // the test is over
            }
        } ).start();

        host.launch();
        // Read right after launch returns. Had launch waited for the held request, the ten seconds
        // would have passed and the flag would be true; a quick launch leaves it false.
        boolean waited = heldTenSeconds.get();
        // Lets the holding thread close its socket, then frees the port.
        release.countDown();
        slow.close();
        assertFalse( waited );
    }
}
