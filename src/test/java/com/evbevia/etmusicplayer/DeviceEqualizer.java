/*
 * Gives Robolectric's equalizer, bass boost and virtualizer working state. Each equalizer keeps
 * five band levels in its own array, and its two presets copy their level rows into that array.
 * Band range and centre frequencies are fixed, while the two nested shadows hand back the last
 * strength set.
 */
package com.evbevia.etmusicplayer;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * The device's audio effects, which Robolectric only sketches: an equalizer of five bands and two
 * presets, with the band levels kept per effect, and bass boost and virtualizer strengths.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {

    /**
     * PRESET_LEVELS rows follow PRESETS by index, one level per band, so every row must keep five
     * entries to match levels.
     */
    private static final String[] PRESETS = {"Normal", "Rock"};
    private static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}};

    private final short[] levels = new short[5];
    /**
     * Starts at 0, the first preset, until usePreset sets it; setBandLevel leaves it unchanged.
     */
    private short preset;
    /** The audio session the equalizer was made for. */
    int session;

    /**
     * Only the session is kept; the priority is not stored.
     */
    @Implementation
    protected void __constructor__(int priority, int audioSession) {
        session = audioSession;
    }

    @Implementation
    protected short getNumberOfBands() {
        return (short) levels.length;
    }

    @Implementation
    protected short[] getBandLevelRange() {
        // The same range applies to every band, in millibels as the Equalizer API uses.
        return new short[]{-1500, 1500};
    }

    @Implementation
    protected int getCenterFreq(short band) {
        // Each band is four times the one before. Band 0 gives 60000, band 1 gives 240000, and
        // band 4 gives 60000 << 8 = 15360000, in the milliHertz the API uses.
        return 60000 << (2 * band);
    }

    @Implementation
    protected short getBandLevel(short band) {
        // There is no range check, so a band outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        return levels[band];
    }

    @Implementation
    protected void setBandLevel(short band, short level) {
        levels[band] = level;
    }

    @Implementation
    protected short getNumberOfPresets() {
        return (short) PRESETS.length;
    }

    @Implementation
    protected String getPresetName(short index) {
        return PRESETS[index];
    }

    @Implementation
    protected void usePreset(short index) {
        preset = index;
        // The preset row is copied rather than shared, so later setBandLevel calls never change
        // the preset table.
        System.arraycopy(PRESET_LEVELS[index], 0, levels, 0, levels.length);
    }

    @Implementation
    protected short getCurrentPreset() {
        return preset;
    }

    /** Bass boost's strength, from 0 to 1000. */
    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        /**
         * Starts at 0 and is returned exactly as set, with no clamping to the 0 to 1000 range.
         */
        private short strength;

        @Implementation
        protected short getRoundedStrength() {
            return strength;
        }

        @Implementation
        protected void setStrength(short value) {
            strength = value;
        }
    }

    /** The virtualizer's strength, from 0 to 1000. */
    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends ShadowAudioEffect {
        /**
         * Starts at 0 and is returned exactly as set, with no clamping to the 0 to 1000 range.
         */
        private short strength;

        @Implementation
        protected short getRoundedStrength() {
            return strength;
        }

        @Implementation
        protected void setStrength(short value) {
            strength = value;
        }
    }
}
