/*
 * Lists every track from PlaylistStore in a vertical RecyclerView with an alphabet scrollbar.
 * onCreateView posts loadRunnable after AppState.songsTab times 500 ms. LoadSongsTask loads the
 * tracks off the main thread, stores the same list in AppState.tracks and rebuilds
 * AppState.folders through countFolder, then gives the list to the adapter. refreshSongs clears
 * selection and redraws, and reloadSongs runs a new load.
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
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayer.adapter.SongAdapter;
import com.evbevia.etmusicplayer.loader.PlaylistStore;
import com.evbevia.etmusicplayer.state.AppState;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;
import com.turingtechnologies.materialscrollbar.AlphabetIndicator;

import java.util.ArrayList;

public class SongFragment extends Fragment {
    public SongAdapter songAdapter;
    private RecyclerView recyclerView;
    /**
     * Starts empty. After a load it holds the same list object as appState.tracks.
     */
    private ArrayList<Track> songs = new ArrayList<>();

    private AppState appState;

    public SongFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_m_song, container, false);

        appState = AppState.getInstance();

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_msong_recyclerView);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        songAdapter = new SongAdapter(getActivity());
        recyclerView.setAdapter(songAdapter);

        AlphabetIndicator colorBuilder = new AlphabetIndicator(getActivity());

        TouchScrollBar touchScrollBar = (TouchScrollBar) view.findViewById(R.id.touchScrollBar);
        touchScrollBar.setIndicator(colorBuilder, true);

        // The delay is songsTab times 500 ms. For example, 2 waits 1000 ms before loading.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRunnable.run();
            }
        }, AppState.getInstance().songsTab*500);


        return view;
    }

    /**
     * Clears each selection flag at once, then gives the list to the adapter 500 ms later on the
     * main thread.
     */
    public void refreshSongs() {
        if(songs==null){
            return;
        }
        for (Track sg : songs)
            sg.setSelected(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                songAdapter.setSongs(songs);
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Unlike loadRunnable it does not check getActivity first. loadInBackground still checks, so a
     * detached fragment keeps its old list and only republishes it.
     */
    public void reloadSongs() {
        new LoadSongsTask().execute("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if(getActivity()!=null){
                new LoadSongsTask().execute("");
            }
        }
    };



    private class LoadSongsTask extends AsyncTask<String, Integer, String> {

        protected String loadInBackground(String... params) {
            if(getActivity()!=null) {
                songs = PlaylistStore.loadTracks(getActivity());
                // Shares the list itself with AppState, so flag changes made here are visible
                // through appState.tracks.
                appState.tracks = songs;
                // Cleared first, so folders holds only entries recorded from this load.
                appState.folders.clear();

                // One countFolder call per track, with its folder name and path. An empty list
                // leaves folders as just cleared.
                for (int i = 0; i < songs.size(); i++) {
                    appState.countFolder(songs.get(i).getFolderName(),songs.get(i).getFolderPath());
                }

            }
            return "Executed";
        }

        protected void publishSongs(String result) {
            // The adapter is null until onCreateView has run, so a load that ends before then
            // updates only the fields.
            if(songAdapter!=null) {
                songAdapter.setSongs(songs);
            }
        }
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            publishSongs(result);
        }
    }
}
