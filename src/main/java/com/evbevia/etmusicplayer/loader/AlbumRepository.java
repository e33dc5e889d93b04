package com.evbevia.etmusicplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evbevia.etmusicplayer.model.Song;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Albums as Song rows: getTitle() holds the album name, getArtist() its artist and
 * getSongCount() its number of songs.
 */
public class AlbumRepository {

    /** Every album, in the album sort order of the settings. */
    public static List<Song> loadAll(Context context) {
        return query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
    }

    static List<Song> query(Context context, Uri uri) {
        List<Song> albums = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{"_id", "album", "artist", "artist_id", "numsongs"}, null, null,
                AppSettings.getInstance(context).getAlbumSortOrder());
        if (cursor == null) {
            return albums;
        }
        while (cursor.moveToNext()) {
            albums.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getLong(3), cursor.getInt(4), -1));
        }
        cursor.close();
        return albums;
    }
}
