/*
 * Shows artists in the shared group list, each row with the artist name and a detail that joins an
 * album count and a song count. A tap stores the artist's id and name in AppState and opens the
 * artist screen. In selection mode, ArtistSongLoader supplies the artist's songs by id.
 */
package com.evbevia.etmusicplayer.adapter;

import android.app.Activity;

import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.loader.ArtistSongLoader;
import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.MediaUtils;

import java.util.List;

/**
 * The artists tab: each row with its numbers of albums and songs; a tap opens the artist.
 */
public class ArtistAdapter extends GroupAdapter<Album> {

    public ArtistAdapter(Activity activity) {
        super(activity);
    }

    public void setArtists(List<Album> artists) {
        setItems(artists);
    }

    @Override
    String name(Album artist) {
        return artist.getName();
    }

    @Override
    String detail(Album artist) {
        // Album rows from ArtistLoader carry the album count in getSongCount() and the song count
        // in getYear(). So an artist with 3 albums and 40 songs pairs the Nalbums plural for 3
        // with the Nsongs plural for 40.
        return MediaUtils.formatArtistAndCount(activity,
                MediaUtils.formatCount(activity, R.plurals.Nalbums, artist.getSongCount()),
                MediaUtils.formatCount(activity, R.plurals.Nsongs, artist.getYear()));
    }

    @Override
    void open(Album artist) {
        // Both values are set before openArtistDetail is called, so they are in place when it
        // runs.
        appState.selectedArtistId = artist.getId();
        appState.selectedArtistName = artist.getName();
        AppHelper.openArtistDetail(activity);
    }

    @Override
    boolean isSelected(Album artist) {
        return artist.isSelected();
    }

    @Override
    void setSelected(Album artist, boolean selected) {
        artist.setSelected(selected);
    }

    @Override
    List<Track> songsOf(Album artist) {
        return ArtistSongLoader.getSongsForArtist(activity, artist.getId());
    }
}
