/*
 * Watches one directory for files that have finished being written and passes each file's absolute
 * path to a ScreenshotListener. It skips a file name that repeats the previous one.
 */
package com.renrevex.solver3;

import android.os.FileObserver;

import java.io.File;

public class ScreenshotObserver extends FileObserver
{

    private static final String TAG = "ScreenshotObserver";

    private String dirPath;
    private ScreenshotListener listener;

    // the path of the last reported file, to skip repeated events
    private String lastEventPath;

    /**
     * Creates a new screenshot observer.
     * 
     * @param dirPath
     *            the directory path to observe
     * @param listener
     *            listener that is notified on new screenshots
     */
    public ScreenshotObserver( String dirPath, ScreenshotListener listener )
    {
        // must listen just for CLOSE_WRITE
        super( dirPath, FileObserver.CLOSE_WRITE );
        this.dirPath = dirPath;
        this.listener = listener;
    }

    @Override
    public void onEvent( int event, final String rawPath )
    {
        // The observer is registered for CLOSE_WRITE only, and the equality test drops any event
        // value other than exactly that flag.
        if ( rawPath != null && event == FileObserver.CLOSE_WRITE ) {
            // skip a repeated event for the same file
            if ( !rawPath.equalsIgnoreCase( lastEventPath ) ) {

                lastEventPath = rawPath;
                // rawPath is relative to the watched directory, so it is joined to dirPath before
                // being reported.
                File sourceFile = new File( dirPath, rawPath );

                String filePath = sourceFile.getAbsolutePath();
                listener.onScreenshotTaken( filePath );                
            }
        }
    }

}
