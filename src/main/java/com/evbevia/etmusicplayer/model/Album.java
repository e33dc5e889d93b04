package com.evbevia.etmusicplayer.model;

/**
 * Row of an artist, genre or playlist; for an artist, songCount holds its album count and year its
 * track count. id, year and songCount stay -1 with the no-arg constructor. The constructor takes
 * songCount before year, which is the reverse of field order.
 */
public class Album {

    private long id = -1;
    private String name = "";
    private int year = -1;
    private int songCount = -1;

    private boolean selected = false;

    public boolean marked = false;

    public Album() {
    }

    public Album(long id, String name, int songCount, int year) {
        this.id = id;
        this.name = name;
        this.year = year;
        this.songCount = songCount;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getSongCount() {
        return songCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getYear() {
        return year;
    }

}
