/*
 * Shows genres in the shared group list, each with its name and the Nsongs plural of its song
 * count. A tap starts GenresDetailActivity with the genre's id and name as extras. In selection
 * mode, GenreLoader supplies the genre's songs by id.
 */
package com.evbevia.etmusicplayer.adapter;

import android.app.Activity;
import android.content.Intent;

import com.evbevia.etmusicplayer.Activity.GenresDetailActivity;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.loader.GenreLoader;
import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.MediaUtils;

import java.util.List;

/**
 * The genres tab; a tap opens the genre's songs.
 */
public class GenreAdapter extends GroupAdapter<Album> {

    public GenreAdapter(Activity activity) {
        super(activity);
    }

    public void setGenres(List<Album> genres) {
        setItems(genres);
    }

    @Override
    String name(Album genre) {
        return genre.getName();
    }

    @Override
    String detail(Album genre) {
        return MediaUtils.formatCount(activity, R.plurals.Nsongs, genre.getSongCount());
    }

    @Override
    void open(Album genre) {
        // The detail screen gets both id and name through the Intent, so nothing is stored in
        // AppState, unlike the artist tab.
        activity.startActivity(new Intent(activity, GenresDetailActivity.class)
                .putExtra(GenresDetailActivity.EXTRA_ID, genre.getId())
                .putExtra(GenresDetailActivity.EXTRA_NAME, genre.getName()));
    }

    @Override
    boolean isSelected(Album genre) {
        return genre.isSelected();
    }

    @Override
    void setSelected(Album genre, boolean selected) {
        genre.setSelected(selected);
    }

    @Override
    List<Track> songsOf(Album genre) {
        // Called once for each selected genre when the selection's songs are gathered.
        return GenreLoader.getSongsForGenre(activity, genre.getId());
    }
}
