/*
 * Lets the user reorder the six library sections that make up the home screen's tabs. The stored
 * tab order is an int whose decimal digits are section numbers from 1 to 6. It is split into the
 * sections list, shown as draggable rows, and packed back into an int and saved after every move.
 * Rows move only by drag, starting from a row's reorder handle, and they are never removed.
 */
package com.evbevia.etmusicplayer.Activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.helpers.ItemTouchCallback;
import com.evbevia.etmusicplayer.helpers.ItemTouchHelperAdapter;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "Edit start screen": the six library sections in the stored tab order. Dragging one saves the
 * new order, which the home screen's tabs follow.
 */
public class EditTabViewActivity extends AppCompatActivity {

    /**
     * Indexed by section number minus one, so section 1 is songs and section 6 is folder. The
     * order of this array must match the numbering that the stored tab order uses.
     */
    private static final int[] NAMES = {R.string.songs, R.string.albums, R.string.artists, R.string.playlist,
            R.string.genres, R.string.folder};

    /**
     * Section numbers in display order. The adapter reads this list and save() writes it back as
     * the stored order.
     */
    private final List<Integer> sections = new ArrayList<>();
    private ItemTouchHelper touchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tab_view);
        findViewById(R.id.btnGoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each decimal digit becomes one section. For example, a stored 213456 gives [2, 1, 3, 4,
        // 5, 6], which shows albums first and then songs.
        for (char digit : String.valueOf(AppSettings.getInstance(this).getTabOrder()).toCharArray()) {
            sections.add(digit - '0');
        }
        RecyclerView list = findViewById(R.id.edit_tab_recyclerview);
        list.setLayoutManager(new LinearLayoutManager(this));
        SectionAdapter adapter = new SectionAdapter();
        list.setAdapter(adapter);
        // Passes false where QueueListActivity passes swipeRemoves(), and onItemDismiss below does
        // nothing, so a row can only be dragged.
        touchHelper = new ItemTouchHelper(new ItemTouchCallback(adapter, false));
        touchHelper.attachToRecyclerView(list);
    }

    /**
     * Packs the list back into digits, most significant first. For example, [2, 1, 3, 4, 5, 6]
     * gives 0→2→21→213→2134→21345→213456.
     */
    private void save() {
        int order = 0;
        for (int section : sections) {
            order = order * 10 + section;
        }
        AppSettings.getInstance(this).setTabOrder(order);
    }

    private class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_edit_tab, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            // A digit outside 1 to 6, such as 0 or 7, shows "?" instead of indexing outside NAMES.
            int section = sections.get(position);
            ((TextView) holder.itemView.findViewById(R.id.section_name)).setText(
                    section >= 1 && section <= NAMES.length ? getString(NAMES[section - 1]) : "?");
            // Touching the handle starts the drag at once, without waiting for a long press on the
            // row.
            holder.itemView.findViewById(R.id.reorder).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(holder);
                    }
                    // Returning false leaves the touch unconsumed, so other handlers still see it.
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Each reported move swaps the two rows and saves at once. The stored order therefore
            // follows every step of a drag, not only the drop.
            Collections.swap(sections, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            save();
            return true;
        }

        /**
         * Left empty because rows are never removed.
         */
        @Override
        public void onItemDismiss(int position) {
        }

        @Override
        public void onMoveFinished() {
        }
    }
}
