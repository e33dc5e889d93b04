/*
 * Genres tab: GenreLoader.loadGenres fills the list off the main thread and a GenreAdapter shows
 * it. reloadGenres loads again, and refreshGenres clears every genre's selected flag before
 * redrawing the same list.
 */
package com.evbevia.etmusicplayer.fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.adapter.GenreAdapter;
import com.evbevia.etmusicplayer.loader.GenreLoader;
import com.evbevia.etmusicplayer.model.Album;

import java.util.List;

/**
 * The genres tab.
 */
public class GenreFragment extends GroupListFragment<Album> {

    public GenreAdapter genreAdapter;

    @Override
    RecyclerView.Adapter createAdapter() {
        genreAdapter = new GenreAdapter(getActivity());
        return genreAdapter;
    }

    @Override
    List<Album> load() {
        return GenreLoader.loadGenres(getActivity());
    }

    @Override
    void show(List<Album> genres) {
        genreAdapter.setGenres(genres);
    }

    @Override
    int tabPosition() {
        return appState().genresTab;
    }

    public void reloadGenres() {
        reload();
    }

    /** Leaves selection mode: every genre unselected. */
    public void refreshGenres() {
        // Before the first load ends, items is null, so no flags change and clearSelection shows
        // nothing.
        if (items != null) {
            for (Album genre : items) {
                genre.setSelected(false);
            }
        }
        clearSelection();
    }
}
