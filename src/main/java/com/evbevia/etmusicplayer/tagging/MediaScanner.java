/*
 * Has the media store rescan a list of files over a MediaScannerConnection. The scan requests go
 * out only once the connection is up. Each finished file is struck from a shared list and passed
 * to the optional listener. When that list empties, the connection is closed and the app state is
 * updated. An empty list skips the scan and updates the state at once.
 */
package com.evbevia.etmusicplayer.tagging;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.evbevia.etmusicplayer.BoboApp;
import com.evbevia.etmusicplayer.state.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * Has the media store read files again after their tags changed. When the last file is done, the
 * scan flag drops and every list is flagged for reload.
 */
public class MediaScanner {

    public static void scanPaths(List<String> paths, final MediaScannerConnection.OnScanCompletedListener listener) {
        // Two copies are kept: files is what gets scanned, and remaining shrinks as results
        // arrive. Neither changes if the caller's list does.
        final List<String> files = new ArrayList<>(paths);
        final List<String> remaining = new ArrayList<>(paths);
        if (files.isEmpty()) {
            finish();
            return;
        }
        // A one-element array lets the client defined inside refer to the connection that is built
        // around it.
        final MediaScannerConnection[] connection = new MediaScannerConnection[1];
        connection[0] = new MediaScannerConnection(BoboApp.getInstance(),
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                        for (String path : files) {
                            connection[0].scanFile(path, null);
                        }
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        boolean done;
                        // The removal and the empty check share one lock, so only the result that
                        // empties the list sees done, and the disconnect and state update run
                        // once.
                        synchronized (remaining) {
                            remaining.remove(path);
                            done = remaining.isEmpty();
                        }
                        if (listener != null) {
                            listener.onScanCompleted(path, uri);
                        }
                        if (done) {
                            connection[0].disconnect();
                            finish();
                        }
                    }
                });
        connection[0].connect();
    }

    private static void finish() {
        AppState state = AppState.getInstance();
        state.scanning = false;
        state.markLibraryChanged();
        state.refreshOpenScreen = true;
    }
}
