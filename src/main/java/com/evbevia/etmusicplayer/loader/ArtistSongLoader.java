package com.evbevia.etmusicplayer.loader;

import android.content.Context;
import android.provider.MediaStore;

import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.util.ArrayList;

/**
 * The songs of one artist, in the artist song order of the settings.
 */
public class ArtistSongLoader {

    public static ArrayList<Track> getSongsForArtist(Context context, long artistId) {
        return PlaylistStore.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PlaylistStore.COLUMNS, "artist_id = ?",
                new String[]{String.valueOf(artistId)}, AppSettings.getInstance(context).getArtistSongSortOrder());
    }
}
