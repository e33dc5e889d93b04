/*
 * Reads the media store's genres sorted by name and turns each into an Album row. The song count
 * in each row is the size of the genre's full song list, loaded through PlaylistStore.query, so
 * building the list costs one extra query per genre.
 */
package com.evbevia.etmusicplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Genres as Album rows (getSongCount() holds the number of songs), and their songs.
 */
public class GenreLoader {

    public static List<Album> loadGenres(Context context) {
        List<Album> genres = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "name"}, null, null, "name");
        if (cursor == null) {
            return genres;
        }
        while (cursor.moveToNext()) {
            // A genre with no songs still gets a row, with a count of 0.
            genres.add(new Album(cursor.getLong(0), cursor.getString(1),
                    getSongsForGenre(context, cursor.getLong(0)).size(), -1));
        }
        cursor.close();
        return genres;
    }

    public static ArrayList<Track> getSongsForGenre(Context context, long genreId) {
        // Member rows carry the song id as audio_id, which is why MEMBER_COLUMNS is used here;
        // songs come back sorted by title_key.
        return PlaylistStore.query(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                PlaylistStore.MEMBER_COLUMNS, null, null, "title_key");
    }
}
