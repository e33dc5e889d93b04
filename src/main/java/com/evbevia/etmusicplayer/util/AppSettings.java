/*
 * Typed getters and setters over the app's default shared preferences, with one fixed key per
 * setting. Each getter supplies the value returned when nothing is stored. getInstance builds a
 * single instance lazily and returns it on later calls. Setters commit with apply, so later
 * getters see the new value at once while the disk write runs in the background. A key must be
 * read with the type it was written with, or SharedPreferences throws ClassCastException.
 */
package com.evbevia.etmusicplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppSettings {
    /**
     * This is static and reassigned by every constructor call, so any new AppSettings switches all
     * instances to the preferences of its context.
     */
    private static SharedPreferences prefs;

    private static AppSettings instance;

    /**
     * The constructor is public, so callers can bypass getInstance; doing so still replaces the
     * shared prefs field.
     */
    public AppSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The first call decides the instance, and context arguments on later calls are ignored. The
     * application context is passed on, so the preferences are tied to the app rather than to a
     * calling Activity.
     */
    public static final AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }

        return instance;
    }
    /**
     * Used by the string sort-order setters; the other setters repeat the same edit, put and apply
     * steps inline.
     */
    private void saveString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
    public int getBlurLevel() {
        // Returns 11 until setBlurLevel stores an int under the same key.
        return prefs.getInt("key_blur_level", 11);
    }
    public boolean isEqualizerEnabled() {
        // Only this getter and setEqualizerEnabled use the upper-case key KEY_EQUALIZER. The
        // AppState flag set by AppHelper.openArtistDetail is a separate value.
        return prefs.getBoolean("KEY_EQUALIZER", false);
    }
    public long getAlarmSetting() {
        // Both alarm values read 0 until their setters store a long.
        return prefs.getLong("key_alarm_setting", 0);
    }
    public long getAlarmStartSetting() {
        return prefs.getLong("key_alarm_start_setting", 0);
    }
    public long getPlayingId() {
        // Returns -1 when setPlayingId has stored no id.
        return prefs.getLong("key_playing_id", -1);
    }
    public long getLastAddedCutoff() {
        return prefs.getLong("last_added_cutoff", 0);
    }
    public void setSpeedMusic(float speed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("key_speed_music", speed);
        editor.apply();
    }
    public void setTabOrder(int tabOrder) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored under key_index_tracktag, which getTabOrder reads back as an int.
        editor.putInt("key_index_tracktag", tabOrder);
        editor.apply();
    }
    public void setAlarmSetting(long alarmSetting) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("key_alarm_setting", alarmSetting);
        editor.apply();
    }
    public void setGalleryImage(String extDir) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_gallery_image", extDir);
        editor.apply();
    }
    public void setSystemEqualizer(boolean systemEqualizer) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_equalizer_system", systemEqualizer);
        editor.apply();
    }
    public boolean isSystemEqualizer() {
        return prefs.getBoolean("key_equalizer_system", false);
    }
    public void setClassicalNowPlayingStyle(int style) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_classical_nowplaying_style", style);
        editor.apply();
    }
    public void setAlarmStartSetting(long alarmStartSetting) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("key_alarm_start_setting", alarmStartSetting);
        editor.apply();
    }
    public void setPlayingTitle(String title) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_playing_title", title);
        editor.apply();
    }
    public void setAlbumHidden(boolean hidden) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_album_not_show", hidden);
        editor.apply();
    }
    public boolean isAlbumHidden() {
        return prefs.getBoolean("key_album_not_show", false);
    }
    public int getTabOrder() {
        // The default 123456 is returned as is until setTabOrder stores a value.
        return prefs.getInt("key_index_tracktag", 123456);
    }
    public void setFolderSortOrder(int order) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("folder_sort_order", order);
        editor.apply();
    }
    public void setPlayingId(long songId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("key_playing_id", songId);
        editor.apply();
    }
    public void setPlayingArtist(String artist) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_playing_artist", artist);
        editor.apply();
    }
    public void setPlayingState(boolean state) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_playing_state", state);
        editor.apply();
    }
    /**
     * This default of 0, together with getNewStyle's default of 1, makes AppHelper.openNowPlaying
     * open the classical screen without extra flags.
     */
    public int getClassicalNowPlayingStyle() {
        return prefs.getInt("key_classical_nowplaying_style", 0);
    }
    public void setNewStyle(int newStyle) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_new_style_setting", newStyle);
        editor.apply();
    }
    public void setArtistSortOrder(String key) {
        saveString("artist_sort_order", key);
    }
    public void setPaused(boolean pauseOnPhoneCalls) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_pause", pauseOnPhoneCalls);
        editor.apply();
    }
    public void setBackground(int screenBg) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_bg", screenBg);
        editor.apply();
    }
    public void setAlbumSortOrder(String key) {
        saveString("album_sort_order", key);
    }
    public void setUseAlbumCoverBg(boolean useAlbumCoverBg) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_use_album_cover_bg", useAlbumCoverBg);
        editor.apply();
    }
    public boolean isPlayingState() {
        return prefs.getBoolean("key_playing_state", false);
    }
    public void setThemeSetting(int themeSetting) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_theme_setting", themeSetting);
        editor.apply();
    }
    public void setSongSortOrder(String key) {
        saveString("song_sort_order", key);
    }
    public void setShowAutoPlaylist(boolean checked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("toggle_show_auto_playlist", checked);
        editor.apply();
    }
    public boolean isArtistGrid() {
        return prefs.getBoolean("toggle_artist_grid", false);
    }
    /**
     * The count is stored under key_laugh_count, the same key getLaunchCount reads with a default
     * of 0.
     */
    public void setLaunchCount(int count) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_laugh_count", count);
        editor.apply();
    }
    public void setAlbumScreenLock(boolean checked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_album_screen_lock", checked);
        editor.apply();
    }
    public boolean isAlbumGrid() {
        // The album list defaults to grid (true), while isArtistGrid defaults to false.
        return prefs.getBoolean("toggle_album_grid", true);
    }

    public final String getGalleryImage() {
        // With nothing stored, this returns the empty-string default rather than null.
        return prefs.getString("key_gallery_image", "");
    }

    public void setBlurLevel(int blur_distance) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_blur_level", blur_distance);
        editor.apply();
    }
    public void setForceNext(boolean checked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_force_next", checked);
        editor.apply();
    }
    /**
     * The playing title and artist both default to an empty string until their setters run.
     */
    public final String getPlayingTitle() {
        return prefs.getString("key_playing_title", "");
    }
    public void setEqualizerEnabled(boolean state) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_EQUALIZER", state);
        editor.apply();
    }
    public final String getPlayingArtist() {
        return prefs.getString("key_playing_artist", "");
    }
    public final String getArtistSortOrder() {
        return prefs.getString("artist_sort_order", "artist_key");
    }
    public final String getArtistSongSortOrder() {
        return prefs.getString("artist_song_sort_order", "title_key");
    }
    public final String getAlbumSortOrder() {
        return prefs.getString("album_sort_order", "album_key");
    }
    public final String getAlbumSongSortOrder() {
        // Sort-order values are plain strings handed back unchanged. This default holds two
        // comma-separated fields, track and then title_key.
        return prefs.getString("album_song_sort_order", "track, title_key");
    }
    public final String getSongSortOrder() {
        return prefs.getString("song_sort_order", "title_key");
    }
    public boolean isXposedTrackSelector() {
        return prefs.getBoolean("toggle_xposed_trackselector", false);
    }
    public int getFolderSortOrder() {
        // The folder sort order reads 1 until setFolderSortOrder stores an int.
        return prefs.getInt("folder_sort_order", 1);
    }
    public int getNewStyle() {
        return prefs.getInt("key_new_style_setting", 1);
    }
    public boolean isUseAlbumCoverBg() {
        // The album-cover background defaults to on.
        return prefs.getBoolean("key_use_album_cover_bg", true);
    }
    public int getBackground() {
        return prefs.getInt("key_bg", 1);
    }
    public float getSpeedMusic() {
        // Read with getFloat to match setSpeedMusic's putFloat, defaulting to 1.0f.
        return prefs.getFloat("key_speed_music", 1.0f);
    }
    public int getThemeSetting() {
        // The theme reads 2 until setThemeSetting stores an int under key_theme_setting.
        return prefs.getInt("key_theme_setting", 2);
    }
    public boolean isShowAutoPlaylist() {
        return prefs.getBoolean("toggle_show_auto_playlist", false);
    }
    public boolean isAlbumScreenLock() {
        return prefs.getBoolean("key_album_screen_lock", false);
    }
    public boolean isForceNext() {
        return prefs.getBoolean("key_force_next", false);
    }
    public int getLaunchCount() {
        return prefs.getInt("key_laugh_count", 0);
    }

}
