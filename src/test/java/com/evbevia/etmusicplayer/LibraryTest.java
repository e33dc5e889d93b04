/*
 * Drives the library screen of MainActivity under Robolectric and checks what its song, album,
 * artist and folder lists show and what their sort menus, selection actions and row pop-ups do.
 * Each test starts from AppHost.start with the SAMPLES set. It then calls open(), which builds the
 * activity, keeps its ViewPager and calls AppHost.run before any row is read. list() reaches into
 * one tab's fragment view by pager position and list id, and rows are compared as the " | "-joined
 * strings that AppHost.rows returns. The selection helpers long-click visible rows, so they rely
 * on open() having laid those rows out first.
 */
package com.evbevia.etmusicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evbevia.etmusicplayer.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayer.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayer.Activity.EditInfo;
import com.evbevia.etmusicplayer.Activity.MainActivity;
import com.evbevia.etmusicplayer.fragment.FolderFragment;
import com.evbevia.etmusicplayer.fragment.SongFragment;
import com.evbevia.etmusicplayer.loader.PlaylistLoader;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private AppHost host;
    /**
     * Set only by open(); list(), menu() and the selection helpers dereference main and pager, so
     * every test calls open() before them.
     */
    private MainActivity main;
    private ViewPager pager;

    @Before
    public void setUp() {
        host = AppHost.start(AppHost.SAMPLES);
    }

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = main.findViewById(R.id.main_viewPager);
        // Tests read rows straight after open() returns, so this run has to happen here rather
        // than in each test.
        AppHost.run(3500);
    }

    /**
     * Returns null while the pager has no adapter. Otherwise it asks the FragmentPagerAdapter for
     * getItem(tab), so tab is a position in the current tab order, not a fixed kind of tab. In the
     * default order the tests find songs at 0, albums at 1, artists at 2 and folders at 5.
     */
    private RecyclerView list(int tab, int listId) {
        return pager.getAdapter() == null ? null
                : ((androidx.fragment.app.Fragment) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter())
                .getItem(tab)).getView().findViewById(listId);
    }

    private List<String> songRows() {
        return AppHost.rows(list(0, R.id.fragment_msong_recyclerView));
    }

    /**
     * Hands a bare RoboMenuItem carrying only the id straight to onOptionsItemSelected, without
     * inflating the menu. The run afterwards lets the resort or action settle before rows are
     * read.
     */
    private void menu(int itemId) {
        main.onOptionsItemSelected(new RoboMenuItem(itemId));
        AppHost.run(500);
    }

    /**
     * Row numbers are child indexes of the RecyclerView, so they match list positions only while
     * the list sits at its top. Each long click adds that row to the current selection.
     */
    private void selectSongs(int... rows) {
        RecyclerView songs = list(0, R.id.fragment_msong_recyclerView);
        for (int row : rows) {
            songs.getChildAt(row).performLongClick();
        }
    }

    @Test
    public void tabsListTheLibraryInTheStoredOrders() {
        open();
        // Songs come in title order, and a file without tags shows its file name with <unknown> as
        // artist. Albums and artists show counts with "1 song" singular and "2 songs" plural, and
        // the untagged file forms its own album "second".
        assertEquals(Arrays.asList("City Lights | Bo Lane | 0:30", "Morning Light | Ana Ray | 0:30",
                "River Song | Ana Ray | 0:30", "untitled_tune | <unknown> | 0:30"), songRows());
        assertEquals(Arrays.asList("First Steps | Ana Ray | 2 songs", "Night Drive | Bo Lane | 1 song",
                "second | <unknown> | 1 song"), AppHost.rows(list(1, R.id.fragment_malbum_recyclerview)));
        assertEquals(Arrays.asList("Ana Ray | 1 album | 2 songs", "Bo Lane | 1 album | 1 song",
                "<unknown> | 1 album | 1 song"), AppHost.rows(list(2, R.id.fragment_martist_recyclerview)));
    }

    @Test
    public void sortMenusSaveTheOrderAndReload() {
        open();
        // Z-A reverses the title order, so untitled_tune moves from last to first.
        menu(R.id.menu_sort_by_za);
        assertEquals("untitled_tune | <unknown> | 0:30", songRows().get(0));
        // Sorting by album swaps the second column to the album name. City Lights, on Night Drive,
        // lands third behind the two First Steps songs.
        menu(R.id.menu_sort_by_album);
        assertEquals("City Lights | Night Drive | 0:30", songRows().get(2));
        // After the pager moves to the albums tab, the same menu ids sort albums instead. The two
        // saved values below show that each tab keeps its own sort order.
        pager.setCurrentItem(1);
        menu(R.id.menu_sort_by_artist);
        assertEquals("album", AppSettings.getInstance(main).getSongSortOrder());
        assertEquals("artist", AppSettings.getInstance(main).getAlbumSortOrder());
        assertEquals("Night Drive | Bo Lane | 1 song",
                AppHost.rows(list(1, R.id.fragment_malbum_recyclerview)).get(2));
        pager.setCurrentItem(2);
        menu(R.id.menu_sort_by_za);
        assertEquals("<unknown> | 1 album | 1 song", AppHost.rows(list(2, R.id.fragment_martist_recyclerview)).get(0));
    }

    @Test
    public void tabOrderDigitsPickTheTabsAndOthersAddNone() {
        // The digits are read left to right: 2, 1, 3 and 4 give Albums, Songs, Artists and
        // Playlist, 0 adds no tab and 6 gives Folder. Six digits therefore make five tabs.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setTabOrder(213406);
        open();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        assertEquals(Arrays.asList("Albums", "Songs", "Artists", "Playlist", "Folder"), titles);
    }

    @Test
    public void tapPlaysTheSongAndTheButtonPlaysThemAllShuffled() throws Exception {
        open();
        // Child 2 is River Song in the default title order.
        list(0, R.id.fragment_msong_recyclerView).getChildAt(2).performClick();
        AppHost.run(200);
        assertEquals("River Song", PlaybackController.getTrackName());
        // The floating button queues all four sample songs with shuffle mode 1 and starts
        // playback.
        main.findViewById(R.id.fab).performClick();
        AppHost.run(300);
        assertEquals(4, PlaybackController.service.getQueueLength());
        assertEquals(1, PlaybackController.getShuffleMode());
        assertTrue(PlaybackController.isPlaying());
    }

    @Test
    public void selectionShowsItsSummaryAndMenuAndBackLeavesIt() {
        open();
        selectSongs(0, 1);
        // With two songs selected, the play item is not forced into the action bar.
        assertEquals("2 Songs selected", main.getSupportActionBar().getTitle());
        MenuBuilder menu = new MenuBuilder(main);
        main.onPrepareOptionsMenu(menu);
        assertFalse(((MenuItemImpl) menu.findItem(R.id.action_song_play)).requiresActionButton());

        // A long click on the first folder row adds to the same selection, and the title then
        // counts one folder and two tracks. The menu is prepared again so the play item's
        // action-button flag is read afresh.
        RecyclerView folders = list(5, R.id.fragment_mlist_recyclerview);
        folders.getChildAt(0).performLongClick();
        assertEquals("1F,2Tr, selected", main.getSupportActionBar().getTitle());
        main.onPrepareOptionsMenu(menu);
        assertTrue(((MenuItemImpl) menu.findItem(R.id.action_song_play)).requiresActionButton());

        // Back ends selection mode and restores the app title instead of leaving the screen.
        main.onBackPressed();
        assertFalse(AppState.getInstance().selectionMode);
        assertEquals("ET Music Player", main.getSupportActionBar().getTitle());
    }

    @Test
    public void selectionGoesIntoANewPlaylist() {
        open();
        // Rows 1 and 2 are Morning Light and River Song.
        selectSongs(1, 2);
        menu(R.id.action_song_addto_playlist);
        // Item 0 of the playlist chooser opens a name dialog whose view is the EditText.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(name).getView()).setText("Favourites");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        // The new playlist comes first in loadPlaylists and holds both selected songs.
        assertEquals("Favourites", PlaylistLoader.loadPlaylists(main).get(0).getName());
        assertEquals(2, PlaylistLoader.getSongsForPlaylist(main, PlaylistLoader.loadPlaylists(main).get(0).getId()).size());
    }

    @Test
    public void selectionIsSharedAsItsFiles() {
        open();
        // Rows 0 and 3 are City Lights and untitled_tune.
        selectSongs(0, 3);
        menu(R.id.action_share);
        // The share goes out wrapped in a chooser, so the ACTION_SEND_MULTIPLE intent is read from
        // its EXTRA_INTENT, with one stream URI per selected file.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
    }

    @Test
    public void deletedSelectionLeavesListStoreAndDiskAndACancelKeepsAll() {
        open();
        selectSongs(0, 1);
        menu(R.id.action_song_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel deletes nothing, and the selection stays, so the same delete menu can be opened
        // again below.
        assertEquals(4, AppHost.titlesInStore().size());

        menu(R.id.action_song_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(1000);
        // Confirming removes City Lights and Morning Light from the media store, deletes City
        // Lights' file from disk and leaves two rows in the list.
        assertEquals(Arrays.asList("River Song", "untitled_tune"), AppHost.titlesInStore());
        assertFalse(new File(host.music, "second/city_lights.wav").exists());
        assertEquals(2, songRows().size());
    }

    @Test
    public void songPopupActions() throws Exception {
        open();
        // rowIds holds the song ids in list order, so rowIds[0..2] are City Lights, Morning Light
        // and River Song.
        long[] rowIds = ((SongFragment) ((androidx.fragment.app.FragmentPagerAdapter)
                pager.getAdapter()).getItem(0)).songAdapter.getAllSongIds();
        // The queue starts with City Lights alone, at index 0.
        PlaybackController.playAll(main, new long[]{rowIds[0]}, 0, -1,
                com.evbevia.etmusicplayer.util.MediaUtils.PlaySource.NA, false);
        RecyclerView songs = list(0, R.id.fragment_msong_recyclerView);
        // Play next puts Morning Light right after the current track, and add to queue appends
        // River Song. The queue then equals the first three row ids in list order.
        songs.getChildAt(1).findViewById(R.id.end_layout).performClick();
        AppHost.choosePopupItem(R.id.popup_song_play_next);
        songs.getChildAt(2).findViewById(R.id.end_layout).performClick();
        AppHost.choosePopupItem(R.id.popup_song_addto_queue);
        AppHost.run(200);
        assertArrayEquals(Arrays.copyOf(rowIds, 3), PlaybackController.service.getQueueIds());

        songs.getChildAt(1).findViewById(R.id.end_layout).performClick();
        AppHost.choosePopupItem(R.id.popup_song_goto_album);
        AppHost.run(200);
        assertEquals(AlbumDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Going to the album stores the chosen album name in AppState before AlbumDetailActivity
        // starts.
        assertEquals("First Steps", AppState.getInstance().selectedAlbumName);

        songs.getChildAt(0).findViewById(R.id.end_layout).performClick();
        AppHost.choosePopupItem(R.id.popup_song_goto_artist);
        AppHost.run(200);
        assertEquals(ArtistDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Bo Lane", AppState.getInstance().selectedArtistName);

        songs.getChildAt(0).findViewById(R.id.end_layout).performClick();
        AppHost.choosePopupItem(R.id.popup_edit_info);
        assertEquals(EditInfo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Edit info stores the selected file paths in AppState. Row 0, City Lights, maps to the
        // untagged-folder file second/city_lights.wav.
        assertEquals(Arrays.asList(new File(host.music, "second/city_lights.wav").getPath()),
                AppState.getInstance().selectedPaths);

        // Deleting River Song from its pop-up asks for confirmation first. Only after the positive
        // button does its row leave the list.
        songs.getChildAt(2).findViewById(R.id.end_layout).performClick();
        AppHost.choosePopupItem(R.id.popup_song_delete);
        AppHost.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(500);
        assertEquals(Arrays.asList("City Lights | Bo Lane | 0:30", "Morning Light | Ana Ray | 0:30",
                "untitled_tune | <unknown> | 0:30"), songRows());
    }
}
