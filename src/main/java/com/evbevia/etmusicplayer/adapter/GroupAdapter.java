/*
 * Base RecyclerView adapter for lists of song groups. Subclasses say how to name, describe, open
 * and select an item and how to load its songs; this class binds rows, handles taps and long
 * presses, and gathers the selection. Selection lives on the items themselves through isSelected
 * and setSelected, while the shared AppState.selectionMode flag decides whether a tap opens or
 * toggles. A long press turns that flag on. getSelectedSongs and getSelectedSongIds then walk the
 * items in list order and collect each selected group's songs.
 */
package com.evbevia.etmusicplayer.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.Activity.MusicBaseActivity;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.state.AppState;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of named groups of songs (artists, genres, folders, playlists): a tap opens the group, a
 * long press enters selection mode, where taps select, as in the song and album lists.
 */
public abstract class GroupAdapter<T> extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder>
        implements INameableAdapter {

    protected final Activity activity;
    protected final AppState appState = AppState.getInstance();
    private final List<T> items = new ArrayList<>();

    GroupAdapter(Activity activity) {
        this.activity = activity;
    }

    abstract String name(T item);

    abstract String detail(T item);

    abstract void open(T item);

    abstract boolean isSelected(T item);

    abstract void setSelected(T item, boolean selected);

    abstract List<Track> songsOf(T item);

    /** The list's own items are kept, so a selection made here shows in the list given. */
    void setItems(List<T> list) {
        // The old size is read before clearing, so the removal notice covers exactly the rows that
        // were shown. A null list leaves the adapter empty, with an insert notice for zero rows.
        int old = items.size();
        items.clear();
        notifyItemRangeRemoved(0, old);
        if (list != null) {
            items.addAll(list);
        }
        notifyItemRangeInserted(0, items.size());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_group, parent, false));
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder holder, int position) {
        // The listeners capture this item and holder, so each rebind replaces them with ones for
        // the row's new item.
        final T item = items.get(position);
        holder.name.setText(name(item));
        holder.detail.setText(detail(item));
        showSelected(holder, item);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The flag is global in AppState, so after one long press, taps in every
                // GroupAdapter toggle instead of open.
                appState.selectionMode = true;
                toggle(holder, item);
                return true;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appState.selectionMode) {
                    toggle(holder, item);
                } else {
                    // Handler() binds to the looper of the thread running onClick, the main
                    // thread, so open(item) runs there about 50 ms after the click returns.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            open(item);
                        }
                    }, 50);
                }
            }
        });
    }

    private void toggle(GroupViewHolder holder, T item) {
        // Flips the item's own flag and repaints only this row. If the host is a
        // MusicBaseActivity, it is then told through onPlaybackUpdate; other activities get no
        // call.
        setSelected(item, !isSelected(item));
        showSelected(holder, item);
        if (activity instanceof MusicBaseActivity) {
            ((MusicBaseActivity) activity).onPlaybackUpdate();
        }
    }

    private void showSelected(GroupViewHolder holder, T item) {
        // A colour of 0 is fully transparent, so an unselected row shows whatever lies behind it.
        holder.itemView.setBackgroundColor(isSelected(item) ? ContextCompat.getColor(activity, R.color.multiselected) : 0);
    }

    /**
     * Counts by asking isSelected of every item, so a subclass that always answers false, such as
     * the playlist adapter, always gives 0.
     */
    public int getSelectedCount() {
        int count = 0;
        for (T item : items) {
            if (isSelected(item)) {
                count++;
            }
        }
        return count;
    }

    /** The songs of every selected group, in list order. */
    public ArrayList<Track> getSelectedSongs() {
        ArrayList<Track> songs = new ArrayList<>();
        for (T item : items) {
            if (isSelected(item)) {
                // Songs are not deduplicated: a song in two selected groups appears twice, once
                // per group. Each songsOf call runs on the calling thread.
                songs.addAll(songsOf(item));
            }
        }
        return songs;
    }

    /** Never null: no selection gives an empty array. */
    public long[] getSelectedSongIds() {
        List<Track> songs = getSelectedSongs();
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }

    @Override
    public Character getCharacterForElement(int element) {
        // Positions at or past the end, and null or empty names, give '#'. Otherwise the first
        // character is used as stored, so "abba" gives 'a', not 'A'.
        String name = element < items.size() ? name(items.get(element)) : null;
        return name == null || name.isEmpty() ? '#' : name.charAt(0);
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView detail;

        GroupViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.group_name);
            detail = view.findViewById(R.id.group_detail);
        }
    }
}
