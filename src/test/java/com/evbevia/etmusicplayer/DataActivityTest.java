/*
 * Exercises the data screen over the sample media store: its six tabs, the section buttons that
 * show a list in the fragment container, the bottom player bar, selection across tabs, the
 * navigation drawer and the sleep timer. Each test starts the host, builds the activity and lets
 * 3.5 s of loading pass. Lists are read through AppHost.rows and playback state through
 * PlaybackController. Selections made by long clicks in different tabs are acted on together by
 * the menu actions, and the sleep timer test advances the main looper's clock directly.
 */
package com.evbevia.etmusicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evbevia.etmusicplayer.Activity.AboutActivity;
import com.evbevia.etmusicplayer.Activity.DataActivity;
import com.evbevia.etmusicplayer.Activity.NewSettingActivity;
import com.evbevia.etmusicplayer.fragment.SongFragment;
import com.evbevia.etmusicplayer.util.MediaUtils;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {

    private DataActivity data;
    private ViewPager pager;

    @Before
    public void setUp() {
        AppHost.start(AppHost.SAMPLES);
        data = Robolectric.buildActivity(DataActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DataActivity.class)).setup().get();
        pager = data.findViewById(R.id.main_viewPager);
        AppHost.run(3500);
    }

    /**
     * Reads a list from the pager fragment of the given tab. The section test looks inside
     * fragment_container instead, because the section buttons show their list there.
     */
    private RecyclerView list(int tab, int id) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(id);
    }

    @Test
    public void tabsListTheSampleFiles() {
        // Six tabs and four song rows are expected, and the first album row carries its song
        // count.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(4, list(0, R.id.fragment_msong_recyclerView).getChildCount());
        assertEquals("First Steps | Ana Ray | 2 songs", AppHost.rows(list(1, R.id.fragment_malbum_recyclerview)).get(0));
    }

    @Test
    public void sectionViewsShowTheirListsTitlesAndMenus() {
        // A playlist row is inserted first so the playlist section has a row; without it, get(0)
        // for that section would throw.
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, "Road");
        data.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        // Each entry pairs a section button with the title it must set and the list id shown in
        // the container. firstRows lines up with sections by index, and startsWith lets a row
        // carry extra text after the checked part.
        int[][] sections = {{R.id.action_tracks, R.string.songs, R.id.fragment_msong_recyclerView},
                {R.id.action_album, R.string.albums, R.id.fragment_malbum_recyclerview},
                {R.id.action_artist, R.string.artists, R.id.fragment_martist_recyclerview},
                {R.id.action_genres, R.string.genres, R.id.fragment_mlist_recyclerview},
                {R.id.action_playlist, R.string.playlist, R.id.fragment_mlist_recyclerview},
                {R.id.action_folder, R.string.folder, R.id.fragment_mlist_recyclerview}};
        String[] firstRows = {"City Lights | Bo Lane | 0:30", "First Steps | Ana Ray | 2 songs",
                "Ana Ray | 1 album | 2 songs", "Jazz | 2 songs", "Road", "first"};
        View container = data.findViewById(R.id.fragment_container);
        for (int i = 0; i < sections.length; i++) {
            data.findViewById(sections[i][0]).performClick();
            // 3000 ms per section lets each newly shown list finish loading before its first row
            // is read.
            AppHost.run(3000);
            assertEquals(data.getString(sections[i][1]), data.getSupportActionBar().getTitle());
            RecyclerView rows = container.findViewById(sections[i][2]);
            assertTrue(rows.isShown());
            assertTrue(AppHost.rows(rows).get(0).startsWith(firstRows[i]));
            Menu menu = new RoboMenu(data);
            data.onPrepareOptionsMenu(menu);
            // Only the songs section offers sort by album, and only the albums section offers both
            // sort by artist and sort by number of songs. Comparing the boolean with the index
            // also checks that every other section lacks these items.
            assertEquals(i == 0, menu.findItem(R.id.menu_sort_by_album) != null);
            assertEquals(i == 1, menu.findItem(R.id.menu_sort_by_artist) != null
                    && menu.findItem(R.id.menu_sort_by_number_of_songs) != null);
        }
    }

    /** Whether the play button shows the play triangle: its middle is filled, the pause bars' is not. */
    private boolean showsPlay() {
        // The icon is drawn at 60 by 60 and only the centre pixel's alpha is read, which needs the
        // native graphics mode set on the test that calls this.
        Drawable icon = ((ImageButton) data.findViewById(R.id.btnPlayPause)).getDrawable();
        Bitmap shown = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 60, 60);
        icon.draw(new Canvas(shown));
        return Color.alpha(shown.getPixel(30, 30)) != 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playerBarAndButtonPlay() throws Exception {
        // Playback is paused and the activity built again, so the bar starts from a paused state
        // whatever the first build did.
        PlaybackController.service.pause();
        data = Robolectric.buildActivity(DataActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DataActivity.class)).setup().get();
        AppHost.run(300);
        assertTrue(showsPlay());
        // The fab starts playback, and the bar's title must then show the current track name.
        data.findViewById(R.id.fab).performClick();
        AppHost.run(300);
        assertTrue(PlaybackController.isPlaying());
        assertFalse(showsPlay());
        assertEquals(PlaybackController.getTrackName(),
                ((TextView) data.findViewById(R.id.txt_binding_playing_song_title_main)).getText().toString());
        data.findViewById(R.id.btnPlayPause).performClick();
        AppHost.run(300);
        assertFalse(PlaybackController.isPlaying());
        assertTrue(showsPlay());
    }

    @Test
    public void shuffleButtonInSelectionModeShufflesTheSelectionOnly() throws Exception {
        // The ids come from the adapter, so rows[2] and rows[3] match the third and fourth rows
        // long-clicked below.
        long[] rows = ((SongFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0)).songAdapter.getAllSongIds();
        // A queue of the first two songs is loaded and paused so the later check can tell whether
        // the fab replaced it with the selection.
        PlaybackController.playAll(data, new long[]{rows[0], rows[1]}, 0, -1L, MediaUtils.PlaySource.NA, false);
        PlaybackController.service.pause();
        list(0, R.id.fragment_msong_recyclerView).getChildAt(2).performLongClick();
        list(0, R.id.fragment_msong_recyclerView).getChildAt(3).performLongClick();
        data.findViewById(R.id.fab).performClick();
        // Right after the click nothing plays yet; playback starts only once the looper runs.
        assertFalse(PlaybackController.isPlaying());
        AppHost.run(300);
        assertTrue(PlaybackController.isPlaying());
        assertEquals(1, PlaybackController.getShuffleMode());
        // The queue must hold exactly the two selected ids in this order, so the earlier queue was
        // replaced rather than added to.
        assertArrayEquals(new long[]{rows[2], rows[3]}, PlaybackController.getQueueIds());
    }

    @Test
    public void selectionMenuActsOnSongsAndAlbums() throws Exception {
        // One song and one album are selected in different tabs, and the title counts albums and
        // tracks separately.
        list(0, R.id.fragment_msong_recyclerView).getChildAt(0).performLongClick();
        list(1, R.id.fragment_malbum_recyclerview).getChildAt(0).performLongClick();
        assertEquals("1Al,1Tr, selected", data.getSupportActionBar().getTitle());
        data.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        AppHost.run(300);
        // The started activity carries the share intent in EXTRA_INTENT. Its three streams are the
        // one song plus the two songs of the album.
        Intent share = shadowOf(data).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        data.onOptionsItemSelected(new RoboMenuItem(R.id.action_song_play));
        AppHost.run(300);
        // Playing the same selection queues the same three songs.
        assertEquals(3, PlaybackController.service.getQueueLength());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        NavigationView drawer = data.findViewById(R.id.nav_view);
        // items and screens line up by index, and each drawer item must start its own screen's
        // activity.
        int[] items = {R.id.nav_about, R.id.nav_setting};
        Class<?>[] screens = {AboutActivity.class, NewSettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            AppHost.run(300);
            assertEquals(screens[i].getName(), shadowOf(data).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void sleepTimerRuns() throws Exception {
        PlaybackController.service.setRepeatMode(2);
        data.findViewById(R.id.fab).performClick();
        NavigationView drawer = data.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_sleep_timer, 0);
        AppHost.run(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_minute)).setText("1");
        // One minute is entered, and the main looper's clock then jumps 61 s, one second past it,
        // so the timer fires without real waiting and playback must be stopped.
        dialog.findViewById(R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(PlaybackController.isPlaying());
    }
}
