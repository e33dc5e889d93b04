/*
 * Lists one genre's songs, using the genre id and name passed in the intent extras.
 */
package com.evbevia.etmusicplayer.Activity;

import com.evbevia.etmusicplayer.loader.GenreLoader;
import com.evbevia.etmusicplayer.model.Track;

import java.util.ArrayList;

/**
 * The songs of one genre.
 */
public class GenresDetailActivity extends SongListActivity {

    public static final String EXTRA_ID = "genre_id";
    public static final String EXTRA_NAME = "genre_name";

    @Override
    String title() {
        return getIntent().getStringExtra(EXTRA_NAME);
    }

    @Override
    ArrayList<Track> loadSongs() {
        // If the id extra is absent, the loader is asked for genre -1.
        return GenreLoader.getSongsForGenre(this, getIntent().getLongExtra(EXTRA_ID, -1));
    }
}
