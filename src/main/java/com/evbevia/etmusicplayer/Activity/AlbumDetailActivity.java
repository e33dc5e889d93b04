/*
 * Shows the tracks of the album chosen in appConfig, with a blurred background, a header artwork
 * image, a shuffle button and a menu that changes with selection mode. onCreate reads
 * appConfig.selectedAlbumId and attaches an adapter over an empty list. loadSongs fills that list
 * after 500 ms and starts AlbumArtLoadTask for the header image. A 100 ms loop posted on
 * rootLayout reloads the tracks when another screen raises appConfig.refreshOpenScreen; onStop
 * removes it and onResume posts it again. Actions on selected tracks run on the handler after 50
 * ms, and most of them end in clearSelection, which also leaves selection mode.
 */
package com.evbevia.etmusicplayer.Activity;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evbevia.etmusicplayer.CustomUI.PlaylistDialog;
import com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.adapter.SongAdapter;
import com.evbevia.etmusicplayer.loader.AlbumSongLoader;
import com.evbevia.etmusicplayer.permission.PermissionHelper;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.ArtworkUtils;
import com.evbevia.etmusicplayer.util.MediaUtils;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetailActivity extends MusicBaseActivity {

    /**
     * Copied from appConfig.selectedAlbumId once in onCreate, so later changes to appConfig do not
     * move this screen to another album.
     */
    private long albumId;
    String subtitle;

    /**
     * Written by AlbumArtLoadTask in the background and read and cleared in its onPostExecute on
     * the UI thread.
     */
    Bitmap albumArtBitmap;
    CoordinatorLayout rootLayout;
    RecyclerView recyclerView;
    List<Track> songs = new ArrayList<>();
    SongAdapter songAdapter;
    ImageView albumArtView;

    /**
     * Polls every 100 ms. Songs are reloaded only when appConfig.refreshOpenScreen is set, and the
     * flag is cleared first so each signal causes one reload.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(appConfig.refreshOpenScreen) {
                appConfig.refreshOpenScreen = false;
                songs = AlbumSongLoader.getSongsForAlbum(getApplicationContext(), albumId);
                if (songAdapter != null)
                    songAdapter.setSongs(songs);
            }
            // Reschedules itself whether or not it reloaded, so the loop runs until
            // removeCallbacks on the same rootLayout stops it.
            rootLayout.postDelayed(refreshRunnable, 100);
        }
    };

    /**
     * While appConfig.selectionMode is set, up clears the selection instead of leaving the screen.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        if (!appConfig.selectionMode)
        {
            finish();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        }
        else
            clearSelection();

        return true;
    }

    public void setupActionBar()
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Shows appConfig.selectedAlbumName unless appConfig.showDefaultInfo is set, in which
            // case the albums string is used.
            if (!appConfig.showDefaultInfo)
                getSupportActionBar().setTitle(appConfig.selectedAlbumName);
            else
                getSupportActionBar().setTitle(getString(R.string.albums));
        }
    }

    @Override
    public void onPlaybackUpdate() {
        // The adapter's selected count decides the title: at zero the screen leaves selection mode
        // and shows the album name again.
        int selCount = songAdapter.getSelectedCount();
        if (selCount == 0) {
            clearSelection();
            setTitleText(appConfig.selectedAlbumName);
        }
        else
        {
            // With 3 tracks selected the title becomes "3", a space, the songs string, a space and
            // the selected string.
            subtitle = selCount + " " + getString(R.string.songs) + " " + getString(R.string.selected);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(subtitle);
        }
        // Makes the system call onPrepareOptionsMenu, which swaps between the normal and the
        // selection menu.
        invalidateOptionsMenu();
    }

    /**
     * Same rule as up navigation: back only leaves the screen when appConfig.selectionMode is not
     * set.
     */
    @Override
    public void onBackPressed() {
        if (!appConfig.selectionMode) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        } else
            clearSelection();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates, so the layout is not rebuilt here.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.album_detail_toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        setSupportActionBar(toolbar);

        setupActionBar();
        FloatingActionButton shuffleButton = (FloatingActionButton) findViewById(R.id.album_detail_fab);
        setupShuffleButton(shuffleButton);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Defaults to every song. With appConfig.selectionMode set, only the selected ids
                // are queued.
                playQueue = songAdapter.getAllSongIds();
                if (appConfig.selectionMode)
                    playQueue = songAdapter.getSelectedSongIds();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playAll(AlbumDetailActivity.this, playQueue, 0, -1, MediaUtils.PlaySource.NA, false);
                        PlaybackController.shuffle();
                        AppHelper.openNowPlaying(AlbumDetailActivity.this);
                    }
                }, 200);
            }
        });

        // Must be assigned before loadAlbumArt, because both the cached-drawable branch and the
        // later blur result set the background on this view.
        rootLayout = (CoordinatorLayout) findViewById(R.id.root_layout);

        // load background image async
        loadAlbumArt("drawable://" + R.drawable.background1);
        albumArtView = (ImageView) findViewById(R.id.imgAlbumArt);

        recyclerView = (RecyclerView) findViewById(R.id.album_detail_recyclerview);
        // albumId is taken from appConfig.selectedAlbumId before loadSongs and the refresh loop
        // read it.
        albumId = appConfig.selectedAlbumId;
        songAdapter = new SongAdapter(this, songs);
        recyclerView.setAdapter(songAdapter);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));

        TouchScrollBar materialScrollBar = findViewById(R.id.touchScrollBar);
        // The alphabet indicator reads its letters from the adapter as the scroll bar is dragged.
        materialScrollBar.setIndicator(new com.turingtechnologies.materialscrollbar.AlphabetIndicator(AlbumDetailActivity.this), true);

        loadSongs();

        //refresh
        rootLayout.postDelayed(refreshRunnable, 100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_activity_show_single_tracks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        if (id == R.id.action_search)
        {
            // From Marshmallow on, search opens only when read storage permission is already
            // granted; otherwise the tap does nothing.
            if (MediaUtils.isMarshmallow())
            {
                if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    intent = new Intent(AlbumDetailActivity.this, SearchLibraryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }
            else
            {
                intent = new Intent(AlbumDetailActivity.this, SearchLibraryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        }
        else if (id == R.id.action_song_play)
        {
            if (!appConfig.selectionMode) {
                // Outside selection mode the whole album plays from index 0 in adapter order.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playAll(AlbumDetailActivity.this, songAdapter.getAllSongIds(), 0, -1, MediaUtils.PlaySource.NA, false);
                    }
                }, 50);
            }
            else
                playSelected();
        }
        else if (id == R.id.action_song_play_next)
            playNext();
        else if (id == R.id.action_song_addto_queue)
            addToQueue();
        else if (id == R.id.action_song_addto_playlist)
            addToPlaylist();
        else if (id == R.id.action_share)
            shareSongs();
        else if (id == R.id.action_song_delete)
            deleteSongs();
        // Every branch falls through to the superclass result, including the handled items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilds the menu on every show so it follows the current appConfig.selectionMode state.
        inflateMenu(menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        //resume refresh
        if (rootLayout != null) {
            // Removing first keeps a second copy of the loop from running when onCreate has
            // already posted one.
            if (refreshRunnable != null)
                rootLayout.removeCallbacks(refreshRunnable);
            rootLayout.postDelayed(refreshRunnable, 100);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //stop refresh
        if (refreshRunnable != null && rootLayout != null)
            rootLayout.removeCallbacks(refreshRunnable);
    }

    private void addToQueue() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] ids = songAdapter.getSelectedSongIds();
                // A null id array means nothing to queue, so the selection is kept.
                if (ids != null) {
                    PlaybackController.addToQueue(AlbumDetailActivity.this, ids, -1, MediaUtils.PlaySource.NA);
                    clearSelection();
                }
            }
        }, 50);
    }

    private void addToPlaylist() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Track> tracks = songAdapter.getSelectedSongs();
                // The dialog gets the selected tracks; the selection is not cleared here.
                if (tracks.size() > 0) {
                    PlaylistDialog.newInstance(tracks).show(getSupportFragmentManager(), "ADD_PLAYLIST");
                }
            }
        }, 50);
    }

    private void shareSongs() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Track> tracks = songAdapter.getSelectedSongs();
                if (tracks.size() > 0) {
                    MediaUtils.shareTracks(AlbumDetailActivity.this, tracks);
                    clearSelection();
                }
            }
        }, 50);
    }

    private void deleteSongs() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hands the songs string to deleteTracks as the description, and leaves the
                // selection as it is.
                long[] ids = songAdapter.getSelectedSongIds();
                if (ids != null)
                {
                    String DELETE_DESC = getString(R.string.songs);
                    MediaUtils.deleteTracks(AlbumDetailActivity.this, DELETE_DESC, ids);
                }
            }
        }, 50);
    }

    /**
     * Picks the fallback artwork from the background setting. When the setting is 5 and AppState
     * holds a bitmap, that bitmap is returned without decoding. Settings 2, 3 and 4 decode
     * background2 to background4. Any other value, including 5 with no cached bitmap, decodes
     * background1. Each decode passes the screen density and 250 to decodeSampledStream.
     */
    private Bitmap loadBackgroundBitmap(Context context) {
        if (AppSettings.getInstance(AlbumDetailActivity.this).getBackground() == 5 && AppState.getInstance().albumArtBitmap != null)
            return AppState.getInstance().albumArtBitmap;

        int background = AppSettings.getInstance(context).getBackground();
        if (background == 2)
            return AppHelper.decodeSampledStream(context.getResources().openRawResource(R.drawable.background2), this.getScreenDensity(), 250);
        else if (background == 3)
            return AppHelper.decodeSampledStream(context.getResources().openRawResource(R.drawable.background3), this.getScreenDensity(), 250);
        else if (background == 4)
            return AppHelper.decodeSampledStream(context.getResources().openRawResource(R.drawable.background4), this.getScreenDensity(), 250);
        else
            return AppHelper.decodeSampledStream(context.getResources().openRawResource(R.drawable.background1), this.getScreenDensity(), 250);
    }

    private void inflateMenu(Menu menu) {
        // Clearing first stops items from piling up, because onPrepareOptionsMenu runs this before
        // every display of the menu.
        menu.clear();
        int menuID;
        if (appConfig.selectionMode)
            menuID = R.menu.option_activity_single_tracks_custom;
        else
            menuID = R.menu.option_activity_show_single_tracks;
        getMenuInflater().inflate(menuID, menu);
    }

    private void setupShuffleButton(FloatingActionButton fab) {
        // Builds a white 40 dp shuffle icon in code instead of taking it from a resource.
        Drawable sr = MaterialDrawableBuilder.with(AlbumDetailActivity.this)
                .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE)
                .setColor(ContextCompat.getColor(AlbumDetailActivity.this, R.color.white))
                .setSizeDp(40)
                .build();
        fab.setImageDrawable(sr);
    }

    private void loadAlbumArt(String uri) {
        // With setting 5 and a cached drawable, that drawable is used as is and nothing is loaded
        // or blurred.
        if (AppSettings.getInstance(AlbumDetailActivity.this).getBackground() == 5 && AppState.getInstance().backgroundDrawable != null) {
            rootLayout.setBackground(AppState.getInstance().backgroundDrawable);
        } else
            ImageLoader.getInstance().loadImage(uri, new DisplayImageOptions.Builder().cacheOnDisk(true).build(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The loaded bitmap is blurred before it is shown, in BackgroundBlurTask.
                    applyBackground(loadedImage);
                }
            });
    }

    private void loadSongs()
    {
        Handler h = new Handler();
        // The tracks are read on the main thread 500 ms after this call, while the artwork task
        // below starts at once.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                songs = AlbumSongLoader.getSongsForAlbum(AlbumDetailActivity.this, albumId);
                songAdapter.setSongs(songs);
            }
        }, 500);

        //load album art async
        loadAlbumArtAsync();
    }

    private void loadAlbumArtAsync()
    {
        // The empty string argument is never read by doInBackground.
        new AlbumArtLoadTask().execute("");
    }

    private void clearSelection() {
        // Resets appConfig.selectionMode, restores the title, unmarks every track and pushes the
        // list back so the rows redraw.
        appConfig.selectionMode = false;
        setTitleText(appConfig.selectedAlbumName);
        for (Track track : songs)
            track.setSelected(false);
        songAdapter.setSongs(songs);
        invalidateOptionsMenu();
    }

    private void playSelected() {
        // Plays only the selected ids from index 0, then leaves selection mode.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] ids = songAdapter.getSelectedSongIds();
                if (ids != null) {
                    PlaybackController.playAll(AlbumDetailActivity.this, ids, 0, -1, MediaUtils.PlaySource.NA, false);
                    clearSelection();
                }
            }
        }, 50);
    }

    private void playNext() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Inserts the selected ids after the current track; the selection is cleared only
                // when ids were returned.
                long[] ids = songAdapter.getSelectedSongIds();
                if (ids != null) {
                    PlaybackController.playNext(AlbumDetailActivity.this, ids, -1, MediaUtils.PlaySource.NA);
                    clearSelection();
                }
            }
        }, 50);
    }

    //get file path from uri
    public String getFilePathFromUri(Uri uri) {
        // Queries only the DATA column. The result is null when the query throws one of the caught
        // exceptions, returns no cursor or has no rows; otherwise it is the first row's path.
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, projection,
                    null, null, null);
        } catch (SQLiteException | IllegalStateException e) {
            e.printStackTrace();
        }

        if (cursor == null)
            return null;

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        String filePath = null;
        if (cursor.moveToFirst() && cursor.getCount() >= 1) {
            filePath = cursor.getString(column_index);
        }
        // Closed on the row-found and no-row paths alike before returning.
        cursor.close();

        return filePath;
    }

    /**
     * Fades the view out, swaps in the new bitmap when the fade-out ends, then fades it back in,
     * so the image changes while the view is hidden.
     */
    public void crossFadeBitmap(Context context, final ImageView v, final Bitmap req) {

        // Load the fade-in and fade-out animations from resources
        Animation fadeOut = AnimationUtils.loadAnimation(context,
                android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(context,
                android.R.anim.fade_in);
        // Set the Animation Listener
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set only here, at the end of the fade-out, so the old image stays visible until
                // the view has faded.
                v.setImageBitmap(req);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });

                v.startAnimation(fadeIn);
            }
        });

        v.startAnimation(fadeOut);

    }

    public void applyBackground(Bitmap loadedImage) {
        // The blur runs off the UI thread; onPostExecute applies the result on the UI thread.
        BackgroundBlurTask task = new BackgroundBlurTask();
        task.execute(loadedImage);
    }

    public void setTitleText(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    private class BackgroundBlurTask extends AsyncTask<Bitmap, Void, Drawable> {
        @Override
        protected Drawable doInBackground(Bitmap... params) {

            Drawable drawable = null;
            try {
                // Passes 6 to createBlurredDrawable; any exception yields null, and then the
                // background stays as it was.
                drawable = ArtworkUtils.createBlurredDrawable(params[0], AlbumDetailActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (drawable != null)
                rootLayout.setBackground(drawable);
        }
    }

    private class AlbumArtLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            //get fresh album art
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            if (albumId > 0) {
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri,
                        albumId);

                // Tries three sources in order: the album's own art file, then the bitmap picked
                // by the background setting, then AppState's albumArtBitmap when both come back
                // null.
                String path = getFilePathFromUri(albumArtUri);
                if (path != null)
                    albumArtBitmap = AppHelper.decodeSampledFile(path, AlbumDetailActivity.this.getScreenDensity(), 250);
                else
                   albumArtBitmap = loadBackgroundBitmap(AlbumDetailActivity.this);

                if (albumArtBitmap == null)
                    albumArtBitmap = AppState.getInstance().albumArtBitmap;
            }

            // The returned string is not used by onPostExecute.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            //apply album art
            if (albumArtBitmap != null) {
                crossFadeBitmap(AlbumDetailActivity.this, albumArtView, albumArtBitmap);
                // Cleared after use, so a later run with no album id does not show the old bitmap
                // again.
                albumArtBitmap = null;
            }
        }
    }
}
