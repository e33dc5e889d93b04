/*
 * Shows folders in the shared group list, each row with its name and a detail made of its path and
 * song count. A tap starts FolderDetailActivity with the folder path as an extra. In selection
 * mode, FolderDetailActivity.songsIn supplies the folder's songs for the same path.
 */
package com.evbevia.etmusicplayer.adapter;

import android.app.Activity;
import android.content.Intent;

import com.evbevia.etmusicplayer.Activity.FolderDetailActivity;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.model.CountedItem;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.MediaUtils;

import java.util.List;

/**
 * The folders tab; a tap opens the folder's songs.
 */
public class FolderAdapter extends GroupAdapter<CountedItem> {

    public FolderAdapter(Activity activity) {
        super(activity);
    }

    public void setFolders(List<CountedItem> folders) {
        setItems(folders);
    }

    @Override
    String name(CountedItem folder) {
        return folder.getName();
    }

    @Override
    String detail(CountedItem folder) {
        // The path stands where an artist name goes in formatArtistAndCount, so a folder of 12
        // songs pairs its path with the Nsongs plural for 12.
        return MediaUtils.formatArtistAndCount(activity, folder.getPath(),
                MediaUtils.formatCount(activity, R.plurals.Nsongs, folder.getCount()));
    }

    @Override
    void open(CountedItem folder) {
        activity.startActivity(new Intent(activity, FolderDetailActivity.class)
                .putExtra(FolderDetailActivity.EXTRA_PATH, folder.getPath()));
    }

    @Override
    boolean isSelected(CountedItem folder) {
        return folder.isSelected();
    }

    @Override
    void setSelected(CountedItem folder, boolean selected) {
        folder.setSelected(selected);
    }

    @Override
    List<Track> songsOf(CountedItem folder) {
        return FolderDetailActivity.songsIn(activity, folder.getPath());
    }
}
