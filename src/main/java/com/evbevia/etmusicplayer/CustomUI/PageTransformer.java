package com.evbevia.etmusicplayer.CustomUI;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Tab pages fade and shrink a little as they slide out.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.min(1f, Math.abs(position));
        page.setAlpha(1f - distance / 2);
        page.setScaleX(1f - distance / 10);
        page.setScaleY(1f - distance / 10);
    }
}
