/*
 * Drives the library search screen against the sample library: each test types a query, reads the
 * result rows back as text, then taps rows or their popup menus and checks playback, the next
 * started screen and the shared AppState. setUp starts the host before building the activity, so
 * the screen searches the sample tracks. The type helper waits before reading rows, and later
 * indexes into the recycler depend on the row list that query produced.
 */
package com.evbevia.etmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayer.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayer.Activity.EditInfo;
import com.evbevia.etmusicplayer.Activity.SearchLibraryActivity;
import com.evbevia.etmusicplayer.state.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private SearchLibraryActivity search;
    private RecyclerView results;

    @Before
    public void setUp() {
        AppHost.start(AppHost.SAMPLES);
        // The activity is built only after AppHost.start, so its searches run over the sample
        // library.
        search = Robolectric.buildActivity(SearchLibraryActivity.class).setup().get();
        results = search.findViewById(R.id.search_results);
        AppHost.run(300);
    }

    /**
     * Sets the query and returns the rendered rows as strings; rows are read only after
     * AppHost.run, so the assertions see the rows for the new text.
     */
    private List<String> type(String query) {
        ((EditText) search.findViewById(R.id.search_query)).setText(query);
        AppHost.run(200);
        return AppHost.rows(results);
    }

    @Test
    public void typingListsTheMatchingGroupsAndEmptyListsNothing() {
        // Matching ignores case: "IGHT" finds the songs City Lights and Morning Light and the
        // album Night Drive. Each group starts with a header row, and a group with no match has no
        // header, so "ray" shows only Artists.
        assertEquals(Arrays.asList("Songs", "City Lights | Night Drive", "Morning Light | First Steps", "Albums",
                "Night Drive | Bo Lane"), type("IGHT"));
        assertEquals(Arrays.asList("Artists", "Ana Ray | 1 album | 2 songs"), type("ray"));
        // An empty query yields no rows at all, not even headers.
        assertEquals(Collections.emptyList(), type(""));
    }

    @Test
    public void tapsPlayTheSongAndOpenTheAlbumAndTheArtist() throws Exception {
        type("ight");
        // Child indexes follow the rows of "ight": 0 Songs header, 1 City Lights, 2 Morning Light,
        // 3 Albums header, 4 Night Drive.
        results.getChildAt(2).performClick();
        AppHost.run(200);
        assertEquals("Morning Light", PlaybackController.getTrackName());
        // Tapping a song from search queues only that song, so the queue length is 1.
        assertEquals(1, PlaybackController.service.getQueueLength());

        results.getChildAt(4).performClick();
        assertEquals(AlbumDetailActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Night Drive", AppState.getInstance().selectedAlbumName);

        // For "ana", row 0 is the Artists header and row 1 is Ana Ray.
        type("ana");
        results.getChildAt(1).performClick();
        assertEquals(ArtistDetailActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ana Ray", AppState.getInstance().selectedArtistName);
    }

    @Test
    public void popupActions() throws Exception {
        type("ight");
        results.getChildAt(1).findViewById(R.id.end_layout).performClick();
        AppHost.choosePopupItem(R.id.popup_song_play);
        AppHost.run(200);
        assertEquals("City Lights", PlaybackController.getTrackName());

        results.getChildAt(4).findViewById(R.id.m_album_popupmenu).performClick();
        AppHost.choosePopupItem(R.id.popup_edit_info);
        AppHost.run(200);
        assertEquals(EditInfo.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // editKind 2 is the value TagEditTest uses for album edits; the album id must match City
        // Lights' album, Night Drive, whose menu was opened.
        assertEquals(2, AppState.getInstance().editKind);
        assertEquals(PlaybackController.getCurrentAlbumId(), AppState.getInstance().selectedAlbumId);

        type("ana");
        results.getChildAt(1).findViewById(R.id.m_artist_popupmenu).performClick();
        AppHost.choosePopupItem(R.id.popup_song_addto_queue);
        AppHost.run(200);
        // The test expects 3: Ana Ray's two songs added to the one song already played.
        assertEquals(3, PlaybackController.service.getQueueLength());

        // The rows are rebuilt for "ight" because the artist query replaced them.
        type("ight");
        results.getChildAt(2).findViewById(R.id.end_layout).performClick();
        // Row 2 is Morning Light; the delete runs only after the dialog's positive button is
        // pressed.
        AppHost.choosePopupItem(R.id.popup_song_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(500);
        // Morning Light drops out while the remaining rows keep their order.
        assertEquals(Arrays.asList("Songs", "City Lights | Night Drive", "Albums", "Night Drive | Bo Lane"),
                AppHost.rows(results));
    }
}
