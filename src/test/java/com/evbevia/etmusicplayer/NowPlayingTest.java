/*
 * Checks the now-playing screens, their speed and sleep-timer dialogs, the more-options menu and
 * the queue screen against the music service's state. setUp binds host.service through the
 * IBoBoService stub and loads the sample tracks in PlaylistStore order. It fills the queue with
 * all of them starting at index 1 and calls play, so Morning Light is playing before any screen
 * opens. open() and click() each run the app host afterwards, so assertions read state after
 * posted work has happened.
 */
package com.evbevia.etmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayer.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayer.Activity.EditInfo;
import com.evbevia.etmusicplayer.Activity.NowPlayingActivityClassicalStyle;
import com.evbevia.etmusicplayer.Activity.NowPlayingSquareImageStyle;
import com.evbevia.etmusicplayer.Activity.PlayingQueueActivity;
import com.evbevia.etmusicplayer.adapter.PlayingQueueAdapter;
import com.evbevia.etmusicplayer.loader.PlaylistStore;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    private AppHost host;
    /**
     * Calls through this interface reach the same MusicService instance that the screens talk to.
     */
    private IBoBoService service;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(AppHost.SAMPLES);
        service = IBoBoService.Stub.asInterface(host.service.onBind(null));
        List<Track> tracks = PlaylistStore.loadTracks(RuntimeEnvironment.getApplication());
        long[] ids = new long[tracks.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tracks.get(i).getId();
        }
        // Start index 1 is Morning Light, which is what the screens are expected to show first.
        service.replaceQueue(ids, 1, -1, 0);
        service.play();
    }

    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        AppHost.run(500);
        return activity;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppHost.run(300);
    }

    /** Every control of a now-playing screen, on the service and on screen. */
    private void controlsWork(Activity screen) throws Exception {
        assertEquals("Morning Light", text(screen, R.id.txt_title_playing_song));
        assertEquals("Ana Ray", text(screen, R.id.txt_artist_playing_song));
        assertEquals("0:30", text(screen, R.id.txtTotalTime));

        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        // The listener is called directly with fromUser true to seek to 12000 ms. Playback keeps
        // advancing, so the position is checked with >= and the clock text only up to "0:1".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AppHost.run(200);
        assertTrue(PlaybackController.getPosition() >= 12000);
        assertTrue(text(screen, R.id.txtCurrentTime).startsWith("0:1"));

        click(screen, R.id.btnPlayPause);
        assertFalse(service.isPlaying());
        // Next moves from Morning Light to River Song, and previous returns to Morning Light even
        // though playback is paused.
        click(screen, R.id.btnPlayNextSong);
        assertEquals("River Song", text(screen, R.id.txt_title_playing_song));
        click(screen, R.id.btnPlayPreviousSong);
        assertEquals("Morning Light", service.getTitle());

        // Shuffle turns to mode 1 with the shuffle-on toast. A single press on repeat gives mode
        // 2, which is toasted as repeat all.
        click(screen, R.id.btnShuffle);
        assertEquals(1, service.getShuffleMode());
        assertEquals(screen.getString(R.string.shuffle_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.btnRepeatSong);
        assertEquals(2, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeat_all), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void classicalScreenControls() throws Exception {
        // The same control checks run on both now-playing layouts.
        controlsWork(open(NowPlayingActivityClassicalStyle.class));
    }

    @Test
    public void squareScreenControls() throws Exception {
        controlsWork(open(NowPlayingSquareImageStyle.class));
    }

    @Test
    public void speedDialogRestoresTheSavedSpeedAndSendsTheNewOne() throws Exception {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSpeedMusic(1.5f);
        NowPlayingActivityClassicalStyle screen = open(NowPlayingActivityClassicalStyle.class);
        // The saved speed shows as text on the screen and preselects the matching radio button in
        // the dialog.
        assertEquals("1.5", text(screen, R.id.txtSpeed));
        click(screen, R.id.txtSpeed);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.speed15x)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.speed18x)).setChecked(true);
        assertEquals(1.8f, AppSettings.getInstance(screen).getSpeedMusic(), 0f);
        Field speed = MusicService.class.getDeclaredField("speed");
        speed.setAccessible(true);
        assertEquals(1.8f, speed.getFloat(host.service), 0f);
    }

    @Test
    public void sleepTimerCancelledBeforeItsEndLeavesPlaybackOn() throws Exception {
        // Repeat all keeps the four 30-second songs from running out during the three idle minutes
        // below. A stop could then only come from the timer.
        service.setRepeatMode(2);
        NowPlayingSquareImageStyle screen = open(NowPlayingSquareImageStyle.class);
        click(screen, R.id.btnSleep);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_minute)).setText("2");
        dialog.findViewById(R.id.btnStart).performClick();
        assertEquals(120000, AppSettings.getInstance(screen).getAlarmSetting());
        dialog.findViewById(R.id.btnStart).performClick();
        assertEquals(0, AppSettings.getInstance(screen).getAlarmSetting());
        AppHost.run(200);
        assertEquals(screen.getString(R.string.start), ((TextView) dialog.findViewById(R.id.btnStart)).getText());
        // The looper is idled well past the two minutes the cancelled timer would have lasted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(service.isPlaying());
    }

    @Test
    public void moreMenuGoesToAlbumAndArtistAndEditsInfo() throws Exception {
        NowPlayingActivityClassicalStyle screen = open(NowPlayingActivityClassicalStyle.class);
        click(screen, R.id.btnMoreOption);
        AppHost.choosePopupItem(R.id.popup_song_goto_album);
        assertEquals(AlbumDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("First Steps", AppState.getInstance().selectedAlbumName);
        // The album id in AppState equals the service's current album id, not one looked up by
        // name.
        assertEquals(service.getAlbumId(), AppState.getInstance().selectedAlbumId);

        click(screen, R.id.btnMoreOption);
        AppHost.choosePopupItem(R.id.popup_song_goto_artist);
        assertEquals(ArtistDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ana Ray", AppState.getInstance().selectedArtistName);

        click(screen, R.id.btnMoreOption);
        AppHost.choosePopupItem(R.id.option_update_info);
        assertEquals(EditInfo.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Morning Light maps to first/morning_light.wav under the host's music folder.
        assertEquals(Arrays.asList(new File(host.music, "first/morning_light.wav").getPath()), AppState.getInstance().selectedPaths);
    }

    @Test
    public void queueScreenJumpsReordersAndRemoves() throws Exception {
        PlayingQueueActivity queue = open(PlayingQueueActivity.class);
        RecyclerView list = queue.findViewById(R.id.queue_list_recyclerview);
        assertEquals(4, list.getAdapter().getItemCount());
        // The visualizer marks the row of the current track, index 1.
        assertTrue(list.getChildAt(1).findViewById(R.id.mqueue_visualizer).isShown());

        // Tapping row 3 makes it the current track.
        list.getChildAt(3).performClick();
        AppHost.run(200);
        assertEquals(3, service.getCurrentIndex());

        long first = service.getItemId(0);
        String firstTitle = AppHost.texts(list.getChildAt(0).findViewById(R.id.mqueue_song_title));
        View handle = list.getChildAt(0).findViewById(R.id.reorder);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // x and y are the drag handle's centre in the list's own coordinates, because
        // dispatchTouchEvent expects coordinates relative to the list.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        float row = list.getChildAt(0).getHeight();
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        // Seven moves of half a row each bring the pointer 3.5 rows down. The finger lifts there,
        // so the first item ends up at position 3.
        for (int step = 1; step <= 7; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * row / 2, 0));
            AppHost.run(100);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 3.5f * row, 0));
        AppHost.run(500);
        assertEquals(first, service.getItemId(3));
        assertEquals(firstTitle, AppHost.texts(list.getChildAt(3).findViewById(R.id.mqueue_song_title)));
        // Moving the item at 0 past the current track at 3 shifts the current index down to 2, and
        // the visualizer follows it to row 2.
        assertEquals(2, service.getCurrentIndex());
        assertTrue(list.getChildAt(2).findViewById(R.id.mqueue_visualizer).isShown());

        ((PlayingQueueAdapter) list.getAdapter()).onItemDismiss(3);
        assertEquals(3, service.getQueueLength());
        assertFalse(service.isInQueue(first, 0));
        AppHost.run(200);
        long top = service.getItemId(0);
        list.getChildAt(0).findViewById(R.id.end_layout).performClick();
        // The remove pop-up on the top row takes that track out of the queue, leaving two.
        AppHost.choosePopupItem(R.id.popup_song_remove);
        assertEquals(2, service.getQueueLength());
        assertFalse(service.isInQueue(top, 0));
    }
}
