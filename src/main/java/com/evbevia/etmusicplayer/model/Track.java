package com.evbevia.etmusicplayer.model;

/**
 * Track row. Numbers default to -1 and strings to empty. album, albumArt and genre stay null
 * unless the eleven-argument constructor or setGenre sets them.
 */
public class Track {

    public boolean marked = false;
    private long id = -1;
    private long albumId = -1;
    private long dateAdded = -1;
    private String title = "";
    private String artist = "";
    private String path = "";
    /**
     * Held in milliseconds; the constructors' duration argument is stored here unchanged.
     */
    private int durationMs = -1;
    private int trackNumber = -1;
    private String album;
    private String albumArt;
    private String genre;

    private boolean selected = false;

    public Track() {
    }

    /**
     * Leaves album, albumArt and genre null.
     */
    public Track(long id, long albumId, long dateAdded, String title, String artistName, String path, int duration, int trackNumber) {
        this.id = id;
        this.albumId = albumId;
        this.dateAdded = dateAdded;
        this.title = title;
        this.artist = artistName;
        this.path = path;
        this.durationMs = duration;
        this.trackNumber = trackNumber;
    }

    public Track(long id, long albumId, long dateAdded, String title, String artistName, String path, int duration, int trackNumber, String albumName, String albumArt, String genre) {
        this.id = id;
        this.albumId = albumId;
        this.dateAdded = dateAdded;
        this.title = title;
        this.artist = artistName;
        this.path = path;
        this.durationMs = duration;
        this.trackNumber = trackNumber;
        this.album = albumName;
        this.albumArt = albumArt;
        this.genre = genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getPath() {
        return path;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Integer division truncates: 2999 ms gives 2, and the -1 default gives 0.
     */
    public int getDurationSeconds() {
        return durationMs / 1000;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getAlbum() { return this.album; }

    public String getAlbumArt() { return this.albumArt; }

    public String getGenre() { return this.genre; }

}
