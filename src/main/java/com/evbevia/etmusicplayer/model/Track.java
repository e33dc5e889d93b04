/*
 * Holds one track's ids, tag text, duration, track number and optional folder and file location.
 * Callers fill it through a constructor and read it through getters; selected and marked are the
 * only flags that change per list item. AppState uses getFilePath and getTitle when it writes a
 * ringtone row, and it matches tracks by getId.
 */
package com.evbevia.etmusicplayer.model;

/**
 * Track row. Numbers default to -1 and strings to empty. folderName, folderPath and filePath stay
 * null unless the eleven-argument constructor or setFilePath sets them.
 */
public class Track {

    public boolean marked = false;
    private long id = -1;
    private long albumId = -1;
    private long artistId = -1;
    private String title = "";
    private String artist = "";
    private String albumName = "";
    /**
     * Kept in milliseconds; callers only see it through getDurationSeconds.
     */
    private int durationMs = -1;
    private int trackNumber = -1;
    private String folderName;
    private String folderPath;
    private String filePath;

    private boolean selected = false;

    public Track() {
    }

    /**
     * Leaves folderName, folderPath and filePath null.
     */
    public Track(long id, long albumId, long artistId, String title, String artistName, String albumName, int duration, int trackNumber) {
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artist = artistName;
        this.albumName = albumName;
        // The duration argument is stored as milliseconds, because getDurationSeconds divides it
        // by 1000.
        this.durationMs = duration;
        this.trackNumber = trackNumber;
    }

    /**
     * The same as the eight-argument constructor, plus the three location fields, which may still
     * be passed as null.
     */
    public Track(long id, long albumId, long artistId, String title, String artistName, String albumName, int duration, int trackNumber, String folderName, String folderPath, String filePath) {
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artist = artistName;
        this.albumName = albumName;
        this.durationMs = duration;
        this.trackNumber = trackNumber;
        this.folderName = folderName;
        this.folderPath = folderPath;
        this.filePath = filePath;
    }

    /**
     * The only setter for a location field; folderName and folderPath can be set only at
     * construction.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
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

    public String getAlbumName() {
        return albumName;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Integer division truncates toward zero. For example, 61999 ms gives 61, and the unset
     * default of -1 gives 0 rather than a negative value.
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

    public String getFolderName() { return this.folderName; }

    public String getFolderPath() { return this.folderPath; }

    public String getFilePath() { return this.filePath; }

}
