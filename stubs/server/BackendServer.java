// Stand-in for the game's servers, which can't be reached here: the solver server (port 5210) and
// the purchase and moves server (port 5211), in one small in-process server on this machine. It
// speaks their wire format (a serialized byte[][] in; int[][] or String[] out) over TLS, with a
// certificate for their host names made at build time (pom.xml), and keeps, per token, the daily
// moves (refilled each day up to the daily maximum) and the bought extra moves.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer implements Closeable {

    public static final int SOLVER_PORT = 5210;
    public static final int PURCHASE_PORT = 5211;
    public static final int DAILY_MOVES = 20;
    // extra moves of pack1 .. pack5
    static final int[] PACK_MOVES = { 50, 150, 400, 1000, 2500 };
    static final int BOARD = 8;
    private static final char[] KEY_STORE_PASSWORD = "backend".toCharArray();

    private final int maxDailyMoves;
    // token -> {daily moves left, extra moves, day of the last refill}
    private final Map<String, long[]> accounts = new HashMap<String, long[]>();
    private final Set<String> creditedPurchases = new HashSet<String>();
    private final List<ServerSocket> serverSockets = new ArrayList<ServerSocket>();
    private final List<Thread> threads = new ArrayList<Thread>();

    public BackendServer( int maxDailyMoves ) throws IOException {
        this.maxDailyMoves = maxDailyMoves;
        SSLContext context = sslContext();
        listen( SOLVER_PORT, context );
        listen( PURCHASE_PORT, context );
    }

    private void listen( final int port, SSLContext context ) throws IOException {
        final ServerSocket serverSocket = context.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress( true );
        serverSocket.bind( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ) );
        serverSockets.add( serverSocket );
        Thread thread = new Thread( "backend " + port ) {
            public void run() {
                while ( !serverSocket.isClosed() ) {
                    try ( Socket socket = serverSocket.accept() ) {
                        Object request = new ObjectInputStream( socket.getInputStream() ).readObject();
                        byte[][] fields = request instanceof byte[][] ? (byte[][]) request : null;
                        ObjectOutputStream output = new ObjectOutputStream( socket.getOutputStream() );
                        output.writeObject( port == SOLVER_PORT ? solve( fields ) : purchase( fields ) );
                        output.flush();
                    } catch ( IOException | ClassNotFoundException e ) {
                        // a dropped connection or the server closing
                    }
                }
            }
        };
        thread.setDaemon( true );
        thread.start();
        threads.add( thread );
    }

    /**
     * TLS with the key and certificate in the key store that -Dbackend.keyStore names; trusting
     * that certificate too, so that a client made with it takes this server for the real one.
     */
    public static SSLContext sslContext() throws IOException {
        try ( InputStream input = new FileInputStream( System.getProperty( "backend.keyStore" ) ) ) {
            KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
            keyStore.load( input, KEY_STORE_PASSWORD );
            KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
            keys.init( keyStore, KEY_STORE_PASSWORD );
            TrustManagerFactory trust = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            trust.init( keyStore );
            SSLContext context = SSLContext.getInstance( "TLS" );
            context.init( keys.getKeyManagers(), trust.getTrustManagers(), null );
            return context;
        } catch ( GeneralSecurityException e ) {
            throw new IOException( e );
        }
    }

    /** Closes both ports, and returns once they are free again. */
    @Override
    public void close() throws IOException {
        for ( ServerSocket serverSocket : serverSockets ) {
            serverSocket.close();
        }
        for ( Thread thread : threads ) {
            try {
                thread.join();
            } catch ( InterruptedException e ) {
                throw new IOException( e );
            }
        }
    }

    /** {token, png, locale} -> {move of 12 ints, {daily, max, extra}} or {{error code}, counters}. */
    synchronized int[][] solve( byte[][] request ) {
        if ( request == null || request.length != 3 || request[0] == null || request[1] == null ) {
            return new int[][] { { -2 }, {} };
        }
        String token = new String( request[0] );
        if ( token.isEmpty() ) {
            return new int[][] { { -4 }, {} };
        }
        long[] account = account( token );
        BufferedImage image;
        try {
            image = ImageIO.read( new ByteArrayInputStream( request[1] ) );
        } catch ( IOException e ) {
            image = null;
        }
        if ( image == null ) {
            return new int[][] { { 0 }, counters( account ) };
        }
        if ( account[0] + account[1] == 0 ) {
            return new int[][] { { -3 }, counters( account ) };
        }
        int[] move = bestMove( image );
        if ( move == null ) {
            return new int[][] { { -5 }, counters( account ) };
        }
        account[account[0] > 0 ? 0 : 1]--;
        return new int[][] { move, counters( account ) };
    }

    /**
     * The top square of the image as an 8x8 board: the two side-by-side cells whose mean colours
     * differ most. Gives their rows and columns, then x, y, width and height of each cell, or null
     * when every cell has the same colour.
     */
    static int[] bestMove( BufferedImage image ) {
        int cell = Math.min( image.getWidth(), image.getHeight() ) / BOARD;
        int[][][] mean = new int[BOARD][BOARD][3];
        for ( int row = 0; row < BOARD; row++ ) {
            for ( int column = 0; column < BOARD; column++ ) {
                long[] sum = new long[3];
                for ( int y = row * cell; y < ( row + 1 ) * cell; y++ ) {
                    for ( int x = column * cell; x < ( column + 1 ) * cell; x++ ) {
                        int rgb = image.getRGB( x, y );
                        sum[0] += ( rgb >> 16 ) & 0xff;
                        sum[1] += ( rgb >> 8 ) & 0xff;
                        sum[2] += rgb & 0xff;
                    }
                }
                for ( int channel = 0; channel < 3; channel++ ) {
                    mean[row][column][channel] = (int) ( sum[channel] / ( cell * cell ) );
                }
            }
        }
        int[] best = null;
        int bestDistance = 0;
        for ( int row = 0; row < BOARD; row++ ) {
            for ( int column = 0; column < BOARD; column++ ) {
                // the neighbour to the right, then the one below
                for ( int[] other : new int[][] { { row, column + 1 }, { row + 1, column } } ) {
                    if ( other[0] == BOARD || other[1] == BOARD ) {
                        continue;
                    }
                    int distance = 0;
                    for ( int channel = 0; channel < 3; channel++ ) {
                        distance += Math.abs( mean[row][column][channel] - mean[other[0]][other[1]][channel] );
                    }
                    if ( distance > bestDistance ) {
                        bestDistance = distance;
                        best = new int[] { row, column, other[0], other[1],
                                column * cell, row * cell, cell, cell,
                                other[1] * cell, other[0] * cell, cell, cell };
                    }
                }
            }
        }
        return best;
    }

    /**
     * {token, locale} -> {"OK", "daily,max,extra"}; {purchase data, signature, token, locale} ->
     * {"OK"} for a known pack, whose extra moves are credited once per purchase token; else refused.
     */
    synchronized String[] purchase( byte[][] request ) {
        if ( request != null && request.length == 2 && request[0] != null && request[0].length > 0 ) {
            int[] counters = counters( account( new String( request[0] ) ) );
            return new String[] { "OK", counters[0] + "," + counters[1] + "," + counters[2] };
        }
        if ( request != null && request.length == 4 && request[0] != null && request[2] != null
                && request[2].length > 0 ) {
            String data = new String( request[0] );
            String purchaseToken = field( data, "purchaseToken" );
            String sku = field( data, "productId" );
            for ( int pack = 0; pack < PACK_MOVES.length && purchaseToken != null; pack++ ) {
                if ( ( "pack" + ( pack + 1 ) ).equals( sku ) ) {
                    if ( creditedPurchases.add( purchaseToken ) ) {
                        account( new String( request[2] ) )[1] += PACK_MOVES[pack];
                    }
                    return new String[] { "OK" };
                }
            }
        }
        return new String[] { "REFUSED" };
    }

    private static String field( String json, String name ) {
        Matcher matcher = Pattern.compile( "\"" + name + "\"\\s*:\\s*\"([^\"]*)\"" ).matcher( json );
        return matcher.find() ? matcher.group( 1 ) : null;
    }

    private long[] account( String token ) {
        long today = LocalDate.now().toEpochDay();
        long[] account = accounts.get( token );
        if ( account == null ) {
            account = new long[] { maxDailyMoves, 0, today };
            accounts.put( token, account );
        } else if ( account[2] != today ) {
            account[0] = maxDailyMoves;
            account[2] = today;
        }
        return account;
    }

    private int[] counters( long[] account ) {
        return new int[] { (int) account[0], maxDailyMoves, (int) account[1] };
    }
}
