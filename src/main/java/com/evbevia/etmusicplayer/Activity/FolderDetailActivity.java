/*
 * Lists the songs of one folder, given by its path in the folder_path extra. The whole library is
 * filtered to the tracks whose folder path equals that path exactly, and the toolbar shows the
 * folder's last name segment.
 */
package com.evbevia.etmusicplayer.Activity;

import android.content.Context;

import com.evbevia.etmusicplayer.loader.PlaylistStore;
import com.evbevia.etmusicplayer.model.Track;

import java.io.File;
import java.util.ArrayList;

/**
 * The songs of one folder.
 */
public class FolderDetailActivity extends SongListActivity {

    public static final String EXTRA_PATH = "folder_path";

    /** The songs whose files lie right in the folder at path. */
    public static ArrayList<Track> songsIn(Context context, String path) {
        // The whole library is loaded and filtered on every call, in library order.
        ArrayList<Track> songs = new ArrayList<>();
        for (Track track : PlaylistStore.loadTracks(context)) {
            // The comparison is exact, so songs in subfolders are left out. Calling equals on path
            // means path must not be null.
            if (path.equals(track.getFolderPath())) {
                songs.add(track);
            }
        }
        return songs;
    }

    @Override
    String title() {
        // Only the last segment is shown. For example, "/storage/Music/Jazz" gives "Jazz".
        return new File(getIntent().getStringExtra(EXTRA_PATH)).getName();
    }

    @Override
    ArrayList<Track> loadSongs() {
        return songsIn(this, getIntent().getStringExtra(EXTRA_PATH));
    }
}
