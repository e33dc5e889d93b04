/*
 * Plays a queue of library track ids through one MediaPlayer, and screens drive it through the
 * ServiceStub binder. The queue, index, shuffle lists and modes are shared state. queueChanged
 * handles queue edits by reshuffling, saving and broadcasting. moveTo and open handle track
 * changes by loading the track, updating the session, broadcasting and saving. The three effects
 * are attached to the player's audio session in onCreate and released in onDestroy. Queue, index,
 * modes and position are kept in SharedPreferences and read back when the service is created.
 */
package com.evbevia.etmusicplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.evbevia.etmusicplayer.helpers.TrackInfo;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the queue of track ids with MediaPlayer. Screens reach it through IBoBoService, learn of
 * changes through its broadcasts, and find the queue again after a restart.
 */
public class MusicService extends Service {

    /**
     * Action names for the broadcasts; broadcast() addresses them to this app's own package only.
     */
    public static final String PLAYSTATE_CHANGED = "com.evbevia.etmusicplayer.playstatechanged";
    public static final String META_CHANGED = "com.evbevia.etmusicplayer.metachanged";
    public static final String REFRESH = "com.evbevia.etmusicplayer.refresh";
    public static final String QUEUE_CHANGED = "com.evbevia.etmusicplayer.playlistchanged";
    public static final String TRACK_ERROR = "com.evbevia.etmusicplayer.trackerror";

    /**
     * Mode values; they are saved and handed to callers as plain ints.
     */
    public static final int SHUFFLE_NONE = 0, SHUFFLE_NORMAL = 1;
    public static final int REPEAT_NONE = 0, REPEAT_CURRENT = 1, REPEAT_ALL = 2;

    /**
     * Library ids in play order. index points into this list, and a value of -1 means no track.
     */
    private final List<Long> queue = new ArrayList<>();
    /** With shuffle on: the queue positions still to come, and those already played. */
    private final List<Integer> upcoming = new ArrayList<>();
    /**
     * Acts as a stack: advance pushes the position that was playing, and skipToPrevious pops it.
     */
    private final List<Integer> played = new ArrayList<>();
    private int index = -1;
    private int shuffleMode = SHUFFLE_NONE;
    private int repeatMode = REPEAT_NONE;
    /**
     * Only stored by replaceQueue and reported back by getPlaylistId.
     */
    private long sourceId = -1;
    private MediaPlayer player;
    /**
     * True only after prepare() succeeds. It gates the reads of position and duration and all
     * seeks, and it is cleared by open and by playback errors.
     */
    private boolean prepared;
    private Track current;
    /**
     * Read once at creation; play() applies it on each start, and setSpeed changes it.
     */
    private float speed;
    private final IBinder binder = new ServiceStub();
    /** What the phone's lock screen shows of the current track. */
    MediaSession session;
    /** A refresh, as after the screen-lock setting changes, shows the current track again. */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSession();
        }
    };
    /** The sound effects on the player's session while the service runs; the equalizer screen drives them. */
    public static Equalizer equalizer;
    public static BassBoost bassBoost;
    public static Virtualizer virtualizer;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // A finished track goes to trackEnded, which picks what comes next by the shuffle and
        // repeat modes.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                trackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                broadcast(TRACK_ERROR);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and skip to another track.
                return true;
            }
        });
        speed = AppSettings.getInstance(this).getSpeedMusic();
        session = new MediaSession(this, "MusicService");
        registerReceiver(refreshReceiver, new IntentFilter(REFRESH));
        int audioSession = player.getAudioSessionId();
        // Priority 0 on the player's own session id. The effects are created once per service, so
        // settings made on the equalizer screen last as long as the service does.
        equalizer = new Equalizer(0, audioSession);
        bassBoost = new BassBoost(0, audioSession);
        virtualizer = new Virtualizer(0, audioSession);
        // Enabled or disabled from the saved switch before restore, so that the restored track
        // starts with the right effect state.
        setEffectsEnabled(AppSettings.getInstance(this).isEqualizerEnabled());
        restore();
    }

    /** The equalizer switch: all three effects on or off together. */
    public static void setEffectsEnabled(boolean on) {
        equalizer.setEnabled(on);
        bassBoost.setEnabled(on);
        virtualizer.setEnabled(on);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Saved before anything is released, because save() reads the player's position.
        save();
        unregisterReceiver(refreshReceiver);
        session.release();
        equalizer.release();
        bassBoost.release();
        virtualizer.release();
        player.release();
        super.onDestroy();
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    // Saved state

    private SharedPreferences state() {
        return getSharedPreferences("Service", Context.MODE_PRIVATE);
    }

    private void save() {
        // The queue is stored as comma-joined ids, for example [12, 40, 7] becomes "12,40,7", and
        // restore splits that string back into ids. An empty queue is stored as an empty string,
        // which splits into no ids.
        state().edit().putString("queue", TextUtils.join(",", queue)).putInt("index", index)
                .putInt("shuffle", shuffleMode).putInt("repeat", repeatMode)
                .putLong("position", position()).apply();
    }

    private void restore() {
        SharedPreferences saved = state();
        shuffleMode = saved.getInt("shuffle", SHUFFLE_NONE);
        repeatMode = saved.getInt("repeat", REPEAT_NONE);
        for (String id : TextUtils.split(saved.getString("queue", ""), ",")) {
            queue.add(Long.parseLong(id));
        }
        // The saved index is clamped to the restored queue. For example, an index of 5 with 3 ids
        // becomes 2, and an empty queue gives -1.
        index = Math.min(saved.getInt("index", -1), queue.size() - 1);
        // Runs after index is set, so that the current track is left out of the shuffle order.
        reshuffle();
        // Read before open(), which saves the new track's start.
        long position = saved.getLong("position", 0);
        // The saved position is applied only when the track loaded, because seekTo needs a
        // prepared player.
        if (index >= 0 && open()) {
            player.seekTo((int) position);
        }
    }

    // The current track

    private Track findTrack(long id) {
        return AppState.getInstance().findTrackFromLibrary(this, id);
    }

    /** Loads the track at index into the player, paused at its start. */
    private boolean open() {
        // reset returns the player to its idle state, which setDataSource requires, and drops the
        // previous track.
        player.reset();
        prepared = false;
        // The current track is null when index is outside the queue or the id is no longer in the
        // library.
        current = index >= 0 && index < queue.size() ? findTrack(queue.get(index)) : null;
        if (current == null) {
            // An index of -1 means the queue is empty, which is not an error, so only a missing
            // track at a real position reports TRACK_ERROR.
            if (index >= 0) {
                broadcast(TRACK_ERROR);
            }
            updateSession();
            broadcast(META_CHANGED);
            return false;
        }
        try {
            player.setDataSource(current.getFilePath());
            // prepare is synchronous. If it fails, prepared stays false, and the metadata is still
            // updated and saved, but the method returns false.
            player.prepare();
            prepared = true;
        } catch (Exception e) {
            e.printStackTrace();
            broadcast(TRACK_ERROR);
        }
        updateSession();
        broadcast(META_CHANGED);
        save();
        return prepared;
    }

    /**
     * The session is active while there is a queue; its metadata is the current track's, with the
     * album art only while the screen-lock setting is on.
     */
    private void updateSession() {
        session.setActive(!queue.isEmpty());
        if (current == null) {
            session.setMetadata(null);
            return;
        }
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, current.getTitle())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, current.getArtist())
                .putString(MediaMetadata.METADATA_KEY_ALBUM, current.getAlbumName())
                .putLong(MediaMetadata.METADATA_KEY_DURATION, current.getDurationSeconds() * 1000L);
        if (AppSettings.getInstance(this).isAlbumScreenLock()) {
            // The album art is looked up by appending the track's album id to the media store's
            // album-art address.
            Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), current.getAlbumId());
            try (InputStream in = getContentResolver().openInputStream(art)) {
                metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                // an album without art shows none
            }
        }
        session.setMetadata(metadata.build());
    }

    private void moveTo(int newIndex, boolean play) {
        index = newIndex;
        // When the track fails to load, or play is false, no play() call is made to broadcast the
        // state, so moveTo broadcasts it here instead.
        if (open() && play) {
            play();
        } else {
            broadcast(PLAYSTATE_CHANGED);
        }
    }

    private long position() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    // Playback

    void play() {
        // A track that is not prepared, for example after an error, is loaded again first; if that
        // fails, nothing starts.
        if (!prepared && !open()) {
            return;
        }
        player.start();
        // PlaybackParams needs API 23. It is set on each start because a speed set while paused is
        // only stored; a speed of 1 needs no call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && speed != 1f) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
        broadcast(PLAYSTATE_CHANGED);
    }

    void pause() {
        // Saves only when playback actually pauses, but the state is broadcast either way, so
        // screens stay in step.
        if (prepared && player.isPlaying()) {
            player.pause();
            save();
        }
        broadcast(PLAYSTATE_CHANGED);
    }

    boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    private void trackEnded() {
        int next = nextIndex(false);
        if (next < 0) {
            // The end of the queue with repeat off: stop on the last track.
            player.seekTo(0);
            player.pause();
            broadcast(PLAYSTATE_CHANGED);
        } else if (next == index) {
            player.seekTo(0);
            play();
        } else {
            // advance runs before moveTo, because it pushes the old index onto played.
            advance(next);
            moveTo(next, true);
        }
    }

    /**
     * The next queue position by the shuffle and repeat modes, or -1 at the end. At the end of the
     * queue a next asked for by the user starts it again; a track that ends stops there unless
     * repeat all is on. Repeat one plays an ended track again.
     */
    private int nextIndex(boolean fromUser) {
        if (queue.isEmpty()) {
            return -1;
        }
        // Repeat-one only holds a track that ends by itself; a user's next still moves on.
        if (!fromUser && repeatMode == REPEAT_CURRENT) {
            return index;
        }
        if (shuffleMode == SHUFFLE_NORMAL) {
            if (upcoming.isEmpty()) {
                if (!fromUser && repeatMode != REPEAT_ALL) {
                    return -1;
                }
                // When the shuffle order is used up, and the user asked or repeat-all is on, a new
                // order is drawn from every other position.
                reshuffle();
            }
            // The list is empty even after reshuffle only when the queue holds just the current
            // track, so that track is returned. The head of the list is read here, and advance
            // removes it.
            return upcoming.isEmpty() ? index : upcoming.get(0);
        }
        if (index + 1 < queue.size()) {
            return index + 1;
        }
        // For example, with 3 tracks and index 2, a user's next returns 0, and a track that ends
        // with repeat off returns -1.
        return fromUser || repeatMode == REPEAT_ALL ? 0 : -1;
    }

    private void advance(int next) {
        // remove(Object) returns true only if the position was still upcoming, so only then is the
        // old index pushed. For example, upcoming [4, 1, 3], index 2 and next 1 give upcoming [4,
        // 3] and played [2].
        if (shuffleMode == SHUFFLE_NORMAL && upcoming.remove(Integer.valueOf(next))) {
            played.add(index);
        }
    }

    /** With shuffle on, every other queue position is to come, in a new random order. */
    private void reshuffle() {
        upcoming.clear();
        // played is emptied too, so after a reshuffle, previous falls back to queue order until
        // tracks are played again.
        played.clear();
        if (shuffleMode == SHUFFLE_NORMAL) {
            for (int i = 0; i < queue.size(); i++) {
                if (i != index) {
                    upcoming.add(i);
                }
            }
            Collections.shuffle(upcoming);
        }
    }

    /** Skips keep playing, or keep paused, as before. */
    void skipToNext() {
        int next = nextIndex(true);
        if (next >= 0) {
            // Read before moveTo, because open() resets the player and isPlaying would then be
            // false.
            boolean wasPlaying = isPlaying();
            advance(next);
            moveTo(next, wasPlaying);
        }
    }

    void skipToPrevious() {
        if (queue.isEmpty()) {
            return;
        }
        int previous;
        if (shuffleMode == SHUFFLE_NORMAL && !played.isEmpty()) {
            // The current position goes back to the front of upcoming, so a following next returns
            // to it. For example, played [2], index 1 and upcoming [4, 3] give upcoming [1, 4, 3]
            // and previous 2.
            upcoming.add(0, index);
            previous = played.remove(played.size() - 1);
        } else if (index > 0) {
            previous = index - 1;
        } else {
            // On the first track, repeat-all wraps to the last track; otherwise the first track is
            // loaded again.
            previous = repeatMode == REPEAT_ALL ? queue.size() - 1 : 0;
        }
        // isPlaying() is evaluated as an argument before moveTo runs, so it still reflects the old
        // track.
        moveTo(previous, isPlaying());
    }

    // The queue

    private void queueChanged() {
        // Any change to the queue or to shuffle draws a new shuffle order and clears the played
        // history.
        reshuffle();
        save();
        broadcast(QUEUE_CHANGED);
    }

    void replaceQueue(long[] ids, int position, long source) {
        queue.clear();
        for (long id : ids) {
            queue.add(id);
        }
        sourceId = source;
        // The start position is clamped into the queue. For example, position 9 with 4 ids gives
        // 3, a negative position gives 0, and no ids gives -1.
        index = queue.isEmpty() ? -1 : Math.max(0, Math.min(position, queue.size() - 1));
        queueChanged();
        // The track is loaded but not started; callers such as playAll call play afterwards.
        open();
    }

    /** Inserts at position, or right after the current track when position is negative. */
    void insertQueue(long[] ids, int position) {
        if (queue.isEmpty()) {
            // An empty queue is replaced instead, which also sets the index and loads the first
            // track.
            replaceQueue(ids, 0, -1);
            return;
        }
        // A negative position inserts right after the current track, and larger positions are
        // clamped to the end. For example, with index 2, two ids go to positions 3 and 4.
        int at = position < 0 ? index + 1 : Math.min(position, queue.size());
        for (int i = 0; i < ids.length; i++) {
            queue.add(at + i, ids[i]);
        }
        if (at <= index) {
            // Insertions at or before the current track shift it along. For example, with index 2,
            // inserting 2 ids at 0 makes the index 4.
            index += ids.length;
        }
        queueChanged();
    }

    void removeFromQueue(int position) {
        if (position < 0 || position >= queue.size()) {
            return;
        }
        queue.remove(position);
        if (position < index) {
            // Removing an earlier track shifts the index down by one, and the current track keeps
            // playing untouched.
            index--;
            queueChanged();
        } else if (position == index) {
            boolean wasPlaying = isPlaying();
            // The following track slides into the removed position. If the removed track was last,
            // the index moves to the new last one; for example, size 3 and index 2 give index 1,
            // and an empty queue gives -1.
            if (index >= queue.size()) {
                index = queue.size() - 1;
            }
            queueChanged();
            moveTo(index, wasPlaying);
        } else {
            queueChanged();
        }
    }

    void removeById(long id) {
        // Walks backwards so that each removal only shifts positions that have already been
        // checked. The Long element is unboxed, so the ids are compared by value.
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i) == id) {
                removeFromQueue(i);
            }
        }
    }

    void swapItems(int source, int target) {
        if (source < 0 || target < 0 || source >= queue.size() || target >= queue.size()) {
            return;
        }
        Collections.swap(queue, source, target);
        // The index follows the current track to wherever it was moved.
        if (index == source) {
            index = target;
        } else if (index == target) {
            index = source;
        }
        queueChanged();
    }

    private TrackInfo info(Track track) {
        return track == null ? null : new TrackInfo(track.getId(), track.getTitle(), track.getArtist(),
                track.getAlbumName(), track.getAlbumId(), track.getArtistId(), track.getFilePath(), track.getDurationSeconds() * 1000L);
    }

    /** The binder the screens call through. */
    private final class ServiceStub extends IBoBoService.Stub {
        /**
         * The source arguments are not used when inserting.
         */
        @Override public void insertQueue(long[] ids, int position, long sourceId, int sourceType) { MusicService.this.insertQueue(ids, position); }
        @Override public void play() { MusicService.this.play(); }
        @Override public void pause() { MusicService.this.pause(); }
        @Override public void setShuffle(boolean shuffle) {
            shuffleMode = shuffle ? SHUFFLE_NORMAL : SHUFFLE_NONE;
            // queueChanged draws a new order when shuffle is on and empties both lists when it is
            // off.
            queueChanged();
        }
        @Override public void seekToStart() { seekTo(0); }
        @Override public void replaceQueue(long[] ids, int position, long sourceId, int sourceType) { MusicService.this.replaceQueue(ids, position, sourceId); }
        @Override public void setRepeatMode(int mode) {
            repeatMode = mode;
            save();
        }
        @Override public void playAt(int position) {
            if (position >= 0 && position < queue.size()) {
                // The picked position is taken out of the shuffle order, so it is not repeated in
                // this round; playAt always starts playback.
                advance(position);
                moveTo(position, true);
            }
        }
        @Override public void swapItems(int source, int target) { MusicService.this.swapItems(source, target); }
        @Override public boolean isPlaying() { return MusicService.this.isPlaying(); }
        @Override public long[] getQueueIds() {
            long[] ids = new long[queue.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = queue.get(i);
            }
            return ids;
        }
        @Override public int getQueueLength() { return queue.size(); }
        @Override public int getCurrentIndex() { return index; }
        @Override public long getDuration() { return prepared ? player.getDuration() : 0; }
        @Override public long getPosition() { return position(); }
        @Override public void seekTo(long position) {
            if (prepared) {
                player.seekTo((int) position);
            }
        }
        @Override public long getAlbumId() { return current == null ? -1 : current.getAlbumId(); }
        @Override public long getSongId() { return current == null ? -1 : current.getId(); }
        @Override public String getTitle() { return current == null ? null : current.getTitle(); }
        @Override public String getArtist() { return current == null ? null : current.getArtist(); }
        @Override public int[] getEqualizerBands() {
            // Each band's level, as the equalizer reports it, in band order.
            int[] levels = new int[equalizer.getNumberOfBands()];
            for (short band = 0; band < levels.length; band++) {
                levels[band] = equalizer.getBandLevel(band);
            }
            return levels;
        }
        @Override public int getAudioSessionId() { return player.getAudioSessionId(); }
        @Override public int getShuffleMode() { return shuffleMode; }
        @Override public int getRepeatMode() { return repeatMode; }
        @Override public void skipToNext() { MusicService.this.skipToNext(); }
        @Override public void skipToPrevious() { MusicService.this.skipToPrevious(); }
        @Override public void removeById(long id) { MusicService.this.removeById(id); }
        @Override public void toggleShuffle() { setShuffle(shuffleMode == SHUFFLE_NONE); }
        /** Off, then all, then one. */
        @Override public void toggleRepeat() {
            setRepeatMode(repeatMode == REPEAT_NONE ? REPEAT_ALL : repeatMode == REPEAT_ALL ? REPEAT_CURRENT : REPEAT_NONE);
        }
        @Override public void setSpeed(float newSpeed) {
            speed = newSpeed;
            // A paused player only stores the speed, and the next play() applies it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MusicService.this.isPlaying()) {
                player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            }
        }

        // Nothing in the app calls these: each has its plainest form.
        @Override public void loadPlaylist(String playlist) { }
        /**
         * Pauses and rewinds, but the track stays loaded.
         */
        @Override public void stop() { MusicService.this.pause(); seekTo(0); }
        @Override public void removeFromQueue(int position) { MusicService.this.removeFromQueue(position); }
        /**
         * An empty replacement sets the index to -1, so open clears the current track and the
         * lock-screen metadata.
         */
        @Override public void clearQueue() { MusicService.this.replaceQueue(new long[0], 0, -1); }
        @Override public void shutdown() { MusicService.this.pause(); stopSelf(); }
        @Override public long getItemId(int position) { return position >= 0 && position < queue.size() ? queue.get(position) : -1; }
        /** 0 stopped (nothing loaded), 1 playing, 2 paused. */
        @Override public int getPlaybackState() { return !prepared ? 0 : MusicService.this.isPlaying() ? 1 : 2; }
        /**
         * Reports the whole duration as buffered.
         */
        @Override public long getBufferedPosition() { return getDuration(); }
        @Override public long getItemDuration(long id) {
            Track track = findTrack(id);
            return track == null ? 0 : track.getDurationSeconds() * 1000L;
        }
        @Override public TrackInfo getCurrentTrack() { return info(current); }
        @Override public TrackInfo getTrackInfo(int position) {
            // The loaded track is returned for the current position, which avoids a library
            // lookup; positions outside the queue give null.
            return info(position == index ? current : position >= 0 && position < queue.size() ? findTrack(queue.get(position)) : null);
        }
        @Override public long getArtistId() { return current == null ? -1 : current.getArtistId(); }
        @Override public long getPlaylistId() { return sourceId; }
        @Override public String getAlbum() { return current == null ? null : current.getAlbumName(); }
        @Override public String getPath() { return current == null ? null : current.getFilePath(); }
        /** The media store keeps no ratings, so every track is unrated. */
        @Override public int getTrackRating(int position) { return 0; }
        @Override public int getVolume() { return ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC); }
        /**
         * For example, with indexStart 3, offset 2 and 5 tracks, 5 is not below the queue size, so
         * the result is -1.
         */
        @Override public int getNextIndex(int indexStart, int offset) { return indexStart + offset < queue.size() ? indexStart + offset : -1; }
        /**
         * The first position holding the id, or -1 if the id is not in the queue.
         */
        @Override public int indexOfId(long id) { return queue.indexOf(id); }
        @Override public boolean isInQueue(long id, int callerId) { return queue.contains(id); }
        /** The player has no crossfade. */
        @Override public void setCrossfade(boolean enabled) { }
    }
}
