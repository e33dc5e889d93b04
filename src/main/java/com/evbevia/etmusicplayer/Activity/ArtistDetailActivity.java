/*
 * Shows one artist's songs through SongListActivity, taking the title and artist id from
 * appConfig's selected artist, and adds the artist's albums above the list. The albums come from
 * an AlbumFragment placed into the shared layout's header slot when the screen is created.
 */
package com.evbevia.etmusicplayer.Activity;

import android.os.Bundle;
import android.view.View;

import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.fragment.AlbumFragment;
import com.evbevia.etmusicplayer.loader.ArtistSongLoader;
import com.evbevia.etmusicplayer.model.Track;

import java.util.ArrayList;

/**
 * The artist in AppState.selectedArtistId and selectedArtistName: the artist's albums above, the
 * artist's songs below.
 */
public class ArtistDetailActivity extends SongListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.song_list_header).setVisibility(View.VISIBLE);
        // The header slot is made visible and filled here; the folder and genre screens never
        // touch it, so only this screen shows a header above the songs.
        getSupportFragmentManager().beginTransaction().replace(R.id.song_list_header, new AlbumFragment()).commit();
    }

    @Override
    String title() {
        return appConfig.selectedArtistName;
    }

    @Override
    ArrayList<Track> loadSongs() {
        return ArtistSongLoader.getSongsForArtist(this, appConfig.selectedArtistId);
    }
}
