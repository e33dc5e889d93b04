package com.evbevia.etmusicplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.io.File;
import java.util.ArrayList;

/**
 * Songs from the media store, as Track rows. What each Track field holds:
 * getPath() the album name, getDateAdded() the artist id, getAlbum() the folder name,
 * getAlbumArt() the folder path and getGenre() the file path.
 */
public class PlaylistStore {

    static final String[] COLUMNS = {"_id", "album_id", "artist_id", "title", "artist", "album",
            "duration", "track", "_data"};
    /** The member rows of a playlist or genre carry the song's id as audio_id. */
    static final String[] MEMBER_COLUMNS = {"audio_id", "album_id", "artist_id", "title", "artist", "album",
            "duration", "track", "_data"};

    /** Every song, in the song sort order of the settings. */
    public static ArrayList<Track> loadTracks(Context context) {
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS, null, null,
                AppSettings.getInstance(context).getSongSortOrder());
    }

    static ArrayList<Track> query(Context context, Uri uri, String[] columns, String selection, String[] args,
                                  String sortOrder) {
        ArrayList<Track> tracks = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, columns, selection, args, sortOrder);
        if (cursor == null) {
            return tracks;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(8);
            File folder = new File(path).getParentFile();
            tracks.add(new Track(cursor.getLong(0), cursor.getLong(1),
                    cursor.getLong(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
                    cursor.getInt(6), cursor.getInt(7), folder.getName(), folder.getPath(), path));
        }
        cursor.close();
        return tracks;
    }
}
