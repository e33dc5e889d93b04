package com.evbevia.etmusicplayer.fragment;

import androidx.fragment.app.j;
import androidx.fragment.app.n;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends n {

    /**
     * Kept in step with titles: addFragment appends to both lists, so index i gives the i-th page
     * and its title. Pages appear in the order they were added.
     */
    private final List<androidx.fragment.app.d> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(j fm) {
        super(fm);
    }

    @Override
    public androidx.fragment.app.d a(int position) {
        return fragments.get(position);
    }

    public void addFragment(androidx.fragment.app.d fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public CharSequence c(int position) {
        return titles.get(position);
    }
}
