/*
 * Playlists tab: loads the user playlists through PlaylistLoader and, when the settings turn on
 * the automatic playlist, puts a recently added entry first. It then shows them in a
 * PlaylistAdapter.
 */
package com.evbevia.etmusicplayer.fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.adapter.PlaylistAdapter;
import com.evbevia.etmusicplayer.loader.PlaylistLoader;
import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.util.List;

/**
 * The playlists tab: the automatic "recently added" playlist when the settings show it, then the
 * user's playlists.
 */
public class PlaylistFragment extends GroupListFragment<Album> {

    PlaylistAdapter playlistAdapter;

    @Override
    RecyclerView.Adapter createAdapter() {
        playlistAdapter = new PlaylistAdapter(getActivity());
        return playlistAdapter;
    }

    @Override
    List<Album> load() {
        List<Album> playlists = PlaylistLoader.loadPlaylists(getActivity());
        if (AppSettings.getInstance(getActivity()).isShowAutoPlaylist()) {
            // The entry has id -1, which PlaylistAdapter reads as the automatic playlist, and its
            // song count is the size of the recently added list, loaded here in full. The list
            // from loadPlaylists must accept an add at index 0.
            playlists.add(0, new Album(-1, getString(R.string.recently_added),
                    PlaylistLoader.getRecentlyAdded(getActivity()).size(), -1));
        }
        return playlists;
    }

    @Override
    void show(List<Album> playlists) {
        playlistAdapter.setPlaylists(playlists);
    }

    @Override
    int tabPosition() {
        return appState().playlistTab;
    }

    public void refreshPlaylists() {
        reload();
    }
}
