/*
 * Reads every artist from the MediaStore artists table in the settings' artist sort order. Each
 * row becomes an Album whose third and fourth constructor arguments carry the album and track
 * counts.
 */
package com.evbevia.etmusicplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Artists as Album rows: getSongCount() holds the number of albums and getYear() the number of
 * songs.
 */
public class ArtistLoader {

    public static List<Album> loadArtists(Context context) {
        List<Album> artists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "artist", "number_of_albums", "number_of_tracks"}, null, null,
                AppSettings.getInstance(context).getArtistSortOrder());
        // A null cursor, when the query cannot run, gives an empty list.
        if (cursor == null) {
            return artists;
        }
        while (cursor.moveToNext()) {
            // Columns are read by their position in the projection: 0 id, 1 name, 2
            // number_of_albums, 3 number_of_tracks.
            artists.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
        }
        cursor.close();
        return artists;
    }
}
