package com.evbevia.etmusicplayer.data;

/**
 * One library section shown as a tab: its title and its digit in the stored tab order.
 */
public class SectionEntry {
    public String title;
    public int section;

    public SectionEntry(String title, int section) {
        this.title = title;
        this.section = section;
    }
}
