/*
 * Covers the playlist, genre and folder groupings. setUp starts the host over the samples and
 * inserts a user playlist straight into the media store. Each test then builds the main screen or
 * a detail activity and compares shown rows, or stored playlist members, with expected titles.
 * Genre and folder screens get their group through intent extras, while the playlist screen reads
 * fields of the shared AppState that must be set before it is built. The folder test adds a
 * scanned copy of a sample to a second folder so that folder order and counts differ.
 */
package com.evbevia.etmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evbevia.etmusicplayer.Activity.FolderDetailActivity;
import com.evbevia.etmusicplayer.Activity.GenresDetailActivity;
import com.evbevia.etmusicplayer.Activity.MainActivity;
import com.evbevia.etmusicplayer.Activity.PlaylistDetailActivity;
import com.evbevia.etmusicplayer.adapter.PlayingQueueAdapter;
import com.evbevia.etmusicplayer.loader.PlaylistLoader;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private AppHost host;
    private MainActivity main;
    private long playlist;

    @Before
    public void setUp() {
        host = AppHost.start(AppHost.SAMPLES);
        // Road lists three sample titles in this order, and later tests expect 3 songs with
        // Morning Light at row index 1.
        playlist = newPlaylist("Road", "City Lights", "Morning Light", "River Song");
    }

    /** A user playlist of the songs with the given titles, in that order. */
    private static long newPlaylist(String name, String... titles) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // The new playlist's id is the last path segment of the uri the insert returns.
        long id = Long.parseLong(uri.getLastPathSegment());
        List<String> wanted = Arrays.asList(titles);
        // The outer loop over titles sets member order. Each library track matching a title is
        // added, so a duplicated title adds several members and an unknown one adds none.
        List<Track> library = com.evbevia.etmusicplayer.loader.PlaylistStore.loadTracks(RuntimeEnvironment.getApplication());
        for (String title : wanted) {
            for (Track track : library) {
                if (track.getTitle().equals(title)) {
                    ContentValues member = new ContentValues();
                    member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, track.getId());
                    RuntimeEnvironment.getApplication().getContentResolver().insert(
                            MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
                }
            }
        }
        return id;
    }

    /**
     * Each call builds a fresh main screen and stores it in main, so settings changed between
     * calls take effect on the next build. run(3500) lets the lists load.
     */
    private List<String> tab(int position) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(3500);
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        // The playlist, genre and folder tabs (positions 3, 4 and 5 here) share one list id, so
        // position alone picks the list.
        RecyclerView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView()
                .findViewById(R.id.fragment_mlist_recyclerview);
        return AppHost.rows(list);
    }

    private static List<String> titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track track : tracks) {
            titles.add(track.getTitle());
        }
        return titles;
    }

    @Test
    public void playlistTabShowsTheAutomaticPlaylistWhenSetAndOpensTheChosenOne() {
        // With the automatic playlist shown, it comes first with all four songs, ahead of Road.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setShowAutoPlaylist(true);
        assertEquals(Arrays.asList("Recently added | 4 songs", "Road | 3 songs"), tab(3));
        RecyclerView list = ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.main_viewPager)).getAdapter())
                .getItem(3).getView().findViewById(R.id.fragment_mlist_recyclerview);
        // Tapping the second row opens the playlist screen and records the choice in AppState as
        // Road's id with playlist type 3.
        list.getChildAt(1).performClick();
        AppHost.run(100);
        assertEquals(PlaylistDetailActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(playlist, AppState.getInstance().selectedPlaylistId);
        assertEquals(3, AppState.getInstance().playlistType);
    }

    private PlaylistDetailActivity openPlaylist(long id) {
        // The playlist screen takes its playlist from these AppState fields, so they are set
        // before build; type 3 matches what a tap on a user playlist stores.
        AppState.getInstance().selectedPlaylistId = id;
        AppState.getInstance().selectedPlaylistName = "Road";
        AppState.getInstance().playlistType = 3;
        PlaylistDetailActivity detail = Robolectric.buildActivity(PlaylistDetailActivity.class).setup().get();
        AppHost.run(300);
        return detail;
    }

    @Test
    public void playlistScreenPlaysFromTheTappedSong() throws Exception {
        PlaylistDetailActivity detail = openPlaylist(playlist);
        RecyclerView list = detail.findViewById(R.id.queue_list_recyclerview);
        // Row 1 is Morning Light. All three songs are queued and playback starts from the tapped
        // one.
        list.getChildAt(1).performClick();
        AppHost.run(200);
        assertEquals(3, PlaybackController.service.getQueueLength());
        assertEquals("Morning Light", PlaybackController.getTrackName());
    }

    @Test
    public void playlistReorderAndRemovalPersist() {
        PlaylistDetailActivity detail = openPlaylist(playlist);
        // The move is followed by onMoveFinished, as the end of a drag would be, before the stored
        // order is read back from the playlist.
        RecyclerView list = detail.findViewById(R.id.queue_list_recyclerview);
        ((PlayingQueueAdapter) list.getAdapter()).onItemMove(0, 1);
        ((PlayingQueueAdapter) list.getAdapter()).onMoveFinished();
        AppHost.run(100);
        // Moving row 0 to row 1 swaps City Lights and Morning Light, leaving River Song last.
        assertEquals(Arrays.asList("Morning Light", "City Lights", "River Song"),
                titles(PlaylistLoader.getSongsForPlaylist(detail, playlist)));
        // Removing row 2 through its end-layout popup must delete River Song from the store at
        // once, with no looper run, and set playlistsChanged.
        list.getChildAt(2).findViewById(R.id.end_layout).performClick();
        AppHost.choosePopupItem(R.id.popup_song_remove);
        assertEquals(Arrays.asList("Morning Light", "City Lights"),
                titles(PlaylistLoader.getSongsForPlaylist(detail, playlist)));
        assertTrue(AppState.getInstance().playlistsChanged);
    }

    @Test
    public void genresTabAndGenreScreen() {
        // Jazz holds the two Ana Ray songs and Rock holds one.
        assertEquals(Arrays.asList("Jazz | 2 songs", "Rock | 1 song"), tab(4));
        // The genre screen is opened through its extras, with id 1 and the name Jazz, rather than
        // by tapping a row.
        Intent jazz = new Intent(main, GenresDetailActivity.class).putExtra(GenresDetailActivity.EXTRA_ID, 1L)
                .putExtra(GenresDetailActivity.EXTRA_NAME, "Jazz");
        GenresDetailActivity detail = Robolectric.buildActivity(GenresDetailActivity.class, jazz).setup().get();
        AppHost.run(300);
        assertEquals(Arrays.asList("Morning Light | Ana Ray | 0:30", "River Song | Ana Ray | 0:30"),
                AppHost.rows((RecyclerView) detail.findViewById(R.id.song_list_recyclerview)));
    }

    @Test
    public void foldersTabInEachSortOrderAndFolderScreen() throws Exception {
        // A copy of river_song.wav goes into second and is scanned on its own, which also
        // registers its duration with the player.
        File extra = new File(host.music, "second/extra.wav");
        Files.copy(new File(host.music, "first/river_song.wav").toPath(), extra.toPath());
        host.scan(extra);
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // The default order puts first ahead of second, sort order 2 puts second first, and sort
        // order 3 puts a three-song folder first.
        assertTrue(tab(5).get(0).startsWith("first | "));
        settings.setFolderSortOrder(2);
        assertTrue(tab(5).get(0).startsWith("second | "));
        settings.setFolderSortOrder(3);
        assertTrue(tab(5).get(0).endsWith("| 3 songs"));

        // The folder screen takes an absolute path. Its rows are second's three files, including
        // the copy, which shows the tagged title River Song.
        Intent second = new Intent(main, FolderDetailActivity.class)
                .putExtra(FolderDetailActivity.EXTRA_PATH, host.music + "/second");
        FolderDetailActivity detail = Robolectric.buildActivity(FolderDetailActivity.class, second).setup().get();
        AppHost.run(300);
        assertEquals(Arrays.asList("City Lights | Bo Lane | 0:30", "River Song | Ana Ray | 0:30",
                "untitled_tune | <unknown> | 0:30"),
                AppHost.rows((RecyclerView) detail.findViewById(R.id.song_list_recyclerview)));
    }
}
