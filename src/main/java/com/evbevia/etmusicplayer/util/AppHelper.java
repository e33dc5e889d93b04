/*
 * Static helpers that decode images at a reduced size, open the now-playing, artist and album
 * screens, and keep a list of playlist entries. Both image decoders read the image bounds first,
 * pick a sample size from the requested size, then decode again. Playlist entries live in a
 * private preferences store named KEY_PLAYLIST_ADDED, which the add, remove and get methods all
 * reach by that same name. The now-playing screen is chosen from AppSettings on each call.
 */
package com.evbevia.etmusicplayer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evbevia.etmusicplayer.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayer.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayer.Activity.NowPlayingActivityClassicalStyle;
import com.evbevia.etmusicplayer.Activity.NowPlayingSquareImageStyle;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.model.StringPair;
import com.evbevia.etmusicplayer.state.AppState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class AppHelper {

    /**
     * Converts a bitmap to another pixel config by drawing it at the origin onto a new bitmap of
     * the same width and height, leaving the source as it was.
     */
    public static Bitmap copyBitmap(Bitmap bitmap, Bitmap.Config config) {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), config);
        Canvas c = new Canvas(newBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        c.drawBitmap(bitmap, 0, 0, paint);
        return newBitmap;
    }
    /**
     * Decodes a stream at a reduced size in two passes over the same bytes, and returns null if
     * the stream cannot be rewound after the first pass. reqSize times scalefactor is the target
     * edge length, and an image whose edges both fit within it decodes at full size.
     */
    public static Bitmap decodeSampledStream(InputStream fs, float scalefactor, int reqSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The config stays set for the second pass, so the bitmap comes back as 16-bit RGB_565
        // with no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // The stream is marked, and reset after this pass, so the second pass reads it from the
        // start again.
        if (!fs.markSupported()) {
            // From here on the wrapper is read, not the caller's stream, so both passes share its
            // buffer.
            fs = new BufferedInputStream(fs);
        }
        // A read limit of Integer.MAX_VALUE keeps the mark valid however many bytes the bounds
        // pass reads.
        fs.mark(Integer.MAX_VALUE);
        // In bounds-only mode this returns no bitmap and only fills outWidth and outHeight.
        BitmapFactory.decodeStream(fs, null, options);
        try {
            fs.reset();
        } catch (IOException e) {
            return null;
        }

        int actualSize = (int) (reqSize * scalefactor);
        int inSampleSize = 1;
        if (options.outHeight > actualSize || options.outWidth > actualSize) {
            final int heightRatio = Math.round((float) options.outHeight / (float) actualSize);
            final int widthRatio = Math.round((float) options.outWidth / (float) actualSize);
            // The smaller rounded ratio is used, so neither edge drops far below the target.
            // Example: reqSize 300 and scalefactor 2 give 600, and a 2400x1800 image gives
            // heightRatio 3 and widthRatio 4, so inSampleSize is 3, for about 800x600.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        // Bounds mode must be switched off, or the second call would again return no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        return BitmapFactory.decodeStream(fs, null, options);
    }

    /**
     * Uses the same sampling as decodeSampledStream, but reads from a path. Returns null when the
     * file is missing, cannot be decoded, or runs out of memory while decoding.
     */
    public static Bitmap decodeSampledFile(String fileName, float scalefactor, int reqSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;

        // This bounds-only pass reads just the header, so it stays cheap even for very large
        // images.
        BitmapFactory.decodeFile(fileName, options);

        // This decides the size
        // of image. 2 means 1/2 the
        // size of original image
        // 4 means 1/4th and so on

        int actualSize = (int) (reqSize * scalefactor);
        int inSampleSize = 1;
        if (options.outHeight > actualSize || options.outWidth > actualSize) {
            final int heightRatio = Math.round((float) options.outHeight / (float) actualSize);
            final int widthRatio = Math.round((float) options.outWidth / (float) actualSize);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        Bitmap bitmap = null;
        File photoFile = new File(fileName);
        if (photoFile.exists()) {
            try {
                bitmap = BitmapFactory.decodeFile(fileName, options);
                if (bitmap != null) {
                    // The decoded bitmap is replaced by an RGB_565 copy, so callers get 16-bit
                    // pixels whatever the file's format.
                    bitmap = copyBitmap(bitmap, Bitmap.Config.RGB_565);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Builds one pair per key, in the map's own key iteration order, with no sorting.
     */
    private static ArrayList<StringPair> toPlaylistEntries(Map<String, String> map) {
        ArrayList<StringPair> result = new ArrayList<>();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            StringPair entry = new StringPair();
            entry.first = key;
            entry.second = map.get(key);
            result.add(entry);
        }
        return result;
    }

    /**
     * With getNewStyle 1, a classical style of 0 opens the classical screen and any other value
     * opens the square-image one. Any other getNewStyle opens the classical screen in a new task,
     * clearing the activities above it. With the stored defaults (1 and 0), the classical screen
     * opens without flags.
     */
    public static void openNowPlaying(Activity activity) {
        Intent intent;

        if (AppSettings.getInstance(activity).getNewStyle() == 1) {
            if (AppSettings.getInstance(activity).getClassicalNowPlayingStyle() == 0) {
                intent = new Intent(activity, NowPlayingActivityClassicalStyle.class);
            } else {
                intent = new Intent(activity, NowPlayingSquareImageStyle.class);
            }
        } else {
            intent = new Intent(activity, NowPlayingActivityClassicalStyle.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
        // This must come after startActivity so the slide animation applies to that transition.
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
    }

    public static void openArtistDetail(Context context) {
        // Sets the shared AppState flag on every call; this is separate from the equalizer value
        // persisted in AppSettings.
        AppState.getInstance().equalizerEnabled = true;
        context.startActivity(new Intent(context, ArtistDetailActivity.class));
    }

    /**
     * Stores newEntry.second under newEntry.first, so a key already present is overwritten, not
     * duplicated. Exceptions are only printed.
     */
    public static void addPlaylistEntry(Context context, StringPair newEntry) {
        try {
            // The map is read before the write, so the size check below counts the entries as they
            // were before this call.
            Map<String, String> entries = loadPlaylistMap(context);
            // add new entry
            SharedPreferences.Editor editor = context.getSharedPreferences("KEY_PLAYLIST_ADDED", Context.MODE_PRIVATE).edit();
            editor.putString(newEntry.first, newEntry.second);
            editor.apply();
            // if there are too many entries, remove the first stored key
            final int PREFERENCE_LIMIT = 2000;
            // Example: with 2000 stored keys, adding another removes whichever key came first in
            // the earlier map's order. That can be the key just written, if it was already stored.
            if (entries.size() >= PREFERENCE_LIMIT) {
                removePlaylistEntry(context, entries.keySet().toArray()[0].toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removePlaylistEntry(Context context, String key) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("KEY_PLAYLIST_ADDED", Context.MODE_PRIVATE).edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does a linear search on each pair's second value and returns false for an empty list. A null
     * second reached before a match throws NullPointerException.
     */
    public static boolean containsEntryValue(ArrayList<StringPair> entries, String targetValue) {
        for (StringPair e : entries) {
            if (e.second.equals(targetValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * start AlbumDetailActivity
     */
    public static void openAlbumDetail(Context context) {
        context.startActivity(new Intent(context, AlbumDetailActivity.class));
    }

    /**
     * Builds a fresh list from the store on each call, so changes to the returned list are not
     * saved.
     */
    public static ArrayList<StringPair> getPlaylistEntries(Context context) {
        Map<String, String> pairs = loadPlaylistMap(context);
        return toPlaylistEntries(pairs);
    }

    /**
     * The raw Map type lets the result be assigned to Map<String, String> with no cast. A stored
     * non-String value then fails with ClassCastException only when it is read as a String.
     */
    private static Map loadPlaylistMap(Context context) {
        return context.getSharedPreferences("KEY_PLAYLIST_ADDED", Context.MODE_PRIVATE).getAll();
    }
}
