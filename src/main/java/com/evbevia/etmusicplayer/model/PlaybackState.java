/*
 * Mutable snapshot of playback: whether audio is playing, the position, the file path and the
 * queue index. Here -1 and the empty string mark unset values, and dirty is a public flag with no
 * logic in this class.
 */
package com.evbevia.etmusicplayer.model;

public class PlaybackState {

    private boolean playing = false;
    private long position = -1;
    private String path = "";
    private int index = -1;

    public boolean dirty = false;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPlaying(boolean isPlaying) {
        this.playing = isPlaying;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getPosition() {
        return position;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }
}
