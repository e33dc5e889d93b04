package com.evbevia.etmusicplayer.model;

/**
 * Song row with an artist name and a numeric artist id. Numbers default to -1 and strings to empty
 * until the full constructor runs. getArtist returns the name, not the id.
 */
public class Song {

    private long id = -1;
    private String title = "";
    private String artist2 = "";
    private long artist = -1;
    private int duration = -1;
    private int trackNumber = -1;

    public boolean marked = false;

    private boolean selected = false;

    public Song() {
    }

    public Song(long id, String title, String artistName, long artist, int duration, int trackNumber) {
        this.id = id;
        this.title = title;
        this.artist2 = artistName;
        this.artist = artist;
        this.duration = duration;
        this.trackNumber = trackNumber;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getArtist() {
        return artist2;
    }

    public long getId() {
        return id;
    }

    public int getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }
}
