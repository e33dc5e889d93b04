/*
 * Searches the library as the user types. After each text change, the trimmed and lowercased query
 * is matched as a substring against the song titles, album titles and artist names. The matches
 * are laid out as one flat list for SearchAdapter: a header string, then that group's items, in
 * the order songs, albums, artists. A group with no matches gets no header.
 */
package com.evbevia.etmusicplayer.Activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.adapter.SearchAdapter;
import com.evbevia.etmusicplayer.loader.AlbumRepository;
import com.evbevia.etmusicplayer.loader.ArtistLoader;
import com.evbevia.etmusicplayer.loader.PlaylistStore;
import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.model.Song;
import com.evbevia.etmusicplayer.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Search: as the user types, the songs, albums and artists whose names hold the text, each group
 * under its header. An empty query shows nothing.
 */
public class SearchLibraryActivity extends MusicBaseActivity {

    private SearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        findViewById(R.id.btnGoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView results = findViewById(R.id.search_results);
        results.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new SearchAdapter(this);
        results.setAdapter(adapter);
        ((EditText) findViewById(R.id.search_query)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every keystroke on the text-change callback. Lowercasing the query
                // once here lets matches() lowercase only the names.
                adapter.setItems(search(s.toString().trim().toLowerCase()));
            }
        });
    }

    /**
     * Returns header strings mixed with Track, Song and Album items, which is why the list is raw.
     */
    private List search(String query) {
        List<Object> items = new ArrayList<>();
        // An empty or all-space query returns an empty list, which clears the results instead of
        // listing the whole library.
        if (query.isEmpty()) {
            return items;
        }
        // Kept separate so each group can get its header before being merged in a fixed order.
        List<Object> songs = new ArrayList<>(), albums = new ArrayList<>(), artists = new ArrayList<>();
        for (Track track : PlaylistStore.loadTracks(this)) {
            if (matches(track.getTitle(), query)) {
                songs.add(track);
            }
        }
        // Albums come from AlbumRepository as Song objects and are matched on getTitle().
        for (Song album : AlbumRepository.loadAll(this)) {
            if (matches(album.getTitle(), query)) {
                albums.add(album);
            }
        }
        // Artists come from ArtistLoader as Album objects and are matched on getName().
        for (Album artist : ArtistLoader.loadArtists(this)) {
            if (matches(artist.getName(), query)) {
                artists.add(artist);
            }
        }
        // For example, the query "lo" matching two songs and no album or artist gives [songs
        // header, song, song, artists header, artist] only if an artist matched; with none it
        // gives just [songs header, song, song].
        addGroup(items, getString(R.string.songs), songs);
        addGroup(items, getString(R.string.albums), albums);
        addGroup(items, getString(R.string.artists), artists);
        return items;
    }

    /**
     * A null name never matches. The match is a substring anywhere in the name, so "lo" matches
     * "Hello".
     */
    private static boolean matches(String name, String query) {
        return name != null && name.toLowerCase().contains(query);
    }

    /**
     * Skips empty groups, so no header appears without items under it.
     */
    private static void addGroup(List<Object> items, String header, List<Object> group) {
        if (!group.isEmpty()) {
            items.add(header);
            items.addAll(group);
        }
    }
}
