/*
 * Folders tab: loads the folder list held in AppState, counting it from every track when it is
 * still empty, then sorts it by the folder sort setting and hands it to a FolderAdapter. load runs
 * on a background thread from GroupListFragment.reload, and show runs on the main thread with its
 * result. refreshFolders clears every loaded folder's selected flag and redraws the list.
 */
package com.evbevia.etmusicplayer.fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.adapter.FolderAdapter;
import com.evbevia.etmusicplayer.loader.PlaylistStore;
import com.evbevia.etmusicplayer.model.CountedItem;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The folders tab: AppState.folders, which the songs tab fills while it loads, in the folder
 * sort order (1 A to Z, 2 Z to A, 3 by number of songs).
 */
public class FolderFragment extends GroupListFragment<CountedItem> {

    public FolderAdapter folderAdapter;

    @Override
    RecyclerView.Adapter createAdapter() {
        folderAdapter = new FolderAdapter(getActivity());
        return folderAdapter;
    }

    @Override
    List<CountedItem> load() {
        // A copy is sorted, so the shared AppState list keeps its own order.
        List<CountedItem> folders = new ArrayList<>(appState().folders);
        if (folders.isEmpty()) {
            // The songs tab has not loaded yet: count the folders here.
            for (Track track : PlaylistStore.loadTracks(getActivity())) {
                // Each track's folder name and path go to countFolder once, and the list is then
                // read back from AppState.
                appState().countFolder(track.getFolderName(), track.getFolderPath());
            }
            folders.addAll(appState().folders);
        }
        sort(folders, AppSettings.getInstance(getActivity()).getFolderSortOrder());
        return folders;
    }

    /**
     * Collections.sort is stable. Order 2 is name Z to A; 3 is most songs first, so counts 12 and
     * 5 put 12 first and equal counts keep their incoming order. Any other value, 1 or 0 included,
     * is name A to Z.
     */
    static void sort(List<CountedItem> folders, int order) {
        Comparator<CountedItem> byName = new Comparator<CountedItem>() {
            @Override
            public int compare(CountedItem a, CountedItem b) {
                // Case is ignored, so "rock" and "Rock" compare equal and keep their incoming
                // order.
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        if (order == 2) {
            Collections.sort(folders, Collections.reverseOrder(byName));
        } else if (order == 3) {
            Collections.sort(folders, new Comparator<CountedItem>() {
                @Override
                public int compare(CountedItem a, CountedItem b) {
                    return b.getCount() - a.getCount();
                }
            });
        } else {
            Collections.sort(folders, byName);
        }
    }

    @Override
    void show(List<CountedItem> folders) {
        folderAdapter.setFolders(folders);
    }

    @Override
    int tabPosition() {
        return appState().foldersTab;
    }

    public void reloadFolders() {
        reload();
    }

    /** Leaves selection mode: every folder unselected. */
    public void refreshFolders() {
        if (items != null) {
            // These are the same objects the adapter holds, so clearing the flags here clears them
            // in the adapter before the redraw.
            for (CountedItem folder : items) {
                folder.setSelected(false);
            }
        }
        clearSelection();
    }
}
