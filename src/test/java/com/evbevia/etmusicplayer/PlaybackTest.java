/*
 * Tests playback through the main screen's player bar, playback listeners, a view intent and the
 * sleep timer, and then the music service's queue rules directly through its bound IBoBoService
 * interface. setUp binds host.service and records every sample track id in PlaylistStore order,
 * and the queue tests build their queues from those ids. endTrack idles the main looper 30.1 s,
 * just past the 0:30 length of each sample, so one track ends per call. Repeat modes are 0 off, 1
 * one and 2 all, as the end-of-queue test shows.
 */
package com.evbevia.etmusicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evbevia.etmusicplayer.Activity.MainActivity;
import com.evbevia.etmusicplayer.listeners.PlaybackListener;
import com.evbevia.etmusicplayer.loader.PlaylistStore;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.MediaUtils;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppHost host;
    private IBoBoService service;
    /** The sample songs in title order: City Lights, Morning Light, River Song, untitled_tune. */
    private long[] ids;

    @Before
    public void setUp() {
        host = AppHost.start(AppHost.SAMPLES);
        service = IBoBoService.Stub.asInterface(host.service.onBind(null));
        List<Track> tracks = PlaylistStore.loadTracks(RuntimeEnvironment.getApplication());
        ids = new long[tracks.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tracks.get(i).getId();
        }
    }

    /**
     * Builds the main screen and runs the host for 1000 ms so the player bar is ready before tests
     * use it.
     */
    private MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(1000);
        return main;
    }

    private static void endTrack() {
        // 30100 ms is 100 ms past a 30-second sample, enough for its completion to be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30100));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void playerBarPlaysPausesAndSkipsBothWays() throws Exception {
        MainActivity main = home();
        // Index 1 starts Morning Light.
        PlaybackController.playAll(main, ids, 1, -1, MediaUtils.PlaySource.NA, false);
        AppHost.run(300);
        assertTrue(service.isPlaying());
        assertEquals("Morning Light", text(main, R.id.txt_binding_playing_song_title_main));
        assertEquals("Ana Ray", text(main, R.id.txt_binding_author_main));

        main.findViewById(R.id.btnPlayPause).performClick();
        AppHost.run(300);
        assertFalse(service.isPlaying());

        // Next while paused moves to River Song. Two previous presses then go back through Morning
        // Light to City Lights, and playback stays paused.
        main.findViewById(R.id.btn_skip_next).performClick();
        AppHost.run(300);
        assertEquals("River Song", text(main, R.id.txt_binding_playing_song_title_main));
        main.findViewById(R.id.btn_skip_pre).performClick();
        main.findViewById(R.id.btn_skip_pre).performClick();
        AppHost.run(300);
        assertEquals("City Lights", service.getTitle());
        assertFalse(service.isPlaying());
    }

    @Test
    public void playbackListenersHearOfEachNewTrack() throws Exception {
        MainActivity main = home();
        // A one-element array lets the anonymous listener increment a counter that the test then
        // reads.
        int[] heard = new int[1];
        main.addPlaybackListener(new PlaybackListener() {
            @Override
            public void onMetaChanged() {
                heard[0]++;
            }

            @Override
            public void onRefreshed() {
            }
        });
        PlaybackController.playAll(main, ids, 0, -1, MediaUtils.PlaySource.NA, false);
        PlaybackController.next();
        AppHost.run(100);
        // playAll and next each bring a new track, so onMetaChanged is heard twice.
        assertEquals(2, heard[0]);
    }

    @Test
    public void viewIntentPlaysTheFile() throws Exception {
        File file = new File(host.music, "first/river_song.wav");
        // A file URI in an ACTION_VIEW intent is enough for the launched MainActivity to start
        // that song.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        Robolectric.buildActivity(MainActivity.class, view).setup();
        AppHost.run(1000);
        assertEquals("River Song", service.getTitle());
        assertTrue(service.isPlaying());
    }

    /** Opens the sleep timer from the drawer and presses start with the given text. */
    private static AlertDialog startSleepTimer(MainActivity main, String minutes) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The drawer item is handed straight to onNavigationItemSelected instead of being tapped.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_sleep_timer));
        AppHost.run(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_minute)).setText(minutes);
        dialog.findViewById(R.id.btnStart).performClick();
        return dialog;
    }

    @Test
    public void sleepTimerPausesWhenItsTimeIsUp() throws Exception {
        MainActivity main = home();
        // Repeat all stops the queue end from halting playback before the one-minute timer does.
        service.setRepeatMode(2);
        PlaybackController.playAll(main, ids, 0, -1, MediaUtils.PlaySource.NA, false);
        startSleepTimer(main, "1");
        assertEquals(60000, AppSettings.getInstance(main).getAlarmSetting());
        // At 59 s playback is still on; by 61 s the timer has paused it and reset the stored alarm
        // to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(service.isPlaying());
        assertEquals(0, AppSettings.getInstance(main).getAlarmSetting());
    }

    @Test
    public void sleepTimerIgnoresEmptyEntryAndRejectsNonNumericOne() {
        MainActivity main = home();
        // An empty entry shows no toast, while "ten" shows the number-format error. Neither one
        // stores an alarm.
        startSleepTimer(main, "");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        startSleepTimer(main, "ten");
        assertEquals(main.getString(R.string.error_NumberFormatException), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppSettings.getInstance(main).getAlarmSetting());
    }

    // Queue rules of the service

    @Test
    public void insertGoesAfterTheCurrentTrack() throws Exception {
        // The queue is [0, 1, 2] with current index 1. The inserted id lands at index 2, right
        // after the current track, and the current index stays 1.
        service.replaceQueue(new long[]{ids[0], ids[1], ids[2]}, 1, -1, 0);
        service.insertQueue(new long[]{ids[3]}, -1, -1, 0);
        assertArrayEquals(new long[]{ids[0], ids[1], ids[3], ids[2]}, service.getQueueIds());
        assertEquals(1, service.getCurrentIndex());
    }

    @Test
    public void removingBeforeOrAfterTheCurrentTrackKeepsIt() throws Exception {
        // Removing index 0 shifts the current index from 1 to 0 on the same song. Removing index 2
        // of [1, 2, 3] leaves it alone. Removing the playing id by value then makes ids[2], the
        // next track, current.
        service.replaceQueue(new long[]{ids[0], ids[1], ids[2], ids[3]}, 1, -1, 0);
        service.removeFromQueue(0);
        assertEquals(0, service.getCurrentIndex());
        assertEquals(ids[1], service.getSongId());
        service.removeFromQueue(2);
        assertEquals(0, service.getCurrentIndex());
        assertEquals(ids[1], service.getSongId());
        service.removeById(ids[1]);
        assertEquals(ids[2], service.getSongId());
    }

    @Test
    public void atTheQueuesEndRepeatOffStopsRepeatAllWrapsRepeatOneReplays() throws Exception {
        // The queue is [0, 1], starting on its last track. With repeat off, the end stops playback
        // at index 1; repeat all wraps to index 0 and keeps playing; repeat one replays index 0.
        service.replaceQueue(new long[]{ids[0], ids[1]}, 1, -1, 0);
        service.play();
        endTrack();
        assertFalse(service.isPlaying());
        assertEquals(1, service.getCurrentIndex());

        service.setRepeatMode(2);
        service.play();
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentIndex());

        service.setRepeatMode(1);
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceThenStops() throws Exception {
        // With shuffle on, three track ends visit all four ids once each while still playing. A
        // fourth end stops, since repeat is off.
        service.replaceQueue(ids, 0, -1, 0);
        service.setShuffle(true);
        service.play();
        Set<Long> played = new HashSet<>();
        played.add(service.getSongId());
        for (int i = 1; i < ids.length; i++) {
            endTrack();
            played.add(service.getSongId());
        }
        assertEquals(ids.length, played.size());
        assertTrue(service.isPlaying());
        endTrack();
        assertFalse(service.isPlaying());
    }

    @Test
    public void aRestartedServiceHasTheSavedQueueTrackAndPosition() throws Exception {
        // The current track is ids[0], at index 1 of the queue. Pausing at 12 s fixes the position
        // that a freshly created service must restore exactly.
        service.replaceQueue(new long[]{ids[2], ids[0]}, 1, -1, 0);
        service.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        service.pause();
        host.service.onDestroy();
        IBoBoService restarted = IBoBoService.Stub.asInterface(
                Robolectric.buildService(MusicService.class).create().get().onBind(null));
        assertArrayEquals(new long[]{ids[2], ids[0]}, restarted.getQueueIds());
        assertEquals(ids[0], restarted.getSongId());
        assertEquals(12000, restarted.getPosition());
    }
}
