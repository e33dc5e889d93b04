package com.evbevia.etmusicplayer.Activity;

import android.content.ComponentName;
import android.os.IBinder;

import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.loader.PlaylistStore;
import com.evbevia.etmusicplayer.model.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The playing queue. The playing row shows the visualizer; a tap jumps there, a drag moves a
 * song, and a swipe or the menu's remove takes it out of the queue.
 */
public class PlayingQueueActivity extends QueueListActivity {

    @Override
    String title() {
        return getString(R.string.queue);
    }

    @Override
    List<Track> loadSongs() {
        Map<Long, Track> library = new HashMap<>();
        for (Track track : PlaylistStore.loadTracks(this)) {
            library.put(track.getId(), track);
        }
        List<Track> queue = new ArrayList<>();
        for (long id : PlaybackController.getQueueIds()) {
            if (library.containsKey(id)) {
                queue.add(library.get(id));
            }
        }
        return queue;
    }

    @Override
    boolean swipeRemoves() {
        return true;
    }

    /** The queue is the service's: shown once the service is there. */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        adapter.setSongs(loadSongs());
    }

    /** A new track or play state moves the visualizer; the moves of a drag are shown already. */
    @Override
    protected void onRefresh() {
        if (!dragging) {
            adapter.refreshAll();
        }
    }
}
