/*
 * Process-wide singleton of shared app state: library change flags, tab indices, the cached track
 * list, folder counts, selections, sleep-timer values and interstitial ad state. Track lookups
 * either scan the cached tracks list or load it from PlaylistStore. A ringtone is set in three
 * steps: requestRingtone checks the write-settings grant, applyRingtone finds the track in the
 * cache, and setAsRingtone writes the MediaStore row. setupInterstitial must run before
 * showAdIfLoaded; its listener reloads after every close and retries once after a failed load.
 */
package com.evbevia.etmusicplayer.state;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.data.SectionEntry;
import com.evbevia.etmusicplayer.loader.PlaylistStore;
import com.evbevia.etmusicplayer.model.CountedItem;
import com.evbevia.etmusicplayer.model.StringPair;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppState {

    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance returns
     * this same object every time.
     */
    private static AppState instance = new AppState();
    public long sleepTimerStart;
    public int playlistType;
    public String shareText;
    public String shareUri;
    public Intent shareIntent = new Intent();
    public boolean dialogShown = false;
    /**
     * The scheme prefix is joined to the integer resource id to make a string URI.
     */
    public String placeholderImageUri = "drawable://" + R.drawable.background1;
    public List<SectionEntry> entries;
    public boolean showDefaultInfo = false;
    public boolean repeatEnabled = false;
    public boolean selectionMode = false;

    public long lastSongId = 0;
    public long endTime = 0;
    public Drawable backgroundDrawable = null;
    public Bitmap albumArtBitmap = null;
    public Bitmap thumbnailBitmap = null;
    public int sleepTimerState = 0;
    public long sleepTimerDuration = 0;

    /**
     * Filled by countFolder, with one entry per distinct path.
     */
    public ArrayList<CountedItem> folders = new ArrayList<>();
    public String playlistName;
    public long playlistId;
    public String selectedArtistName;
    public long selectedArtistId;
    public String selectedAlbumName;
    public long selectedAlbumId;
    public String selectedPlaylistName;
    public long selectedPlaylistId;
    public PendingIntent notificationIntent;

    private InterstitialAd interstitialAd;
    private AppState() {
    }

    public static AppState getInstance() {
        return instance;
    }

    /**
     * Builds a File from getFilePath before the try block, so the track must carry a non-null
     * path. The new row is flagged as a ringtone only, not as a notification, alarm or music.
     * Failures inside the try block are printed and swallowed, so the caller gets no result.
     */
    public static void setAsRingtone(Activity activity, Track song) {
        File ringtone = new File(song.getFilePath());  // make sure this file exists
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, ringtone.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
        values.put(MediaStore.MediaColumns.SIZE, 215454);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
        int duration = 230;
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The library picks the internal or external audio table depending on the volume that
        // holds the path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtone.getAbsolutePath());
        try {
            // Deletes any row with the same DATA path first, so the insert below leaves at most
            // one row for this file.
            activity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtone.getAbsolutePath()});
            Uri newUri = activity.getContentResolver().insert(uri, values);
            RingtoneManager.setActualDefaultRingtoneUri(activity,
                    RingtoneManager.TYPE_RINGTONE, newUri);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean adsEnabled = false;
    public boolean scanning = false;
    public boolean songsChanged = false;
    public boolean albumsChanged = false;
    public boolean artistsChanged = false;
    public boolean genresChanged = false;
    public boolean playlistsChanged = false;
    public boolean foldersChanged = false;
    public boolean visualizerEnabled = true;
    public boolean equalizerEnabled = true;
    /**
     * Tab positions: playlists use 3 and genres use 4, the reverse of the order these fields are
     * declared in.
     */
    public int viewMode = 0;
    public ArrayList<StringPair> stringPairs = new ArrayList<>();
    public int songsTab = 0;
    public int albumsTab = 1;
    public int artistsTab = 2;
    public int genresTab = 4;
    public int playlistTab = 3;
    public int foldersTab = 5;
    public boolean confirmed = false;
    public String searchQuery = "";
    public boolean searching = false;
    public boolean openNowPlayingOnResume = false;

    public int themeIndex = 0;
    /**
     * Lazy cache. findTrackById fills it when it is null or empty; applyRingtone only reads it and
     * never loads it.
     */
    public ArrayList<Track> tracks = new ArrayList<>();
    public boolean refreshOpenScreen = false;


    /**
     * If the cache is non-empty, this does only a linear scan and never reloads, even when the id
     * is absent. If it is null or empty, it loads from PlaylistStore, stores the result in tracks
     * and scans that. It returns the first match or null.
     */
    public Track findTrackById(long trackId, Context context) {

        if (tracks != null && tracks.size() > 0) {
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getId() == trackId) {
                    return tracks.get(i);
                }
            }
        } else {
            tracks = PlaylistStore.loadTracks(context);
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getId() == trackId) {
                    return tracks.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Always reloads from PlaylistStore and ignores the cache. Returns the first match, or null.
     */
    public Track findTrackFromLibrary(Context context, long id) {
        ArrayList<Track> ts = PlaylistStore.loadTracks(context);
        if (ts != null) {
            for (int i = 0; i < ts.size(); i++) {
                if (ts.get(i).getId() == id) {
                    return ts.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Reset to 0 only by setupInterstitial; a successful load or a close does not reset it.
     */
    int failedAdCount;

    public void setupInterstitial(final Context context, String unitId) {
        failedAdCount = 0;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloads after every close, so the next showAdIfLoaded has a chance to find an ad
                // ready.
                loadAd(context);

            }

            @Override
            public void onAdFailedToLoad(int i) {
                failedAdCount++;
                if (failedAdCount <= 1) {
                    loadAd(context);
                }
            }

        });
        loadAd(context);
    }

    /**
     * Sends a plain request with no options; interstitialAd must already be set by
     * setupInterstitial.
     */
    private void loadAd(Context context) {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        interstitialAd.loadAd(adRequest);
    }

    public int shownAdCount = 0;
    public boolean adPending = false;

    /**
     * setupInterstitial must have run first; unlike isAdLoaded, there is no null check here.
     * shownAdCount rises only when isLoaded() is true.
     */
    public void showAdIfLoaded() {
        if (interstitialAd.isLoaded()) {
            shownAdCount++;
            interstitialAd.show();
        }
    }

    /**
     * A null-safe check that returns false before setupInterstitial has run.
     */
    public boolean isAdLoaded() {
        if (interstitialAd != null) {
            return interstitialAd.isLoaded();
        }
        return false;
    }

    /**
     * Matches on path, not name. Every entry with that path is incremented. With no match, a new
     * entry with count 1 is appended. Stored paths must be non-null, because equals is called on
     * them.
     */
    public void countFolder(String name, String path) {
        boolean found = false;
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getPath().equals(path)) {
                folders.get(i).increment();
                found = true;
            }
        }
        if (!found) {
            folders.add(new CountedItem(name, path));
        }
    }

    /**
     * Sets all six per-tab change flags at once; nothing in this class clears them.
     */
    public void markLibraryChanged() {
        songsChanged = true;
        albumsChanged = true;
        artistsChanged = true;
        genresChanged = true;
        playlistsChanged = true;
        foldersChanged = true;
    }


    /**
     * Written by requestRingtone on every call; nothing in this class reads them back.
     */
    long pendingTrackId;
    Activity pendingActivity;

    /**
     * Records id and activity in the pending fields. Without the write-settings grant, it opens
     * the settings screen and applies nothing now. With the grant, or on a platform that needs
     * none, it applies at once.
     */
    public void requestRingtone(Activity activity, long id) {
        pendingTrackId = id;
        pendingActivity = activity;

        // Writing system settings needs a runtime grant on newer platforms
        if (MediaUtils.isMarshmallow()) {
            if (!Settings.System.canWrite(activity)) {
                // Opens the write-settings screen for this app's package. If no activity can
                // handle it, the exception is printed and nothing is applied.
                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writeSettingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                writeSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(writeSettingsIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();

                }
            } else {
                applyRingtone(activity, id);
            }
        } else {
            applyRingtone(activity, id);
        }
    }

    /**
     * Scans only the cached tracks and does not break, so the last matching index wins. For ids
     * [5, 7, 5] and id 5, pos ends at 2. With no match, or a null or empty cache, it does nothing.
     */
    public void applyRingtone(Activity activity, long id) {
        boolean hasTrack = false;
        int pos = 0;
        if (tracks != null) {
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getId() == id) {
                    pos = i;
                    hasTrack = true;
                }
            }
        }
        if (hasTrack) {
            AppState.setAsRingtone(activity, tracks.get(pos));

        }
    }

    /**
     * Public shared fields that no method of this class reads or writes.
     */
    public List<String> selectedPaths = new ArrayList<>();
    public int editKind = 0;

}
