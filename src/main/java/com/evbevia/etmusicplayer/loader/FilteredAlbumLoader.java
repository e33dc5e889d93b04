/*
 * Lists one artist's albums by handing the media store's per-artist album uri to
 * AlbumRepository.query and returning its rows unchanged.
 */
package com.evbevia.etmusicplayer.loader;

import android.content.Context;
import android.provider.MediaStore;

import com.evbevia.etmusicplayer.model.Song;

import java.util.List;

/**
 * The albums of one artist, as AlbumRepository's rows.
 */
public class FilteredAlbumLoader {

    public static List<Song> loadFilteredAlbums(Context context, long artistId) {
        return AlbumRepository.query(context, MediaStore.Audio.Artists.Albums.getContentUri("external", artistId));
    }
}
