package com.evbevia.etmusicplayer;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.MediaUtils;

/**
 * The screens' way to the playback service. Every call is safe before the service is bound: it
 * does nothing, or answers "nothing playing".
 */
public class PlaybackController {

    public static IBoBoService service;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** The sleep timer's end: playback pauses and the timer is cleared. */
    private static final Runnable sleepTimerEnd = new Runnable() {
        @Override
        public void run() {
            tell(IBoBoService::pause);
            AppState.getInstance().sleepTimerState = 0;
            cancelSleepTimer();
        }
    };

    /** A call on the service; in-process it throws nothing, but the interface declares it. */
    private interface Call<T> {
        T on(IBoBoService service) throws RemoteException;
    }

    private interface Action {
        void on(IBoBoService service) throws RemoteException;
    }

    /** The service's answer, or otherwise when there is no service. */
    private static <T> T ask(Call<T> call, T otherwise) {
        try {
            return service != null ? call.on(service) : otherwise;
        } catch (RemoteException e) {
            return otherwise;
        }
    }

    /** Has the service do something, when there is one. */
    private static void tell(Action action) {
        try {
            if (service != null) {
                action.on(service);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static final class ServiceToken {
        final Context context;
        final ServiceConnection connection;

        ServiceToken(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    public static ServiceToken bind(Context context, ServiceConnection callback) {
        Intent intent = new Intent(context, MusicService.class);
        context.startService(intent);
        return context.bindService(intent, callback, Context.BIND_AUTO_CREATE)
                ? new ServiceToken(context, callback) : null;
    }

    public static void unbind(ServiceToken token) {
        token.context.unbindService(token.connection);
    }

    public static boolean isServiceRunning() {
        return service != null;
    }

    /** Replaces the queue with list and plays from position. */
    public static void playAll(Context context, long[] list, int position, long sourceId,
                               MediaUtils.PlaySource source, boolean forceShuffle) {
        if (list == null || list.length == 0) {
            return;
        }
        tell(s -> {
            if (forceShuffle) {
                s.setShuffle(true);
            }
            s.replaceQueue(list, position, sourceId, source.ordinal());
            s.play();
        });
    }

    /** Puts list right after the current track. */
    public static void playNext(Context context, long[] list, long sourceId, MediaUtils.PlaySource source) {
        tell(s -> s.insertQueue(list, -1, sourceId, source.ordinal()));
    }

    /** Puts list at the end of the queue. */
    public static void addToQueue(Context context, long[] list, long sourceId, MediaUtils.PlaySource source) {
        tell(s -> s.insertQueue(list, s.getQueueLength(), sourceId, source.ordinal()));
    }

    public static void next() {
        tell(IBoBoService::skipToNext);
    }

    /** Back to the previous track; unless forced, a track played past two seconds restarts instead. */
    public static void previous(Context context, boolean force) {
        tell(s -> {
            if (force || s.getPosition() < 2000) {
                s.skipToPrevious();
            } else {
                s.seekToStart();
            }
        });
    }

    public static void playOrPause() {
        tell(s -> {
            if (s.isPlaying()) {
                s.pause();
            } else {
                s.play();
            }
        });
    }

    /** Turns shuffle on and makes sure the queue is playing. */
    public static void shuffle() {
        tell(s -> {
            s.setShuffle(true);
            if (!s.isPlaying()) {
                s.play();
            }
        });
    }

    public static boolean isPlaying() {
        return ask(IBoBoService::isPlaying, false);
    }

    public static long getCurrentAudioId() {
        return ask(IBoBoService::getSongId, -1L);
    }

    public static long getCurrentAlbumId() {
        return ask(IBoBoService::getAlbumId, -1L);
    }

    public static String getTrackName() {
        return ask(IBoBoService::getTitle, null);
    }

    public static String getArtistName() {
        return ask(IBoBoService::getArtist, null);
    }

    public static long getPosition() {
        return ask(IBoBoService::getPosition, 0L);
    }

    public static long getDuration() {
        return ask(IBoBoService::getDuration, 0L);
    }

    public static void seekTo(long position) {
        tell(s -> s.seekTo(position));
    }

    public static long[] getQueueIds() {
        return ask(IBoBoService::getQueueIds, new long[0]);
    }

    public static int getQueuePosition() {
        return ask(IBoBoService::getCurrentIndex, -1);
    }

    public static void setQueuePosition(int position) {
        tell(s -> s.playAt(position));
    }

    public static void moveQueueItem(int from, int to) {
        tell(s -> s.swapItems(from, to));
    }

    public static void removeTrack(long id) {
        tell(s -> s.removeById(id));
    }

    public static int getShuffleMode() {
        return ask(IBoBoService::getShuffleMode, 0);
    }

    public static int getRepeatMode() {
        return ask(IBoBoService::getRepeatMode, 0);
    }

    public static void cycleShuffleMode() {
        tell(IBoBoService::toggleShuffle);
    }

    public static void cycleRepeatMode() {
        tell(IBoBoService::toggleRepeat);
    }

    public static int getAudioSessionId() {
        return ask(IBoBoService::getAudioSessionId, 0);
    }

    public static void setPlaybackSpeed(float speed) {
        tell(s -> s.setSpeed(speed));
    }

    /**
     * Pauses playback once duration ms have passed. The start goes to AppState and, with the
     * length, to the alarm settings, where the screens' countdowns read it.
     */
    public static void startSleepTimer(long duration) {
        long now = System.currentTimeMillis();
        AppState.getInstance().sleepTimerStart = now;
        AppSettings settings = AppSettings.getInstance(BoboApp.getInstance());
        settings.setAlarmSetting(duration);
        settings.setAlarmStartSetting(now);
        handler.removeCallbacks(sleepTimerEnd);
        handler.postDelayed(sleepTimerEnd, duration);
    }

    public static void cancelSleepTimer() {
        handler.removeCallbacks(sleepTimerEnd);
        AppState.getInstance().sleepTimerStart = 0;
        AppSettings settings = AppSettings.getInstance(BoboApp.getInstance());
        settings.setAlarmSetting(0);
        settings.setAlarmStartSetting(0);
    }

    /** Stores the setting and has the playing track's lock screen follow it at once. */
    public static void setLockScreen(boolean enabled) {
        AppSettings.getInstance(BoboApp.getInstance()).setAlbumScreenLock(enabled);
        refresh();
    }

    /** Has the screens read the playback state again. */
    public static void refresh() {
        Context context = BoboApp.getInstance();
        context.sendBroadcast(new Intent(MusicService.REFRESH).setPackage(context.getPackageName()));
    }

    /** Keeps what is playing in the settings. */
    public static void persist() {
        AppSettings settings = AppSettings.getInstance(BoboApp.getInstance());
        settings.setPlayingId(getCurrentAudioId());
        settings.setPlayingTitle(getTrackName());
        settings.setPlayingArtist(getArtistName());
        settings.setPlayingState(isPlaying());
    }

    /** The VIEW intent that opened the app is taken, so that it plays once only. */
    public static void consumeIntent() {
        AppState.getInstance().shareIntent.setAction(null);
    }

    /** Queues the library song stored at path, ready to play. */
    public static void playFile(String path) {
        Cursor cursor = BoboApp.getInstance().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{path}, null);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            tell(s -> s.replaceQueue(new long[]{id}, 0, -1, MediaUtils.PlaySource.NA.ordinal()));
        }
        cursor.close();
    }

    public static void startPlayback() {
        tell(IBoBoService::play);
    }
}
