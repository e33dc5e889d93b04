/*
 * Base for screens that list a set of songs and act on them. A subclass gives the title and
 * loadSongs(). The songs list is shared with SongAdapter and reloaded on resume, except in
 * selection mode, so the selection marks survive. appConfig.selectionMode switches the menu, the
 * shuffle target and the back behaviour. clearSelection() is the single path out of selection mode
 * and resets the title, the marks and the menu.
 */
package com.evbevia.etmusicplayer.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.CustomUI.PlaylistDialog;
import com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.adapter.SongAdapter;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.MediaUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.turingtechnologies.materialscrollbar.AlphabetIndicator;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

import java.util.ArrayList;

/**
 * A screen of songs (an artist's, a genre's, a folder's) through SongAdapter: a tap plays, a long
 * press selects, the shuffle button plays them all or the selection, and the menu acts on the
 * selection, as on the album screen.
 */
public abstract class SongListActivity extends MusicBaseActivity {

    /**
     * The same list object is handed to the adapter and used by clearSelection(), so both must see
     * the same songs; reassign it together with setSongs.
     */
    ArrayList<Track> songs = new ArrayList<>();
    SongAdapter songAdapter;

    abstract String title();

    abstract ArrayList<Track> loadSongs();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);
        Toolbar toolbar = findViewById(R.id.song_list_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title());

        RecyclerView list = findViewById(R.id.song_list_recyclerview);
        songAdapter = new SongAdapter(this, songs);
        list.setAdapter(songAdapter);
        list.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ((TouchScrollBar) findViewById(R.id.touchScrollBar)).setIndicator(new AlphabetIndicator(this), true);

        FloatingActionButton shuffle = findViewById(R.id.song_list_fab);
        shuffle.setImageDrawable(MaterialDrawableBuilder.with(this)
                .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE)
                .setColor(ContextCompat.getColor(this, R.color.white)).setSizeDp(40).build());
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode only the selected songs are queued; otherwise every song shown
                // is queued.
                long[] ids = appConfig.selectionMode ? songAdapter.getSelectedSongIds() : songAdapter.getAllSongIds();
                // shuffle() is called after playAll has set the new queue from position 0, and
                // then the now-playing screen is opened.
                PlaybackController.playAll(SongListActivity.this, ids, 0, -1, MediaUtils.PlaySource.NA, false);
                PlaybackController.shuffle();
                AppHelper.openNowPlaying(SongListActivity.this);
            }
        });
    }

    /** The songs are read again each time the screen shows, so edits and deletes elsewhere show. */
    @Override
    protected void onResume() {
        super.onResume();
        // Skipped in selection mode, because reloading would replace the tracks that carry the
        // selection marks.
        if (!appConfig.selectionMode) {
            songs = loadSongs();
            songAdapter.setSongs(songs);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch every time. invalidateOptionsMenu() in clearSelection
        // and onPlaybackUpdate brings it here, and the inflated menu depends on selection mode.
        menu.clear();
        getMenuInflater().inflate(appConfig.selectionMode ? R.menu.option_activity_single_tracks_custom
                : R.menu.option_activity_show_single_tracks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Read once for all branches. In normal mode this may be empty, which matters for the
        // branches that use only the selection.
        long[] selected = songAdapter.getSelectedSongIds();
        if (id == R.id.action_search) {
            startActivity(new Intent(this, SearchLibraryActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        } else if (id == R.id.action_song_play) {
            PlaybackController.playAll(this, appConfig.selectionMode ? selected : songAdapter.getAllSongIds(), 0, -1,
                    MediaUtils.PlaySource.NA, false);
            clearSelection();
        } else if (id == R.id.action_song_play_next) {
            PlaybackController.playNext(this, selected, -1, MediaUtils.PlaySource.NA);
            clearSelection();
        } else if (id == R.id.action_song_addto_queue) {
            PlaybackController.addToQueue(this, selected, -1, MediaUtils.PlaySource.NA);
            clearSelection();
        } else if (id == R.id.action_song_addto_playlist) {
            // Unlike the play branches, this leaves the selection in place.
            PlaylistDialog.newInstance(songAdapter.getSelectedSongs()).show(getSupportFragmentManager(), "ADD_PLAYLIST");
        } else if (id == R.id.action_share) {
            MediaUtils.shareTracks(this, songAdapter.getSelectedSongs());
            clearSelection();
        } else if (id == R.id.action_song_delete) {
            // The selection is not cleared here either; onResume and onPlaybackUpdate settle the
            // list afterwards.
            MediaUtils.deleteTracks(this, getString(R.string.songs), selected);
        }
        // Every branch still falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /** The title counts the selection; no selection left ends selection mode. */
    @Override
    public void onPlaybackUpdate() {
        int count = songAdapter.getSelectedCount();
        if (count == 0) {
            clearSelection();
        } else {
            getSupportActionBar().setTitle(count + " " + getString(R.string.songs) + " " + getString(R.string.selected));
            invalidateOptionsMenu();
        }
    }

    /**
     * Turns selection mode off before the menu is invalidated, so onPrepareOptionsMenu inflates
     * the normal menu.
     */
    void clearSelection() {
        appConfig.selectionMode = false;
        getSupportActionBar().setTitle(title());
        // Resets the marks on the shared track objects themselves, then rebinds the adapter so the
        // rows redraw.
        for (Track track : songs) {
            track.setSelected(false);
        }
        songAdapter.setSongs(songs);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow follows the back logic, so it also ends selection first.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves selection mode. The next one leaves the screen.
        if (appConfig.selectionMode) {
            clearSelection();
        } else {
            super.onBackPressed();
        }
    }
}
