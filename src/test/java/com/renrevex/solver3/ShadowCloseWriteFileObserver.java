/*
 * Robolectric shadow that turns the watched folder into CLOSE_WRITE events for the real
 * FileObserver by polling it. startWatching notes the files already there, which are never
 * reported. It then starts a daemon thread that lists the folder every 100 ms and calls onEvent
 * once per new file. stopWatching or a later startWatching ends that thread, since each thread
 * runs only while it is the current watcher. The static watching flag is true from startWatching
 * until stopWatching is called on an observer that is watching.
 */
package com.renrevex.solver3;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part: Robolectric's own FileObserver shadow reports only CREATE, MODIFY and DELETE.
 * This one reports CLOSE_WRITE, as a device does, for each complete file (one whose size has
 * stopped changing) that lands in the watched folder.
 */
@Implements( FileObserver.class )
public class ShadowCloseWriteFileObserver {

    // whether a folder is watched, so that the host starts the service as ready as a device's
    static volatile boolean watching;

    @RealObject
    FileObserver realObserver;
    private File dir;
    private volatile Thread watcher;

    @Implementation
    protected void __constructor__( List<File> files, int mask ) {
        // Only the first file of the list is watched and the mask is ignored: every report is
        // CLOSE_WRITE.
        dir = files.get( 0 );
    }

    @Implementation
    protected void startWatching() {
        // Names present at start go into reported, so a screenshot already in the folder never
        // fires.
        final Set<String> reported = new HashSet<String>();
        for ( File file : dir.listFiles() ) {
            reported.add( file.getName() );
        }
        watcher = new Thread( "file observer" ) {
            public void run() {
                Map<String, Long> sizes = new HashMap<String, Long>();
                // Ends within about 100 ms once stopWatching nulls watcher or another
                // startWatching replaces it.
                while ( watcher == this ) {
                    try {
                        sleep( 100 );
                    } catch ( InterruptedException e ) {
                        return;
                    }
                    for ( File file : dir.listFiles() ) {
                        String name = file.getName();
                        // put returns the size seen on the previous poll, or null on first sight,
                        // so a file needs two polls of equal size. For example, sizes 0, 4096 and
                        // 4096 fire on the third poll.
                        Long size = sizes.put( name, file.length() );
                        // reported.add is checked last, so a name is taken only when the size test
                        // passes, and it fires at most once; empty files never fire.
                        if ( size != null && size == file.length() && size > 0 && reported.add( name ) ) {
                            realObserver.onEvent( FileObserver.CLOSE_WRITE, name );
                        }
                    }
                }
            }
        };
        // A daemon thread does not keep the test JVM alive if stopWatching is never called.
        watcher.setDaemon( true );
        watcher.start();
        watching = true;
    }

    // a finalized observer stops too: only one that watches clears the flag
    @Implementation
    protected void stopWatching() {
        if ( watcher != null ) {
            watcher = null;
            watching = false;
        }
    }
}
