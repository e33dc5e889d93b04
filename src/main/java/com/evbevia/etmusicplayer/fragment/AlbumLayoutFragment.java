package com.evbevia.etmusicplayer.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayer.R;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;
import java.util.List;

public class AlbumLayoutFragment extends androidx.fragment.app.Fragment{

    com.evbevia.etmusicplayer.state.AppState appState;

    public com.evbevia.etmusicplayer.adapter.AlbumAdapter albumAdapter;
    private List<com.evbevia.etmusicplayer.model.Song> albums;

    private RecyclerView albumRecycler;

    private com.evbevia.etmusicplayer.util.AppSettings preferences;
    private boolean useGrid;

    public boolean loaded = false;

    public AlbumLayoutFragment() {
    }

    /**
     * Android defines orientation 1 as portrait and 2 as landscape, and applyLayoutManager takes
     * the value directly as its columns argument.
     */
    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Portrait (1) gives a 3-column grid and landscape (2) a 5-column grid. Any other value, such
     * as 0, leaves the layout manager unset. The grid setting is read from AppSettings on each
     * call, not from useGrid.
     */
    private void applyLayoutManager(int columns) {
        if(columns == 2) {
            if(com.evbevia.etmusicplayer.util.AppSettings.getInstance(getActivity()).isAlbumGrid())
                albumRecycler.setLayoutManager(new com.evbevia.etmusicplayer.CustomUI.WrapContentGridLayoutManager(
                        getActivity(), 5));
            else
                albumRecycler.setLayoutManager(new com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager(
                        getActivity(), 1, false));
        } else if (columns == 1) {
            if(com.evbevia.etmusicplayer.util.AppSettings.getInstance(getActivity()).isAlbumGrid())
                albumRecycler.setLayoutManager(new com.evbevia.etmusicplayer.CustomUI.WrapContentGridLayoutManager(
                        getActivity(), 3));
            else
                albumRecycler.setLayoutManager(new com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager(
                        getActivity(), 1, false));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_m_album, container, false);

        appState = com.evbevia.etmusicplayer.state.AppState.getInstance();
        albumAdapter = new com.evbevia.etmusicplayer.adapter.AlbumAdapter(getActivity());
        albumRecycler = (RecyclerView) view.findViewById(R.id.fragment_malbum_recyclerview);
        albumRecycler.setAdapter(albumAdapter);

        applyLayoutManager(getOrientation());

        com.turingtechnologies.materialscrollbar.AlphabetIndicator colorBuilder = new com.turingtechnologies.materialscrollbar.AlphabetIndicator(getActivity());

        TouchScrollBar touchScrollBar = (TouchScrollBar) view.findViewById(R.id.touchScrollBar);
        touchScrollBar.setIndicator(colorBuilder, true);

        // The delay is albumsTab times 500 ms: 0 loads on the next message and 2 waits 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               loadRunnable.run();
            }
        }, com.evbevia.etmusicplayer.state.AppState.getInstance().albumsTab*500);

        return view;
    }

    public void refreshAlbums() {
        // Replaced rather than cleared, so the adapter shows an empty list until a load finishes.
        albums = new ArrayList<>();
        if(albumAdapter!=null) {
            albumAdapter.setAlbums(albums);
        }else{
            // no adapter yet: restart the app from the splash screen
            com.evbevia.etmusicplayer.state.AppState.getInstance().backgroundDrawable = null;
            Intent intent = new Intent(getActivity(), com.evbevia.etmusicplayer.Activity.SplashActivity.class);
            // CLEAR_TASK with NEW_TASK removes the existing task, so the splash screen starts as
            // the only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = com.evbevia.etmusicplayer.util.AppSettings.getInstance(getActivity());
        useGrid = preferences.isAlbumGrid();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void reloadAlbums() {
        // albums is null until a load task has assigned it, and in that case nothing is posted.
        if(albums!=null) {
            for (com.evbevia.etmusicplayer.model.Song sg : albums)
                sg.setSelected(false);

                // The adapter only sees the cleared flags 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        albumAdapter.setAlbums(albums);
                    }
                }, 500);
            }
    }

    /**
     * Starts a load right away, without the startup delay used in a(...).
     */
    public void loadAlbums(){
        if(getActivity()!=null) {
            new LoadAlbumsTask().execute("");
        }
    }

    /**
     * Same column rules as applyLayoutManager. Does nothing until albumRecycler has been set.
     */
    public void setColumns(int columns) {
        if(albumRecycler !=null) {
            if (columns == 2) {
                if (com.evbevia.etmusicplayer.util.AppSettings.getInstance(getActivity()).isAlbumGrid())
                    albumRecycler.setLayoutManager(new com.evbevia.etmusicplayer.CustomUI.WrapContentGridLayoutManager(getActivity(), 5));
                else
                    albumRecycler.setLayoutManager(new com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager(getActivity(), 1, false));
            } else if (columns == 1) {
                if (com.evbevia.etmusicplayer.util.AppSettings.getInstance(getActivity()).isAlbumGrid())
                    albumRecycler.setLayoutManager(new com.evbevia.etmusicplayer.CustomUI.WrapContentGridLayoutManager(getActivity(), 3));
                else
                    albumRecycler.setLayoutManager(new com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager(getActivity(), 1, false));
            }

            // The list is handed back for any columns value, even when no layout manager was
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

    private class LoadAlbumsTask extends AsyncTask<String, Integer, String> {

        protected String loadInBackground(String... params) {
            if(getActivity()!= null) {
                // Unlike AlbumFragment, this loads every album with no AppState album filter.
                albums = com.evbevia.etmusicplayer.loader.AlbumRepository.loadAll(getActivity());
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
