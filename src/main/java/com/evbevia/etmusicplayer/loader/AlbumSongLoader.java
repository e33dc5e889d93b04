package com.evbevia.etmusicplayer.loader;

import android.content.Context;
import android.provider.MediaStore;

import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.util.ArrayList;

/**
 * The songs of one album, in the album song order of the settings.
 */
public class AlbumSongLoader {

    public static ArrayList<Track> getSongsForAlbum(Context context, long albumId) {
        return PlaylistStore.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PlaylistStore.COLUMNS, "album_id = ?",
                new String[]{String.valueOf(albumId)}, AppSettings.getInstance(context).getAlbumSongSortOrder());
    }
}
