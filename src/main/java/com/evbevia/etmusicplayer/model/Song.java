package com.evbevia.etmusicplayer.model;

/**
 * Album row: the album's title, its artist's name and id, and its song count. Numbers default to
 * -1 and strings to empty until the full constructor runs. getArtist returns the name, not the id.
 */
public class Song {

    private long id = -1;
    private String title = "";
    private String artistName = "";
    private long artistId = -1;
    private int songCount = -1;
    private int trackNumber = -1;

    public boolean marked = false;

    private boolean selected = false;

    public Song() {
    }

    public Song(long id, String title, String artistName, long artistId, int songCount, int trackNumber) {
        this.id = id;
        this.title = title;
        this.artistName = artistName;
        this.artistId = artistId;
        this.songCount = songCount;
        this.trackNumber = trackNumber;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getArtist() {
        return artistName;
    }

    public long getId() {
        return id;
    }

    public int getSongCount() {
        return songCount;
    }

    public String getTitle() {
        return title;
    }
}
