/*
 * Collects actions shared by the screens. A delete first shows a confirm dialog; its yes button
 * removes each song's file, media store row and queue entry, flags the library for reload, then
 * tells the calling adapter to drop the row. A tag edit hands a TagWriteTask a listener that
 * rescans the files and closes the calling activity once writing succeeds. Other helpers build
 * share intents from song ids, pick the accent colour from the theme setting, format times and
 * counts, and open the equalizer or the rating dialog.
 */
package com.evbevia.etmusicplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.EqualizerPro.EqualizerActivity;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.adapter.AlbumAdapter;
import com.evbevia.etmusicplayer.adapter.PlayingQueueAdapter;
import com.evbevia.etmusicplayer.adapter.SearchAdapter;
import com.evbevia.etmusicplayer.adapter.SongAdapter;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.tagging.MediaScanner;
import com.evbevia.etmusicplayer.tagging.TagWriteTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Actions on songs shared by the screens: share, delete, playlists, tags, the equalizer, and the
 * formatting of times and counts.
 */
public class MediaUtils {

    /** Where a queue comes from; the lists here pass no particular source. */
    public enum PlaySource {
        NA
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean supportsDocumentUris() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Files on a removable card are written through the storage access framework. */
    public static boolean needsDocumentAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatTime(Context context, long seconds) {
        // 3725 seconds splits into 1 hour, 2 minutes and 5 seconds and shows as 1:02:05; 125
        // seconds shows as 2:05.
        long hours = seconds / 3600, minutes = seconds % 3600 / 60, secs = seconds % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, secs)
                : String.format("%d:%02d", minutes, secs);
    }

    public static String formatCount(Context context, int pluralsId, int count) {
        // count goes in twice: once to choose the plural form, and once to fill its placeholder.
        return context.getResources().getQuantityString(pluralsId, count, count);
    }

    public static String formatArtistAndCount(Context context, String first, String second) {
        return first + " | " + second;
    }

    public static int getAccentColor(Context context) {
        int[] accents = {R.color.accent_dark_0, R.color.accent_dark_1, R.color.accent_dark_2,
                R.color.accent_dark_3, R.color.accent_dark_4, R.color.accent_dark_5, R.color.accent_dark_6,
                R.color.accent_dark_7};
        int theme = AppSettings.getInstance(context).getThemeSetting();
        // Theme settings 0 to 7 map to the accent_dark colours in order. Any other value, negative
        // ones included, falls back to nicepink.
        return ContextCompat.getColor(context, theme >= 0 && theme < accents.length ? accents[theme] : R.color.nicepink);
    }

    private static Uri trackUri(long id) {
        // Songs are addressed by media store id: id 42 becomes the audio media uri with /42
        // appended.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    public static Intent getShareIntent(Context context, long id) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // The intent is returned without being started.
        intent.putExtra(Intent.EXTRA_STREAM, trackUri(id));
        return intent;
    }

    public static void shareTracks(Context context, List<Track> tracks) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Track track : tracks) {
            uris.add(trackUri(track.getId()));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        // All songs go as one multi-item send, shown through a chooser.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    public static void deleteTracks(Context context, String title, long[] ids) {
        // With no adapter and position -1, only the delete itself runs and no row is removed.
        deleteTracks(context, title, ids, null, -1);
    }

    /**
     * Asks first. On yes the songs leave the queue, the media store and the disk, the lists are
     * flagged for reload, and the adapter removes the row at position.
     */
    public static void deleteTracks(final Context context, String title, final long[] ids,
                                    final RecyclerView.Adapter adapter, final int position) {
        confirmDelete(context, title, new Runnable() {
            @Override
            public void run() {
                delete(context, ids);
                // Only these three adapter types drop a row; any other adapter, or null, is left
                // untouched.
                if (adapter instanceof SongAdapter) {
                    ((SongAdapter) adapter).removeSong(position);
                } else if (adapter instanceof PlayingQueueAdapter) {
                    ((PlayingQueueAdapter) adapter).removeFromQueue(position);
                } else if (adapter instanceof SearchAdapter) {
                    ((SearchAdapter) adapter).removeItem(position);
                }
            }
        });
    }

    public static void deleteAlbum(final Context context, String title, final long[] ids,
                                   final AlbumAdapter adapter, final int position) {
        confirmDelete(context, title, new Runnable() {
            @Override
            public void run() {
                delete(context, ids);
                // The adapter is used without a check here, so callers must pass one.
                adapter.removeAlbum(position);
            }
        });
    }

    /**
     * onYes runs only on the delete button; cancel or dismissing the dialog does nothing.
     */
    private static void confirmDelete(Context context, String title, final Runnable onYes) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.delete) + " " + title + "?")
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onYes.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void delete(Context context, long[] ids) {
        for (long id : ids) {
            // The path is read before the row is deleted, because afterwards the query would find
            // nothing.
            Cursor cursor = context.getContentResolver().query(trackUri(id), new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    new File(cursor.getString(0)).delete();
                }
                cursor.close();
            }
            context.getContentResolver().delete(trackUri(id), null, null);
            PlaybackController.removeTrack(id);
        }
        // The flags are set once, after the whole batch rather than per song.
        AppState.getInstance().markLibraryChanged();
        AppState.getInstance().refreshOpenScreen = true;
    }

    public static void removeFromPlaylist(Context context, long audioId, long playlistId) {
        // The match is on audio_id, not on position, so every entry of that song in the playlist
        // matches.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                "audio_id = ?", new String[]{String.valueOf(audioId)});
    }

    /** The system's equalizer panel for the playing session when chosen and present, else the app's own. */
    public static void openEqualizer(Activity activity) {
        // The app's own equalizer opens when the system one is not chosen, or when no app handles
        // the system intent.
        if (AppSettings.getInstance(activity).isSystemEqualizer()) {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, PlaybackController.getAudioSessionId());
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.getPackageName());
            intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            try {
                // The return keeps the app's own equalizer from opening as well.
                activity.startActivityForResult(intent, 0);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        activity.startActivity(new Intent(activity, EqualizerActivity.class));
    }

    /** Asks for a rating in the store; either answer keeps the question from coming back. */
    public static void showRateDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rate_question)
                .setPositiveButton(R.string.rate_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.getInstance(activity).setForceNext(true);
                        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                        try {
                            activity.startActivity(market);
                        } catch (ActivityNotFoundException e) {
                            // Without a store app to take the market uri, the store's web page
                            // opens instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }
                    }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.getInstance(activity).setForceNext(true);
                        // Later also closes the activity that showed the dialog.
                        activity.finish();
                    }
                })
                .show();
    }

    public static void updateSongTags(Context context, List<String> paths, String title, String album,
                                      String artist, String genre) {
        // All four text fields go to the task. The album and artist variants below differ only in
        // the two leading flags and in which fields they pass as null.
        writeTags(context, paths, new TagWriteTask(true, true, paths, new ArrayList(), title, album, artist, genre, null));
    }

    /** Only the album changes; each song keeps its own title and artist. */
    public static void updateAlbumTags(Context context, List<String> paths, String title, String album,
                                       String artist) {
        // Artist and genre go in as null, and the artist argument is not used.
        writeTags(context, paths, new TagWriteTask(true, false, paths, new ArrayList(), title, album, null, null, null));
    }

    /** Only the artist changes. */
    public static void updateArtistTags(Context context, List<String> paths, String title, String album,
                                        String artist) {
        // Genre goes in as null, and both leading flags are false.
        writeTags(context, paths, new TagWriteTask(false, false, paths, new ArrayList(), title, album, artist, null, null));
    }

    /** Once the tags are written the files are scanned again, and the screen that asked closes. */
    private static void writeTags(final Context context, final List<String> paths, TagWriteTask task) {
        task.setListener(new TagWriteTask.TagWriteListener() {
            @Override
            public void onTagsWritten() {
                // The same path list given to the task is rescanned, with no listener for per-file
                // results.
                MediaScanner.scanPaths(paths, null);
                // Only an activity that is not already finishing is closed; a context that is not
                // an activity just gets the rescan.
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    ((Activity) context).finish();
                }
            }

            @Override
            public void onProgress(int i) {
            }

            // A failed write neither rescans nor closes the screen.
            @Override
            public void onTagsFailed() {
            }
        }).execute();
    }
}
