/*
 * Shows and drives the playback service's equalizer, bass boost and virtualizer from one screen.
 * onCreate takes the three effect objects from MusicService's static fields. It then builds a
 * slider for each equalizer band, a preset spinner and two strength sliders. Each slider writes to
 * its effect only when the user drags it, so progress set from code never writes back. Picking a
 * preset applies it and moves the band sliders to its levels. The switch saves the enabled state
 * and applies it to all three effects at once.
 */
package com.evbevia.etmusicplayer.EqualizerPro;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.evbevia.etmusicplayer.MusicService;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The app's equalizer on the playing session: a preset, a slider per band, bass boost and
 * virtualizer strength, and a switch that turns them all on or off.
 */
public class EqualizerActivity extends AppCompatActivity {

    Spinner spinner;
    View eqContainer;
    SizableSeekBar baseBoostSeekbar;
    SizableSeekBar virtualizerSeekbar;

    /**
     * Kept from ButterKnife.bind in onCreate so that onDestroy can unbind it.
     */
    private Unbinder unbinder;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    /**
     * One bar per band, added in band order, so a list position is also the band number; the
     * preset handler reaches the bars through this list.
     */
    private final List<SeekBar> bandBars = new ArrayList<>();
    /**
     * The spinner position that is already applied, so that a selection event for it, such as the
     * one the spinner reports for its first selection, changes nothing.
     */
    private int shownPreset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        unbinder = ButterKnife.bind(this);
        findViewById(R.id.btnGoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The playback service holds the effects, so that they stay in force after this screen.
        equalizer = MusicService.equalizer;
        bassBoost = MusicService.bassBoost;
        virtualizer = MusicService.virtualizer;

        SwitchCompat enabled = findViewById(R.id.eqSwitch);
        // The saved state is shown before the listener is attached, so that showing it does not
        // save or apply it a second time.
        enabled.setChecked(AppSettings.getInstance(this).isEqualizerEnabled());
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The setting is saved as well as applied, because the service reads it in
                // onCreate to enable or disable the effects when it starts again.
                AppSettings.getInstance(EqualizerActivity.this).setEqualizerEnabled(checked);
                MusicService.setEffectsEnabled(checked);
            }
        });

        setupBands();
        setupPresets();
        // The slider starts at the effect's present strength, which is on the same 0 to 1000 scale
        // that setupStrength gives the bar.
        setupStrength(baseBoostSeekbar, bassBoost.getRoundedStrength(), new Strength() {
            @Override
            public void set(short strength) {
                bassBoost.setStrength(strength);
            }
        });
        setupStrength(virtualizerSeekbar, virtualizer.getRoundedStrength(), new Strength() {
            @Override
            public void set(short strength) {
                virtualizer.setStrength(strength);
            }
        });
    }

    private void setupBands() {
        // Band levels are in millibels. The bar runs from 0 to max - min, and min is added back
        // when a level is written. For example, a range of -1500 to 1500 gives a 3000-step bar,
        // and a level of 0 shows as progress 1500.
        final short min = equalizer.getBandLevelRange()[0];
        short max = equalizer.getBandLevelRange()[1];
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            TextView label = new TextView(this);
            // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
            label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
            SeekBar bar = new SeekBar(this);
            bar.setMax(max - min);
            bar.setProgress(equalizer.getBandLevel(band) - min);
            // A final copy of the loop counter, so that the listener keeps the band it was made
            // for.
            final short thisBand = band;
            bar.setOnSeekBarChangeListener(new SeekBarListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags write the level, so the setProgress calls in the preset
                    // handler come through with fromUser false and are not written back.
                    if (fromUser) {
                        equalizer.setBandLevel(thisBand, (short) (progress + min));
                    }
                }
            });
            ((LinearLayout) eqContainer).addView(label);
            ((LinearLayout) eqContainer).addView(bar);
            bandBars.add(bar);
        }
    }

    private void setupPresets() {
        List<String> presets = new ArrayList<>();
        for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
            presets.add(equalizer.getPresetName(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, presets);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A preset changed by hand (-1) shows the first; only a preset the user picks is applied.
        shownPreset = Math.max(0, equalizer.getCurrentPreset());
        spinner.setSelection(shownPreset);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == shownPreset) {
                    return;
                }
                shownPreset = position;
                // usePreset changes every band level, so each bar is moved to its band's new
                // level; the bars' listeners ignore these changes because they are not from the
                // user.
                equalizer.usePreset((short) position);
                short min = equalizer.getBandLevelRange()[0];
                for (short band = 0; band < bandBars.size(); band++) {
                    bandBars.get(band).setProgress(equalizer.getBandLevel(band) - min);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Lets one setupStrength serve both effects, with each instance calling its own effect's
     * setStrength.
     */
    private interface Strength {
        void set(short strength);
    }

    /** Strengths run from 0 to 1000. */
    private void setupStrength(SeekBar bar, int current, final Strength strength) {
        bar.setMax(1000);
        bar.setProgress(current);
        bar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress never goes above 1000, so the cast to short keeps the value.
                    strength.set((short) progress);
                }
            }
        });
    }

    /**
     * Supplies empty touch callbacks, so that each listener in this class only has to implement
     * onProgressChanged.
     */
    private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }
}
