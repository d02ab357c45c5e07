/*
 * Runs as a foreground Android service that watches a screenshot folder from a background thread
 * and, for each new screenshot, asks a remote server for a move to draw on it. Each screenshot is
 * scaled so its shorter side is 216 pixels and sent as a PNG, with a token and the locale, over
 * TLS. A valid twelve-int reply is drawn onto a copy of the full-size image and shown as an image
 * toast; any other reply becomes an error toast. The screenshot callback and the worker loop share
 * flags, the bitmap and the error message, and the loop polls them every half second. All UI work
 * is posted to the main activity with runOnUiThread.
 */
package com.renrevex.solver3;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ScreenshotService extends Service {
	Context ctx;
    /**
     * Read by the worker loop on each tick; volatile so that the write in die(), made on another
     * thread, is seen.
     */
    volatile boolean stop = false;
    /**
     * Tick counter of the worker loop, one tick per 500 ms; it is also shown in the debug toast.
     */
    int i;
    /**
     * Null means no worker is running; onStartCommand starts a new one only in that case.
     */
    static Thread thread;
    static File imageFile;
    static int lastDisplayedI;
    static final int smallSide = 216;
    /**
     * Works out to 216*16/9 = 384.
     */
    static final int bigSide = smallSide*16/9;
    public static final int SERVICE_PORT = 5210;
    public static final String HOST = "game-backend.example";
    /**
     * Filled by sendAndReceive from the reply's info array and read by updateMoves.
     */
    public static int dailyMoves;
    public static int maxDailyMoves;
    public static int extraMoves;
    /**
     * Fallback used by getMainActivity when MainActivity.instance is null.
     */
    static MainActivity mainActivity = null;
    
	@Override
	public void onCreate() {
		if (ctx == null)
	        ctx = this;
		if (mainActivity == null)
			mainActivity = MainActivity.instance;
	}
	

	/**
	 * Must run on the UI thread; shows the counters as, for example, "3/10" and "5".
	 */
	public static Runnable updateMoves = new Runnable() {
	    public void run() {
			TextView dailyMovesTextView = (TextView) getMainActivity().findViewById(R.id.status_textview_value1);
            TextView extraMovesTextView = (TextView) getMainActivity().findViewById(R.id.status_textview_value2);
            String dailyMovesText = dailyMoves+"/"+maxDailyMoves;
            String extraMovesText = extraMoves+"";
            
            // text views can be null here
            if (dailyMovesTextView != null) {
                dailyMovesTextView.setText(dailyMovesText);
            }
            if (extraMovesTextView != null) {
                extraMovesTextView.setText(extraMovesText);
            }
	    }
	};

	/**
	 * Worker that watches the folder, polls for results, updates the button countdown and stops
	 * itself after 7200 ticks.
	 */
	private class MyThread extends Thread {
        static final String TAG = "MyThread";
        String path;
        final Runnable toast = new Runnable() {
            public void run() {
        		String msg = " ["+move0+","+move1+"]->["+move2+","+move3+"]";
        	    Toast.makeText(ctx, "inside MyThread " + i + msg, Toast.LENGTH_SHORT).show();
            }
    	};
        
        /**
         * Set by the screenshot callback and consumed and cleared by the worker loop, so each
         * result is shown once.
         */
        boolean hasNewPath = false;
        boolean hasNewError = false;
        String errorMessage;
        int move0, move1, move2, move3;
        Bitmap bitmap;
        int[] bestMove;
        private String button_text = "";
        
        /**
         * Shows whatever errorMessage holds when it runs, not when it was posted.
         */
        final Runnable errorToast = new Runnable() {
            public void run() {
        	    Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG).show();
            }
    	};
        final Runnable bigToast = new Runnable() {
            public void run() {
                LayoutInflater inflater = getMainActivity().getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_layout,
                		(ViewGroup) getMainActivity().findViewById(R.id.toast_layout_root));
        
                ImageView image = (ImageView) layout.findViewById(R.id.image);
                image.setImageResource(R.drawable.ic_launcher);
                TextView text = (TextView) layout.findViewById(R.id.text);
                text.setText("Hello! This is a custom toast!");
        
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            }
    	};
        /**
         * Shows the annotated bitmap left by the last successful reply.
         */
        final Runnable imageToast = new Runnable() {
            public void run() {
                LayoutInflater inflater = getMainActivity().getLayoutInflater();
                View layout = inflater.inflate(R.layout.imagetoast_layout,
                		(ViewGroup) getMainActivity().findViewById(R.id.imagetoast_layout_root));
        
                ImageView image = (ImageView) layout.findViewById(R.id.image);
                image.setImageBitmap(bitmap);
        
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            }
    	};
        
		@Override
		public void run() {
	        ScreenshotListener listener = new ScreenshotListener() {
				
				@Override
				public void onScreenshotTaken(String screenshotPath) {
					path = screenshotPath;
					imageFile = new File(path);
					
					// The unscaled bitmap is kept so the move can be drawn at full resolution.
					Bitmap uncropped = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					int width = uncropped.getWidth();
					int height = uncropped.getHeight();
					double factor;
					Bitmap scaled;
					// scale so that the shorter side is smallSide
					if (width > height) {
						factor = (double)height/smallSide;
						scaled = Bitmap.createScaledBitmap(uncropped, (int)(width/factor), smallSide, true);
					} else {
						factor = (double)width/smallSide;
						scaled = Bitmap.createScaledBitmap(uncropped, smallSide, (int)(height/factor), true);
					}
					
						ByteArrayOutputStream stream = new ByteArrayOutputStream();

						// PNG is lossless, so the quality value of 100 has no effect.
						scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] byteArray = stream.toByteArray();

						// Blocks this callback on the network round trip.
						int[] move = sendAndReceive(byteArray);
						// Anything but exactly twelve ints counts as an error, including null and
						// the {-1} returned when there is no token.
						if (move == null || move.length != 12) {
                            errorMessage = ErrorParser.parse(move);
                            hasNewError = true;

                        } else {
                            bestMove = move;
                            bitmap = drawBestMove(uncropped, bestMove, factor);
                            hasNewPath = true;
						}
					// Counters are refreshed after both success and error.
					getMainActivity().runOnUiThread(updateMoves);
				}

                // Reads bestMove[4..11] as two rectangles of x, y, width and height in scaled
                // coordinates. It circles both cells, joins them with a line and marks the end
                // near the target.
                private Bitmap drawBestMove(Bitmap uncropped, int[] bestMove, double factor) {
                    Bitmap ret = uncropped.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(ret);
                    Paint paint = new Paint();
                    int min = Math.min(uncropped.getWidth(), uncropped.getHeight());
                    paint.setStyle(Paint.Style.STROKE);
                    // For a 1080-pixel shorter side this gives a 12-pixel stroke.
                    int lineWidth = min/90;
                    paint.setStrokeWidth(lineWidth);
                    paint.setDither(true);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    // centres of the two cells, scaled back to screenshot size
                    int ax = bestMove[4] + bestMove[6]/2;
                    int ay = bestMove[5] + bestMove[7]/2;
                    int bx = bestMove[8] + bestMove[10]/2;
                    int by = bestMove[9] + bestMove[11]/2;
                    ax = (int) (ax*factor);
                    ay = (int) (ay*factor);
                    bx = (int) (bx*factor);
                    by = (int) (by*factor);
                    int aRadius = bestMove[6]/2;
                    aRadius = (int) (aRadius*factor);
                    int bRadius = bestMove[10]/2;
                    bRadius = (int) (bRadius*factor);
                    canvas.drawCircle(ax, ay, aRadius, paint);
                    canvas.drawCircle(bx, by, bRadius, paint);
                    // The connecting line uses a fixed 4-pixel stroke, not the scaled one.
                    paint.setStrokeWidth(4);
                    canvas.drawLine(ax, ay, bx, by, paint);
                    canvas.drawCircle(bx, by, bRadius/5, paint);

                    // Finds the point 9/10 of the way from a to b; ax=100 and bx=300 give 280.
                    bx = ax + (bx-ax)*9/10;
                    by = ay + (by-ay)*9/10;
                    canvas.drawCircle(bx, by, bRadius*3/10, paint);

                    return ret;
                }

			};
			ScreenshotObserver observer;
			// The first directory whose listFiles is non-null wins, so an empty but existing
			// directory is accepted.
			File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File dir = new File(picturesDir, "Screenshots");
			File[] flist = dir.listFiles();
			if (flist == null) {
				dir = new File("/mnt/sdcard/ScreenCapture/");
				flist = dir.listFiles();
			}
			if (flist == null) {
				dir = new File("/mnt/sdcard/Pictures/Screenshots/");
				flist = dir.listFiles();
			}
			if (flist == null) {
				dir = new File("/mnt/sdcard/DCIM/Screenshots/");
				flist = dir.listFiles();
			}
			if (flist == null) {
				dir = new File("/storage/emulated/0/Pictures/Screenshots/");
				flist = dir.listFiles();
			}

			if (flist != null) {
				observer = new ScreenshotObserver(dir.getAbsolutePath(), listener);
				observer.startWatching();
			} else {
				errorMessage = "Your device is not yet supported - we hope it will on our next update";
		        getMainActivity().runOnUiThread( errorToast );
				getMainActivity().runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	abort();
			        }
				});
                return;
			}
			long t = System.currentTimeMillis();
			lastDisplayedI = 0;
			// 7200 ticks of 500 ms each come to about one hour.
			for (i = 0; i < 3600*2; i++) {
				try {
					sleep(500);
				} catch (Exception e) {
				}
				long nt = System.currentTimeMillis();
				// catch up when the sleeps ran late
				int ni = (int) ((nt-t)/500)-1;
				if (ni > i+1) {
					if (ni >= 7199) {
						i = 7199;
					} else {
						i = ni;
					}
				}
				// The button is refreshed every 120 ticks (one minute), or when a catch-up jump
				// skipped more than 120 ticks.
				if (getMainActivity() != null && (i % 120 == 0 || i - lastDisplayedI > 120)) {
					lastDisplayedI = i;
				Button button = (Button) ScreenshotService.getMainActivity().findViewById(R.id.main_button);
				if (button != null) {
                    CharSequence buttonChars = button.getText();
                    String buttonText = "";
                    if (buttonChars != null)
                        buttonText = buttonChars.toString();
                    // Only text already containing this marker is rewritten: the prefix is kept
                    // and the countdown replaced, so i=120 gives (7200-120)/120 = 59 minutes.
                    String seek ="Auto stop in";
                    int index = buttonText.indexOf(seek);
                    if (index >=0) {
                        button_text = buttonText.substring(0, index) + seek + " " + (7200-i)/120 + " minutes)";
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Button button2 = (Button) ScreenshotService.getMainActivity().findViewById(R.id.main_button);
                                if (button2 != null) {
                                    button2.setText(button_text);
                                }
                            }
                        });
                    }
                }
                }
				// A new image takes priority; an error raised in the same tick stays flagged until
				// a later tick without a new image.
				if (hasNewPath) {
					hasNewPath = false;
                    if (getMainActivity() != null)
				        getMainActivity().runOnUiThread( imageToast );
				} else if (i != 3) {
					if (hasNewError) {
						hasNewError = false;
	                    if (getMainActivity() != null)
					        getMainActivity().runOnUiThread( errorToast );
					}
				}
				// Checked after the UI work, so die() waits about one sleep at most.
				if (stop) {
					observer.stopWatching();
					return;
				}
			}
			// Timeout path: the pending error is dropped, the static thread is cleared so a later
			// start creates a new worker, and the folder watch ends.
			hasNewError = false;
			errorMessage = "Solver Service Auto-Stopped - restart if you want";
	        if (getMainActivity() != null)
                getMainActivity().runOnUiThread( errorToast );
			stop = true;
			thread = null;
			stopForeground(true);
			observer.stopWatching();
		}
    }

    /**
     * Sends the token, the PNG and the locale as one serialized byte[][] and expects an int[][]
     * back. Row 0 is returned and row 1 updates the counters. It returns {-1} without connecting
     * when there is no token, and null on I/O or class errors or a reply shorter than two rows.
     */
    static int[] sendAndReceive(byte[] image) {
    	if (MainActivity.theToken == null || MainActivity.theToken.equals("")) {
    		return new int[] {-1};
    	}

    	byte[] token = MainActivity.theToken.getBytes();

		byte[] locale = Locale.getDefault().toString().getBytes();

		byte[][] bb = {token, image, locale};

		Socket socket = null;
		int[][] result = null;
		try {
			socket = SSLSocketFactory.getDefault().createSocket(HOST, SERVICE_PORT);
			// Sockets from SSLSocketFactory do not check the hostname themselves, so the default
			// HTTPS verifier is applied to the session here.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(HOST, ((SSLSocket) socket).getSession())) {
				throw new SSLPeerUnverifiedException(HOST);
			}
			OutputStream toServer = socket.getOutputStream();
			ObjectOutputStream output = new ObjectOutputStream(toServer);
			output.writeObject(bb);

			InputStream fromServer = socket.getInputStream();
			// Deserialization is limited to int[][] and int[], and proxy classes are refused.
			ObjectInputStream input = new ObjectInputStream(fromServer) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!"[[I".equals(name) && !"[I".equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in server response");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Unexpected proxy class in server response");
				}
			};
			result = (int[][]) input.readObject();
			output.close();
			input.close();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The socket is closed whether or not the exchange succeeded.
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result == null || result.length < 2) {
			return null;
		}
		int[] path = result[0];
		
		int[] infos = result[1];
		// Counters change only when the info row has exactly three values, such as {3,10,5};
		// otherwise the old values stay.
		if (infos.length == 3) {
			dailyMoves = infos[0];
			maxDailyMoves = infos[1];
			extraMoves = infos[2];
		}
		return path;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ctx == null)
            ctx = this;
		if (mainActivity == null)
			mainActivity = MainActivity.instance;
        try {
        	wait(2000);
        } catch (Exception e) {
        }

        // Only one worker runs at a time; a repeated start command only posts the notification
        // again.
        if (thread == null) {
	        stop = false;
	        thread = new MyThread();
	        thread.start();
        }
        
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        String notificationText = "service started"; 
        long notificationWhen = System.currentTimeMillis(); 
        String notificationTitle = "Solver";

        final int id = 10;
        Notification notification  = 
        		new NotificationCompat.Builder(this)
        		.setContentIntent(pendingIntent)
        		.setSmallIcon(R.drawable.ic_launcher)
        		.setTicker(notificationText)
        		.setWhen(notificationWhen)
        		.setAutoCancel(true)
        		.setContentTitle(notificationTitle)
        		.setContentText(notificationText)
        		.build();
        // Keeps the service in the foreground under notification id 10; START_STICKY asks the
        // system to recreate it after it is killed.
        startForeground(id, notification);
        
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
            // Returning null means the service can only be started, not bound.
            return null;
    }

    @Override
    public void onDestroy() {
    	Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show();
        // Blocks until the worker sees stop and returns, then leaves the foreground.
        die();
        
        stopForeground(true);
    }

    /**
     * Sets stop, joins the worker and clears the static handle, so the next onStartCommand can
     * start a new thread.
     */
    void die() {
    	stop = true;
        try {
        	if (thread != null)
        		thread.join();
        	else
        		Toast.makeText(this, "thread null???", Toast.LENGTH_SHORT).show();
        } catch (InterruptedException e) {
        	e.printStackTrace();
        }
        thread = null;
    }

    /**
     * Acts only while a worker handle exists: it marks the activity as stopped, stops the service
     * (which leads to onDestroy) and turns the main button red with the stopped text.
     */
    void abort() {
        final Intent serviceIntent = new Intent(this, ScreenshotService.class);
        Button mainButton = (Button) getMainActivity().findViewById(R.id.main_button);
        if (thread != null) {
            getMainActivity().serviceStarted = false;
            stopService(serviceIntent);
            String newButtonText = getResources().getString(R.string.button_service_stopped);
            Drawable newButtonBackground = getResources().getDrawable(R.drawable.button_red);
            mainButton.setText(newButtonText);
            mainButton.setBackgroundDrawable(newButtonBackground);
        }
    }
    /**
     * Prefers the live activity instance and falls back to the one cached when the service was
     * created or started.
     */
    static MainActivity getMainActivity() {
        return MainActivity.instance != null ? MainActivity.instance : mainActivity;
    }
}
