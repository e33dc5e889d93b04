/*
 * Runs the main library screen of the music player: a drawer and toolbar, a swipeable pager of
 * library sections whose order comes from a stored six-digit setting, a bottom bar for the current
 * track, and a sleep timer dialog. Startup goes from onCreate through a storage permission check
 * into initMainUi, which builds the glow view, bottom bar, background, shuffle button and tabs in
 * that order. A self-reposting updateRunnable then polls PlaybackController and the shared
 * appConfig flags every 100 ms to refresh track text, album art, play state and stale tab lists.
 * onResume restarts the poll and onStop removes it. Multi-tab selections are gathered by helpers
 * that look up pagerAdapter items by the stored tab indexes, and menu actions act on that
 * selection after a short delay.
 */
package com.evbevia.etmusicplayer.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import android.Manifest;
import android.annotation.SuppressLint;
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
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.evbevia.etmusicplayer.data.SectionEntry;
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
import com.evbevia.etmusicplayer.ui.GlowView;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.ArtworkUtils;
import com.evbevia.etmusicplayer.util.MediaUtils;
import com.evbevia.etmusicplayer.widgets.PlayPauseDrawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * appConfig, handler, playQueue, getScreenDensity() and getOrientation() are not declared in this
 * class, so they come from MusicBaseActivity. The activity also receives the drawer's item taps
 * through onNavigationItemSelected.
 */
public class MainActivity extends MusicBaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    FloatingActionButton fab;
    ActionBarDrawerToggle drawerToggle;
    private ViewPager viewPager;
    TextView titleText;
    TextView artistText;
    private boolean tabRefreshed = false;
    MaterialIconView skipPrevButton;
    MaterialIconView skipNextButton;
    ImageView headerImage;
    RelativeLayout swipeBarLayout;
    LinearLayout contentMainLayout;
    FrameLayout bottomSheetContainer;
    LinearLayout rootLayout;
    Toolbar toolbar;
    public GlowView glowView;
    private AppSettings prefs;
    /**
     * Default pager positions of each section. setupTab overwrites every field whose section
     * appears in the stored tab order, so after loadTabs these hold the positions actually used by
     * pagerAdapter lookups across the class.
     */
    int songsTab = 0;
    int albumsTab = 1;
    int artistsTab = 2;
    int genresTab = 4;
    int playlistTab = 3;
    int foldersTab = 5;
    /**
     * Lets onResume skip reloading the background the first time, because initMainUi has just
     * loaded it. onResume clears it at its end, so every later resume may reload when no blurred
     * drawable is cached.
     */
    boolean firstResume = true;
    /**
     * Filled by LoadAlbumArtTask on its background thread and read in onPostExecute. When the
     * current album id is not positive, the task leaves it untouched, so the previous art is
     * applied again.
     */
    Bitmap albumArt;
    /**
     * Set when a loaded ad is shown instead of opening the equalizer or settings at once. onResume
     * opens the screen when the activity comes back and resets the flag, so it fires once.
     */
    boolean openEqualizerOnResume = false;
    boolean openSettingsOnResume = false;
    /**
     * Passed to PermissionHelper.requestPermission and invoked after the user answers. The flow
     * starts by asking for read access and asks for write access here if it is still missing, so
     * onGranted can run twice before the UI is built.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onGranted() {
            // The UI is built only when both read and write storage access are held.
            if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // An id of -1 means no track is loaded in the controller. The controller is then
                // toggled and refreshed before the UI is built.
                if (PlaybackController.getCurrentAudioId() == -1) {
                    PlaybackController.playOrPause();
                    PlaybackController.refresh();
                }
                initMainUi();
            } else {
                // Still no permissions
                if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The same callback is passed again, so answering this request re-enters
                    // onGranted, or onDenied if the user refuses.
                    PermissionHelper.requestPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCallback);
                }
            }
        }

        // Any refusal ends the activity. The main UI cannot be built without storage access.
        @Override
        public void onDenied() {
            // No permissions, quit
            finish();
        }
    };

    /**
     * Its background is recolored from the Palette of the current art, in applyAlbumArt,
     * LoadAlbumArtTask, applyPalette and loadBackgroundImage.
     */
    LinearLayout bottomBar;   // Will be bottomSheetPeek layout
    /**
     * Last play state seen by refreshPlayState. The drawable is only transformed when the
     * controller's state differs from this value.
     */
    private boolean lastPlaying = false;
    /**
     * Id of the track whose text and art the bar last showed. It starts at -1, the same value the
     * controller uses for no track, so the first poll with a real track differs and fills the bar.
     */
    long lastSongId = -1;

    // Refreshes the main UI, reposting itself every 100ms
    public Runnable updateRunnable = new Runnable() {
        // Steps run in this order on every tick: scan glow, pending tab reloads, song-change
        // handling, then the play button state. A throw in any step stops the chain, because the
        // repost is the last statement.
        public void run() {
            refreshWhileVisible();
            refreshTabsIfNeeded();
            // When the controller reports -1, lastSongId is not advanced. The comparison therefore
            // stays true and is rechecked on each poll until a track appears.
            if (lastSongId != PlaybackController.getCurrentAudioId()) {
                if (PlaybackController.getCurrentAudioId() != -1) {
                    // When showDefaultInfo is set, the bar shows the section labels instead of the
                    // track. Either way, lastSongId advances, so this branch runs once per song
                    // change and not on every poll.
                    if (appConfig.showDefaultInfo == false) {
                        titleText.setText(PlaybackController.getTrackName());
                        artistText.setText(PlaybackController.getArtistName());
                    } else {
                        titleText.setText(getString(R.string.songs));
                        artistText.setText(getString(R.string.artists));
                    }
                    lastSongId = PlaybackController.getCurrentAudioId();
                    // Art is reloaded on each song change. The task writes albumArt off the main
                    // thread and applies it to the drawer header and the bar thumbnail in
                    // onPostExecute.
                    new LoadAlbumArtTask().execute("");
                }
            }
            // Placed after the song check so the button follows the state reported on this same
            // tick.
            refreshPlayState();
            // Reposting on the button view keeps the chain going until onStop removes it. onResume
            // and the setup methods remove any pending copy before posting, so a second chain is
            // not started from those sites.
            playPauseButton.postDelayed(updateRunnable, 100);     // Poll every 100ms
        }
    };
    /**
     * Small album art in the bottom bar. It is cross-faded together with headerImage whenever new
     * art is applied.
     */
    ImageView thumbImage;   // Album art image of follower layout
    ImageButton playPauseButton;
    boolean backArrowSet = false;
    /**
     * Animated play/pause icon shared by the button. The boolean passed to transformToPlay and
     * transformToPause chooses whether the change animates; the click handler animates and the
     * poll does not.
     */
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    /**
     * Replaced by getSelectedSongs just before each delayed playlist or share action, so the
     * delayed runnable works on the selection as it was at tap time.
     */
    ArrayList<Track> selectedSongs = new ArrayList<>();
    /**
     * Position of the visible page. Set by the tab layout's onPageSelected and compared against
     * the *Tab fields to pick menus, refresh targets and palette recolors.
     */
    int currentTab = 0;
    int defaultTab = albumsTab;

    // On start of activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A restored instance never rebuilds its views. Instead it relaunches SplashActivity with
        // CLEAR_TOP and NEW_TASK and finishes itself at once, so none of the UI fields below are
        // set for that instance.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Intent i = new Intent(this, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        } else {
            // setContentView must come first; every findViewById below depends on this layout.
            setContentView(R.layout.activity_main);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            setAppTitle();  // Set the application title to display on home (not playing music)

            // Get reference to all the views you require
            final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            final LinearLayout holder = (LinearLayout) findViewById(R.id.holder);
            // The toggle drives the hamburger icon and also pushes the content holder aside while
            // the drawer opens.
            drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // The holder moves by the drawer's visible width and shrinks by up to one
                    // sixth. For example, with a 300 px drawer at offset 0.6, the holder moves 180
                    // px right and scales to 0.9.
                    float slideX = drawerView.getWidth() * slideOffset;
                    holder.setTranslationX(slideX);
                    holder.setScaleX(1 - (slideOffset / 6));
                    holder.setScaleY(1 - (slideOffset / 6));
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };
            // The toggle must be registered as a listener or onDrawerSlide above never runs.
            drawer.addDrawerListener(drawerToggle);
            // Matches the hamburger icon to the drawer's current open or closed state.
            drawerToggle.syncState();
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // Drawer taps are routed to onNavigationItemSelected in this class.
            navigationView.setNavigationItemSelectedListener(this);

            // Get reference to the nav drawer header imageview
            View headerView = navigationView.getHeaderView(0);
            // Drawer header image. It receives the same cross-faded album art as the bottom bar
            // thumbnail.
            headerImage = (ImageView) headerView.findViewById(R.id.imageViewHeader);

            // prefs must be set before initMainUi, which reads the launch count and, through
            // setupSleepTimerDialog, the stored alarm.
            prefs = AppSettings.getInstance(this);

            // If runtime permissions are required, check storage permissions and request if needed
            if (MediaUtils.isMarshmallow()) {
                requestPermissionsAndLoad();
            } else {    // Otherwise init main UI
                initMainUi();
            }
        }
    }

    /**
     * Check if storage permissions have been granted, if not, request them
     */
    private void requestPermissionsAndLoad() {
        // Only read access is requested here. If write access is still missing after that,
        // permissionCallback.onGranted asks for it next.
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                && PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Permissions OK, init main UI
            initMainUi();
        } else {    // Request storage permission
            // The result arrives through onRequestPermissionsResult, which forwards it to
            // PermissionHelper and then to permissionCallback.
            PermissionHelper.requestPermission(
                    MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
        }
    }

    /**
     * Reacts only to edges of appConfig.scanning, using tabRefreshed as the remembered state. On
     * the change to scanning, it refreshes the visible artist or album list once and starts the
     * glow. On the change back, it stops the glow. Polls in between do nothing.
     */
    private void refreshWhileVisible() {
        // Check if media scan currently in progress
        if (appConfig.scanning) {
            if (!tabRefreshed) {
                tabRefreshed = true;
                // Refresh artists and albums view as new data coming in
                if (currentTab == artistsTab && pagerAdapter.getCount() > genresTab)
                    ((ArtistFragment) pagerAdapter.getItem(artistsTab)).resetArtists();
                // Both casts run only when the adapter holds more items than the genres index, so
                // getItem is not asked for a position the pager never received.
                if (currentTab == albumsTab && pagerAdapter.getCount() > genresTab)
                    ((AlbumLayoutFragment) pagerAdapter.getItem(albumsTab)).refreshAlbums();

                // glowView is created in addGlowView at the start of initMainUi, before any poll
                // can run.
                glowView.startGlow();
            }
        } else {
            // Stopping the glow here, and only once, mirrors the single start above.
            if (tabRefreshed) {
                tabRefreshed = false;

                glowView.stopGlow();

            }
        }
    }

    // Set up the bottom bar views and playback controls
    private void setupBottomBar() {
        // Binds the bottom bar and its controls, then starts the poll chain. It runs inside
        // initMainUi before the tabs exist. Because initMainUi runs entirely on the main thread,
        // the poll posted below cannot run until tab setup has finished.
        bottomSheetContainer = (FrameLayout) findViewById(R.id.container_bottom_sheet);
        thumbImage = (ImageView) findViewById(R.id.imgViewMainThumbbar);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        // Tapping anywhere on the bar opens the now-playing screen, unless an ad is loaded.
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When an ad is loaded, the bar only sets appConfig.openNowPlayingOnResume and
                // shows the ad. onResume then opens the now-playing screen when the activity comes
                // back.
                if (appConfig.isAdLoaded()) {
                    appConfig.openNowPlayingOnResume = true;
                    appConfig.showAdIfLoaded();
                } else {
                    // Opening is delayed 200 ms on a main-looper Handler. The play, skip and menu
                    // actions use the same delay pattern.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openNowPlaying();
                        }
                    }, 200);
                }
            }
        });

        // Title text view (will show song title, track, or author)
        titleText = (TextView) findViewById(R.id.txt_binding_playing_song_title_main);
        // Artist text view
        artistText = (TextView) findViewById(R.id.txt_binding_author_main);
        // Play / pause button
        playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
        // The icon is set to the real state without animation, so it is correct before the first
        // poll runs refreshPlayState.
        playPauseButton.setImageDrawable(playPauseDrawable);
        if (PlaybackController.isPlaying())
            playPauseDrawable.transformToPause(false);
        else
            playPauseDrawable.transformToPlay(false);

        // Flips the icon at once with animation, then toggles playback 200 ms later. When the next
        // poll sees the new state, it re-applies the same shape without animation.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlaybackController.isPlaying())
                    playPauseDrawable.transformToPlay(true);
                else
                    playPauseDrawable.transformToPause(true);
                // The toggle runs on a new Handler created on the main thread, so it executes on
                // the UI thread after the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playOrPause();
                    }
                }, 200);
            }
        });
        // Clears any pending poll before the repost at the end of this method, so calling setup
        // again does not leave two chains.
        if (updateRunnable != null)
            playPauseButton.removeCallbacks(updateRunnable);

        // Previous and next both wait 200 ms before asking the controller to move. The poll then
        // notices the id change and updates the bar.
        skipPrevButton = (MaterialIconView) findViewById(R.id.btn_skip_pre);
        skipPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is passed as context along with the flag true, as the
                        // controller's previous() requires.
                        PlaybackController.previous(MainActivity.this, true);
                    }
                }, 200);
            }
        });

        skipNextButton = (MaterialIconView) findViewById(R.id.btn_skip_next);
        skipNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skip to the next song in queue
                        PlaybackController.next();
                    }
                }, 200);
            }
        });

        // The first poll runs after 50 ms; later polls repost every 100 ms.
        playPauseButton.postDelayed(updateRunnable, 50);
        // Shows any cached thumbnail right away, before LoadAlbumArtTask produces fresh art.
        applyAlbumArt();
    }

    // Apply album art to the UI
    private void applyAlbumArt() {
        // Does nothing when no thumbnail is cached. Otherwise both images cross-fade to it, and
        // the bar is recolored only while the albums tab is showing: the vibrant swatch is used
        // first, then the dark vibrant one, and the color is left unchanged if neither exists.
        if (appConfig.thumbnailBitmap != null) {
            crossFadeImage(this, headerImage, appConfig.thumbnailBitmap);
            crossFadeImage(this, thumbImage, appConfig.thumbnailBitmap);


            // Palette generation is asynchronous, so the tab check runs when the swatches are
            // ready, not when this method is called.
            new Palette.Builder(appConfig.thumbnailBitmap).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    Palette.Swatch vibrant = palette.getVibrantSwatch();
                    if (vibrant != null) {
                        if (currentTab == albumsTab)
                            bottomBar.setBackgroundColor(vibrant.getRgb());
                    } else {
                        Palette.Swatch vibrantDark = palette.getDarkVibrantSwatch();
                        if (vibrantDark != null) {
                            if (currentTab == albumsTab)
                                bottomBar.setBackgroundColor(vibrantDark.getRgb());
                        }
                    }
                }
            });
        }
    }

    /**
     * Resolves the current album's art file through the MediaStore album art URI on a worker
     * thread, decodes it, and applies it on the main thread. The String argument and result are
     * unused placeholders; the outcome travels through the albumArt field.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadAlbumArtTask extends AsyncTask<String, Void, String> {

        /**
         * Runs off the main thread and only reads controller state and files; every view update
         * waits for onPostExecute.
         */
        @Override
        protected String doInBackground(String... sUrl) {

            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            // The URI is built even for non-positive ids but only queried below when the id is
            // above zero. For example, album id 42 gives the albumart URI ending in /42.
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, PlaybackController.getCurrentAlbumId());
            // A missing album (id 0 or -1) skips every branch and leaves albumArt as it was.
            if (PlaybackController.getCurrentAlbumId() > 0) {
                String albumArtPath = getPathFromUri(albumArtUri);
                // A found path is decoded down-sampled using the screen density and a limit of
                // 250. When there is no path, the cached thumbnail is used, and failing that a
                // bundled background from loadBlurredBackground.
                if (albumArtPath != null) {
                    albumArt = AppHelper.decodeSampledFile(albumArtPath, getScreenDensity(), 250);
                } else {
                    if (AppState.getInstance().thumbnailBitmap != null) {
                        albumArt = appConfig.thumbnailBitmap;
                    } else {
                        albumArt = loadBlurredBackground(MainActivity.this);
                    }
                }
            }
            // The returned string is ignored by onPostExecute.
            return "Executed";
        }

        /**
         * Runs on the main thread. It skips everything when no art was ever produced.
         */
        @Override
        protected void onPostExecute(String result) {
            // Unlike applyAlbumArt, this recolors the bar on any tab and uses only the vibrant
            // swatch, with no dark fallback.
            if (albumArt != null) {
                crossFadeImage(MainActivity.this, headerImage, albumArt);
                crossFadeImage(MainActivity.this, thumbImage, albumArt);
                new Palette.Builder(albumArt).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        Palette.Swatch vibrant = palette.getVibrantSwatch();
                        if (vibrant != null) {
                            bottomBar.setBackgroundColor(vibrant.getRgb());
                        }
                    }
                });
            }
        }
    }

    // Call to refresh the various tabs that may have refreshed lists (eg after a scan which added/removed songs)
    // Called periodically in the background.
    private void refreshTabsIfNeeded() {
        // Runs from every poll and from each page change. Each branch handles only the visible tab
        // and clears only that tab's changed flag, so changes for hidden tabs wait until the user
        // switches to them. The page-change call then applies them at once.
        SongFragment songFragment = null;
        AlbumLayoutFragment albumLayoutFragment = null;
        ArtistFragment artistFragment = null;
        FolderFragment folderFragment = null;
        GenreFragment genreFragment = null;

        // Only when pagerAdapter.getCount() exceeds 5 are the five casts below made. Otherwise this
        // returns at once, and every notify flag stays set.
        if (pagerAdapter.getCount() > 5) {
            // Casts assume the six sections were placed at the stored *Tab indexes; each index
            // must hold the fragment type it is cast to.
            songFragment = (SongFragment) pagerAdapter.getItem(songsTab);
            albumLayoutFragment = (AlbumLayoutFragment) pagerAdapter.getItem(albumsTab);
            artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsTab);
            folderFragment = (FolderFragment) pagerAdapter.getItem(foldersTab);
            genreFragment = (GenreFragment) pagerAdapter.getItem(genresTab);
        } else {
            return;
        }

        // Refresh songs if needed (eg currently active tab, and song just started playing)
        if (currentTab == songsTab && appConfig.songsChanged) {
            // The shared track and folder caches are emptied before reloadSongs, so the song list
            // is rebuilt from fresh data rather than stale entries.
            appConfig.tracks.clear();
            appConfig.folders.clear();
            appConfig.songsChanged = false;
            songFragment.reloadSongs();
            // Because songsChanged was just cleared, a pending albums change is the only trigger
            // for reloading art in this branch.
            if (appConfig.albumsChanged)
                new LoadAlbumArtTask().execute("");
            // Make sure titles are correct
            titleText.setText(PlaybackController.getTrackName());
            artistText.setText(PlaybackController.getArtistName());
        }
        // Reload albums if needed
        if (currentTab == albumsTab && appConfig.albumsChanged) {
            // When the songs branch ran on the same call, songsChanged is already false, so art is
            // reloaded here only if songs changed while albums were shown.
            appConfig.albumsChanged = false;
            albumLayoutFragment.loadAlbums();
            if (appConfig.songsChanged)
                new LoadAlbumArtTask().execute("");
            // Make sure titles are correct
            titleText.setText(PlaybackController.getTrackName());
            artistText.setText(PlaybackController.getArtistName());

        }

        // Refresh artists if needed
        if (currentTab == artistsTab && appConfig.artistsChanged) {
            // The flag is cleared before refreshing, so a change arriving during the refresh sets
            // it again and is picked up on the next poll.
            appConfig.artistsChanged = false;
            artistFragment.refreshArtists();
            // Make sure titles are correct
            artistText.setText(PlaybackController.getArtistName());

        }
        // Refresh genres
        if (currentTab == genresTab && appConfig.genresChanged) {
            // Genres and folders only reload their lists; the bar text is left as it is.
            appConfig.genresChanged = false;
            genreFragment.reloadGenres();
        }

        // Refresh playlists
        if (currentTab == playlistTab && appConfig.playlistsChanged) {
            // The playlist fragment is looked up only here, when its branch needs it.
            appConfig.playlistsChanged = false;
            PlaylistFragment playlistFragment1 = (PlaylistFragment) pagerAdapter.getItem(playlistTab);
            playlistFragment1.refreshPlaylists();
        }
        // Refresh folders
        if (currentTab == foldersTab && appConfig.foldersChanged) {
            // The folder list reloads only while the folders tab is visible.
            appConfig.foldersChanged = false;
            folderFragment.reloadFolders();
        }


    }


    // Refreshes the currently shown tab (eg after the sort order changed)
    public void refreshCurrentTab() {
        // Called after a sort order change. Unlike refreshTabsIfNeeded, it ignores the changed
        // flags, leaves them set, and has no item-count guard. All six tabs must therefore already
        // be in the adapter when it runs.
        SongFragment songFragment = null;
        AlbumLayoutFragment albumLayoutFragment = null;
        ArtistFragment artistFragment = null;
        FolderFragment folderFragment = null;
        GenreFragment genreFragment = null;
        PlaylistFragment playlistFragment = null;

        // Reference all fragments in order to refresh
        songFragment = (SongFragment) pagerAdapter.getItem(songsTab);
        albumLayoutFragment = (AlbumLayoutFragment) pagerAdapter.getItem(albumsTab);
        artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsTab);
        folderFragment = (FolderFragment) pagerAdapter.getItem(foldersTab);
        genreFragment = (GenreFragment) pagerAdapter.getItem(genresTab);

        // The songs branch empties the same shared caches as the flag-driven refresh, so the new
        // sort order rebuilds from scratch.
        if (currentTab == songsTab) {
            appConfig.tracks.clear();
            appConfig.folders.clear();
            songFragment.reloadSongs();
            // Make sure titles are correct
            titleText.setText(PlaybackController.getTrackName());
            artistText.setText(PlaybackController.getArtistName());
        }
        // The titles are reset with the album reload, as in the songs branch.
        if (currentTab == albumsTab) {
            albumLayoutFragment.loadAlbums();
            // Make sure titles are correct
            titleText.setText(PlaybackController.getTrackName());
            artistText.setText(PlaybackController.getArtistName());
        }
        // Only the artist line of the bar is reset here.
        if (currentTab == artistsTab) {
            artistFragment.refreshArtists();
            // Make sure titles are correct
            artistText.setText(PlaybackController.getArtistName());
        }
        if (currentTab == genresTab) {
            genreFragment.reloadGenres();
        }
        // The playlist fragment is fetched only when its tab is current.
        if (currentTab == playlistTab) {
            playlistFragment = (PlaylistFragment) pagerAdapter.getItem(playlistTab);
            playlistFragment.refreshPlaylists();
        }
        // Folder sorting is stored as a numeric order in prefs and applied by reloadFolders.
        if (currentTab == foldersTab) {
            folderFragment.reloadFolders();
        }
    }

    // Initialise the main UI
    public void initMainUi() {

        // Add glowview in the centre of the screen
        addGlowView();

        // Order matters only for what must exist first. The bar's views and updateRunnable's
        // targets are bound here, the background comes next, and the tabs last. The posted poll
        // cannot run until this method returns.
        setupBottomBar();

        // Main content is wrapped in root layout (will be blurred bitmap drawable of album art)
        rootLayout = (LinearLayout) findViewById((R.id.root_layout));
        // A blurred drawable cached in appConfig from earlier is reused, and the bar color comes
        // from the cached art. Otherwise loadBackgroundImage builds both asynchronously.
        if (appConfig.backgroundDrawable != null) {
            // Load previous blurred art
            rootLayout.setBackground(appConfig.backgroundDrawable);

            // Generate palette
            if (appConfig.albumArtBitmap != null)
                new Palette.Builder(appConfig.albumArtBitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        applyPalette(palette);
                    }
                });
        } else {
            // Create a blurred image from album art and load into root view (after album art has loaded)
            loadBackgroundImage();
        }

        // Fab plays all songs, or the selected items while selecting
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Only sets the shuffle icon; the click behavior follows.
        setupFab(fab);
        // Outside selection mode it plays every song shown by the songs tab from index 0,
        // shuffles, and opens now-playing after 200 ms. In selection mode it hands off to
        // playSelected, which queues the selection itself after its own 200 ms delay.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count check makes sure a page exists at songsTab before it is cast.
                if (appConfig.selectionMode == false && pagerAdapter.getCount() > songsTab) {
                    SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songsTab);
                    long[] songIds = null;
                    if (songFragment.songAdapter != null) {
                        songIds = songFragment.songAdapter.getAllSongIds();
                    }
                    // A missing adapter or an empty song list leaves the tap with no effect;
                    // playback and now-playing are not touched.
                    if (songIds == null || songIds.length <= 0) {
                        return;
                    }
                    // Start index 0 and -1 are passed along with PlaySource.NA; shuffle() then
                    // reorders the queue just set.
                    PlaybackController.playAll(
                            MainActivity.this, songIds, 0, -1, MediaUtils.PlaySource.NA, false);
                    PlaybackController.shuffle();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openNowPlaying();
                        }
                    }, 200);
                } else {
                    // playSelected reads the selection now but plays it later, so the shuffle and
                    // the now-playing launch are scheduled around that delayed playAll.
                    playSelected();
                    PlaybackController.shuffle();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openNowPlaying();
                        }
                    }, 200);
                }
            }
        });

        // Tabs and the pager are set up last. This also builds the sleep timer dialog and starts a
        // poll from the tab layout.
        setupMainViewsAndTabs();

        // If launching intent from outside player (ie launch from file manager app)
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // For an ACTION_VIEW launch, the intent is handled 550 ms later. The data URI's path
            // is stored in pendingSearch, played, and shown as the bar title. An intent without
            // data only sets the flags and consumes the intent.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // adsEnabled and shareIntent are set on the shared config before the
                    // controller consumes the intent.
                    appConfig.adsEnabled = true;
                    appConfig.shareIntent = getIntent();
                    PlaybackController.consumeIntent();
                    // The path comes from Uri.getPath(), so the scheme and query are dropped.
                    if (getIntent().getData() != null) {
                        String path = MainActivity.this.getIntent().getData().getPath();
                        MusicBaseActivity.pendingSearch = path;
                        PlaybackController.playFile(path);
                        PlaybackController.startPlayback();
                        titleText.setText(path);
                    }

                }
            }, 550);

        }
        // launchCount keeps the value read before this increment. For example, a stored 2 leaves
        // launchCount at 2 and stores 3, which is the case onBackPressed checks to show the rate
        // dialog.
        launchCount = prefs.getLaunchCount();
        prefs.setLaunchCount(launchCount + 1);
    }

    /**
     * The ids are captured at call time into playQueue, then played 200 ms later, after which the
     * selection is cleared in every tab.
     */
    private void playSelected() {
        // getSelectedSongIds returns an empty array rather than null when fewer than six tabs
        // exist.
        playQueue = getSelectedSongIds();
        // handler is shared with the other selection actions. Each action overwrites playQueue
        // before posting, so the runnable sees the latest capture.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playQueue != null) {
                    PlaybackController.playAll(
                            MainActivity.this, playQueue, 0, -1, MediaUtils.PlaySource.NA, false);
                    clearSelection();
                }
            }
        }, 200);

    }

    /**
     * Same capture-then-delay pattern as playSelected, but the ids are inserted to play next
     * instead of replacing the queue.
     */
    private void playSelectedNext() {
        playQueue = getSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playQueue != null) {
                    PlaybackController.playNext(
                            MainActivity.this, playQueue, -1, MediaUtils.PlaySource.NA);
                    clearSelection();
                }
            }
        }, 200);

    }

    /**
     * Same pattern again; the ids are appended to the end of the queue.
     */
    private void addSelectedToQueue() {
        playQueue = getSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playQueue != null) {
                    PlaybackController.addToQueue(
                            MainActivity.this, playQueue, -1, MediaUtils.PlaySource.NA);
                    clearSelection();
                }
            }
        }, 200);

    }

    /**
     * Opens a playlist picker for the selected tracks after 200 ms. The selection is not cleared
     * here, since the dialog still owns the choice.
     */
    private void addSelectedToPlaylist() {
        selectedSongs = getSelectedSongs();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown when the selection holds no tracks.
                if (selectedSongs.size() > 0) {
                    PlaylistDialog fragment = PlaylistDialog.newInstance(selectedSongs);
                    fragment.show(getSupportFragmentManager(), "ADD_PLAYLIST");
                }
            }
        }, 200);

    }

    /**
     * Shares the selected tracks through MediaUtils, then clears the selection. Both happen only
     * when at least one track is selected.
     */
    private void shareSelected() {
        selectedSongs = getSelectedSongs();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedSongs.size() > 0) {
                    MediaUtils.shareTracks(MainActivity.this, selectedSongs);
                    clearSelection();
                }
            }
        }, 200);

    }

    /**
     * Deletion waits only 50 ms and does not clear the selection here. The songs string is passed
     * as the label for MediaUtils.deleteTracks.
     */
    private void deleteSelected() {
        playQueue = getSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playQueue != null) {
                    // MediaUtils.deleteTracks gets the captured ids after the delay.
                    MediaUtils.deleteTracks(MainActivity.this, getString(R.string.songs), playQueue);
                }
            }
        }, 50);

    }

    /**
     * Set in initMainUi from the stored launch count and read by onBackPressed.
     */
    private int launchCount;

    /**
     * Binds the layouts that applyOrientationMargins adjusts, fills the pager, wires the tab
     * strip, restarts the poll and builds the sleep timer dialog, then applies margins for the
     * current orientation.
     */
    public void setupMainViewsAndTabs() {
        // Get relative layout of the swipe bar (dragview)
        swipeBarLayout = (RelativeLayout) findViewById(R.id.relativeLayout_swipeBar);
        // Get linear layout of content main
        contentMainLayout = (LinearLayout) findViewById(R.id.content_main);

        // Instantiate a ViewPager
        viewPager = (ViewPager) findViewById(R.id.main_viewPager);
        // attachPager fills pagerAdapter, so the adapter count below reflects the stored tab
        // order.
        if (viewPager != null) {
            attachPager(viewPager);
            // With the limit equal to the page count, no page is torn down for being far from the
            // visible one.
            viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount());
        }

        final SmartTabLayout tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);
        tabLayout.setViewPager(viewPager);

        // Each page change updates currentTab, applies any pending list reloads for the new tab,
        // and rebuilds the menu so prepareMenu picks that tab's sort options.
        tabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabLayout.getTabAt(position);
                // The pager is set to the same position so currentTab and the pager cannot
                // disagree.
                currentTab = position;
                viewPager.setCurrentItem(currentTab);
                // This is what lets a hidden tab's pending reload happen as soon as it becomes
                // visible.
                refreshTabsIfNeeded();
                // Triggers onPrepareOptionsMenu, which calls prepareMenu for the new tab.
                invalidateOptionsMenu();
            }
        });
        if (updateRunnable != null)
            tabLayout.removeCallbacks(updateRunnable);
        // The poll is posted here on the tab layout as well as in setupBottomBar and onResume.
        tabLayout.postDelayed(updateRunnable, 100);
        // The dialog is built once here so the drawer's sleep timer item only needs to show it.
        setupSleepTimerDialog();

        // Make sure margins match the current orientation
        applyOrientationMargins(getOrientation());
    }

    /**
     * Resets the shared section entry list before loadTabs appends one entry per tab, so calling
     * it again does not duplicate entries.
     */
    private void attachPager(ViewPager pager) {
        // Entries end up in the same order as the pager pages, since each setupTab call appends to
        // both.
        AppState.getInstance().entries = new ArrayList<SectionEntry>();
        // Load tabs
        loadTabs();

        // The adapter is attached only after loadTabs has added every fragment.
        pager.setAdapter(pagerAdapter);
        // The first argument true asks ViewPager to draw pages in reverse order while the custom
        // transformer animates them.
        pager.setPageTransformer(true, new PageTransformer());
    }

    // Each decimal digit of the stored tab order picks the section shown at one tab position
    private void loadTabs() {
        // For example, 213456 gives albums at 0, songs at 1, artists at 2, playlist at 3, genres
        // at 4 and folders at 5. A digit of 0 or 7–9 adds no tab, so the adapter then holds fewer
        // than six pages and every count-guarded helper returns early.
        int tabOrder = AppSettings.getInstance(this).getTabOrder();
        // Integer division picks the hundred-thousands digit; each following step subtracts the
        // digit's share before dividing by the next power of ten.
        int first = tabOrder / 100000;
        setupTab(first, 0);
        int rest = tabOrder - first * 100000;
        int second = rest / 10000;
        setupTab(second, 1);
        rest = rest - second * 10000;
        int third = rest / 1000;
        setupTab(third, 2);
        rest = rest - third * 1000;
        int fourth = rest / 100;
        setupTab(fourth, 3);
        rest = rest - fourth * 100;
        int fifth = rest / 10;
        setupTab(fifth, 4);
        // The units digit is what remains after the five digits above are subtracted.
        setupTab(rest - fifth * 10, 5);
    }

    /**
     * Labels beside the minute field. They are hidden while the timer runs, because the field then
     * shows the countdown instead.
     */
    TextView minuteLabel;
    TextView unitLabel;
    /**
     * Seconds left, as last computed by sleepTimerRunnable. setupSleepTimerDialog declares a local
     * variable of the same name that does not touch this field.
     */
    long remainingSeconds = 0;
    /**
     * Built once in setupSleepTimerDialog. Its non-null state also gates sleepTimerRunnable.
     */
    AlertDialog sleepTimerDialog;

    /**
     * Prepare the sleep timer dialog so it is ready to use (eg start/stop buttons set)
     */
    private void setupSleepTimerDialog() {
        // Builds the dialog from content_alarm, restores a running timer from prefs, sets the
        // Start/Stop label, and wires both buttons.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflated with a null parent, because the dialog supplies its own container when setView
        // attaches it.
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.content_alarm, null);

        minuteInput = (EditText) dialogView.findViewById(R.id.editText_minute);
        closeButton = (Button) dialogView.findViewById(R.id.btnClose);
        startButton = (Button) dialogView.findViewById(R.id.btnStart);
        minuteLabel = (TextView) dialogView.findViewById(R.id.textView1);
        unitLabel = (TextView) dialogView.findViewById(R.id.textView2);

        // A timer is restored only when both the stored duration and the stored start time are
        // positive.
        if (prefs.getAlarmSetting() > 0 && prefs.getAlarmStartSetting() > 0) {
            // Remaining time is the stored duration minus the time elapsed since the stored start.
            // For example, a 600000 ms timer started 240000 ms ago leaves 360000 ms, or 360 s. An
            // expired timer leaves sleepTimerState as it was.
            long remainingMS = prefs.getAlarmSetting() - (System.currentTimeMillis() - prefs.getAlarmStartSetting());
            long remainingSeconds = remainingMS / 1000;
            // Only a timer with time left is marked running in appConfig.
            if (remainingSeconds > 0) { // Sleep timer still active
                appConfig.sleepTimerDuration = prefs.getAlarmSetting();
                appConfig.sleepTimerStart = prefs.getAlarmStartSetting();
                appConfig.sleepTimerState = 1;    // Timer running
            }
        }

        // State 0 means stopped and 1 means running; no other values are set in this class.
        if (appConfig.sleepTimerState == 0) {     // Timer not running
            startButton.setText(getString(R.string.start));
        }
        // A running timer shows Stop and restarts the countdown display, removing any pending copy
        // first.
        if (appConfig.sleepTimerState == 1) {
            showTimerRunning();
            if (sleepTimerRunnable != null)
                startButton.removeCallbacks(sleepTimerRunnable);
            startButton.postDelayed(sleepTimerRunnable, 100);
        }

        // One button both starts and stops, depending on sleepTimerState at tap time.
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field does nothing. Text that is not a number shows a toast and leaves
                // minutes at 0, and 0 or negative minutes start nothing, so the dialog stays open
                // in all three cases.
                if (appConfig.sleepTimerState == 0) {     // Timer not running
                    long minutes = 0;
                    // The raw text is compared as is, so an all-space entry fails parsing and
                    // shows the toast.
                    if (!minuteInput.getText().toString().equals("")) {
                        try {
                            minutes = Long.parseLong(minuteInput.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(
                                    MainActivity.this, getString(R.string.error_NumberFormatException), Toast.LENGTH_SHORT).show();
                            minutes = 0;
                        }
                        if (minutes > 0) {
                            // Minutes become milliseconds, for example 15 minutes gives 900000 ms.
                            // The duration is stored in appConfig for the countdown and passed to
                            // PlaybackController.
                            appConfig.sleepTimerDuration = minutes * 1000 * 60;
                            appConfig.sleepTimerState = 1;
                            startSleepTimer(appConfig.sleepTimerDuration);
                            if (sleepTimerRunnable != null)
                                startButton.removeCallbacks(sleepTimerRunnable);
                            startButton.postDelayed(sleepTimerRunnable, 100);
                            // The dialog closes once the timer is running; the countdown keeps
                            // updating its views in the background.
                            sleepTimerDialog.cancel();
                            showTimerRunning();
                        }
                    }

                } else {        // Cancel sleep timer
                    // Stopping sets the state to 0, tells the controller to cancel, and resets the
                    // dialog to input mode before stopping the display poll.
                    appConfig.sleepTimerState = 0;
                    cancelSleepTimer(MainActivity.this);
                    showTimerStopped();
                    // Stop background sleep timer runnable
                    if (sleepTimerRunnable != null)
                        startButton.removeCallbacks(sleepTimerRunnable);
                }
            }
        });
        // Closing only hides the dialog; a running timer keeps running.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                sleepTimerDialog.cancel();
            }
        });

        // set layout to AlertDialog
        dialogBuilder.setView(dialogView);

        // The dialog is created but not shown; the drawer's sleep timer item shows it.
        sleepTimerDialog = dialogBuilder.create();
    }

    /**
     * While running, the minute field is disabled and reused to show the remaining time.
     */
    private void showTimerRunning() {
        startButton.setText(getString(R.string.stop));
        minuteLabel.setVisibility(View.GONE);
        unitLabel.setVisibility(View.GONE);
        minuteInput.setEnabled(false);
    }

    /**
     * Resetting puts 00 back in the field and re-enables it for a new entry.
     */
    private void showTimerStopped() {
        startButton.setText(getString(R.string.start));
        // This also overwrites the countdown text left by sleepTimerRunnable.
        minuteInput.setText("00");
        minuteLabel.setVisibility(View.VISIBLE);
        unitLabel.setVisibility(View.VISIBLE);
        minuteInput.setEnabled(true);
    }

    /**
     * Thin pass-through so callers need not reach PlaybackController directly.
     */
    public void startSleepTimer(long durationMs) {
        PlaybackController.startSleepTimer(durationMs);
    }

    /**
     * The context parameter is not used; cancelling goes straight to the controller.
     */
    public void cancelSleepTimer(Context context) {
        PlaybackController.cancelSleepTimer();
    }

    /**
     * Using a runnable to refresh the timer display. Other methods may start/stop this,
     * but once running it runs in the background until complete.
     */
    public Runnable sleepTimerRunnable = new Runnable() {
        // Reposts every 100 ms while the timer runs. It ends its own chain once the time is over
        // or the state becomes 0. With no dialog built it does nothing and does not repost.
        public void run() {

            // Without the dialog, its views are not bound, so no update is attempted.
            if (sleepTimerDialog != null) {
                if (appConfig.sleepTimerState == 1) {     // Running
                    // Integer division truncates toward zero. For example, 600000 ms duration at
                    // 600500 ms elapsed gives -500 / 1000 = 0 and keeps polling, while 601000 ms
                    // elapsed gives -1 and ends the countdown.
                    remainingSeconds = (appConfig.sleepTimerDuration
                            - (System.currentTimeMillis() - appConfig.sleepTimerStart)) / 1000;
                    // A value of 0 still counts as not complete, so the display can show zero for
                    // up to a second.
                    if (remainingSeconds >= 0) {        // Not complete
                        minuteInput.setText(MediaUtils.formatTime(MainActivity.this, remainingSeconds));
                        startButton.postDelayed(sleepTimerRunnable, 100);     // Poll every 100ms
                    } else {    // Finished
                        // When time runs out, the dialog returns to input mode. The state field is
                        // not changed here.
                        showTimerStopped();
                        if (sleepTimerRunnable != null)
                            startButton.removeCallbacks(sleepTimerRunnable);
                    }
                } else {    // Not running
                    // Another path set the state to 0, so the display stops polling.
                    showTimerStopped();
                    if (sleepTimerRunnable != null)
                        startButton.removeCallbacks(sleepTimerRunnable);
                }
            }
        }
    };

    /**
     * Bound in setupSleepTimerDialog. Other methods check startButton for null because it may not
     * exist before initMainUi.
     */
    EditText minuteInput;
    Button closeButton;
    Button startButton;

    /**
     * Android calls this instead of recreating the activity only for the changes the activity
     * declares it handles. Margins and the album grid orientation are then adjusted in place.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Margins are applied before the album fragment, which needs no views from this activity.
        applyOrientationMargins(newConfig.orientation);

        // The album fragment is cast only once the adapter holds more pages than the folders
        // index.
        if (pagerAdapter.getCount() > foldersTab) {
            AlbumLayoutFragment albumLayoutFragment = (AlbumLayoutFragment) pagerAdapter.getItem(albumsTab);
            albumLayoutFragment.setOrientation(newConfig.orientation);
        }
    }

    /**
     * Holds the section fragments in the order setupTab adds them. Every getItem lookup in this
     * class relies on the *Tab fields set alongside each add.
     */
    TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

    /**
     * Maps a digit of the stored order to a section: 1 songs, 2 albums, 3 artists, 4 playlists, 5
     * genres, 6 folders. Each case appends a section entry and a fragment, and records the
     * position in both this activity and appConfig. Any other digit adds nothing and leaves the
     * index fields unchanged.
     */
    private void setupTab(int setting, int tab) {
        // Each case records the tab argument, not the adapter's current size, as that section's
        // position.
        switch (setting) {
            case 1: {
                AppState.getInstance().entries.add(new SectionEntry(getString(R.string.songs), setting));
                pagerAdapter.addFragment(new SongFragment(), getString(R.string.songs));
                songsTab = tab;
                appConfig.songsTab = tab;
                break;
            }
            case 2: {
                AppState.getInstance().entries.add(new SectionEntry(getString(R.string.albums), setting));
                pagerAdapter.addFragment(new AlbumLayoutFragment(), getString(R.string.albums));
                albumsTab = tab;
                appConfig.albumsTab = tab;
                break;
            }
            case 3: {
                AppState.getInstance().entries.add(new SectionEntry(getString(R.string.artists), setting));
                pagerAdapter.addFragment(new ArtistFragment(), getString(R.string.artists));
                artistsTab = tab;
                appConfig.artistsTab = tab;
                break;
            }
            case 4: {
                AppState.getInstance().entries.add(new SectionEntry(getString(R.string.playlist), setting));
                pagerAdapter.addFragment(new PlaylistFragment(), getString(R.string.playlist));
                playlistTab = tab;
                appConfig.playlistTab = tab;
                break;
            }
            case 5: {
                AppState.getInstance().entries.add(new SectionEntry(getString(R.string.genres), setting));
                pagerAdapter.addFragment(new GenreFragment(), getString(R.string.genres));
                genresTab = tab;
                appConfig.genresTab = tab;
                break;
            }
            case 6: {
                AppState.getInstance().entries.add(new SectionEntry(getString(R.string.folder), setting));
                pagerAdapter.addFragment(new FolderFragment(), getString(R.string.folder));
                foldersTab = tab;
                appConfig.foldersTab = tab;
                break;
            }
        }
    }

    /**
     * Only sets the icon: a white shuffle symbol at 50 dp. Click handling is wired in initMainUi.
     */
    private void setupFab(FloatingActionButton fab) {

        // Shuffle icon
        fab.setImageDrawable(MaterialDrawableBuilder.with(this)
                .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE)
                .setColor(ContextCompat.getColor(this, R.color.white))
                .setSizeDp(50)
                .build());

    }


    /**
     * Switches the toolbar between the drawer hamburger and a back arrow that calls onBackPressed.
     * It is called with appConfig.selectionMode from clearSelection and onPlaybackUpdate.
     */
    private void setBackArrow(boolean backArrow) {

        // Does nothing when getSupportActionBar() returns null. backArrowSet keeps the toolbar click listener from
        // being installed again while the arrow stays shown, and it is reset once the hamburger
        // returns.
        if (getSupportActionBar() != null) {
            if (backArrow) {
                // Remove hamburger
                drawerToggle.setDrawerIndicatorEnabled(false);
                // Set back arrow
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // If not already set
                if (backArrowSet == false) {
                    // Set toolbar back button
                    drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                    backArrowSet = true;
                }
            } else {
                // Remove back arrow
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                // Add hamburger
                drawerToggle.setDrawerIndicatorEnabled(true);
                drawerToggle.setToolbarNavigationClickListener((View.OnClickListener) null);
                backArrowSet = false;
            }
        }
    }

    /**
     * Static so any activity can open library search. NO_ANIMATION suppresses the window
     * transition.
     */
    public static void openSearch(Activity activity) {
        Intent intent = new Intent(activity, SearchLibraryActivity.class);
        // setFlags replaces any flags already on the intent, leaving only NO_ANIMATION.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Rebuilt on every invalidateOptionsMenu. The menu is cleared first so items never stack up.
     * In selection mode, the folder tab's selection picks between two selection menus; otherwise
     * the current tab picks its sort menu.
     */
    private void prepareMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        int menuRes;
        // The folder fragment is cast only when the adapter reaches the folders index.
        if (appConfig.selectionMode && pagerAdapter.getCount() > foldersTab) {
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(foldersTab);
            // The multicolumn selection menu appears only when at least one folder is selected;
            // other selections get the plain selection menu.
            if (folderFragment.folderAdapter != null &&
                    folderFragment.folderAdapter.getSelectedCount() > 0) {
                menuRes = R.menu.data_menu_custom_multicolumn;
            } else menuRes = R.menu.data_menu_custom;
            inflater.inflate(menuRes, menu);
        } else {
            // Setup the correct menu for this tab
            if (currentTab == songsTab) menuRes = R.menu.option_sort_song;
            else if (currentTab == albumsTab) menuRes = R.menu.option_album_sort;
            else if (currentTab == artistsTab) menuRes = R.menu.option_artist_sort;
            else if (currentTab == foldersTab) menuRes = R.menu.option_folder_sort;
            else menuRes = R.menu.data_menu;

            inflater.inflate(menuRes, menu);
        }

    }

    /**
     * Colors the bar on any tab: the vibrant swatch first, then the dark vibrant one. The color is
     * left unchanged when neither exists.
     */
    private void applyPalette(Palette palette) {
        Palette.Swatch vibrant = palette.getVibrantSwatch();
        if (vibrant != null) {
            bottomBar.setBackgroundColor(vibrant.getRgb());
        } else {
            Palette.Swatch vibrantDark = palette.getDarkVibrantSwatch();
            if (vibrantDark != null) {
                bottomBar.setBackgroundColor(vibrantDark.getRgb());
            }
        }
    }

    // 0 pins the toolbar, 4 lets it scroll away with the content
    private void setToolbarScrollFlags(int flag) {
        // The cast assumes the toolbar sits directly inside an AppBarLayout.
        AppBarLayout.LayoutParams appBarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Values other than 0 and 4 leave the current flags as they are.
        if (flag == 0)
            appBarParams.setScrollFlags(0);
        if (flag == 4)
            appBarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    }

    /**
     * Blurs one bitmap off the main thread and sets the result as the root background. The first
     * successful blur is also cached in appConfig so later launches can reuse it.
     */
    @SuppressLint("StaticFieldLeak")
    private class BlurArtTask extends AsyncTask<Bitmap, Void, Drawable> {

        /**
         * Only params[0] is used; callers pass a single bitmap.
         */
        @Override
        protected Drawable doInBackground(Bitmap... params) {
            Drawable drawable = null;
            try {
                // Any exception from blurring is printed and leaves the drawable null, which
                // onPostExecute ignores.
                drawable = ArtworkUtils.createBlurredDrawable(params[0], MainActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }

        /**
         * Runs on the main thread, where the view may be touched.
         */
        @Override
        protected void onPostExecute(Drawable d) {
            if (d != null) {
                // An existing cached drawable is kept; only the view receives the new blur.
                if (appConfig.backgroundDrawable == null) {
                    appConfig.backgroundDrawable = d;
                }
               // Skips the view when the root layout has not been looked up yet.
               if(rootLayout!=null) {
                    rootLayout.setBackground(d);
                }
            }
        }
    }

    /**
     * Entry point used by the image loader callback. Each call starts a new task.
     */
    public void applyBlurredBackground(Bitmap bitmap) {
        new BlurArtTask().execute(bitmap);
    }

    /**
     * Chooses a bundled placeholder image, blurs it into the root background, caches it, and
     * colors the bar. Background types 3 and 4 are written back to storage as 1 and 2, so the
     * later branches only ever see 1 or 2.
     */
    public void loadBackgroundImage() {
        int TYPE = AppSettings.getInstance(this).getBackground();
        // The rewrite is persisted, so later reads of the background setting return the mapped
        // value.
        if (TYPE == 3) {
            AppSettings.getInstance(this).setBackground(1);
            TYPE = 1;
        }
        if (TYPE == 4) {
            AppSettings.getInstance(this).setBackground(2);
            TYPE = 2;
        }
        // Types 1 and 2 each pick one of two drawables by the style setting. Any other type keeps
        // whatever placeholder URI was set before.
        if (TYPE == 1) {

            if (AppSettings.getInstance(this).getNewStyle() == 1) {
                AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background1;
            } else {
                AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background2;
            }
        }
        if (TYPE == 2) {
            if (AppSettings.getInstance(this).getNewStyle() == 1) {
                AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background3;
            } else {
                AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background4;
            }
        }

        ImageLoader.getInstance().loadImage(appConfig.placeholderImageUri,
                new DisplayImageOptions.Builder().cacheOnDisk(false).showImageOnLoading(R.drawable.gradientbg1).bitmapConfig(Bitmap.Config.RGB_565).build(),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // The blur starts first and the raw bitmap is cached for the palette path
                        // that initMainUi uses on later launches.
                        applyBlurredBackground(bitmap);
                        // Cached so initMainUi can generate the palette from it without loading
                        // again.
                        appConfig.albumArtBitmap = bitmap;
                        new Palette.Builder(bitmap).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                Palette.Swatch vibrant = palette.getVibrantSwatch();
                                if (vibrant != null) {
                                    if (currentTab == albumsTab)
                                        bottomBar.setBackgroundColor(vibrant.getRgb());
                                } else {
                                    Palette.Swatch vibrantDark = palette.getDarkVibrantSwatch();
                                    if (vibrantDark != null) {
                                        if (currentTab == albumsTab)
                                            bottomBar.setBackgroundColor(vibrantDark.getRgb());
                                    }
                                }
                            }
                        });

                    }

                    // Failures are swallowed; the gradient shown while loading stays as the
                    // visible placeholder.
                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }
                });
    }

    /**
     * Load in a new bitmap for the background art
     */
    private Bitmap loadBlurredBackground(Context context) {
        // Runs on LoadAlbumArtTask's worker thread. background1 is always decoded first and
        // replaced for types 2, 3 and 4, so any other type yields background1. If decoding gives
        // null, the cached album art bitmap is returned instead.
        Bitmap bitmap = AppHelper.decodeSampledStream(context.getResources().
                openRawResource(R.drawable.background1), getScreenDensity(), 120);
        // This mapping differs from loadBackgroundImage: here type 2 gives background2 rather than
        // background3 or background4.
        int TYPE = AppSettings.getInstance(context).getBackground();
        if (TYPE == 2) {
            bitmap = AppHelper.decodeSampledStream(context.getResources().
                    openRawResource(R.drawable.background2), getScreenDensity(), 120);
        }
        if (TYPE == 3) {
            bitmap = AppHelper.decodeSampledStream(context.getResources().
                    openRawResource(R.drawable.background3), getScreenDensity(), 120);
        }
        if (TYPE == 4) {
            bitmap = AppHelper.decodeSampledStream(context.getResources().
                    openRawResource(R.drawable.background4), getScreenDensity(), 120);
        }
        // Null is returned only when both the decode and the cached bitmap are null.
        if (bitmap == null)
            return AppState.getInstance().albumArtBitmap;
        else
            return bitmap;
    }

    // Set the application title
    private void setAppTitle() {
        // The title is set only when an action bar exists, which setSupportActionBar in onCreate
        // provides.
        if (getSupportActionBar() != null)
            setActionBarTitle(getString(R.string.app_title));
    }

    /**
     * Also used to show the selection summary in place of the app title.
     */
    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Builds the toolbar title while items are selected. With one kind selected it reads as count,
     * label and "selected". With two or more kinds it becomes a compact list: 2 folders and 3
     * songs give "2F,3Tr," followed by a space and the selected text. With no selection, or fewer
     * than six pages, it returns an empty string.
     */
    private String buildSelectionSummary() {
        String selected = "";
        int selectedTypes = 0;
        // All five fragments and their adapters are read directly; the playlist tab never
        // contributes to the summary.
        if (pagerAdapter.getCount() > 5) {
            SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songsTab);
            AlbumLayoutFragment albumLayoutFragment = (AlbumLayoutFragment) pagerAdapter.getItem(albumsTab);
            ArtistFragment artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsTab);
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(foldersTab);
            GenreFragment genreFragment = (GenreFragment) pagerAdapter.getItem(genresTab);
            int selectedFolders = folderFragment.folderAdapter.getSelectedCount();
            if (selectedFolders > 0) selectedTypes++;
            int selectedArtists = artistFragment.countSelected();
            if (selectedArtists > 0) selectedTypes++;
            int selectedAlbums = albumLayoutFragment.albumAdapter.getSelectedCount();
            if (selectedAlbums > 0) selectedTypes++;
            int selectedGenres = genreFragment.genreAdapter.getSelectedCount();
            if (selectedGenres > 0) selectedTypes++;
            int selectedSongs = songFragment.songAdapter.getSelectedCount();
            if (selectedSongs > 0) selectedTypes++;

            // Exactly one count is positive here, so only one of these assignments takes effect.
            if (selectedTypes == 1) {
                if (selectedSongs > 0)
                    selected = String.valueOf(selectedSongs) + " "
                            + getString(R.string.songs)
                            + " " + getString(R.string.selected);
                if (selectedAlbums > 0)
                    selected = String.valueOf(selectedAlbums) + " "
                            + getString(R.string.albums)
                            + " " + getString(R.string.selected);
                if (selectedArtists > 0)
                    selected = String.valueOf(selectedArtists) + " "
                            + getString(R.string.artists)
                            + " " + getString(R.string.selected);
                if (selectedGenres > 0)
                    selected = String.valueOf(selectedGenres) + " "
                            + getString(R.string.genres)
                            + " " + getString(R.string.selected);
                if (selectedFolders > 0)
                    selected = String.valueOf(selectedFolders) + " "
                            + getString(R.string.folder)
                            + " " + getString(R.string.selected);
            }
            // Folders start the string with =, and every later kind appends. When no folders are
            // selected, the first += appends to the empty starting string.
            if (selectedTypes >= 2) {
                // The short codes are F, Ar, Al, G and Tr, each followed by a comma.
                if (selectedFolders > 0) selected = String.valueOf(selectedFolders) + "F,";
                if (selectedArtists > 0) selected += String.valueOf(selectedArtists) + "Ar,";
                if (selectedAlbums > 0) selected += String.valueOf(selectedAlbums) + "Al,";
                if (selectedGenres > 0) selected += String.valueOf(selectedGenres) + "G,";
                if (selectedSongs > 0) selected += String.valueOf(selectedSongs) + "Tr,";
                selected = selected + " " + getString(R.string.selected);
            }
        }

        return selected;
    }

    /**
     * Leaves selection mode: the toolbar may scroll away, the flag is cleared, the title and
     * hamburger return, the menu is rebuilt, and each fragment clears or redraws its marks.
     * Nothing happens with fewer than six pages.
     */
    private void clearSelection() {
        SongFragment songFragment = null;
        AlbumLayoutFragment albumLayoutFragment = null;
        ArtistFragment artistFragment = null;
        FolderFragment folderFragment = null;
        GenreFragment genreFragment = null;
        // Every fragment is refreshed, not only the visible one, since selections can span tabs.
        if (pagerAdapter.getCount() > 5) {
            songFragment = (SongFragment) pagerAdapter.getItem(songsTab);
            albumLayoutFragment = (AlbumLayoutFragment) pagerAdapter.getItem(albumsTab);
            artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsTab);
            folderFragment = (FolderFragment) pagerAdapter.getItem(foldersTab);
            genreFragment = (GenreFragment) pagerAdapter.getItem(genresTab);

            // Flag 4 sets scroll plus enter-always on the toolbar's layout params.
            setToolbarScrollFlags(4);   // Since we left editing mode, allow Toolbar to hide
            appConfig.selectionMode = false;
            setAppTitle();  // Show the app title, not number of selected items
            setBackArrow(appConfig.selectionMode);
            invalidateOptionsMenu();

            // Each fragment is given its own clear or refresh call so its selection marks
            // disappear.
            songFragment.refreshSongs();
            albumLayoutFragment.reloadAlbums();
            artistFragment.clearSelection();
            genreFragment.refreshGenres();
            folderFragment.refreshFolders();
        }
    }

    /**
     * Gathers song ids selected in the songs, albums, artists, genres and folders tabs, removes
     * duplicates with a HashSet, and returns them as an array. For example, songs [5, 7] and an
     * album with [7, 9] give 5, 7 and 9 in the set's iteration order, not the order selected.
     * Fewer than six pages give an empty array.
     */
    private long[] getSelectedSongIds() {
        SongFragment songFragment = null;
        AlbumLayoutFragment albumLayoutFragment = null;
        ArtistFragment artistFragment = null;
        FolderFragment folderFragment = null;
        GenreFragment genreFragment = null;
        // The playlist tab is not consulted, so playlist selections never reach these actions.
        if (pagerAdapter.getCount() > 5) {
            songFragment = (SongFragment) pagerAdapter.getItem(songsTab);
            albumLayoutFragment = (AlbumLayoutFragment) pagerAdapter.getItem(albumsTab);
            artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsTab);
            folderFragment = (FolderFragment) pagerAdapter.getItem(foldersTab);
            genreFragment = (GenreFragment) pagerAdapter.getItem(genresTab);
            ArrayList<Long> songIds = new ArrayList<Long>();
            // Get the long ids of all selected songs
            long[] songCardIds = songFragment.songAdapter.getSelectedSongIds();
            for (int i = 0; i < songCardIds.length; i++) {
                songIds.add(songCardIds[i]);
            }

            // Album, artist, genre and folder selections are expanded to their songs by each
            // adapter or fragment.
            long[] albumCardIds = albumLayoutFragment.albumAdapter.getSelectedSongIds();
            for (int i = 0; i < albumCardIds.length; i++) {
                songIds.add(albumCardIds[i]);
            }

            // The artist fragment returns the ids itself rather than through an adapter.
            long[] artistCardIds = artistFragment.getSelectedSongIds();
            for (int i = 0; i < artistCardIds.length; i++) {
                songIds.add(artistCardIds[i]);
            }
            // Genre selections are read from genreAdapter.
            long[] genreCardIds = genreFragment.genreAdapter.getSelectedSongIds();
            for (int i = 0; i < genreCardIds.length; i++) {
                songIds.add(genreCardIds[i]);
            }

            // Folder selections come last; the set below removes any overlap with earlier kinds.
            long[] folderCardIds = folderFragment.folderAdapter.getSelectedSongIds();
            for (int i = 0; i < folderCardIds.length; i++) {
                songIds.add(folderCardIds[i]);
            }
            // Remove duplicates
            Set<Long> set = new HashSet<Long>();
            // The set drops duplicates, but its iteration order is not the order the ids were
            // added.
            set.addAll(songIds);
            songIds.clear();
            songIds.addAll(set);

            // Convert back to array
            long[] ids = new long[songIds.size()];
            // Unboxes into a primitive array for the PlaybackController and MediaUtils calls.
            for (int i = 0; i < songIds.size(); i++) {
                ids[i] = songIds.get(i);

            }
            return ids;
        }
        // The empty array, rather than null, lets callers' null checks pass with nothing selected.
        return new long[0];
    }

    /**
     * Same gathering as getSelectedSongIds but with Track objects. Duplicates are removed by
     * Track's own equality, and the set loses the order. It returns null when fewer than six pages
     * exist.
     */
    private ArrayList<Track> getSelectedSongs() {

        SongFragment songFragment = null;
        AlbumLayoutFragment albumLayoutFragment = null;
        ArtistFragment artistFragment = null;
        FolderFragment folderFragment = null;
        GenreFragment genreFragment = null;
        // Unlike the id version, the folders tab is read before genres here; the set discards that
        // order anyway.
        if (pagerAdapter.getCount() > 5) {

            songFragment = (SongFragment) pagerAdapter.getItem(songsTab);
            albumLayoutFragment = (AlbumLayoutFragment) pagerAdapter.getItem(albumsTab);
            artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsTab);
            folderFragment = (FolderFragment) pagerAdapter.getItem(foldersTab);
            genreFragment = (GenreFragment) pagerAdapter.getItem(genresTab);
            ArrayList<Track> trackCards = new ArrayList<>();
            for (Track track : songFragment.songAdapter.getSelectedSongs()) {
                trackCards.add(track);
            }
            for (Track track : albumLayoutFragment.albumAdapter.getSelectedSongs()) {
                trackCards.add(track);
            }
            for (Track track : artistFragment.getSelectedSongs()) {
                trackCards.add(track);
            }
            for (Track track : folderFragment.folderAdapter.getSelectedSongs()) {
                trackCards.add(track);
            }
            for (Track track : genreFragment.genreAdapter.getSelectedSongs()) {
                trackCards.add(track);
            }

            // Duplicate removal depends on how Track defines equals and hashCode.
            Set<Track> set = new HashSet<>();
            set.addAll(trackCards);
            trackCards.clear();
            trackCards.addAll(set);

            return trackCards;
        }
        // Callers reach size() on this result after their delay.
        return null;
    }

    /**
     * Back press clears the selection first. Outside selection mode, a launch count of 2 shows the
     * rate dialog instead of leaving, unless the force-next setting is on.
     */
    @Override
    public void onBackPressed() {
        // Checked before the rate dialog, so back always clears a selection even on the
        // rate-dialog launch.
        if (appConfig.selectionMode == false) {
            // launchCount is the pre-increment value from initMainUi.
            if (launchCount == 2 && !prefs.isForceNext()) {
                MediaUtils.showRateDialog(MainActivity.this);
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        } else {
            // Staying in the activity lets the user keep browsing after deselecting.
            clearSelection();
        }
    }

    /**
     * The toolbar's up arrow finishes the activity outside selection mode and only deselects
     * inside it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // The arrow is the up action only when setBackArrow has shown it.
        if (appConfig.selectionMode == false) {
            // Close the activity
            finish();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_out_left);
        } else {
            // De-select all
            clearSelection();
        }
        // Returning true marks the up action as handled.
        return true;
    }

    /**
     * Style setting 0 opens the classical now-playing screen and any other value the square-image
     * one. The new screen slides up over this one.
     */
    private void openNowPlaying() {
        Intent intent;
        // The style setting is read on every open, so a change takes effect on the next tap.
        if (AppSettings.getInstance(this).getClassicalNowPlayingStyle() == 0) {
            intent = new Intent(this, NowPlayingActivityClassicalStyle.class);
        } else {
            intent = new Intent(this, NowPlayingSquareImageStyle.class);
        }

        startActivity(intent);
        // The slide-up transition replaces the default window animation.
        overridePendingTransition(R.anim.slide_up, R.anim.slide_stay_xy);
    }

    /**
     * Restarts the poll, syncs the sleep timer dialog with appConfig, reloads a missing background
     * after the first resume, and opens any screen deferred behind an ad. Each deferred flag is
     * cleared before use, so it opens once.
     */
    @Override
    public void onResume() {
        super.onResume();
        // playPauseButton is null when the UI was never built, for example while permissions are
        // pending, so no poll starts then.
        if (playPauseButton != null) {
            if (updateRunnable != null)
                playPauseButton.removeCallbacks(updateRunnable);
            playPauseButton.postDelayed(updateRunnable, 100);
        }
        // The dialog controls exist only once setupSleepTimerDialog has run.
        if (startButton != null && appConfig != null) {
            if (appConfig.sleepTimerState == 1) {     // Running
                // The countdown is reposted whenever the timer is marked running.
                startButton.postDelayed(sleepTimerRunnable, 100);
                showTimerRunning();
            }
            if (appConfig.sleepTimerState == 0) {
                showTimerStopped();
            }
        }
        // If we have previously loaded the blurred background, no need to reload
        if (appConfig != null && appConfig.backgroundDrawable == null && !firstResume)
            loadBackgroundImage();

        // Deferred opens run after the UI refresh, so returning from an ad lands on the requested
        // screen.
        if (appConfig != null) {
            // Set by the bottom bar tap when an ad was shown instead.
            if (appConfig.openNowPlayingOnResume) {
                appConfig.openNowPlayingOnResume = false;
                openNowPlaying();
            }
            if (openEqualizerOnResume) {
                openEqualizerOnResume = false;
                MediaUtils.openEqualizer(this);
            }
            if (openSettingsOnResume) {
                openSettingsOnResume = false;
                Intent intent = new Intent(this, NewSettingActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            }
        }
        // Cleared last so the background check above is skipped exactly once.
        firstResume = false;

    }

    /**
     * Make sure runnables are stopped to prevent memory leaks
     */
    @Override
    protected void onStop() {
        // Both polls stop while the activity is not visible; onResume restarts them.
        super.onStop();
        // Each chain is removed from the view it was posted on.
        if (updateRunnable != null) {
            if (playPauseButton != null)
                playPauseButton.removeCallbacks(updateRunnable);
        }
        if (sleepTimerRunnable != null) {
            if (startButton != null)
                startButton.removeCallbacks(sleepTimerRunnable);
        }
    }

    /**
     * The icon is switched without animation, and only when the controller's state differs from
     * lastPlaying, so repeated polls in the same state do nothing.
     */
    public void refreshPlayState() {
        // Only refresh the play/pause button when the playback state changed
        if (lastPlaying != PlaybackController.isPlaying()) {
            // The new state is stored before transforming, so the next poll sees no change.
            lastPlaying = PlaybackController.isPlaying();
            if (lastPlaying)
                playPauseDrawable.transformToPause(false);
            else
                playPauseDrawable.transformToPlay(false);
        }
    }

    /**
     * Returns the total number of selected items across songs, albums, artists, genres and
     * folders. It returns 0 with fewer than six pages or when any fragment or needed adapter is
     * still null, so callers treat a half-built pager as no selection.
     */
    public int countSelected() {
        // Playlists are not counted, matching the other selection helpers.
        if (pagerAdapter.getCount() > 5) {
            SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songsTab);
            AlbumLayoutFragment albumLayoutFragment = (AlbumLayoutFragment) pagerAdapter.getItem(albumsTab);
            ArtistFragment artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsTab);
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(foldersTab);
            GenreFragment genreFragment = (GenreFragment) pagerAdapter.getItem(genresTab);

            // The null checks cover fragments whose adapters are not created yet.
            if (songFragment == null || songFragment.songAdapter == null ||
                    albumLayoutFragment == null || albumLayoutFragment.albumAdapter == null ||
                    artistFragment == null ||
                    genreFragment == null || genreFragment.genreAdapter == null ||
                    folderFragment == null || folderFragment.folderAdapter == null)
                return 0;

            // Each adapter or fragment reports its own selected count, and the five are added
            // together.
            return
                    songFragment.songAdapter.getSelectedCount() +
                            albumLayoutFragment.albumAdapter.getSelectedCount() +
                            artistFragment.countSelected() +
                            genreFragment.genreAdapter.getSelectedCount() +
                            folderFragment.folderAdapter.getSelectedCount();
        }
        // Fewer than six pages counts as nothing selected.
        return 0;

    }

    /**
     * Creates the scan glow, sized from a 25 dp value and centered in the main relative layout. It
     * starts fully transparent and becomes visible through startGlow. For example, a density of
     * 2.0 gives (int)(2.0 × 25 + 0.5) = 50 px.
     */
    public void addGlowView() {
        // Add glowView in the centre
        final float scale = getResources().getDisplayMetrics().density;
        // 25dp in pixels
        int pixelsSize = (int) (scale * 25 + 0.5f);

        // The glow is built with the pixel size; its radius field then sets the square layout size
        // below.
        glowView = new GlowView(this, pixelsSize);
        // Transparent until refreshWhileVisible calls startGlow during a scan.
        glowView.setAlpha(0f);
        glowView.setId(R.id.inbox);
        // Width and height are both twice the glow's radius, so the view is square.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (glowView.radius * 2), (int) (glowView.radius * 2));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        glowView.setLayoutParams(params);

        // The parent must be a RelativeLayout for the centering rule to apply.
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        mainLayout.addView(glowView);
    }

    /**
     * Landscape gives the swipe bar, main content and bottom sheet start and end margins of 70
     * times getScreenDensity(). For example, a value of 3 gives 210 px. Portrait resets them to 0,
     * and other orientations change nothing. Null views are skipped.
     */
    public void applyOrientationMargins(int orientation) {
        // Landscape applies the same side margins to all three containers.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (swipeBarLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) swipeBarLayout.getLayoutParams();
                // getScreenDensity() returns an int here, so the margin is a whole number of
                // pixels.
                params.setMarginStart(70 * getScreenDensity());
                params.setMarginEnd(70 * getScreenDensity());
                swipeBarLayout.setLayoutParams(params);
            }
            if (contentMainLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentMainLayout.getLayoutParams();
                params.setMarginStart(70 * getScreenDensity());
                params.setMarginEnd(70 * getScreenDensity());
                contentMainLayout.setLayoutParams(params);
            }

            // A missing bottom sheet ends the method after the first two layouts are updated.
            if (bottomSheetContainer == null) return;
            // Bottom Sheet
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomSheetContainer.getLayoutParams();
            params.setMarginStart(70 * getScreenDensity());
            params.setMarginEnd(70 * getScreenDensity());
            bottomSheetContainer.setLayoutParams(params);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait removes the side margins added in landscape.
            if (swipeBarLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) swipeBarLayout.getLayoutParams();
                params.setMarginStart(0);
                params.setMarginEnd(0);
                swipeBarLayout.setLayoutParams(params);
            }
            if (contentMainLayout != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentMainLayout.getLayoutParams();
                params.setMarginStart(0);
                params.setMarginEnd(0);
                contentMainLayout.setLayoutParams(params);
            }
            // The same early return as in the landscape branch.
            if (bottomSheetContainer == null) return;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomSheetContainer.getLayoutParams();
            params.setMarginStart(0);
            params.setMarginEnd(0);
            bottomSheetContainer.setLayoutParams(params);
        }
    }

    /**
     * Called on playback updates and also serves to refresh the selection UI: it recounts the
     * selection, sets the toolbar scroll and title, then the arrow or hamburger and the menu.
     */
    @Override
    public void onPlaybackUpdate() {
        // A count of zero ends selection mode: the toolbar may hide again, appConfig.selectionMode
        // is cleared and the app title returns. Otherwise the toolbar is pinned and the title shows
        // the selection summary.
        if (countSelected() == 0) {
            setToolbarScrollFlags(4);   // Since we left editing mode, allow Toolbar to hide
            appConfig.selectionMode = false;
            setAppTitle();  // Show the app title, not number of selected items
        } else {
            // Flag 0 pins the toolbar so the selection summary stays visible while scrolling.
            setToolbarScrollFlags(0);
            // Show number selected
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(buildSelectionSummary());
        }
        // Set back arrow if items selected, else set the hamburger to replace back arrow
        setBackArrow(appConfig.selectionMode);
        // Rebuilds the menu so prepareMenu switches between the selection and sort menus.
        invalidateOptionsMenu();


    }

    /**
     * Looks up the DATA column for the given content URI and returns the first row's value. It
     * returns null when the query throws SQLiteException or IllegalStateException, when the cursor
     * is null, or when there are no rows.
     */
    public String getPathFromUri(Uri albumArtUri) {
        Cursor cursor = null;
        // Only the file path column is requested.
        String[] proj = {MediaStore.Audio.Media.DATA};
        // The query runs on LoadAlbumArtTask's worker thread.
        try {
            cursor = this.getContentResolver().query(
                    albumArtUri, proj, null, null, null);
        } catch (SQLiteException | IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        // A null cursor means the provider returned nothing, so there is no path.
        if (cursor == null) {
            return null;
        }
        // The column index is found by name before any row is read.
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String artPath = null;
        // With no rows, moveToFirst is false and artPath stays null.
        if (cursor.moveToFirst() && cursor.getCount() >= 1) {
            artPath = cursor.getString(column_index);
        }
        // The cursor is closed on every path that opened one and reached this point.
        cursor.close();
        return artPath;
    }

    /**
     * Fades the view out, swaps in the new bitmap when the fade ends, then fades it back in. The
     * bitmap changes only after the fade-out finishes, so the old image stays until then.
     */
    public void crossFadeImage(Context context, final ImageView imageView, final Bitmap bitmap) {
        Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        // The swap happens in the fade-out's end callback, which chains the fade-in.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Swap the image once faded out, then fade the new one in
                imageView.setImageBitmap(bitmap);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                imageView.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // Starting a new fade-out on the same view replaces any animation already running there.
        imageView.startAnimation(fadeOut);
    }

    /**
     * Inflates the current tab's sort menu at creation. onPrepareOptionsMenu then clears and
     * rebuilds it through prepareMenu every time, so the two tab mappings must stay the same.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Playlists and genres fall through to the default data menu.
        int menuRes;
        // Setup the correct menu for this tab
        if (currentTab == songsTab) menuRes = R.menu.option_sort_song;
        else if (currentTab == albumsTab) menuRes = R.menu.option_album_sort;
        else if (currentTab == artistsTab) menuRes = R.menu.option_artist_sort;
        else if (currentTab == foldersTab) menuRes = R.menu.option_folder_sort;
        else menuRes = R.menu.data_menu;
        // Returning true shows the menu.
        inflater.inflate(menuRes, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // prepareMenu clears the menu first, so the items from onCreateOptionsMenu are replaced,
        // not doubled.
        prepareMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort items store a new order for the visible tab and refresh it. Selection items run the
        // delayed actions above, and the rest open other screens.
        int id = item.getItemId();
        // Search opens only below Marshmallow or when read access is granted; otherwise the tap
        // does nothing.
        if (id == R.id.action_search) {
            if (!MediaUtils.isMarshmallow()
                    || PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
                openSearch(MainActivity.this);
        } else if (id == R.id.menu_sort_by_az) {

            // Songs, albums and artists store MediaStore column names as their sort; folders store
            // numeric codes.
            if (currentTab == songsTab) prefs.setSongSortOrder(MediaStore.Audio.Media.TITLE_KEY);
            if (currentTab == albumsTab) prefs.setAlbumSortOrder(MediaStore.Audio.Albums.ALBUM_KEY);
            if (currentTab == artistsTab)
                prefs.setArtistSortOrder(MediaStore.Audio.Artists.ARTIST_KEY);
            if (currentTab == foldersTab)
                prefs.setFolderSortOrder(1);

            refreshCurrentTab();
        } else if (id == R.id.menu_sort_by_za) {
            // Z to A appends " DESC" to the same key used for A to Z.
            if (currentTab == songsTab)
                prefs.setSongSortOrder(MediaStore.Audio.Media.TITLE_KEY + " DESC");
            if (currentTab == albumsTab)
                prefs.setAlbumSortOrder(MediaStore.Audio.Albums.ALBUM_KEY + " DESC");
            if (currentTab == artistsTab)
                prefs.setArtistSortOrder(MediaStore.Audio.Artists.ARTIST_KEY + " DESC");
            if (currentTab == foldersTab)
                prefs.setFolderSortOrder(2);

            refreshCurrentTab();
        } else if (id == R.id.menu_sort_by_album) {

            // This always sets the song order, whichever tab is showing, then refreshes the
            // visible tab.
            prefs.setSongSortOrder(MediaStore.Audio.Media.ALBUM);

            refreshCurrentTab();
        } else if (id == R.id.menu_sort_by_artist) {
            // Sorting by artist applies only to the songs and albums tabs.
            if (currentTab == songsTab)
                prefs.setSongSortOrder(MediaStore.Audio.Media.ARTIST);
            if (currentTab == albumsTab)
                prefs.setAlbumSortOrder(MediaStore.Audio.Albums.ARTIST);
            refreshCurrentTab();
        } else if (id == R.id.menu_sort_by_number_of_songs) {
            // Counts sort in descending order, largest first.
            if (currentTab == albumsTab)
                prefs.setAlbumSortOrder(MediaStore.Audio.Albums.NUMBER_OF_SONGS + " DESC");
            if (currentTab == artistsTab)
                prefs.setArtistSortOrder(MediaStore.Audio.Artists.NUMBER_OF_TRACKS + " DESC");
            if (currentTab == foldersTab)
                prefs.setFolderSortOrder(3);

            refreshCurrentTab();

        } else if (id == R.id.menu_sort_by_number_of_albums) {
            // Only the artist order is changed, whichever tab is showing.
            prefs.setArtistSortOrder(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS + " DESC");
            refreshCurrentTab();
        } else if (id == R.id.action_equalizer) {
            // Opens the equalizer at once; the drawer path may defer it behind an ad.
            MediaUtils.openEqualizer(this);
        } else if (id == R.id.action_settings) {
            Intent i = new Intent(this, NewSettingActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
        } else if (id == R.id.action_about) {
            Intent i = new Intent(MainActivity.this, AboutActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
        } else if (id == R.id.action_bg) {
            // The background item opens the same settings screen as the settings item.
            Intent i = new Intent(MainActivity.this, NewSettingActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
        } else if (id == R.id.action_song_play) {
            // The selection actions read the selection now and act after their own delays.
            playSelected();
        } else if (id == R.id.action_song_play_next) {
            playSelectedNext();
        } else if (id == R.id.action_song_addto_queue) {
            addSelectedToQueue();
        } else if (id == R.id.action_song_addto_playlist) {
            addSelectedToPlaylist();
        } else if (id == R.id.action_share) {
            shareSelected();
        } else if (id == R.id.action_song_delete) {
            deleteSelected();
        }

        // The return value of the superclass call is passed back as this method's result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs drawer items after a 200 ms delay while the drawer closes. The equalizer and settings
     * are deferred behind a loaded ad through the onResume flags. Returning false leaves the
     * tapped item unchecked in the drawer.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // A new main-thread Handler carries all delayed drawer actions.
        Handler handler = new Handler();

        // Equalizer opens directly when no ad is loaded.
        if (id == R.id.nav_equalizer) {
            // With an ad loaded, the equalizer waits until onResume.
            if (!appConfig.isAdLoaded()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MediaUtils.openEqualizer(MainActivity.this);
                    }
                }, 200);
            } else {
                // The flag is set before the ad is shown, so onResume finds it when the activity
                // returns.
                openEqualizerOnResume = true;
                appConfig.showAdIfLoaded();
            }
        } else if (id == R.id.nav_sleep_timer) {
            // The dialog is shown only if setupSleepTimerDialog built it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Guards the case where the drawer is used before the tabs were set up.
                    if (sleepTimerDialog != null) {
                        sleepTimerDialog.show();
                    }
                }
            }, 200);
        } else if (id == R.id.nav_setting) {
            // Settings follow the same ad gating as the equalizer.
            if (!appConfig.isAdLoaded()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(MainActivity.this, NewSettingActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                    }
                }, 200);
            } else {
                openSettingsOnResume = true;
                appConfig.showAdIfLoaded();
            }

        } else if (id == R.id.nav_share_app) {
            // Shares a plain-text recommendation through the system chooser. Any exception is
            // swallowed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The try block covers building the intent and the chooser launch.
                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Player");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recomment_this_app) + "https://play.google" +
                                ".com/store/apps/details?id=com.example.musicplayer" + " \n\n");
                        startActivity(Intent.createChooser(shareIntent, "choose one"));
                    } catch (Exception e) {

                    }
                }
            }, 200);

        } else if (id == R.id.nav_about) {
            // About opens after the delay with the same slide transition as settings.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                }
            }, 200);

        } else if (id == R.id.nav_follow) {
            // The follow item opens an external page at once, not after a delay. A missing handler
            // is printed and otherwise ignored.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampledeveloper/"));
            // These flags open the page in its own task, which is kept out of history.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(myIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // Failed to open the link
            }

        } else if (id == R.id.nav_rate_app) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Tries the market: scheme for this package first, with the same task flags as
                    // the follow link.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    // If no app handles market: links, the catch opens the web store page for the
                    // same package name.
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // The fallback launch has no catch of its own.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            }, 200);

        }

        // The drawer closes right away, before any delayed action runs.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        // False keeps the tapped item from being shown as selected.
        return false;
    }

    /**
     * Forwards every result to PermissionHelper, which calls back the PermissionCallback passed to
     * requestPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Nothing else handles results here, so requests made through other paths are also routed
        // only to PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
