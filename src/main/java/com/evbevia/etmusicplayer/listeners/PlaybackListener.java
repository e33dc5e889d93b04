package com.evbevia.etmusicplayer.listeners;

/**
 * Receives the playback broadcasts that MusicBaseActivity passes on.
 */
public interface PlaybackListener {
    void onMetaChanged();

    void onRefreshed();
}
