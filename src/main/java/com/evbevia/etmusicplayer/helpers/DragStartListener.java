package com.evbevia.etmusicplayer.helpers;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when the user presses a row's drag handle, so the host can start the drag.
 */
public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
