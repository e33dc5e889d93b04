/*
 * Drives the album and artist screens from end to end. Each test starts the host over the sample
 * music folder, builds the main screen and lets loading finish. It then taps rows in the pager's
 * library tabs and builds the detail activity from the intent the main screen started. Rows are
 * compared as their texts joined by " | ", and playback is checked through PlaybackController and
 * its bound service. The shared AppState singleton carries selection mode from the long clicks to
 * the menu actions and the back press.
 */
package com.evbevia.etmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evbevia.etmusicplayer.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayer.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayer.Activity.MainActivity;
import com.evbevia.etmusicplayer.Activity.NowPlayingActivityClassicalStyle;
import com.evbevia.etmusicplayer.state.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtistTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // AppHost.start resets the app singletons and fills the media store before any activity is
        // built, so the main screen's loaders see the scanned samples. run(3500) then lets those
        // background loads reach the lists.
        AppHost.start(AppHost.SAMPLES);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(3500);
    }

    /** Taps row of the library tab and follows to the screen it opens. */
    private Intent tap(int tab, int listId, int row) {
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        // Callers pass tab 1 for albums and 2 for artists. getView is read without a null check,
        // so this relies on getItem returning the fragment whose view is on screen.
        RecyclerView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(listId);
        // getChildAt counts only laid-out rows, so row must be one of those currently shown.
        list.getChildAt(row).performClick();
        AppHost.run(200);
        // Only the started intent is returned and no screen is created here, so callers build the
        // activity themselves.
        return shadowOf(main).getNextStartedActivity();
    }

    private AlbumDetailActivity openFirstSteps() {
        Intent album = tap(1, R.id.fragment_malbum_recyclerview, 0);
        // Building from the captured intent gives the detail screen the same extras the album row
        // put in. run(1000) lets its song loader fill the list.
        AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class, album).setup().get();
        AppHost.run(1000);
        return detail;
    }

    @Test
    public void albumTapOpensItsSongsInTrackOrder() {
        AlbumDetailActivity detail = openFirstSteps();
        assertEquals("First Steps", detail.getSupportActionBar().getTitle());
        // Both songs of the album appear, and the expected list fixes their order as Morning Light
        // before River Song.
        assertEquals(Arrays.asList("Morning Light | Ana Ray | 0:30", "River Song | Ana Ray | 0:30"),
                AppHost.rows((RecyclerView) detail.findViewById(R.id.album_detail_recyclerview)));
    }

    @Test
    public void albumPopupPlayPlaysTheAlbumAndOpensNowPlaying() throws Exception {
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        RecyclerView albums = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.fragment_malbum_recyclerview);
        // The popup opens from the album's footer, not from the row, and choosePopupItem clicks
        // the play entry of the latest popup window.
        albums.getChildAt(0).findViewById(R.id.m_album_footer).performClick();
        AppHost.choosePopupItem(R.id.popup_song_play);
        AppHost.run(200);
        // A queue length of 2 means the whole album was queued, with its first track current.
        assertEquals(2, PlaybackController.service.getQueueLength());
        assertEquals("Morning Light", PlaybackController.getTrackName());
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void albumWithNoArtShowsTheBackgroundImage() {
        AlbumDetailActivity detail = openFirstSteps();
        ImageView art = detail.findViewById(R.id.imgAlbumArt);
        // Even without album art, the view must hold a BitmapDrawable backed by a real bitmap.
        assertTrue(art.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) art.getDrawable()).getBitmap());
    }

    @Test
    public void albumSelectionActionsAndShuffle() throws Exception {
        AlbumDetailActivity detail = openFirstSteps();
        RecyclerView songs = detail.findViewById(R.id.album_detail_recyclerview);
        // Two long clicks put both rows into selection, and the action bar title counts them.
        songs.getChildAt(0).performLongClick();
        songs.getChildAt(1).performLongClick();
        assertEquals("2 Songs selected", detail.getSupportActionBar().getTitle());
        MenuBuilder menu = new MenuBuilder(detail);
        // onPrepareOptionsMenu is called by hand on a new MenuBuilder so the selection-mode menu
        // can be inspected without a toolbar.
        detail.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_song_addto_queue));

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_song_play));
        AppHost.run(200);
        assertEquals(2, PlaybackController.service.getQueueLength());
        // Acting on the selection ends selection mode, which is cleared in the shared AppState.
        assertFalse(AppState.getInstance().selectionMode);

        songs.getChildAt(0).performLongClick();
        // Back while selecting only leaves selection mode, and the screen must stay open.
        detail.onBackPressed();
        assertFalse(AppState.getInstance().selectionMode);
        assertFalse(detail.isFinishing());

        detail.findViewById(R.id.album_detail_fab).performClick();
        AppHost.run(300);
        // The fab sets shuffle mode to 1 and starts playback once 300 ms have passed.
        assertEquals(1, PlaybackController.getShuffleMode());
        assertTrue(PlaybackController.isPlaying());
    }

    @Test
    public void artistTapOpensTheArtistsAlbumsAndSongs() {
        Intent artist = tap(2, R.id.fragment_martist_recyclerview, 0);
        // The intent is checked to target the artist screen before that screen is built from it.
        assertEquals(ArtistDetailActivity.class.getName(), artist.getComponent().getClassName());
        ArtistDetailActivity detail = Robolectric.buildActivity(ArtistDetailActivity.class, artist).setup().get();
        AppHost.run(1000);
        assertEquals("Ana Ray", detail.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Morning Light | First Steps | 0:30", "River Song | First Steps | 0:30"),
                AppHost.rows((RecyclerView) detail.findViewById(R.id.song_list_recyclerview)));
        // The artist screen holds two lists. Its songs show the album in the middle column, and
        // its single album shows a song count.
        assertEquals(Arrays.asList("First Steps | Ana Ray | 2 songs"),
                AppHost.rows((RecyclerView) detail.findViewById(R.id.fragment_malbum_recyclerview)));
    }
}
