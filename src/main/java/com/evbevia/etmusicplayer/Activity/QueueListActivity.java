/*
 * Base for screens whose song list the user can reorder by dragging. A subclass supplies the
 * title, the songs and whether a swipe removes a row. The list is reloaded into
 * PlayingQueueAdapter on every resume. A drag starts when the adapter calls onStartDrag through
 * DragStartListener. While a drag is under way, the dragging flag tells subclasses not to rebuild
 * rows.
 */
package com.evbevia.etmusicplayer.Activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.adapter.PlayingQueueAdapter;
import com.evbevia.etmusicplayer.helpers.DragStartListener;
import com.evbevia.etmusicplayer.helpers.ItemTouchCallback;
import com.evbevia.etmusicplayer.model.Track;

import java.util.List;

/**
 * A list of songs in an order the user can change by dragging: the playing queue, or a playlist.
 * PlayingQueueAdapter does what a move, removal or tap means for its host.
 */
public abstract class QueueListActivity extends MusicBaseActivity implements DragStartListener {

    /**
     * Package-visible so subclasses can refill or refresh it, as PlayingQueueActivity does.
     */
    PlayingQueueAdapter adapter;
    private ItemTouchHelper touchHelper;
    /** While the user drags a row, the rows are not rebuilt under it. */
    boolean dragging;

    abstract String title();

    abstract List<Track> loadSongs();

    /**
     * Read only once, in onCreate, when the touch callback is built. Changing the answer later has
     * no effect.
     */
    abstract boolean swipeRemoves();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue_list);
        Toolbar toolbar = findViewById(R.id.queue_list_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title());
        RecyclerView list = findViewById(R.id.queue_list_recyclerview);
        list.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // This activity is both the context and the DragStartListener, so the adapter's drag
        // handles reach onStartDrag below.
        adapter = new PlayingQueueAdapter(this, this);
        list.setAdapter(adapter);
        // The anonymous subclass only tracks drag state; all other behaviour comes from
        // ItemTouchCallback.
        touchHelper = new ItemTouchHelper(new ItemTouchCallback(adapter, swipeRemoves()) {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // True only while the state is ACTION_STATE_DRAG. A swipe, or the idle state on
                // release, clears it.
                dragging = actionState == ItemTouchHelper.ACTION_STATE_DRAG;
            }
        });
        touchHelper.attachToRecyclerView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so changes made on other screens show up.
        adapter.setSongs(loadSongs());
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter when a row's handle is touched.
        touchHelper.startDrag(viewHolder);
    }
}
