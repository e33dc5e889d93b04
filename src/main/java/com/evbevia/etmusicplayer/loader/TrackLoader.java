package com.evbevia.etmusicplayer.loader;

import android.app.Activity;

import com.evbevia.etmusicplayer.model.Track;

import java.util.ArrayList;

/**
 * Every song of the library; the same list as PlaylistStore.loadTracks.
 */
public class TrackLoader {

    public static ArrayList<Track> loadTracks(Activity activity) {
        return PlaylistStore.loadTracks(activity);
    }
}
