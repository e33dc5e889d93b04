/*
 * Connects ItemTouchHelper to an ItemTouchHelperAdapter. Drag moves pass both adapter positions to
 * onItemMove, and swipes pass the row's position to onItemDismiss. A row whose holder is an
 * ItemTouchHelperViewHolder hears when it is picked up and let go. onMoveFinished is called each
 * time the helper clears a row.
 */
package com.evbevia.etmusicplayer.helpers;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets ItemTouchHelper drive an ItemTouchHelperAdapter: rows move up and down by drag from their
 * handle and, where allowed, leave the list by a swipe.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;
    private final boolean swipe;

    public ItemTouchCallback(ItemTouchHelperAdapter adapter, boolean swipe) {
        this.adapter = adapter;
        this.swipe = swipe;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press drag off, a drag starts only when the host calls startDrag on the
        // helper, such as from a DragStartListener for a handle.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Up and down are always allowed. When swipe is false, 0 as the swipe flags turns swiping
        // off.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                swipe ? ItemTouchHelper.START | ItemTouchHelper.END : 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder with the idle state, so only the start of a drag or
        // swipe reaches onItemSelected.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
        adapter.onMoveFinished();
    }
}
