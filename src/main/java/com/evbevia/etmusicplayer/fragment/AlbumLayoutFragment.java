/*
 * Shows every album from AlbumRepository in a RecyclerView with a touch scrollbar and an alphabet
 * indicator. The layout depends on screen orientation and the album-grid setting. onCreateView
 * wires the adapter, layout manager and scrollbar, then posts loadRunnable after a delay set by
 * AppState.albumsTab. LoadAlbumsTask fills the albums field off the main thread and gives it to
 * the adapter. reloadAlbums, setOrientation, refreshAlbums and loadAlbums reuse or replace that
 * same field. When the adapter does not exist yet, refreshAlbums restarts the app from the splash
 * screen.
 */
package com.evbevia.etmusicplayer.fragment;

import android.content.Intent;
import android.content.res.Configuration;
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
import com.evbevia.etmusicplayer.Activity.SplashActivity;
import com.evbevia.etmusicplayer.CustomUI.WrapContentGridLayoutManager;
import com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayer.adapter.AlbumAdapter;
import com.evbevia.etmusicplayer.loader.AlbumRepository;
import com.evbevia.etmusicplayer.model.Song;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;
import com.turingtechnologies.materialscrollbar.AlphabetIndicator;

import java.util.ArrayList;
import java.util.List;

public class AlbumLayoutFragment extends Fragment{

    AppState appState;

    public AlbumAdapter albumAdapter;
    private List<Song> albums;

    private RecyclerView albumRecycler;

    private AppSettings preferences;
    private boolean useGrid;

    public boolean loaded = false;

    public AlbumLayoutFragment() {
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, as applyLayoutManager takes it.
     */
    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Portrait gives a 3-column grid and landscape a 5-column grid. Any other value, such as
     * ORIENTATION_UNDEFINED, leaves the layout manager unset. The grid setting is read from
     * AppSettings on each call, not from useGrid.
     */
    private void applyLayoutManager(int orientation) {
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(AppSettings.getInstance(getActivity()).isAlbumGrid())
                albumRecycler.setLayoutManager(new WrapContentGridLayoutManager(
                        getActivity(), 5));
            else
                albumRecycler.setLayoutManager(new WrapContentLinearLayoutManager(
                        getActivity(), RecyclerView.VERTICAL, false));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(AppSettings.getInstance(getActivity()).isAlbumGrid())
                albumRecycler.setLayoutManager(new WrapContentGridLayoutManager(
                        getActivity(), 3));
            else
                albumRecycler.setLayoutManager(new WrapContentLinearLayoutManager(
                        getActivity(), RecyclerView.VERTICAL, false));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_m_album, container, false);

        appState = AppState.getInstance();
        albumAdapter = new AlbumAdapter(getActivity());
        albumRecycler = (RecyclerView) view.findViewById(R.id.fragment_malbum_recyclerview);
        albumRecycler.setAdapter(albumAdapter);

        // Uses the orientation in effect when the view is created; later changes go through
        // setOrientation.
        applyLayoutManager(getOrientation());

        AlphabetIndicator colorBuilder = new AlphabetIndicator(getActivity());

        TouchScrollBar touchScrollBar = (TouchScrollBar) view.findViewById(R.id.touchScrollBar);
        // The layout must contain a TouchScrollBar with this id, since the result is used without
        // a null check.
        touchScrollBar.setIndicator(colorBuilder, true);

        // The delay is albumsTab times 500 ms: 0 loads on the next message and 2 waits 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               loadRunnable.run();
            }
        }, AppState.getInstance().albumsTab*500);

        return view;
    }

    /**
     * Replaces the list with an empty one and does not reload. albumAdapter is null until
     * onCreateView has run, which decides the branch.
     */
    public void refreshAlbums() {
        albums = new ArrayList<>();
        if(albumAdapter!=null) {
            albumAdapter.setAlbums(albums);
        }else{
            // no adapter yet: restart the app from the splash screen
            AppState.getInstance().backgroundDrawable = null;
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the current task, so the splash screen
            // starts as its only activity. The current activity is then finished as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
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
     * Does nothing before the first load has set albums. Otherwise it clears each selection flag
     * at once and gives the list to the adapter 500 ms later on the main thread.
     */
    public void reloadAlbums() {
        if(albums!=null) {
            for (Song sg : albums)
                sg.setSelected(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        albumAdapter.setAlbums(albums);
                    }
                }, 500);
            }
    }

    /**
     * Starts the same load as loadRunnable, but at once and without the tab-based delay.
     */
    public void loadAlbums(){
        if(getActivity()!=null) {
            new LoadAlbumsTask().execute("");
        }
    }

    /**
     * Same choice as applyLayoutManager, but it skips everything while albumRecycler is null, that
     * is, before onCreateView.
     */
    public void setOrientation(int orientation) {
        if(albumRecycler !=null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (AppSettings.getInstance(getActivity()).isAlbumGrid())
                    albumRecycler.setLayoutManager(new WrapContentGridLayoutManager(getActivity(), 5));
                else
                    albumRecycler.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (AppSettings.getInstance(getActivity()).isAlbumGrid())
                    albumRecycler.setLayoutManager(new WrapContentGridLayoutManager(getActivity(), 3));
                else
                    albumRecycler.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            }

            // The list is handed back for any orientation value, even when no layout manager was
            // replaced.
            albumAdapter.setAlbums(albums);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if(getActivity()!=null) {
                new LoadAlbumsTask().execute("");
            }
        }
    };

    /**
     * Same flow as in AlbumFragment: the worker thread writes albums and onPostExecute gives it to
     * the adapter. Here the list is not filtered by artist.
     */
    private class LoadAlbumsTask extends AsyncTask<String, Integer, String> {

        protected String loadInBackground(String... params) {
            if(getActivity()!= null) {
                // Replaces the albums reference. Callers such as reloadAlbums see the new list
                // only after this runs.
                albums = AlbumRepository.loadAll(getActivity());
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
