package com.evbevia.etmusicplayer.adapter;

import android.app.Activity;
import android.content.Intent;

import com.evbevia.etmusicplayer.Activity.PlaylistDetailActivity;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.loader.PlaylistLoader;
import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.MediaUtils;

import java.util.List;

/**
 * The playlists tab. A tap tells the playlist screen which playlist to show: its id in
 * AppState.selectedPlaylistId, and AppState.playlistType 3 for a user playlist (the automatic one
 * has id -1).
 */
public class PlaylistAdapter extends GroupAdapter<Album> {

    public PlaylistAdapter(Activity activity) {
        super(activity);
    }

    public void setPlaylists(List<Album> playlists) {
        setItems(playlists);
    }

    @Override
    String name(Album playlist) {
        return playlist.getName();
    }

    @Override
    String detail(Album playlist) {
        return MediaUtils.formatCount(activity, R.plurals.Nsongs, playlist.getSongCount());
    }

    @Override
    void open(Album playlist) {
        appState.selectedPlaylistId = playlist.getId();
        appState.selectedPlaylistName = playlist.getName();
        appState.playlistType = playlist.getId() < 0 ? 0 : 3;
        activity.startActivity(new Intent(activity, PlaylistDetailActivity.class));
    }

    /** Playlists take no part in the library's selection. */
    @Override
    boolean isSelected(Album playlist) {
        return false;
    }

    @Override
    void setSelected(Album playlist, boolean selected) {
    }

    @Override
    List<Track> songsOf(Album playlist) {
        return playlist.getId() < 0 ? PlaylistLoader.getRecentlyAdded(activity)
                : PlaylistLoader.getSongsForPlaylist(activity, playlist.getId());
    }
}
