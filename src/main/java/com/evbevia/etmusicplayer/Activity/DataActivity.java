/*
 * Runs the main library screen: a six-page pager of song, album, artist, playlist, genre and
 * folder fragments, a bottom mini-player bar, a shuffle button, a navigation drawer and a
 * sleep-timer dialog. Startup goes from onCreate, through a storage-permission check where needed,
 * into setupFab, which builds the glow indicator, the player bar, the background and the shuffle
 * button, and then calls setupViewPager to create the pages and the dialog. A self-reposting
 * progressUpdater ticks every 100 ms on the main thread; each tick applies scan and refresh flags
 * from the inherited appConfig, updates the bar when the track changes, and syncs the play/pause
 * icon. Multi-tab selections are read from each fragment's adapter, merged and de-duplicated, then
 * passed to PlaybackController or MediaUtils after a short delay.
 */
package com.evbevia.etmusicplayer.Activity;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.evbevia.etmusicplayer.CustomUI.PageTransformer;
import com.evbevia.etmusicplayer.CustomUI.PlaylistDialog;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.fragment.AlbumLayoutFragment;
import com.evbevia.etmusicplayer.fragment.ArtistFragment;
import com.evbevia.etmusicplayer.fragment.FolderFragment;
import com.evbevia.etmusicplayer.fragment.GenreFragment;
import com.evbevia.etmusicplayer.fragment.PlaylistFragment;
import com.evbevia.etmusicplayer.fragment.SongFragment;
import com.evbevia.etmusicplayer.fragment.TabPagerAdapter;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.permission.PermissionCallback;
import com.evbevia.etmusicplayer.permission.PermissionHelper;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.ArtworkUtils;
import com.evbevia.etmusicplayer.util.MediaUtils;
import com.evbevia.etmusicplayer.ui.GlowView;
import com.evbevia.etmusicplayer.widgets.PlayPauseDrawable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class DataActivity extends MusicBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Tab indices must match the order in which setupPagerAdapter adds fragments (songs, albums,
     * artists, playlists, genres, folders), because every pagerAdapter.getItem(TAB_*) result is cast
     * straight to that fragment type.
     */
    final int TAB_SONGS = 0;
    final int TAB_ALBUMS = 1;
    final int TAB_ARTISTS = 2;
    /**
     * Genres sit at index 4 and playlists at index 3 because setupPagerAdapter adds the playlist
     * page before the genre page.
     */
    final int TAB_GENRES = 4;
    final int TAB_PLAYLISTS = 3;
    final int TAB_FOLDERS = 5;
    /**
     * Created in setupProgressView. updateIndicatorState starts and stops its glow as
     * appConfig.scanning changes, and onMenuOptionClicked also stops it.
     */
    public GlowView loadingIndicator;
    Toolbar toolbar;
    FloatingActionButton fab;
    LinearLayout rootLayout;
    TextView songTitleText;
    TextView authorText;
    ImageView thumbnailView;
    ImageButton playPauseButton;
    MaterialIconView skipPrevButton;
    MaterialIconView skipNextButton;
    /**
     * This one drawable instance is the playPauseButton image. Taps call its transforms with true;
     * setup and syncPlayPauseIcon call them with false.
     */
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    LinearLayout bottomBar;
    /**
     * Written by AlbumArtTask on its background thread and read in that task's onPostExecute. It
     * keeps its last bitmap between tasks.
     */
    Bitmap albumArt;
    /**
     * Index of the selected page, using the TAB_* values. It is set by the page-change listener
     * and by onMenuOptionClicked, and it decides which flag applyPendingRefresh consumes, which
     * menu is inflated, what reloadCurrentTab reloads and whether palette colours reach the bottom
     * bar.
     */
    int currentTab = TAB_SONGS;
    /**
     * Despite its use here, this tracks whether the glow has been started for the current scan. It
     * is true from scan start to scan end, so each transition is handled once instead of on every
     * tick.
     */
    private boolean fragmentsInitialized = false;
    /**
     * Posted on playPauseButton, and once on the tab layout, and then it reposts itself every 100
     * ms. onStop removes it, and onResume and setupPlayerControls remove pending copies before
     * posting again.
     */
    public Runnable progressUpdater;
    /**
     * Filled by collectSelectedSongs for the playlist and share actions, and read by their
     * runnables 200 ms later.
     */
    ArrayList<Track> selectedSongs = new ArrayList<>();
    TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    private ViewPager mainViewPager;
    /**
     * The last playing state applied to the icon. It starts false, so if audio is already playing
     * on the first tick, the icon switches to pause once.
     */
    private boolean lastPlayingState = false;
    /**
     * Id of the track whose text and art the bar shows. The start value -1 never matches a real
     * id, so the first tick with a loaded track fills the bar.
     */
    long lastSongId = -1L;
    private AppSettings preferences;
    /**
     * The first onResume follows setupFab, which already loaded the background. This flag lets
     * onResume skip a second loadBackground on that pass.
     */
    boolean firstResume = true;
    boolean pendingRefresh = false;
    /**
     * Set when onCreate hands off to SplashActivity and finishes. onResume then does nothing on
     * this finishing instance, whose views were never bound.
     */
    boolean restartingFromSplash = false;
    int displayMode = 1;
    AlertDialog sleepDialog;
    EditText minuteInput;
    Button timerCloseButton;
    Button timerStartButton;
    TextView minuteLabel;
    TextView unitLabel;
    /**
     * Posted on timerStartButton while a timer runs. It updates the dialog's time field every 100
     * ms.
     */
    public Runnable sleepCountdown;
    /**
     * Seconds left on the running timer, recomputed on every countdown tick.
     */
    long remainingSeconds = 0;

    public DataActivity() {
        // The runnable is built in the constructor but first posted from setupPlayerControls. By
        // then the bar views and button it uses have been bound.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Each tick does five things in a fixed order: the scan indicator, pending page
                // refreshes, the bar text and art on a track change, the play/pause icon, and the
                // repost.
                updateIndicatorState();
                applyPendingRefresh();
                // The bar changes only when the controller reports a different id that is not -1.
                // For example, with lastSongId -1 and current id 42, the text is updated,
                // lastSongId becomes 42 and one AlbumArtTask starts; later ticks with id 42 skip
                // this block, so artwork is decoded once per track change.
                if (lastSongId != PlaybackController.getCurrentAudioId() && PlaybackController.getCurrentAudioId() != -1L) {
                    // When appConfig.showDefaultInfo is set, the bar shows the generic songs and
                    // artists labels instead of the current track's title and artist.
                    if (!DataActivity.this.appConfig.showDefaultInfo) {
                        DataActivity.this.songTitleText.setText(PlaybackController.getTrackName());
                        DataActivity.this.authorText.setText(PlaybackController.getArtistName());
                    } else {
                        DataActivity.this.songTitleText.setText(DataActivity.this.getString(R.string.songs));
                        DataActivity.this.authorText.setText(DataActivity.this
                                .getString(R.string.artists));
                    }
                    // The id is recorded before the art task starts, so a slow decode cannot cause
                    // a second task for the same track.
                    lastSongId = PlaybackController.getCurrentAudioId();
                    (new AlbumArtTask()).execute(new String[]{""});
                }
                syncPlayPauseIcon();
                // Reposting at the end keeps a 100 ms cadence. The loop ends only when the
                // callbacks are removed.
                playPauseButton.postDelayed(progressUpdater, 100L);
            }
        };

        // Counts down the running sleep timer inside the dialog
        sleepCountdown = new Runnable() {
            @Override
            public void run() {
                // The dialog is null until setupSleepTimerDialog has run. A tick in that window
                // does nothing and does not repost.
                if (sleepDialog != null) {
                    if (appConfig.sleepTimerState == 1) {
                        // Remaining time is the timer length minus the time elapsed since it
                        // started. Example: sleepTimerDuration 600000 and 150000 ms elapsed give
                        // (600000 - 150000) / 1000 = 450 s.
                        remainingSeconds = (appConfig.sleepTimerDuration - (System
                                .currentTimeMillis() - appConfig.sleepTimerStart)) / 1000;
                        // While time is left, the formatted remainder is shown and the tick
                        // reposts itself. The first negative value ends the chain: the dialog
                        // returns to its idle look and no further tick is posted.
                        if (remainingSeconds >= 0) {
                            minuteInput.setText(MediaUtils.formatTime(DataActivity.this, remainingSeconds));
                            timerStartButton.postDelayed(sleepCountdown, 100L);
                            return;
                        }
                        resetTimerDialog();
                        if (sleepCountdown != null) {
                            timerStartButton.removeCallbacks(sleepCountdown);
                        }
                    } else {
                        // A state other than 1 means the timer was stopped elsewhere. The dialog
                        // is reset and the chain ends.
                        resetTimerDialog();
                        if (sleepCountdown != null) {
                            timerStartButton.removeCallbacks(sleepCountdown);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the main UI in a fixed order: indicator, bottom player bar (which starts
     * progressUpdater), background, shuffle button, then the pager and sleep dialog through
     * setupViewPager. It is called once, from onCreate or from the permission grant.
     */
    private void setupFab() {
        setupProgressView();
        setupPlayerControls();

        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        // A blurred background already held in appConfig is reused as is, and the stored bitmap
        // only recolours the bar. Without one, loadBackground loads an image and blurs it.
        if (appConfig.backgroundDrawable != null) {
            rootLayout.setBackground(appConfig.backgroundDrawable);
            if (appConfig.albumArtBitmap != null) {
                new Palette.Builder(appConfig.albumArtBitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        // The vibrant swatch is preferred and the dark vibrant swatch is the
                        // fallback. If neither exists, the bar keeps its current colour.
                        Palette.Swatch vibrant = palette.getVibrantSwatch();
                        if (vibrant != null) {
                            bottomBar.setBackgroundColor(vibrant.getRgb());
                        } else {
                            Palette.Swatch vibrantLight = palette.getDarkVibrantSwatch();
                            if (vibrantLight != null) {
                                bottomBar.setBackgroundColor(vibrantLight.getRgb());
                            }
                        }
                    }
                });
            }
        } else {
            loadBackground();
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        setupFabIcon(fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler handler;
                Runnable runnable;
                // When appConfig.selectionMode is false, the FAB shuffles the whole song list; when
                // it is set, it plays only the current selection. With no song ids it returns
                // before anything is started.
                if (!appConfig.selectionMode && pagerAdapter.getCount() > 0) {
                    // The song adapter can be null before the fragment has built its view. In that
                    // case songs is null and the tap returns without playing.
                    SongFragment songFragment = (SongFragment) pagerAdapter.getItem(TAB_SONGS);
                    long[] songs = songFragment.songAdapter != null ? songFragment.songAdapter.getAllSongIds() : null;
                    if (songs == null || songs.length <= 0) {
                        return;
                    }
                    // Plays the whole list from index 0 and then shuffles it. The now-playing
                    // screen opens 200 ms later through the shared post below.
                    PlaybackController.playAll(DataActivity.this, songs, 0, -1L, MediaUtils.PlaySource.NA, false);
                    PlaybackController.shuffle();
                    handler = new Handler();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            AppHelper.openNowPlaying(DataActivity.this);
                        }
                    };
                } else {
                    // The selection is queued 200 ms on, so shuffle waits until it is playing.
                    playSelectedSongs();
                    handler = new Handler();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            PlaybackController.shuffle();
                            AppHelper.openNowPlaying(DataActivity.this);
                        }
                    };
                }
                // Both branches share this 200 ms post, so the now-playing screen opens after
                // playback has been requested.
                handler.postDelayed(runnable, 200L);
            }
        });
        // Runs last because it creates the pages and the sleep dialog after the bar views, which
        // progressUpdater and the dialog code use, are bound.
        setupViewPager();
    }

    /**
     * On grant, if nothing is loaded (id -1), it asks the controller to start and refresh, then
     * builds the UI. On denial the activity finishes, so the library never shows without storage
     * access.
     */
    private final PermissionCallback permissionListener = new PermissionCallback() {
        @Override
        public void onGranted() {
            if (PlaybackController.getCurrentAudioId() == -1L) {
                PlaybackController.playOrPause();
                PlaybackController.refresh();
            }
            setupFab();
        }

        @Override
        public void onDenied() {
            DataActivity.this.finish();
        }
    };

    /**
     * Used only on the Marshmallow-and-later path from onCreate. With the permission already held,
     * the UI is built at once. Otherwise the result reaches permissionListener through
     * PermissionHelper, which onRequestPermissionsResult forwards to.
     */
    private void checkPermissionAndSetup() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            setupFab();
        } else {
            PermissionHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                    permissionListener);
        }
    }

    /**
     * Called on every tick and acts only on transitions. When a scan starts, the artists or albums
     * page is refreshed if it is current and more than four pages exist, and the glow starts. When
     * the scan ends, the glow stops.
     */
    private void updateIndicatorState() {
        if (appConfig.scanning) {
            if (!fragmentsInitialized) {
                fragmentsInitialized = true;
                if (currentTab == TAB_ARTISTS && pagerAdapter.getCount() > 4) {
                    ((ArtistFragment) pagerAdapter.getItem(TAB_ARTISTS)).refreshArtists();
                }
                if (currentTab == TAB_ALBUMS && pagerAdapter.getCount() > 4) {
                    ((AlbumLayoutFragment) pagerAdapter.getItem(TAB_ALBUMS)).refreshAlbums();
                }
                loadingIndicator.startGlow();
            }
        } else if (fragmentsInitialized) {
            fragmentsInitialized = false;
            loadingIndicator.stopGlow();
        }
    }

    /**
     * Binds the bar's views and click handlers and sets the icon to match current playback. Then
     * it clears any pending progressUpdater and posts a fresh one 50 ms on, so only one tick chain
     * runs, and finally shows any stored thumbnail.
     */
    private void setupPlayerControls() {
        thumbnailView = (ImageView) this.findViewById(R.id.imgViewMainThumbbar);
        this.bottomBar = (LinearLayout) this.findViewById(R.id.bottom_bar);
        // Tapping anywhere on the bar opens the now-playing screen after 200 ms.
        this.bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.openNowPlaying(DataActivity.this);
                    }
                }, 200L);
            }
        });
        this.songTitleText = (TextView) this.findViewById(R.id.txt_binding_playing_song_title_main);
        this.authorText = (TextView) this.findViewById(R.id.txt_binding_author_main);
        this.playPauseButton = (ImageButton) this.findViewById(R.id.btnPlayPause);
        this.playPauseButton.setImageDrawable(this.playPauseDrawable);
        // The initial icon is set with false to match the current playback state.
        if (PlaybackController.isPlaying()) {
            this.playPauseDrawable.transformToPause(false);
        } else {
            this.playPauseDrawable.transformToPlay(false);
        }

        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // The icon turns to the state the tap asks for; the real state change happens
                // 200 ms later in playOrPause, and syncPlayPauseIcon then settles the icon on the
                // next tick.
                if (PlaybackController.isPlaying())
                    DataActivity.this.playPauseDrawable.transformToPlay(true);
                else
                    DataActivity.this.playPauseDrawable.transformToPause(true);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playOrPause();
                    }
                }, 200L);
            }
        });
        // A pending updater from an earlier setup is removed before the new post at the end of
        // this method.
        if (this.progressUpdater != null) {
            this.playPauseButton.removeCallbacks(this.progressUpdater);
        }

        this.skipPrevButton = (MaterialIconView) this.findViewById(R.id.btn_skip_pre);
        // Previous and next are posted 200 ms after the tap, the same delay the play/pause button
        // uses.
        this.skipPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.previous(DataActivity.this, true);
                    }
                }, 200L);
            }
        });
        this.skipNextButton = (MaterialIconView) this.findViewById(R.id.btn_skip_next);
        this.skipNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.next();
                    }
                }, 200L);
            }
        });
        this.playPauseButton.postDelayed(this.progressUpdater, 50L);

        this.loadThumbnailArt();
    }

    /**
     * Picks a bundled background from the saved background setting and style, loads it through
     * ImageLoader with disk caching, blurs it onto the root layout and stores the bitmap in
     * appConfig. Settings 3 and 4 are rewritten to 1 and 2 and saved, so only 1 and 2 reach the
     * branches below. Any other value leaves placeholderImageUri as it was.
     */
    private void loadBackground() {
        int bg = AppSettings.getInstance(this).getBackground();
        if (bg == 3) {
            AppSettings.getInstance(this).setBackground(1);
            bg = 1;
        }
        if (bg == 4) {
            AppSettings.getInstance(this).setBackground(2);
            bg = 2;
        }
        if (bg == 1) {
            if (AppSettings.getInstance(this).getNewStyle() == 1) {
                AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background1;
            } else {
                AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background2;
            }
        }

        if (bg == 2) {
            if (AppSettings.getInstance(this).getNewStyle() == 1) {
                AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background3;
            } else {
                AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background4;
            }
        }
        // The gradient drawable is set as the loading placeholder while the chosen background
        // loads.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).showImageOnLoading(R.drawable.gradientbg1).build();

        ImageLoader.getInstance().loadImage(this.appConfig.placeholderImageUri, options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The blur runs in BlurBackgroundTask off the main thread. The raw bitmap
                        // is kept in appConfig.albumArtBitmap, which setupFab recolours from and
                        // AlbumArtTask falls back on.
                        applyBlurredBackground(loadedImage);
                        appConfig.albumArtBitmap = loadedImage;
                        new Palette.Builder(loadedImage).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                Palette.Swatch vibrant = palette.getVibrantSwatch();
                                if (vibrant != null) {
                                    // Palette colours reach the bottom bar only while the albums
                                    // page is current.
                                    if (currentTab == TAB_ALBUMS) {
                                        bottomBar.setBackgroundColor(vibrant.getRgb());
                                    }
                                } else {
                                    Palette.Swatch vibrantLight = palette.getDarkVibrantSwatch();
                                    if (vibrantLight != null && currentTab == TAB_ALBUMS) {
                                        bottomBar.setBackgroundColor(vibrantLight.getRgb());
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }
                }
        );
    }

    /**
     * A raw AsyncTask whose Object-typed overrides cast and forward to typed overloads. The work
     * happens on a background thread, the returned string is unused, and the bitmap is passed back
     * through the albumArt field.
     */
    private class AlbumArtTask extends AsyncTask {
        private AlbumArtTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.doInBackground((String[]) params);
        }

        protected String doInBackground(String... arg) {
            Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), PlaybackController.getCurrentAlbumId());
            // For an album id of 0 or less nothing is decoded, and albumArt keeps whatever bitmap
            // the previous task left.
            if (PlaybackController.getCurrentAlbumId() > 0L) {
                // The art's file path comes from the _data column. The file is decoded with
                // sampling based on screen density and the value 250.
                String albumArtFilePath = DataActivity.this.getPathFromUri(albumArtUri);
                if (albumArtFilePath != null) {
                    DataActivity.this.albumArt = AppHelper.decodeSampledFile(albumArtFilePath, DataActivity.this.getScreenDensity(), 250);
                } else {
                    // With no file path, the bundled background chosen by the background setting
                    // is decoded instead.
                    DataActivity.this.albumArt = DataActivity.this.loadBackgroundBitmap(DataActivity.this);
                }

                // If decoding yields nothing, the last background bitmap stored in appConfig is
                // used.
                if (DataActivity.this.albumArt == null) {
                    DataActivity.this.albumArt = DataActivity.this.appConfig.albumArtBitmap;
                }
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onPostExecute((String) result);
        }

        /**
         * Runs on the main thread and crossfades the thumbnail to albumArt. A null albumArt leaves
         * the thumbnail unchanged.
         */
        protected void onPostExecute(String result) {
            if (DataActivity.this.albumArt != null) {
                DataActivity.this.crossfadeBitmap(DataActivity.this, DataActivity.this.thumbnailView, DataActivity.this.albumArt);
            }
        }
    }

    /**
     * Builds the toolbar title for selection mode from the per-tab selection counts. With exactly
     * one tab selected it reads like "3 <songs> <selected>". With two or more it uses compact
     * counts in the order folders, artists, albums, genres, songs. It returns "" when five or
     * fewer pages exist or nothing is selected.
     */
    private String buildSelectionSummary() {
        String title = "";
        if (pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) pagerAdapter.getItem(TAB_SONGS);
            AlbumLayoutFragment albumFragment = (AlbumLayoutFragment) pagerAdapter.getItem(TAB_ALBUMS);
            ArtistFragment artistFragment = (ArtistFragment) pagerAdapter.getItem(TAB_ARTISTS);
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(TAB_FOLDERS);
            GenreFragment genreFragment = (GenreFragment) pagerAdapter.getItem(TAB_GENRES);
            int foldersSelected = folderFragment.folderAdapter.getSelectedCount();
            // tabCount counts tabs that have any selection, not selected items. It starts at 1 if
            // folders have a selection.
            int tabCount = foldersSelected > 0 ? 1 : 0;
            int artistsSelected = artistFragment.countSelected();
            if (artistsSelected > 0) {
                ++tabCount;
            }

            int albumsSelected = albumFragment.albumAdapter.getSelectedCount();
            if (albumsSelected > 0) {
                ++tabCount;
            }

            int genresSelected = genreFragment.genreAdapter.getSelectedCount();
            if (genresSelected > 0) {
                ++tabCount;
            }

            int songsSelected = songFragment.songAdapter.getSelectedCount();
            if (songsSelected > 0) {
                ++tabCount;
            }

            // With one selecting tab, every other count is 0, so exactly one of these branches
            // sets the title.
            if (tabCount == 1) {
                if (songsSelected > 0) {
                    title = String.valueOf(songsSelected) + " " + this.getString(R.string.songs) + " " + this.getString(R.string.selected);
                }

                if (albumsSelected > 0) {
                    title = String.valueOf(albumsSelected) + " " + this.getString(R.string.albums) + " " + this.getString(R.string.selected);
                }

                if (artistsSelected > 0) {
                    title = String.valueOf(artistsSelected) + " " + this.getString(R.string.artists) + " " + this.getString(R.string.selected);
                }

                if (genresSelected > 0) {
                    title = String.valueOf(genresSelected) + " " + this.getString(R.string.genres) + " " + this.getString(R.string.selected);
                }

                if (foldersSelected > 0) {
                    title = String.valueOf(foldersSelected) + " " + this.getString(R.string.folder) + " " + this.getString(R.string.selected);
                }
            }

            // Example: 2 folders and 3 songs give "2F,3Tr," followed by a space and the selected
            // string. title is still "" here, so plain assignment for folders is enough.
            if (tabCount >= 2) {
                if (foldersSelected > 0) {
                    title = String.valueOf(foldersSelected) + "F,";
                }

                if (artistsSelected > 0) {
                    title = title + String.valueOf(artistsSelected) + "Ar,";
                }

                if (albumsSelected > 0) {
                    title = title + String.valueOf(albumsSelected) + "Al,";
                }

                if (genresSelected > 0) {
                    title = title + String.valueOf(genresSelected) + "G,";
                }

                if (songsSelected > 0) {
                    title = title + String.valueOf(songsSelected) + "Tr,";
                }

                title = title + " " + this.getString(R.string.selected);
            }
        }

        return title;
    }

    /**
     * Resets the toolbar title to the app title. It does nothing when there is no support action
     * bar.
     */
    private void setDefaultTitle() {
        if (this.getSupportActionBar() != null) {
            this.setActionBarTitle(this.getString(R.string.app_title));
        }

    }

    /**
     * Leaves selection mode: toolbar scroll mode 4, appConfig.selectionMode cleared, default title,
     * and every tab reloaded so its selection marks go away.
     */
    private void clearSelection() {
        // Only runs once five or more pages exist, so every TAB_* lookup below has a page.
        if (this.pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(TAB_SONGS);
            AlbumLayoutFragment albumFragment = (AlbumLayoutFragment) this.pagerAdapter.getItem(TAB_ALBUMS);
            ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(TAB_ARTISTS);
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(TAB_FOLDERS);
            GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(TAB_GENRES);
            // Mode 4 restores the scroll-and-enter-always toolbar flags; onPlaybackUpdate sets
            // mode 0 while items are selected.
            this.setToolbarScroll(4);
            this.appConfig.selectionMode = false;
            this.setDefaultTitle();
            // Rebuilding the menu swaps the selection-action menu back to the current tab's menu.
            this.invalidateOptionsMenu();
            songFragment.refreshSongs();
            albumFragment.reloadAlbums();
            // The artist page is cleared through its own clearSelection; the other pages are
            // reloaded.
            artistFragment.clearSelection();
            genreFragment.refreshGenres();
            folderFragment.refreshFolders();
        }
    }

    /**
     * Concatenates selected song ids from songs, albums, artists, genres and folders, then removes
     * duplicates through a HashSet. The result follows HashSet iteration order, not selection
     * order. For example, [5, 9] from songs and [9, 12] from albums give three ids, 5, 9 and 12,
     * in hash order. It returns an empty array when four or fewer pages exist, and the playlist
     * page is never read.
     */
    private long[] collectSelectedSongIds() {
        if (this.pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(TAB_SONGS);
            AlbumLayoutFragment albumFragment = (AlbumLayoutFragment) this.pagerAdapter.getItem(TAB_ALBUMS);
            ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(TAB_ARTISTS);
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(TAB_FOLDERS);
            GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(TAB_GENRES);
            ArrayList trackIds = new ArrayList();
            long[] songSelection = songFragment.songAdapter.getSelectedSongIds();

            for (int index = 0; index < songSelection.length; ++index) {
                trackIds.add(Long.valueOf(songSelection[index]));
            }

            long[] albumSelection = albumFragment.albumAdapter.getSelectedSongIds();

            for (int index = 0; index < albumSelection.length; ++index) {
                trackIds.add(Long.valueOf(albumSelection[index]));
            }

            long[] artistSelection = artistFragment.getSelectedSongIds();

            for (int index = 0; index < artistSelection.length; ++index) {
                trackIds.add(Long.valueOf(artistSelection[index]));
            }

            long[] genreSelection = genreFragment.genreAdapter.getSelectedSongIds();

            for (int index = 0; index < genreSelection.length; ++index) {
                trackIds.add(Long.valueOf(genreSelection[index]));
            }

            long[] folderSelection = folderFragment.folderAdapter.getSelectedSongIds();

            for (int index = 0; index < folderSelection.length; ++index) {
                trackIds.add(Long.valueOf(folderSelection[index]));
            }

            // Duplicates such as a song that is selected directly and also through its album are
            // removed here before the ids go to playback or deletion.
            HashSet uniqueIds = new HashSet();
            uniqueIds.addAll(trackIds);
            trackIds.clear();
            trackIds.addAll(uniqueIds);
            long[] result = new long[trackIds.size()];

            for (int index = 0; index < trackIds.size(); ++index) {
                result[index] = ((Long) trackIds.get(index)).longValue();
            }

            return result;
        } else {
            return new long[0];
        }
    }

    /**
     * Gathers selected Track objects in the order songs, albums, artists, folders, genres, then
     * removes duplicates through a HashSet. Duplicates are removed only where Track's equals and
     * hashCode treat two objects as equal. It returns null when four or fewer pages exist.
     */
    private ArrayList<Track> collectSelectedSongs() {
        ArrayList trackIds = new ArrayList();
        if (this.pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(TAB_SONGS);
            AlbumLayoutFragment albumFragment = (AlbumLayoutFragment) this.pagerAdapter.getItem(TAB_ALBUMS);
            ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(TAB_ARTISTS);
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(TAB_FOLDERS);
            GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(TAB_GENRES);
            ArrayList uniqueTrackIds = new ArrayList();

            for (Track selected : songFragment.songAdapter.getSelectedSongs()) {
                trackIds.add(selected);
            }

            for (Track selected : albumFragment.albumAdapter.getSelectedSongs()) {
                trackIds.add(selected);
            }

            for (Track selectedSong : artistFragment.getSelectedSongs()) {
                trackIds.add(selectedSong);
            }

            for (Track selectedSong : folderFragment.folderAdapter.getSelectedSongs()) {
                trackIds.add(selectedSong);
            }

            for (Track selectedSong : genreFragment.genreAdapter.getSelectedSongs()) {
                trackIds.add(selectedSong);
            }

            HashSet uniqueTracks = new HashSet();
            uniqueTracks.addAll(trackIds);
            trackIds.clear();
            trackIds.addAll(uniqueTracks);
            return trackIds;
        } else {
            return null;
        }
    }

    /**
     * Ids are collected right away, and playback starts 200 ms later with whatever playQueue holds
     * at that moment.
     */
    private void playSelectedSongs() {
        playQueue = collectSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(playQueue!=null)PlaybackController.playAll(DataActivity.this, playQueue,0,-1L, MediaUtils.PlaySource.NA,false);
            }
        },200);

    }
    /**
     * Same flow as playSelectedSongs, but the ids are inserted to play next. The runnable reads
     * the shared playQueue field when it fires, so a later action within the 200 ms replaces the
     * ids it sends.
     */
    private void queueSelectedNext() {
        playQueue = collectSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(playQueue!=null)PlaybackController.playNext(DataActivity.this, playQueue,-1L, MediaUtils.PlaySource.NA);
            }
        },200);
    }

    /**
     * Same flow again, appending the selection to the end of the current queue.
     */
    private void addSelectedToQueue() {
        playQueue = collectSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(playQueue!=null)PlaybackController.addToQueue(DataActivity.this, playQueue,-1L, MediaUtils.PlaySource.NA);
            }
        },200);
    }


    /**
     * The playlist dialog opens 200 ms later only if at least one track was collected.
     */
    private void addSelectedToPlaylist() {
        selectedSongs = collectSelectedSongs();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(selectedSongs.size()>0)
                PlaylistDialog.newInstance(selectedSongs).show(DataActivity.this.getSupportFragmentManager(), "ADD_PLAYLIST");
            }
        },200);
    }

    /**
     * Shares the collected tracks through MediaUtils after 200 ms. An empty selection shares
     * nothing.
     */
    private void shareSelectedSongs() {
        selectedSongs = collectSelectedSongs();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(selectedSongs.size()>0)
                MediaUtils.shareTracks(DataActivity.this, selectedSongs);
            }
        },200);
    }
    /**
     * Deletion is requested 50 ms after collection, with the songs string passed alongside the
     * ids.
     */
    private void deleteSelectedSongs() {
        playQueue = collectSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(playQueue!=null)MediaUtils.deleteTracks(DataActivity.this, getString(R.string.songs), playQueue);
            }
        },50);
    }
    /**
     * Shows the thumbnail bitmap cached in appConfig, if any, with a crossfade. It then colours
     * the bar from its palette while the albums page is current. Without a cached bitmap, nothing
     * changes.
     */
    private void loadThumbnailArt() {
        if (appConfig.thumbnailBitmap != null) {
            crossfadeBitmap(this, thumbnailView, appConfig.thumbnailBitmap);
            new Palette.Builder(appConfig.thumbnailBitmap).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    Palette.Swatch vibrant = palette.getVibrantSwatch();
                    if (vibrant != null) {
                        if (currentTab == TAB_ALBUMS) {
                            bottomBar.setBackgroundColor(vibrant.getRgb());
                        }
                    } else {
                        Palette.Swatch vibrantLight = palette.getDarkVibrantSwatch();
                        if (vibrantLight != null) {
                            if (currentTab == TAB_ALBUMS) {
                                bottomBar.setBackgroundColor(vibrantLight.getRgb());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Called on every tick and on every page change. Only the current page's change flag is
     * consumed, so a change to another page waits until that page is selected. For example, with
     * albumsChanged set while on songs, nothing happens; switching to albums calls refreshAlbums
     * and clears the flag.
     */
    private void applyPendingRefresh() {
        if (pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) pagerAdapter.getItem(TAB_SONGS);
            AlbumLayoutFragment albumFragment = (AlbumLayoutFragment) pagerAdapter.getItem(TAB_ALBUMS);
            ArtistFragment artistFragment = (ArtistFragment) pagerAdapter.getItem(TAB_ARTISTS);
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(TAB_FOLDERS);
            GenreFragment genreFragment = (GenreFragment) pagerAdapter.getItem(TAB_GENRES);
            switch (currentTab) {
                case TAB_SONGS:
                    if (appConfig.songsChanged) {
                        // A songs change also clears the cached track and folder lists before the
                        // song page reloads.
                        appConfig.tracks.clear();
                        appConfig.folders.clear();
                        appConfig.songsChanged = false;
                        songFragment.reloadSongs();
                    }
                    break;
                case TAB_ALBUMS:
                    if (appConfig.albumsChanged) {
                        appConfig.albumsChanged = false;
                        albumFragment.refreshAlbums();
                    }
                    break;
                case TAB_ARTISTS:
                    if (appConfig.artistsChanged) {
                        appConfig.artistsChanged = false;
                        artistFragment.refreshArtists();
                    }
                    break;
                case TAB_PLAYLISTS:
                    if (appConfig.playlistsChanged) {
                        appConfig.playlistsChanged = false;
                        ((PlaylistFragment) pagerAdapter.getItem(TAB_PLAYLISTS)).refreshPlaylists();
                    }
                    break;
                case TAB_GENRES:
                    if (appConfig.genresChanged) {
                        appConfig.genresChanged = false;
                        genreFragment.reloadGenres();
                    }
                    break;
                case TAB_FOLDERS:
                    if (appConfig.foldersChanged) {
                        appConfig.foldersChanged = false;
                        folderFragment.reloadFolders();
                    }
            }
        }
    }

    /**
     * Builds the sleep-timer dialog from content_alarm and binds its buttons; the dialog is shown
     * later from the drawer. A timer saved in preferences is restored if time is left. For
     * example, a 1,800,000 ms timer started 600,000 ms ago gives (1800000 - 600000) / 1000 = 1200
     * s, which is positive, so state becomes 1.
     */
    private void setupSleepTimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View content = this.getLayoutInflater().inflate(R.layout.content_alarm, null);
        this.minuteInput = (EditText) content.findViewById(R.id.editText_minute);
        this.timerCloseButton = (Button) content.findViewById(R.id.btnClose);
        this.timerStartButton = (Button) content.findViewById(R.id.btnStart);
        this.minuteLabel = (TextView) content.findViewById(R.id.textView1);
        this.unitLabel = (TextView) content.findViewById(R.id.textView2);
        if (this.preferences.getAlarmSetting() > 0L && this.preferences.getAlarmStartSetting() > 0L &&
                (this.preferences.getAlarmSetting() - (System.currentTimeMillis() -
                        this.preferences.getAlarmStartSetting())) / 1000L > 0L) {
            this.appConfig.sleepTimerDuration = this.preferences.getAlarmSetting();
            this.appConfig.sleepTimerStart = this.preferences.getAlarmStartSetting();
            this.appConfig.sleepTimerState = 1;
        }

        // sleepTimerState 0 means no timer is running and 1 means a timer is running; the dialog UI
        // follows that state.
        if (this.appConfig.sleepTimerState == 0) {
            this.timerStartButton.setText(this.getString(R.string.start));
        }

        // For a running timer, the dialog shows its running state and a single countdown chain is
        // started.
        if (this.appConfig.sleepTimerState == 1) {
            this.showTimerRunning();
            if (this.sleepCountdown != null) {
                this.timerStartButton.removeCallbacks(this.sleepCountdown);
            }
            this.timerStartButton.postDelayed(this.sleepCountdown, 100L);
        }

        this.timerStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start path: empty input is ignored. Non-numeric input shows a toast and leaves
                // minutes at 0, so nothing starts. For 15 minutes the duration is 15 * 1000 * 60 =
                // 900,000 ms.
                if (DataActivity.this.appConfig.sleepTimerState == 0) {
                    if (!DataActivity.this.minuteInput.getText().toString().equals("")) {
                        long minutes = 0L;

                        try {
                            minutes = Long.parseLong(DataActivity.this.minuteInput.getText().toString());
                        } catch (NumberFormatException nfe) {
                            Toast.makeText(DataActivity.this, DataActivity.this.getString(R.string.error_NumberFormatException), Toast.LENGTH_SHORT).show();
                        }

                        if (minutes > 0L) {
                            DataActivity.this.appConfig.sleepTimerDuration = minutes * 1000L * 60L;
                            DataActivity.this.appConfig.sleepTimerState = 1;
                            DataActivity.this.startSleepTimer(DataActivity.this.appConfig.sleepTimerDuration);
                            if (DataActivity.this.sleepCountdown != null) {
                                DataActivity.this.timerStartButton.removeCallbacks(DataActivity.this.sleepCountdown);
                            }

                            DataActivity.this.timerStartButton.postDelayed(DataActivity.this.sleepCountdown, 100L);
                            // The dialog closes right after starting, and its running look is kept
                            // for the next time it opens.
                            DataActivity.this.sleepDialog.cancel();
                            DataActivity.this.showTimerRunning();
                        }
                    }
                } else {
                    // Stop path: state goes to 0, the controller's timer is cancelled, the dialog
                    // returns to idle and the countdown is removed.
                    DataActivity.this.appConfig.sleepTimerState = 0;
                    DataActivity.this.cancelSleepTimer(DataActivity.this);
                    DataActivity.this.resetTimerDialog();
                    if (DataActivity.this.sleepCountdown != null) {
                        DataActivity.this.timerStartButton.removeCallbacks(DataActivity.this.sleepCountdown);
                    }
                }

            }
        });
        this.timerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataActivity.this.sleepDialog.cancel();
            }
        });
        builder.setView(content);
        this.sleepDialog = builder.create();
    }

    /**
     * Running look: the button reads stop, both labels are hidden and the minute field is
     * read-only while it shows the countdown.
     */
    private void showTimerRunning() {
        this.timerStartButton.setText(this.getString(R.string.stop));
        this.minuteLabel.setVisibility(View.GONE);
        this.unitLabel.setVisibility(View.GONE);
        this.minuteInput.setEnabled(false);
    }

    /**
     * Idle look: the button reads start, the field shows "00" and can be edited, and both labels
     * are visible.
     */
    private void resetTimerDialog() {
        this.timerStartButton.setText(this.getString(R.string.start));
        this.minuteInput.setText("00");
        this.minuteLabel.setVisibility(View.VISIBLE);
        this.unitLabel.setVisibility(View.VISIBLE);
        this.minuteInput.setEnabled(true);
    }

    /**
     * Static, so any activity can open the library search without an animation.
     */
    public static void openSearch(Activity activity) {
        Intent intentSearch = new Intent(activity, SearchLibraryActivity.class);
        intentSearch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intentSearch);
    }

    /**
     * onPrepareOptionsMenu calls this on every menu preparation, so the menu is cleared and
     * rebuilt each time, replacing what onCreateOptionsMenu inflated.
     */
    private void inflateOptionsMenu(Menu menu) {
        menu.clear();
        int menuLayout;
        boolean showMultiColumnOption;
        MenuInflater inflater = this.getMenuInflater();
        // In selection mode, once the guard on pagerAdapter.getCount() passes, the multicolumn variant is
        // used when folders are selected. Otherwise the menu follows the current tab.
        if (this.appConfig.selectionMode && this.pagerAdapter.getCount() > 5) {
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(TAB_FOLDERS);
            // Each null check guards a step of the chain, so a folder page without an adapter yet
            // gives the plain selection menu.
            showMultiColumnOption = folderFragment != null && folderFragment.folderAdapter != null && folderFragment.folderAdapter.getSelectedCount() > 0;
            menuLayout = showMultiColumnOption ? R.menu.data_menu_custom_multicolumn : R.menu.data_menu_custom;
        } else {
            switch (this.currentTab) {
                case TAB_SONGS:
                    menuLayout = R.menu.option_sort_song;
                    break;
                case TAB_ALBUMS:
                    menuLayout = R.menu.option_album_sort;
                    break;
                case TAB_ARTISTS:
                    menuLayout = R.menu.option_artist_sort;
                    break;
                default:
                    menuLayout = R.menu.data_menu;
            }
        }

        inflater.inflate(menuLayout, menu);
    }

    /**
     * Page order here defines the TAB_* indices that every getItem cast relies on.
     */
    private void setupPagerAdapter(ViewPager pager) {
        this.pagerAdapter.addFragment(new SongFragment(), this.getString(R.string.songs));
        this.pagerAdapter.addFragment(new AlbumLayoutFragment(), this.getString(R.string.albums));
        this.pagerAdapter.addFragment(new ArtistFragment(), this.getString(R.string.artists));
        this.pagerAdapter.addFragment(new PlaylistFragment(), this.getString(R.string.playlist));
        this.pagerAdapter.addFragment(new GenreFragment(), this.getString(R.string.genres));
        this.pagerAdapter.addFragment(new FolderFragment(), this.getString(R.string.folder));
        pager.setAdapter(this.pagerAdapter);
        // The custom PageTransformer is applied with reverse drawing order set to true.
        pager.setPageTransformer(true, new PageTransformer());
    }

    /**
     * Sets a white 40 dp shuffle icon built with MaterialDrawableBuilder.
     */
    private void setupFabIcon(FloatingActionButton fab) {
        Drawable drawable =
                MaterialDrawableBuilder.with(this)
                        .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE)
                        .setColor(ContextCompat.getColor(this, R.color.white)).setSizeDp(40).build();
        fab.setImageDrawable(drawable);
    }

    /**
     * Maps background setting 2, 3 or 4 to the matching bundled drawable and any other value to
     * background1. It decodes the drawable with sampling based on screen density and the value
     * 120. It is called from AlbumArtTask's background thread.
     */
    private Bitmap loadBackgroundBitmap(Context context) {
        int BG;
        int background = AppSettings.getInstance(context).getBackground();
        if (background == 2) {
            BG = R.drawable.background2;
        } else if (background == 3) {
            BG = R.drawable.background3;
        } else if (background == 4) {
            BG = R.drawable.background4;
        } else {
            BG = R.drawable.background1;
        }

        InputStream inputStream = context.getResources().openRawResource(BG);
        return AppHelper.decodeSampledStream(inputStream, this.getScreenDensity(), 120);
    }

    /**
     * Only modes 0 and 4 are recognised. 0 clears the scroll flags, 4 sets scroll plus
     * enter-always, and any other value leaves the flags unchanged.
     */
    private void setToolbarScroll(int mode) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) this.toolbar.getLayoutParams();
        if (mode == 0) {
            params.setScrollFlags(0);
        }

        if (mode == 4) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        }

    }

    /**
     * Looks up the file path stored in the _data column for a content URI. It returns null when
     * the query throws SQLiteException or IllegalStateException, when no cursor comes back, or
     * when the cursor has no rows.
     */
    public String getPathFromUri(Uri contentUri) {
        String[] projection = new String[]{"_data"};
        Cursor cursor = null;
        String path = null;

        try {
            cursor = this.getContentResolver().query(contentUri, projection, null, null, null);
        } catch (SQLiteException | IllegalStateException e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            return null;
        } else {
            // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks _data.
            int column_index = cursor.getColumnIndexOrThrow("_data");
            if (cursor.moveToFirst() && cursor.getCount() >= 1) {
                path = cursor.getString(column_index);
            }

            cursor.close();
            return path;
        }
    }

    /**
     * Forwards the duration in milliseconds to PlaybackController, which runs the actual timer.
     */
    public void startSleepTimer(long durationMs) {
        PlaybackController.startSleepTimer(durationMs);
    }

    public void cancelSleepTimer(final Context context) {
        PlaybackController.cancelSleepTimer();
    }

    /**
     * Fades the view out, swaps in the bitmap when the fade-out ends, then fades it back in, so
     * the image changes while the view is invisible.
     */
    public void crossfadeBitmap(final Context context, final ImageView imageView, final Bitmap bmp) {
        final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageBitmap(bmp);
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
                imageView.startAnimation(fadeIn);
            }
        });
        imageView.startAnimation(fadeOut);
    }

    /**
     * Hands the bitmap to BlurBackgroundTask. The blur happens off the main thread, and the result
     * is applied in onPostExecute.
     */
    public void applyBlurredBackground(Bitmap sourceBitmap) {
        (new BlurBackgroundTask()).execute(new Bitmap[]{sourceBitmap});
    }

    public void setActionBarTitle(String title) {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(title);
        }

    }

    /**
     * Most drawer items act 200 ms after the tap, while the drawer closes right away at the end of
     * this method. The follow item starts its intent immediately. Returning false means
     * NavigationView does not mark the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        final Handler handler = new Handler();
        if (id == R.id.nav_equalizer) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaUtils.openEqualizer(DataActivity.this);
                }
            }, 200L);
        } else if (id == R.id.nav_sleep_timer) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog is null until setupViewPager has run, and then the tap does
                    // nothing.
                    if (sleepDialog != null) {
                        sleepDialog.show();
                    }
                }
            }, 200L);
        } else if (id == R.id.nav_setting) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(DataActivity.this, NewSettingActivity.class));
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                }
            }, 200L);
        } else if (id == R.id.nav_share_app) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A plain-text send intent goes through a chooser. Any exception,
                        // including no app to handle it, is ignored.
                        Intent sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra("android.intent.extra.SUBJECT", "Music Player");
                        sendIntent.putExtra("android.intent.extra.TEXT", getString(R.string.recomment_this_app) +
                                "https://play.google.com/store/apps/details?id=com.evbevia.etmusicplayer" + " \n\n");
                        startActivity(Intent.createChooser(sendIntent, "choose one"));
                    } catch (Exception ignored) {
                    }
                }
            }, 200L);

        } else if (id == R.id.nav_about) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DataActivity.this.startActivity(new Intent(DataActivity.this, AboutActivity.class));
                    DataActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                }
            }, 200L);
        } else if (id == R.id.nav_follow) {
            Intent intent1 = new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/example.developer/"));
            // Opens a web page with no-history, multiple-task and new-document flags. With no
            // handler, ActivityNotFoundException is only logged.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(intent1);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        } else if (id == R.id.nav_rate_app) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Tries the market: scheme for this package first. Without a handler for it,
                    // the store's web page opens through a plain VIEW intent.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                    try {
                        DataActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        DataActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + DataActivity.this.getPackageName())));
                    }

                }
            }, 200L);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // When appConfig.selectionMode is false, the activity finishes with a slide-out transition.
        // Otherwise it only leaves selection mode and stays open. Always returns true.
        if (!this.appConfig.selectionMode) {
            this.finish();
            this.overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_out_left);
        } else {
            this.clearSelection();
        }

        return true;
    }

    /**
     * Shows the up arrow on the action bar and makes the home button clickable.
     */
    public void enableHomeUp() {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
        }

    }

    /**
     * Updates the selection UI from getSelectionCount. With nothing selected it clears
     * appConfig.selectionMode, restores the toolbar scroll flags and sets the default title.
     * Otherwise it clears the scroll flags and sets the title to the selection summary. In both
     * cases the menu is rebuilt.
     */
    @Override
    public void onPlaybackUpdate() {
        if (this.getSelectionCount() == 0) {
            this.setToolbarScroll(4);
            this.appConfig.selectionMode = false;
            this.setDefaultTitle();
        } else {
            this.setToolbarScroll(0);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setTitle(this.buildSelectionSummary());
            }
        }
        this.invalidateOptionsMenu();

    }

    @Override
    public void onBackPressed() {
        // Back leaves selection mode first; only when appConfig.selectionMode is false does it go
        // back normally.
        if (!this.appConfig.selectionMode) {
            super.onBackPressed();
        } else {
            this.clearSelection();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the orientation to the album page only after more than five pages exist.
        if (this.pagerAdapter.getCount() > 5) {
            ((AlbumLayoutFragment) this.pagerAdapter.getItem(TAB_ALBUMS)).setOrientation(newConfig.orientation);
        }

    }

    /**
     * With saved state, the activity restarts through SplashActivity with new-task and clear-top
     * flags and finishes, and restartingFromSplash makes onResume skip. On a fresh start it binds
     * the layout, toolbar and drawer listener, sets the title and up button, loads preferences,
     * then builds the UI directly before Marshmallow or through the permission check from
     * Marshmallow on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.restartingFromSplash = true;
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            this.finish();
        } else {
            this.setContentView(R.layout.activity_data);
            this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            this.setSupportActionBar(this.toolbar);
            ((NavigationView) this.findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
            this.setDefaultTitle();
            this.enableHomeUp();
            this.preferences = AppSettings.getInstance(this);
            if (MediaUtils.isMarshmallow()) {
                this.checkPermissionAndSetup();
            } else {
                this.setupFab();
            }

        }
    }

    /**
     * Inflates the current tab's menu. onPrepareOptionsMenu clears and re-inflates it before each
     * display, so this layout is replaced each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu item) {
        MenuInflater inflater = this.getMenuInflater();
        int menuLayout;
        switch (this.currentTab) {
            case TAB_SONGS:
                menuLayout = R.menu.option_sort_song;
                break;
            case TAB_ALBUMS:
                menuLayout = R.menu.option_album_sort;
                break;
            case TAB_ARTISTS:
                menuLayout = R.menu.option_artist_sort;
                break;
            default:
                menuLayout = R.menu.data_menu;
        }

        inflater.inflate(menuLayout, item);
        return true;
    }

    /**
     * Replaces the fragment_container content with a new fragment for the tapped view's id, sets
     * the title and currentTab to match, and rebuilds the menu. The final cancel requires
     * sleepDialog to exist, which is the case only after setupViewPager has run.
     */
    public void onMenuOptionClicked(View view) {
        if (this.loadingIndicator != null) {
            this.loadingIndicator.stopGlow();
        }

        int id = view.getId();
        if (id == R.id.action_tracks) {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SongFragment()).commit();
            this.setActionBarTitle(this.getString(R.string.songs));
            this.currentTab = TAB_SONGS;
        } else if (id == R.id.action_album) {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new AlbumLayoutFragment()).commit();
            this.setActionBarTitle(this.getString(R.string.albums));
            this.currentTab = TAB_ALBUMS;
        } else if (id == R.id.action_artist) {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ArtistFragment()).commit();
            this.setActionBarTitle(this.getString(R.string.artists));
            this.currentTab = TAB_ARTISTS;
        } else if (id == R.id.action_genres) {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new GenreFragment()).commit();
            this.setActionBarTitle(this.getString(R.string.genres));
            this.currentTab = TAB_GENRES;
        } else if (id == R.id.action_playlist) {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PlaylistFragment()).commit();
            this.setActionBarTitle(this.getString(R.string.playlist));
            this.currentTab = TAB_PLAYLISTS;
        } else if (id == R.id.action_folder) {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FolderFragment()).commit();
            this.setActionBarTitle(this.getString(R.string.folder));
            this.currentTab = TAB_FOLDERS;
        }

        invalidateOptionsMenu();
        this.sleepDialog.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Search opens before Marshmallow or when storage access is granted. Otherwise the tap
            // is ignored.
            if (!MediaUtils.isMarshmallow() || PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openSearch(this);
            }
        } else if (id == R.id.menu_sort_by_az) {
            // Sort choices are saved per tab and then the current tab is reloaded. For example,
            // Z-A on the albums tab saves "album_key DESC" as the album order. Tabs without a
            // matching branch save nothing but are still reloaded.
            if (this.currentTab == TAB_SONGS) {
                this.preferences.setSongSortOrder("title_key");
            }

            if (this.currentTab == TAB_ALBUMS) {
                this.preferences.setAlbumSortOrder("album_key");
            }

            if (this.currentTab == TAB_ARTISTS) {
                this.preferences.setArtistSortOrder("artist_key");
            }

            this.reloadCurrentTab();
        } else if (id == R.id.menu_sort_by_za) {
            if (this.currentTab == TAB_SONGS) {
                this.preferences.setSongSortOrder("title_key DESC");
            }

            if (this.currentTab == TAB_ALBUMS) {
                this.preferences.setAlbumSortOrder("album_key DESC");
            }

            if (this.currentTab == TAB_ARTISTS) {
                this.preferences.setArtistSortOrder("artist_key DESC");
            }

            this.reloadCurrentTab();
        } else if (id == R.id.menu_sort_by_album) {
            // Sort by album always writes the song order, whatever tab is current.
            this.preferences.setSongSortOrder("album");
            this.reloadCurrentTab();
        } else if (id == R.id.menu_sort_by_artist) {
            if (this.currentTab == TAB_SONGS) {
                this.preferences.setSongSortOrder("artist");
            }

            if (this.currentTab == TAB_ALBUMS) {
                this.preferences.setAlbumSortOrder("artist");
            }

            this.reloadCurrentTab();
        } else if (id == R.id.menu_sort_by_number_of_songs) {
            if (this.currentTab == TAB_ALBUMS) {
                this.preferences.setAlbumSortOrder("numsongs DESC");
            }

            if (this.currentTab == TAB_ARTISTS) {
                this.preferences.setArtistSortOrder("number_of_tracks DESC");
            }

            this.reloadCurrentTab();
        } else if (id == R.id.menu_sort_by_number_of_albums) {
            // Sort by number of albums always writes the artist order.
            this.preferences.setArtistSortOrder("number_of_albums DESC");
            this.reloadCurrentTab();
        } else if (id == R.id.action_equalizer) {
            MediaUtils.openEqualizer(this);
        } else {
            Intent intent;
            if (id == R.id.action_settings) {
                intent = new Intent(this, NewSettingActivity.class);
                this.startActivity(intent);
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            } else if (id == R.id.action_about) {
                intent = new Intent(this, AboutActivity.class);
                this.startActivity(intent);
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            } else if (id == R.id.action_bg) {
                intent = new Intent(this, NewSettingActivity.class);
                this.startActivity(intent);
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            } else if (id == R.id.action_song_play) {
                this.playSelectedSongs();
            } else if (id == R.id.action_song_play_next) {
                this.queueSelectedNext();
            } else if (id == R.id.action_song_addto_queue) {
                this.addSelectedToQueue();
            } else if (id == R.id.action_song_addto_playlist) {
                this.addSelectedToPlaylist();
            } else if (id == R.id.action_share) {
                this.shareSelectedSongs();
            } else if (id == R.id.action_song_delete) {
                this.deleteSelectedSongs();
            }
        }

        // Every path ends here, so the result is whatever the superclass returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the menu before each display from the current tab and selection state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.inflateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so PlaybackController-independent PermissionHelper can call permissionListener
        // with the result.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does nothing on an instance that is restarting through the splash screen. Otherwise it
     * restarts the tick loop with one pending copy, brings the timer dialog in line with
     * sleepTimerState, and reloads the background if none is stored, except on the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!this.restartingFromSplash) {
            if (this.playPauseButton != null) {
                if (this.progressUpdater != null) {
                    this.playPauseButton.removeCallbacks(this.progressUpdater);
                }

                this.playPauseButton.postDelayed(this.progressUpdater, 100L);
            }

            // timerStartButton is null until the sleep dialog has been built, and the timer UI is
            // skipped until then.
            if (this.timerStartButton != null && this.appConfig != null) {
                if (this.appConfig.sleepTimerState == 1) {
                    this.timerStartButton.postDelayed(this.sleepCountdown, 100L);
                    this.showTimerRunning();
                }

                if (this.appConfig.sleepTimerState == 0) {
                    this.resetTimerDialog();
                }
            }

            if (this.appConfig.backgroundDrawable == null && !this.firstResume) {
                this.loadBackground();
            }

            this.firstResume = false;
        }

    }

    /**
     * Removes both repeating runnables while the activity is not visible, and onResume posts them
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.progressUpdater != null && this.playPauseButton != null) {
            this.playPauseButton.removeCallbacks(this.progressUpdater);
        }

        if (this.sleepCountdown != null && this.timerStartButton != null) {
            this.timerStartButton.removeCallbacks(this.sleepCountdown);
        }

    }

    /**
     * Converts 25 dp to pixels with rounding. For example, density 2.0 gives (int)(50 + 0.5) = 50.
     * It then adds the glow view, fully transparent and centred in relativeLayout, sized to twice
     * its radius.
     */
    public void setupProgressView() {
        int dpSize = (int) (25.0F * this.getResources().getDisplayMetrics().density + 0.5F);
        this.loadingIndicator = new GlowView(this, dpSize);
        this.loadingIndicator.setAlpha(0.0F);
        this.loadingIndicator.setId(R.id.inbox);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (2 * this.loadingIndicator.radius), (int) (2 * this.loadingIndicator.radius));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.loadingIndicator.setLayoutParams(lp);
        RelativeLayout relativeLayout = (RelativeLayout) this.findViewById(R.id.relativeLayout);
        relativeLayout.addView(this.loadingIndicator);
    }

    /**
     * Reloads the current page after a sort change. It has no page-count guard, so it expects all
     * six pages to exist. The songs case also clears the cached track and folder lists first.
     */
    public void reloadCurrentTab() {
        SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(TAB_SONGS);
        AlbumLayoutFragment albumFragment = (AlbumLayoutFragment) this.pagerAdapter.getItem(TAB_ALBUMS);
        ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(TAB_ARTISTS);
        FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(TAB_FOLDERS);
        GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(TAB_GENRES);
        switch (this.currentTab) {
            case TAB_SONGS:
                this.appConfig.tracks.clear();
                this.appConfig.folders.clear();
                songFragment.reloadSongs();
                this.songTitleText.setText(PlaybackController.getTrackName());
                break;
            case TAB_ALBUMS:
                albumFragment.refreshAlbums();
                this.songTitleText.setText(PlaybackController.getTrackName());
                break;
            case TAB_ARTISTS:
                artistFragment.refreshArtists();
                break;
            case TAB_PLAYLISTS:
                ((PlaylistFragment) this.pagerAdapter.getItem(TAB_PLAYLISTS)).refreshPlaylists();
                return;
            case TAB_GENRES:
                genreFragment.reloadGenres();
                return;
            case TAB_FOLDERS:
                folderFragment.reloadFolders();
                return;
            default:
                return;
        }

        // Only the songs, albums and artists cases reach this line. The other cases return early.
        this.authorText.setText(PlaybackController.getArtistName());
    }

    /**
     * Changes the icon only when playback state differs from the last applied state, so the 100 ms
     * ticks do not restart the animation.
     */
    public void syncPlayPauseIcon() {
        if (this.lastPlayingState != PlaybackController.isPlaying()) {
            this.lastPlayingState = PlaybackController.isPlaying();
            if (this.lastPlayingState) {
                this.playPauseDrawable.transformToPause(false);
            } else {
                this.playPauseDrawable.transformToPlay(false);
            }
        }

    }

    /**
     * Sums the selection counts of the five selectable pages. It returns 0 when fewer than five
     * pages exist or when any fragment or adapter is null, for example before the fragments have
     * built their views.
     */
    public int getSelectionCount() {
        if (this.pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(TAB_SONGS);
            AlbumLayoutFragment albumFragment = (AlbumLayoutFragment) this.pagerAdapter.getItem(TAB_ALBUMS);
            ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(TAB_ARTISTS);
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(TAB_FOLDERS);
            GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(TAB_GENRES);
            if (songFragment != null && songFragment.songAdapter != null && albumFragment != null && albumFragment.albumAdapter != null && artistFragment != null && genreFragment != null && genreFragment.genreAdapter != null && folderFragment != null && folderFragment.folderAdapter != null) {
                return songFragment.songAdapter.getSelectedCount() + albumFragment.albumAdapter.getSelectedCount() + artistFragment.countSelected() + genreFragment.genreAdapter.getSelectedCount() + folderFragment.folderAdapter.getSelectedCount();
            }
        }
        return 0;

    }

    /**
     * Attaches the pages and sets the offscreen limit to the page count, so every page keeps its
     * view while another page is shown. The tab listener updates currentTab, applies any pending
     * refresh and rebuilds the menu. The method then posts progressUpdater again and builds the
     * sleep dialog.
     */
    public void setupViewPager() {
        this.mainViewPager = (ViewPager) this.findViewById(R.id.main_viewPager);
        if (this.mainViewPager != null) {
            this.setupPagerAdapter(this.mainViewPager);
            this.mainViewPager.setOffscreenPageLimit(this.mainViewPager.getAdapter().getCount());
        }

        final SmartTabLayout tabLayout = this.findViewById(R.id.viewpagertab);
        tabLayout.setViewPager(this.mainViewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabLayout.getTabAt(position);
                DataActivity.this.currentTab = position;
                DataActivity.this.mainViewPager.setCurrentItem(currentTab);
                applyPendingRefresh();
                invalidateOptionsMenu();
            }
        });
        if (this.progressUpdater != null) {
            tabLayout.removeCallbacks(this.progressUpdater);
        }

        tabLayout.postDelayed(this.progressUpdater, 100L);
        this.setupSleepTimerDialog();
    }

    /**
     * Blurs a bitmap off the main thread and sets the result as the root background. The result is
     * stored in appConfig.backgroundDrawable only when nothing is stored yet, so the first blurred
     * background is kept for reuse by setupFab.
     */
    private class BlurBackgroundTask extends AsyncTask {
        private BlurBackgroundTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.doInBackground((Bitmap[]) params);
        }

        protected Drawable doInBackground(Bitmap... arg) {
            Drawable BG = null;

            try {
                // The image is shrunk by 6 before the blur. Any exception leaves the result null, so the background
                // stays unchanged.
                BG = ArtworkUtils.createBlurredDrawable(arg[0], DataActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return BG;
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Drawable) result);
        }

        protected void onPostExecute(Drawable result) {
            // A null result, for example from a failed blur, leaves the current background
            // unchanged.
            if (result != null) {
                if (DataActivity.this.appConfig.backgroundDrawable == null) {
                    DataActivity.this.appConfig.backgroundDrawable = result;
                }

                DataActivity.this.rootLayout.setBackground(result);
            }

        }
    }
}
