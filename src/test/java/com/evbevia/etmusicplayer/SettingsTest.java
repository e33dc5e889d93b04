/*
 * Checks the settings screens and the main screen's menus under Robolectric, each test starting
 * from the sample library and reading AppSettings bound to the host's service. Most tests change a
 * spinner on NewSettingActivity, press back, and check either that nothing is started or that the
 * splash screen is started and then applies the new choice. Others check that equalizer state
 * stays on the player after its screen is destroyed, that lock-screen metadata follows its
 * setting, and cover the older SettingActivity, drawer and menu navigation, and the rating prompt
 * on the third back press.
 */
package com.evbevia.etmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.audiofx.Equalizer;
import android.media.session.MediaController;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evbevia.etmusicplayer.Activity.AboutActivity;
import com.evbevia.etmusicplayer.Activity.EditTabViewActivity;
import com.evbevia.etmusicplayer.Activity.MainActivity;
import com.evbevia.etmusicplayer.Activity.NewSettingActivity;
import com.evbevia.etmusicplayer.Activity.NowPlayingActivityClassicalStyle;
import com.evbevia.etmusicplayer.Activity.NowPlayingSquareImageStyle;
import com.evbevia.etmusicplayer.Activity.SettingActivity;
import com.evbevia.etmusicplayer.Activity.SplashActivity;
import com.evbevia.etmusicplayer.EqualizerPro.EqualizerActivity;
import com.evbevia.etmusicplayer.loader.PlaylistStore;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.MediaUtils;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppHost host;
    /**
     * Taken from the started host's service, so tests can preset values before a screen opens and
     * read what a screen saved after it closes.
     */
    private AppSettings settings;

    @Before
    public void setUp() {
        host = AppHost.start(AppHost.SAMPLES);
        settings = AppSettings.getInstance(host.service);
    }

    private NewSettingActivity openSettings() {
        NewSettingActivity screen = Robolectric.buildActivity(NewSettingActivity.class).setup().get();
        AppHost.run(300);
        return screen;
    }

    /**
     * Sets a spinner by position, which runs the screen's selection handling as a user pick would,
     * then waits before the caller continues.
     */
    private static void choose(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        AppHost.run(200);
    }

    /** Leaves the settings with back; changes restart the app through the splash screen. */
    private static Intent leave(Activity screen) {
        screen.findViewById(R.id.btnGoBack).performClick();
        // Returns null when nothing was started, which is how an exit without changes is detected.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String startedBySplash() {
        // A fresh splash reads the saved settings; its next started class shows where those
        // settings route the app.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return AppHost.nextStarted(splash).getComponent().getClassName();
    }

    @Test
    public void leavingWithoutAChangeDoesNotRestart() {
        // A stored value is preset before opening; leaving untouched must start nothing and only
        // finish the screen.
        settings.setThemeSetting(3);
        NewSettingActivity screen = openSettings();
        assertNull(leave(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundDecodesFromAStreamThatCannotBeRewound() throws Exception {
        File picture = host.picture("wide.png", 300, 200);
        try (FileInputStream in = new FileInputStream(picture)) {
            // FileInputStream does not support mark/reset, so the helper must decode without
            // rewinding; with the arguments 1 and 120 the 300x200 image comes back 150 wide, half
            // its width.
            assertEquals(150, AppHelper.decodeSampledStream(in, 1, 120).getWidth());
        }
    }

    @Test
    public void styleChoosesTheHomeScreenAfterTheRestart() {
        NewSettingActivity screen = openSettings();
        // Style position 1 makes the splash open the classical now-playing screen instead of
        // MainActivity.
        choose(screen, R.id.spinnerStyle, 1);
        assertEquals(SplashActivity.class.getName(), leave(screen).getComponent().getClassName());
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), startedBySplash());
    }

    @Test
    public void nowPlayingStylePicksTheScreenThatOpens() {
        NewSettingActivity screen = openSettings();
        choose(screen, R.id.spinnerNowPlayingStyle, 1);
        // No leave or restart happens here: openNowPlaying already honours the saved now-playing
        // style.
        AppHelper.openNowPlaying(screen);
        assertEquals(NowPlayingSquareImageStyle.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accentColourIsTheThemeOfTheScreensAfterTheRestart() {
        NewSettingActivity screen = openSettings();
        // Accent position 4 must resolve to accent_dark_4 in the theme of a MainActivity created
        // afterwards, and MediaUtils must report that same colour.
        choose(screen, R.id.spinnerAccentColor, 4);
        assertEquals(SplashActivity.class.getName(), leave(screen).getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TypedValue accent = new TypedValue();
        main.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        assertEquals(ContextCompat.getColor(main, R.color.accent_dark_4), accent.data);
        assertEquals(accent.data, MediaUtils.getAccentColor(main));
    }

    @Test
    public void backgroundChoiceShowsAfterTheRestart() {
        NewSettingActivity screen = openSettings();
        choose(screen, R.id.spinnerBackground, 2);
        leave(screen);
        // Spinner position 2 is stored as background 3, so stored values run one above positions;
        // position 0 later gives 1 the same way.
        assertEquals(3, settings.getBackground());
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash turns the stored background into a drawable URI kept in AppState.
        assertEquals("drawable://2131165280", AppState.getInstance().placeholderImageUri);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadableCustomImageKeepsThePreviousBackground() throws Exception {
        // A text file stands in for a chosen picture so that decoding it fails.
        File notAnImage = new File(host.music, "notes.txt");
        try (FileWriter out = new FileWriter(notAnImage)) {
            out.write("not a picture");
        }
        NewSettingActivity screen = openSettings();
        choose(screen, R.id.spinnerBackground, 4);
        // Position 4 starts an image picker; its result is answered with the text file's URI.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAnImage)));
        AppHost.run(500);
        // The unreadable pick resets the spinner to position 0 and stores no gallery path, so
        // leaving saves background 1.
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinnerBackground)).getSelectedItemPosition());
        assertEquals("", settings.getGalleryImage());
        leave(screen);
        assertEquals(1, settings.getBackground());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void editedTabOrderIsTheHomeScreensTabs() {
        EditTabViewActivity edit = Robolectric.buildActivity(EditTabViewActivity.class).setup().get();
        RecyclerView sections = edit.findViewById(R.id.edit_tab_recyclerview);
        ((com.evbevia.etmusicplayer.helpers.ItemTouchHelperAdapter) sections.getAdapter()).onItemMove(5, 4);
        assertEquals(123465, settings.getTabOrder());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        // A MainActivity built afterwards reads the stored order, so Folder and Genres trade
        // places at pages 4 and 5.
        assertEquals("Folder", pager.getAdapter().getPageTitle(4));
        assertEquals("Genres", pager.getAdapter().getPageTitle(5));
    }

    @Test
    @Config(shadows = {DeviceEqualizer.class, DeviceEqualizer.DeviceBassBoost.class, DeviceEqualizer.DeviceVirtualizer.class})
    public void equalizerSettingsStayWithThePlayerAfterTheScreenCloses() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(300);
        // The equalizer is opened through the menu and the started intent is reused, so the screen
        // gets the same extras the menu supplies.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_equalizer));
        Intent opened = shadowOf(main).getNextStartedActivity();
        ActivityController<EqualizerActivity> screen = Robolectric.buildActivity(EqualizerActivity.class, opened).setup();
        screen.get().findViewById(R.id.eqSwitch).performClick();
        choose(screen.get(), R.id.eqSpinner, 1);
        LinearLayout bands = screen.get().findViewById(R.id.eqContainer);
        // Band slider 3 is recorded after choosing preset 1, so the later checks prove the
        // preset's level survives.
        int rockBand1 = ((SeekBar) bands.getChildAt(3)).getProgress();
        drag((SeekBar) bands.getChildAt(1), 100);
        drag(screen.get().findViewById(R.id.bb_strength), 600);
        drag(screen.get().findViewById(R.id.virtualizer_strength), 300);
        screen.get().findViewById(R.id.btnGoBack).performClick();
        // The screen is fully destroyed; the asserts below read the static effects on
        // MusicService, proving the settings outlive the activity.
        screen.pause().stop().destroy();

        Equalizer effect = MusicService.equalizer;
        // The equalizer must be attached to the player's own audio session.
        assertEquals(PlaybackController.getAudioSessionId(), ((DeviceEqualizer) Shadow.extract(effect)).session);
        assertTrue(effect.getEnabled() && MusicService.bassBoost.getEnabled() && MusicService.virtualizer.getEnabled());
        assertEquals(1, effect.getCurrentPreset());
        // Slider progress is band level minus the range minimum; child 1 maps to band 0 and child
        // 3 to band 1, so band sliders sit at odd child indexes.
        assertEquals(rockBand1, effect.getBandLevel((short) 1) - effect.getBandLevelRange()[0]);
        assertEquals(100 + effect.getBandLevelRange()[0], PlaybackController.service.getEqualizerBands()[0]);

        // A second screen from the same intent must rebuild every control from the player's saved
        // state.
        EqualizerActivity again = Robolectric.buildActivity(EqualizerActivity.class, opened).setup().get();
        AppHost.run(200);
        assertEquals(1, ((Spinner) again.findViewById(R.id.eqSpinner)).getSelectedItemPosition());
        bands = again.findViewById(R.id.eqContainer);
        assertEquals(100, ((SeekBar) bands.getChildAt(1)).getProgress());
        assertEquals(rockBand1, ((SeekBar) bands.getChildAt(3)).getProgress());
        assertEquals(600, ((SeekBar) again.findViewById(R.id.bb_strength)).getProgress());
        assertEquals(300, ((SeekBar) again.findViewById(R.id.virtualizer_strength)).getProgress());
        // One switch turns off all three effects together.
        again.findViewById(R.id.eqSwitch).performClick();
        assertFalse(effect.getEnabled() || MusicService.bassBoost.getEnabled() || MusicService.virtualizer.getEnabled());
    }

    private static void drag(SeekBar bar, int progress) {
        // Calls the listener with fromUser true, as a finger drag would, then moves the bar to the
        // same value.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        bar.setProgress(progress);
    }

    @Test
    @Config(shadows = DeviceMediaSession.class)
    public void lockScreenShowsTheTrackWithItsArtOnlyWhileTheSettingIsOn() throws Exception {
        List<Track> album = new ArrayList<>();
        // Collects the tracks of the album First Steps from the loaded library.
        for (Track track : PlaylistStore.loadTracks(RuntimeEnvironment.getApplication())) {
            if (track.getAlbumName().equals("First Steps")) {
                album.add(track);
            }
        }
        File picture = host.picture("cover.png", 8, 8);
        ContentValues art = new ContentValues();
        art.put("album_id", album.get(0).getAlbumId());
        art.put(MediaStore.Audio.AudioColumns.DATA, picture.getPath());
        // An album-art row for that album gives the lock screen a picture to load.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), art);
        NewSettingActivity screen = openSettings();
        // Position 0 shows the art and position 1 hides it, as the asserts below show.
        choose(screen, R.id.spinnerScreenLock, 0);
        // Plays the album's first two songs starting at index 0, so next moves to the second.
        PlaybackController.playAll(screen, new long[]{album.get(0).getId(), album.get(1).getId()}, 0, -1, MediaUtils.PlaySource.NA, false);
        MediaController lockScreen = host.service.session.getController();
        assertEquals(album.get(0).getTitle(), lockScreen.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Ana Ray", lockScreen.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertNotNull(lockScreen.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        choose(screen, R.id.spinnerScreenLock, 1);
        // Switching the setting removes the art from the metadata already published, without a
        // track change.
        assertNull(lockScreen.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        PlaybackController.next();
        // The lock screen follows the track change with the new title.
        assertEquals(album.get(1).getTitle(), lockScreen.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
    }

    @Test
    public void olderSettingsScreenControls() {
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Clicks on the older screen write straight to settings; leaving then restarts through the
        // splash with background 2 and style 2 saved.
        screen.findViewById(R.id.checkbox_allow_systeam_equalizer).performClick();
        assertTrue(settings.isSystemEqualizer());
        screen.findViewById(R.id.txttheme2).performClick();
        assertTrue(screen.findViewById(R.id.txtcheck2).isShown());
        screen.findViewById(R.id.txtmodern).performClick();
        assertTrue(screen.findViewById(R.id.choosemorden).isShown());
        assertEquals(SplashActivity.class.getName(), leave(screen).getComponent().getClassName());
        assertEquals(2, settings.getBackground());
        assertEquals(2, settings.getNewStyle());
    }

    @Test
    public void drawerAndMenuOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(500);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Each pair is a drawer item id and the index into screens of the activity it must start.
        int[][] items = {{R.id.nav_equalizer, 0}, {R.id.nav_setting, 1}, {R.id.nav_about, 2}};
        Class<?>[] screens = {EqualizerActivity.class, NewSettingActivity.class, AboutActivity.class};
        for (int[] item : items) {
            main.onNavigationItemSelected(drawer.getMenu().findItem(item[0]));
            AppHost.run(300);
            assertEquals(screens[item[1]].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_share_app));
        AppHost.run(300);
        // Share goes through a chooser intent; rate opens a market: URI.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_rate_app));
        AppHost.run(300);
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());

        MenuItem about = new RoboMenuItem(R.id.action_about);
        main.onOptionsItemSelected(about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The action_bg menu item opens the newer settings screen.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_bg));
        assertEquals(NewSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableGalleryBackgroundFallsBack() {
        // Background 5 with a path to a missing file: the splash still opens MainActivity, falls
        // back to a drawable URI and sets a background drawable.
        settings.setBackground(5);
        settings.setGalleryImage(new File(host.music, "missing.png").getPath());
        assertEquals(MainActivity.class.getName(), startedBySplash());
        assertEquals("drawable://2131165278", AppState.getInstance().placeholderImageUri);
        assertNotNull(AppState.getInstance().backgroundDrawable);
    }

    @Test
    public void backOnTheThirdLaunchAsksForARating() {
        MainActivity main = null;
        // Each launch builds a new MainActivity; back finishes the first two, while the third
        // shows the rating dialog instead, so the launch count persists across activities.
        for (int launch = 1; launch <= 3; launch++) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppHost.run(300);
            main.onBackPressed();
            assertEquals(launch < 3, main.isFinishing());
        }
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.rate_question), shadowOf(rate).getMessage().toString());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.run(100);
        // Declining finishes the activity and sets the force-next flag.
        assertTrue(main.isFinishing() && settings.isForceNext());

        // Clearing the flag lets the prompt appear again; accepting then opens the market and sets
        // the flag as well.
        settings.setForceNext(false);
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
        assertTrue(settings.isForceNext());
    }
}
