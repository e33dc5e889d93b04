package com.evbevia.etmusicplayer.Activity;

import com.evbevia.etmusicplayer.loader.PlaylistLoader;
import com.evbevia.etmusicplayer.model.Track;

import java.util.List;

/**
 * The songs of the playlist in AppState.selectedPlaylistId: a user playlist (AppState.playlistType
 * 3), whose order and songs can be changed, or the automatic "recently added" one.
 */
public class PlaylistDetailActivity extends QueueListActivity {

    @Override
    String title() {
        return appConfig.selectedPlaylistName;
    }

    @Override
    List<Track> loadSongs() {
        return appConfig.playlistType == 3 ? PlaylistLoader.getSongsForPlaylist(this, appConfig.selectedPlaylistId)
                : PlaylistLoader.getRecentlyAdded(this);
    }

    @Override
    boolean swipeRemoves() {
        return false;
    }
}
