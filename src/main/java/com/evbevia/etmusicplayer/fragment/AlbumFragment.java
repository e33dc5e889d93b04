/*
 * Shows the albums of the artist whose id is held in AppState.selectedArtistId, in a RecyclerView.
 * onCreate reads the album-grid setting. onCreateView then builds the adapter and recycler, picks
 * a 3-column grid or a vertical list, and posts loadRunnable. That starts LoadAlbumsTask, which
 * fills the albums field off the main thread and gives it to the adapter on the main thread.
 * refreshAlbums and reloadAlbums later hand the adapter an empty list or the last loaded list.
 */
package com.evbevia.etmusicplayer.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;

import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.CustomUI.WrapContentGridLayoutManager;
import com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayer.adapter.AlbumAdapter;
import com.evbevia.etmusicplayer.loader.FilteredAlbumLoader;
import com.evbevia.etmusicplayer.model.Song;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class AlbumFragment extends Fragment{
    AppState appState;

    public AlbumAdapter albumAdapter;
    private List<Song> albums;

    private RecyclerView albumRecycler;

    private AppSettings preferences;
    /**
     * Set once in onCreate, which runs before onCreateView, so setupLayoutManager sees the setting
     * as it was when the fragment was created.
     */
    private boolean useGrid;

    public boolean loaded = false;

    public AlbumFragment() {
    }

    /**
     * A grid has 3 columns; a list is vertical and not reversed.
     */
    private void setupLayoutManager() {
        if (useGrid) {
            albumRecycler.setLayoutManager(new WrapContentGridLayoutManager(getActivity(), 3));
        } else {
            albumRecycler.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_m_album, container, false);

        appState = AppState.getInstance();
        albumAdapter = new AlbumAdapter(getActivity());
        albumRecycler = (RecyclerView) view.findViewById(R.id.fragment_malbum_recyclerview);
        albumRecycler.setAdapter(albumAdapter);

        setupLayoutManager();

        // A zero delay still posts to the message queue, so the load starts after onCreateView has
        // returned the view, not inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRunnable.run();
            }
        }, 0);

        return view;
    }

    /**
     * Shows an empty list without starting a new load; the earlier list is dropped from the albums
     * field.
     */
    public void refreshAlbums() {
            albums = new ArrayList<>();
            albumAdapter.setAlbums(albums);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = AppSettings.getInstance(getActivity());
        useGrid = preferences.isAlbumGrid();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Clears each album's selection flag in place and hands the same list back so the adapter
     * redraws without the selection.
     */
    public void reloadAlbums() {
        for (Song sg : albums)
            sg.setSelected(false);

        albumAdapter.setAlbums(albums);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // A detached fragment has no activity to load with, so no task is started.
            if(getActivity()!=null) {
                new LoadAlbumsTask().execute("");
            }
        }
    };

    /**
     * doInBackground runs loadInBackground on a worker thread, which writes the albums field;
     * onPostExecute then runs publishAlbums on the main thread. The "Executed" string is passed
     * along but not read.
     */
    private class LoadAlbumsTask extends AsyncTask<String, Integer, String> {

        protected String loadInBackground(String... params) {
            if(getActivity()!= null) {
                // The artist id is read when the task runs, so the filter uses whatever artist is
                // selected at that moment.
                albums = FilteredAlbumLoader.loadFilteredAlbums(getActivity(),AppState.getInstance().selectedArtistId);
            }
            return "Executed";
        }

        protected void publishAlbums(String result) {
            albumAdapter.setAlbums(albums);
        }
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            publishAlbums(result);
        }
    }
}
