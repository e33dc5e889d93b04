/*
 * Lists artists, held as Album objects, in a RecyclerView. It uses a 2-column grid or a list
 * depending on the artist-grid setting, and has an alphabet scrollbar. onCreateView posts
 * loadRunnable after AppState.artistsTab times 500 ms, and LoadArtistsTask then replaces the
 * artists field from ArtistLoader and gives it to the adapter. Selection is stored as a flag on
 * each Album. countSelected, getSelectedArtists, getSelectedSongs and getSelectedSongIds read
 * those flags, and the last two expand the selected artists into their tracks through
 * ArtistSongLoader.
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
import com.evbevia.etmusicplayer.CustomUI.WrapContentGridLayoutManager;
import com.evbevia.etmusicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayer.adapter.ArtistAdapter;
import com.evbevia.etmusicplayer.loader.ArtistLoader;
import com.evbevia.etmusicplayer.loader.ArtistSongLoader;
import com.evbevia.etmusicplayer.model.Album;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;
import com.turingtechnologies.materialscrollbar.AlphabetIndicator;

import java.util.ArrayList;
import java.util.List;

public class ArtistFragment extends Fragment {
    public ArtistAdapter artistAdapter;
    private RecyclerView artistRecycler;

    private AppSettings preferences;
    private boolean useGrid;
    public boolean checkedMode = false;

    /**
     * Starts as an empty list, so the selection methods and clearSelection work before the first
     * load. Each load replaces the reference.
     */
    List<Album> artists = new ArrayList<>();

    public ArtistFragment() {}

    /**
     * A grid has 2 columns; a list is vertical and not reversed.
     */
    private void setupLayoutManager() {
        if (useGrid) {
            artistRecycler.setLayoutManager(new WrapContentGridLayoutManager(getActivity(), 2));
        } else {
            artistRecycler.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_m_artist, container, false);

        artistAdapter = new ArtistAdapter(getActivity());
        artistRecycler = (RecyclerView) view.findViewById(R.id.fragment_martist_recyclerview);

        setupLayoutManager();

        artistRecycler.setAdapter(artistAdapter);

        AlphabetIndicator colorBuilder = new AlphabetIndicator(getActivity());

        TouchScrollBar touchScrollBar = (TouchScrollBar) view.findViewById(R.id.touchScrollBar);
        touchScrollBar.setIndicator(colorBuilder, true);

        // The delay is artistsTab times 500 ms. For example, 1 waits 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRunnable.run();
            }
        }, AppState.getInstance().artistsTab*500);

        return view;
    }

    /**
     * clear() empties the current list object in place, which is the same object the adapter was
     * last given. A new load then starts only if the fragment is attached.
     */
    public void refreshArtists() {
        artists.clear();
        artistAdapter.setArtists(artists);
        if(getActivity()!=null) {
            new LoadArtistsTask().execute("");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = AppSettings.getInstance(getActivity());
        useGrid = preferences.isArtistGrid();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Swaps in a new empty list without loading. The old list object is left unchanged.
     */
    public void resetArtists(){
        artists = new ArrayList<>();
        artistAdapter.setArtists(artists);
    }

    /**
     * Clears the flags at once and gives the list to the adapter 500 ms later on the main thread.
     */
    public void clearSelection() {
        for (Album sg : artists)
            sg.setSelected(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                artistAdapter.setArtists(artists);
            }
        }, 500);
    }

    /**
     * Counts items whose flag is set; for example, 5 artists with 2 selected give 2.
     */
    public int countSelected() {
        int count = 0;
        for (Album album : artists) {
            if (album.isSelected())
                count++;
        }

        return count;
    }

    public List<Album> getSelectedArtists() {
        List<Album> selected = new ArrayList<>();
        for (Album album : artists) {
            if (album.isSelected())
                selected.add(album);
        }

        return selected;
    }

    /**
     * Calls ArtistSongLoader once for each selected artist, on the calling thread. Tracks are
     * added in artist order and then in loader order, with no removal of duplicates here.
     */
    public ArrayList<Track> getSelectedSongs() {
        ArrayList<Track> selectedSongs = new ArrayList<>();

        List<Album> albums = getSelectedArtists();
        for (Album album : albums) {
            List<Track> songs = ArtistSongLoader.getSongsForArtist(getActivity(), album.getId());
            for (Track song : songs)
                selectedSongs.add(song);
        }
        return selectedSongs;
    }

    /**
     * Returns a zero-length array when nothing is selected. Otherwise the ids follow the same
     * order as getSelectedSongs, so 2 tracks give an array of length 2.
     */
    public long[] getSelectedSongIds() {
        List<Track> songs = getSelectedSongs();
        if (songs.size() == 0)
            return new long[]{};

        long[] ids = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).getId();
        }

        return ids;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
         // A detached fragment has no activity, so no task is started.
         if(getActivity()!=null){
             new ArtistFragment.LoadArtistsTask().execute("");
         }
        }
    };

    private class LoadArtistsTask extends AsyncTask<String, Integer, String> {

        protected String loadInBackground(String... params) {
            if(getActivity()!=null) {
                // Replaces the artists reference on the worker thread. onPostExecute then gives
                // that list to the adapter on the main thread.
                artists = ArtistLoader.loadArtists(getActivity());
            }
            return "Executed";
        }

        protected void publishArtists(String result) {
            artistAdapter.setArtists(artists);
        }
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            publishArtists(result);
        }
    }
}
