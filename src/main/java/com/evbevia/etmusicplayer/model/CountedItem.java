package com.evbevia.etmusicplayer.model;

/**
 * A folder and its song count, keyed by path. count starts at 1 because an item is made on its
 * first occurrence, and increment adds one each time.
 */
public class CountedItem {
    public boolean marked = false;
    private boolean selected = false;
    private String name;
    private int count = 1;
    private String path;

    public CountedItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        this.count += 1;
    }


}
