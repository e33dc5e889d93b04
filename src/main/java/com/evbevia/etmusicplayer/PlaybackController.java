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
            try {
                if (service != null) {
                    service.pause();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            AppState.getInstance().positionIndex = 0;
            cancelSleepTimer();
        }
    };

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
        if (service == null || list == null || list.length == 0) {
            return;
        }
        try {
            if (forceShuffle) {
                service.setShuffle(true);
            }
            service.replaceQueue(list, position, sourceId, source.ordinal());
            service.play();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Puts list right after the current track. */
    public static void playNext(Context context, long[] list, long sourceId, MediaUtils.PlaySource source) {
        try {
            if (service != null) {
                service.insertQueue(list, -1, sourceId, source.ordinal());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Puts list at the end of the queue. */
    public static void addToQueue(Context context, long[] list, long sourceId, MediaUtils.PlaySource source) {
        try {
            if (service != null) {
                service.insertQueue(list, service.getQueueLength(), sourceId, source.ordinal());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void next() {
        try {
            if (service != null) {
                service.skipToNext();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Back to the previous track; unless forced, a track played past two seconds restarts instead. */
    public static void previous(Context context, boolean force) {
        try {
            if (service != null) {
                if (force || service.getPosition() < 2000) {
                    service.skipToPrevious();
                } else {
                    service.seekToStart();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void playOrPause() {
        try {
            if (service != null) {
                if (service.isPlaying()) {
                    service.pause();
                } else {
                    service.play();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Turns shuffle on and makes sure the queue is playing. */
    public static void shuffle() {
        try {
            if (service != null) {
                service.setShuffle(true);
                if (!service.isPlaying()) {
                    service.play();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static boolean isPlaying() {
        try {
            return service != null && service.isPlaying();
        } catch (RemoteException e) {
            return false;
        }
    }

    public static long getCurrentAudioId() {
        try {
            return service != null ? service.getSongId() : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    public static long getCurrentAlbumId() {
        try {
            return service != null ? service.getAlbumId() : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    public static String getTrackName() {
        try {
            return service != null ? service.getTitle() : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    public static String getArtistName() {
        try {
            return service != null ? service.getArtist() : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    public static long getPosition() {
        try {
            return service != null ? service.getPosition() : 0;
        } catch (RemoteException e) {
            return 0;
        }
    }

    public static long getDuration() {
        try {
            return service != null ? service.getDuration() : 0;
        } catch (RemoteException e) {
            return 0;
        }
    }

    public static void seekTo(long position) {
        try {
            if (service != null) {
                service.seekTo(position);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static int getQueuePosition() {
        try {
            return service != null ? service.getCurrentIndex() : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    public static void setQueuePosition(int position) {
        try {
            if (service != null) {
                service.playAt(position);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void moveQueueItem(int from, int to) {
        try {
            if (service != null) {
                service.swapItems(from, to);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void removeTrack(long id) {
        try {
            if (service != null) {
                service.removeById(id);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static int getShuffleMode() {
        try {
            return service != null ? service.getShuffleMode() : 0;
        } catch (RemoteException e) {
            return 0;
        }
    }

    public static int getRepeatMode() {
        try {
            return service != null ? service.getRepeatMode() : 0;
        } catch (RemoteException e) {
            return 0;
        }
    }

    public static void cycleShuffleMode() {
        try {
            if (service != null) {
                service.toggleShuffle();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void cycleRepeatMode() {
        try {
            if (service != null) {
                service.toggleRepeat();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static int getAudioSessionId() {
        try {
            return service != null ? service.getAudioSessionId() : 0;
        } catch (RemoteException e) {
            return 0;
        }
    }

    public static void setPlaybackSpeed(float speed) {
        try {
            if (service != null) {
                service.setSpeed(speed);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses playback once duration ms have passed. The start goes to AppState and, with the
     * length, to the alarm settings, where the screens' countdowns read it.
     */
    public static void startSleepTimer(long duration) {
        long now = System.currentTimeMillis();
        AppState.getInstance().lastTimestamp = now;
        AppSettings settings = AppSettings.getInstance(BoboApp.getInstance());
        settings.setAlarmSetting(duration);
        settings.setAlarmStartSetting(now);
        handler.removeCallbacks(sleepTimerEnd);
        handler.postDelayed(sleepTimerEnd, duration);
    }

    public static void cancelSleepTimer() {
        handler.removeCallbacks(sleepTimerEnd);
        AppState.getInstance().lastTimestamp = 0;
        AppSettings settings = AppSettings.getInstance(BoboApp.getInstance());
        settings.setAlarmSetting(0);
        settings.setAlarmStartSetting(0);
    }

    public static void setLockScreen(boolean enabled) {
        AppSettings.getInstance(BoboApp.getInstance()).setAlbumScreenLock(enabled);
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
        try {
            if (cursor.moveToFirst() && service != null) {
                service.replaceQueue(new long[]{cursor.getLong(0)}, 0, -1, MediaUtils.PlaySource.NA.ordinal());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    public static void startPlayback() {
        try {
            if (service != null) {
                service.play();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
