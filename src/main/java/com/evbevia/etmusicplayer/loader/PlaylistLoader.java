package com.evbevia.etmusicplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's playlists as Album rows (getSongCount() holds the number of songs), their songs in
 * playlist order, and the songs of the automatic "recently added" playlist.
 */
public class PlaylistLoader {

    public static List<Album> loadPlaylists(Context context) {
        List<Album> playlists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "name"}, null, null, "name");
        if (cursor == null) {
            return playlists;
        }
        while (cursor.moveToNext()) {
            playlists.add(new Album(cursor.getLong(0), cursor.getString(1),
                    getSongsForPlaylist(context, cursor.getLong(0)).size(), -1));
        }
        cursor.close();
        return playlists;
    }

    public static ArrayList<Track> getSongsForPlaylist(Context context, long playlistId) {
        return PlaylistStore.query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                PlaylistStore.MEMBER_COLUMNS, null, null, "play_order");
    }

    /** Songs added after the cutoff of the settings, newest first. */
    public static ArrayList<Track> getRecentlyAdded(Context context) {
        long cutoff = AppSettings.getInstance(context).getLastAddedCutoff() / 1000;
        return PlaylistStore.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PlaylistStore.COLUMNS, "date_added > ?",
                new String[]{String.valueOf(cutoff)}, "date_added DESC");
    }
}
