/*
 * An AppCompatSeekBar with only the constructor that layout inflation uses, so that the equalizer
 * layout can declare it.
 */
package com.evbevia.etmusicplayer.EqualizerPro;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * The equalizer screen's strength slider.
 */
public class SizableSeekBar extends AppCompatSeekBar {

    public SizableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
