/*
 * Shared base for the group tabs. onCreateView sets up the list with the adapter from
 * createAdapter and schedules the first reload. reload calls load on a background thread and
 * passes the result to show on the main thread, and clearSelection shows the last loaded list
 * again. items holds that list and stays null until the first load ends, which subclasses check
 * before using it.
 */
package com.evbevia.etmusicplayer.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.state.AppState;
import com.turingtechnologies.materialscrollbar.AlphabetIndicator;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.List;

/**
 * A library tab that lists groups of songs: it loads them in the background, after the start
 * delay of its tab position, like the other tabs.
 */
public abstract class GroupListFragment<T> extends Fragment {

    List<T> items;

    abstract RecyclerView.Adapter createAdapter();

    abstract List<T> load();

    abstract void show(List<T> items);

    abstract int tabPosition();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_m_list, container, false);
        RecyclerView list = view.findViewById(R.id.fragment_mlist_recyclerview);
        list.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        list.setAdapter(createAdapter());
        ((TouchScrollBar) view.findViewById(R.id.touchScrollBar)).setIndicator(new AlphabetIndicator(getActivity()), true);
        // Tab position 0 loads at once and position 2 after 1000 ms, so the tabs' first loads are
        // spread out in tab order.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        }, tabPosition() * 500);
        return view;
    }

    /** Loads the groups again. */
    void reload() {
        // A fragment without an activity skips the load, since load and the adapters work through
        // getActivity().
        if (getActivity() == null) {
            return;
        }
        new AsyncTask<Void, Void, List<T>>() {
            @Override
            protected List<T> doInBackground(Void... voids) {
                return load();
            }

            @Override
            protected void onPostExecute(List<T> loaded) {
                // Runs on the main thread, so items changes only there; each reload replaces it
                // with a new list rather than editing the old one.
                items = loaded;
                show(items);
            }
        }.execute();
    }

    /** Shows the loaded groups again, none of them selected. */
    void clearSelection() {
        if (items != null) {
            show(items);
        }
    }

    AppState appState() {
        return AppState.getInstance();
    }
}
