package com.evbevia.etmusicplayer.ui;

import androidx.fragment.app.d;
import androidx.fragment.app.j;
import androidx.fragment.app.n;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over two parallel lists. Fragments and titles share an index, so add entries only
 * through addFragment. A position out of range throws IndexOutOfBoundsException from the list.
 */
public class FragmentTabAdapter extends n {
    private final List<d> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public FragmentTabAdapter(j fm) {
        super(fm);
    }

    @Override
    public d a(int position) {
        return fragments.get(position);
    }

    public void addFragment(d fragment, String title) {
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
