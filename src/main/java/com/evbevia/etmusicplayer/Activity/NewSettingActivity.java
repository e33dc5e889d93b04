/*
 * Runs the settings screen. Most spinners and the blur seek bar write their choice into
 * AppSettings as soon as it is picked, but the background and style choices are held in fields and
 * written only when the screen is left. A new built-in background, gallery image or blur level is
 * loaded with ImageLoader or decoded from a file, blurred on a worker thread and set on the scroll
 * view, with results shared through AppState. The starting style, background, blur level and
 * auto-playlist flag are captured before the listeners can change them. Leaving compares those
 * values and either just finishes or restarts the app through SplashActivity in a cleared task.
 */
package com.evbevia.etmusicplayer.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayer.CustomUI.SpinnerTrigger;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.tagging.UriPathResolver;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.ArtworkUtils;
import com.evbevia.etmusicplayer.util.MediaUtils;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class NewSettingActivity extends MusicBaseActivity {
    /**
     * Set by a new accent colour or by opening the start-screen editor; when true, leaving the
     * screen restarts the app even if nothing else changed.
     */
    boolean settingsChanged = false;
    AppSettings settings;

    SeekBar blurSeekBar;
    LinearLayout classicalLayout;
    Button startScreenButton;
    ScrollView settingsScroll;
    /**
     * Hands a decoded bitmap from a worker thread's doInBackground to its onPostExecute, which
     * uses it and clears it again.
     */
    Bitmap pendingBitmap;
    /**
     * The blur level read at setup, compared with the stored level on exit; the seek bar writes
     * new levels straight to settings, not to this field.
     */
    int blurLevel;

    /**
     * Shared app state whose cached background drawable is reused on open and cleared before a
     * restart so a fresh one is built.
     */
    AppState appCache = AppState.getInstance();
    /**
     * Background choice numbered 1 to 5 like the stored setting: 1 to 4 are built-in images and 5
     * is a gallery image; spinner positions are this value minus one.
     */
    int backgroundChoice = 1;
    /**
     * 1 means classical and 2 means modern, matching spinner positions 0 and 1.
     */
    int styleChoice = 1;
    /**
     * Values read in onCreate before any listener runs, used as the baseline for the exit check
     * and for reverting a failed custom image.
     */
    int initialStyle, initialBackground;
    /**
     * True while the next selection of the custom background entry comes from code rather than the
     * user, so that selection does not open the image picker.
     */
    boolean initialBackgroundSelection = true;
    boolean initialAutoPlaylist;
    /**
     * File path of the gallery image to decode, set from the picker result or from the stored
     * gallery image when the blur level changes.
     */
    String customImagePath;

    /**
     * Kept as a field so CustomImageTask and onActivityResult can move the selection back after a
     * failed or cancelled pick.
     */
    SpinnerTrigger backgroundSpinner;


    /**
     * Wires every control on the screen, and each one's initial selection comes from the current
     * settings. It must run after onCreate has loaded settings and the initial values, because the
     * listeners and the exit check compare against them.
     */
    private void setupViews() {
        MaterialIconView btnGoBack = (MaterialIconView) findViewById(R.id.btnGoBack);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Background and style are written before the check below, so the check compares
                // the values captured at start with what is now stored.
                AppSettings.getInstance(NewSettingActivity.this).setBackground(backgroundChoice);
                AppSettings.getInstance(NewSettingActivity.this).setNewStyle(styleChoice);

                // The screen just closes only when nothing needing a restart changed. A custom
                // background (choice 5) always restarts. A changed auto-playlist flag matters only
                // when the stored style is classical (1). This condition is repeated in
                // onBackPressed, so both must be kept in step.
                if (!settingsChanged && blurLevel == settings.getBlurLevel() && backgroundChoice != 5 && initialStyle == settings.getNewStyle() &&
                        initialBackground == settings.getBackground() && (initialAutoPlaylist == settings.isShowAutoPlaylist() || settings.getNewStyle() != 1)) {
                    finish();
                    overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
                } else {
                    // The cached blurred drawable is dropped so the restarted app rebuilds it from
                    // the new background and blur level.
                    appCache.backgroundDrawable = null;
                    Intent intent = new Intent(NewSettingActivity.this, SplashActivity.class);
                    // These flags start SplashActivity as the root of a fresh task and discard the
                    // current back stack, so every screen is recreated with the new settings.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();

                }
            }
        });

        // Captured here, before the auto-playlist spinner below can change the stored value.
        initialAutoPlaylist = settings.isShowAutoPlaylist();
        String[] styles = new String[2];
        styles[0] = getString(R.string.classical);
        styles[1] = getString(R.string.modern);
        final Spinner styleSpinner = (Spinner) findViewById(R.id.spinnerStyle);
        ArrayAdapter stylesAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, styles);
        stylesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        styleSpinner.setAdapter(stylesAdapter);
        styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Position 0 maps to style 1 and position 1 to style 2. Only styleChoice is
                // updated here; the setting itself is written on exit.
                switch (position) {
                    case 0:
                        if(styleChoice != 1) {
                            styleChoice = 1;
                            // classicalLayout is looked up further down in this method, so the
                            // null checks cover a selection callback that arrives before that
                            // lookup.
                            if (classicalLayout != null) {
                                classicalLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case 1:
                        if(styleChoice != 2) {
                            styleChoice = 2;
                        }
                        // Hiding runs even when the style was already modern, so the
                        // classical-only options stay hidden at setup.
                        if(classicalLayout != null) {
                            classicalLayout.setVisibility(View.GONE);
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Stored styles are 1-based, so a stored style of 2 selects position 1.
        styleSpinner.setSelection(settings.getNewStyle() - 1);

        // Accent Color Spinner
        final String[] accentColor = new String[8];
        accentColor[0] = "#ff6f69";
        accentColor[1] = "#2704E9";
        accentColor[2] = "#00DEB0";
        accentColor[3] = "#808000";
        accentColor[4] = "#70E904";
        accentColor[5] = "#BE09F7";
        accentColor[6] = "#BE09F7";
        accentColor[7] = "#2af8cd";
        final Spinner accentSpinner = (Spinner) findViewById(R.id.spinnerAccentColor);
        ArrayAdapter accentAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, accentColor);
        accentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accentSpinner.setAdapter(accentAdapter);
        accentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                // The position is stored as the theme setting. A new one sets settingsChanged,
                // which makes leaving the screen restart the app.
                if (position != AppSettings.getInstance(NewSettingActivity.this).getThemeSetting())
                    settingsChanged = true;
                AppSettings.getInstance(NewSettingActivity.this).setThemeSetting(position);
                // The selected item view is recoloured with the accent colour read after the new
                // theme setting was written, so it shows the colour just chosen.
                if (parent.getChildAt(0) != null)
                    parent.getChildAt(0).setBackgroundColor(MediaUtils.getAccentColor(NewSettingActivity.this));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Selecting the stored position makes the first callback compare equal, so opening the
        // screen does not mark settingsChanged.
        accentSpinner.setSelection(AppSettings.getInstance(NewSettingActivity.this).getThemeSetting());

        String[] nowPlayingStyles = new String[2];
        nowPlayingStyles[0] = getString(R.string.circle_image);
        nowPlayingStyles[1] = getString(R.string.square_image);
        classicalLayout = (LinearLayout) findViewById(R.id.layoutSpClassicalSetting);

        startScreenButton = (Button) findViewById(R.id.btnEditStartScreen);
        startScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The start-screen editor may change tabs this screen cannot see, so any visit
                // forces a restart on exit.
                settingsChanged = true;
                Intent intent = new Intent(NewSettingActivity.this, EditTabViewActivity.class);
                startActivity(intent);
            }
        });
        final Spinner nowPlayingSpinner = (Spinner) findViewById(R.id.spinnerNowPlayingStyle);
        ArrayAdapter npsAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, nowPlayingStyles);
        npsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nowPlayingSpinner.setAdapter(npsAdapter);
        nowPlayingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike style and background, the now-playing style is stored as the 0-based
                // spinner position itself.
                settings.setClassicalNowPlayingStyle(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        nowPlayingSpinner.setSelection(settings.getClassicalNowPlayingStyle());

        // Covers opening the screen while the stored style is already modern, so the
        // classical-only section starts hidden.
        if (styleChoice == 2) {
            classicalLayout.setVisibility(View.GONE);
        }

        // Equalizer Spinner
        String[] equalizerOptions = new String[2];
        // Position 0 selects the app's own equalizer and position 1 the system one, matching the
        // selection made below.
        equalizerOptions[0] = "ET " + getString(R.string.equalizer);
        equalizerOptions[1] = getString(R.string.System_Equalizer);
        Spinner equalizerSpinner = (Spinner) findViewById(R.id.spinnerEqualizer);
        ArrayAdapter equalizerOptionsAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, equalizerOptions);
        equalizerSpinner.setAdapter(equalizerOptionsAdapter);
        equalizerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        settings.setSystemEqualizer(false);
                        break;
                    case 1:
                        settings.setSystemEqualizer(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // True maps to position 1 and false to position 0, the reverse of the on/off spinners
        // further down.
        equalizerSpinner.setSelection(settings.isSystemEqualizer() ? 1 : 0);


        String[] backgroundOptions = new String[5];
        backgroundOptions[0] = "ET " + getString(R.string.background) + "1";
        backgroundOptions[1] = "ET " + getString(R.string.background) + "2";
        backgroundOptions[2] = "ET " + getString(R.string.background) + "3";
        backgroundOptions[3] = "ET " + getString(R.string.background) + "4";
        backgroundOptions[4] =   getString(R.string.custom);
        backgroundSpinner = (SpinnerTrigger) findViewById(R.id.spinnerBackground);
        ArrayAdapter backgroundOptionsAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, backgroundOptions);
        backgroundSpinner.setAdapter(backgroundOptionsAdapter);
        backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // built-in backgrounds are referenced by their drawable resource ids
                switch (position) {
                    case 0:
                        if(backgroundChoice != 1){
                            AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background1;
                            loadBackground();
                        }
                        backgroundChoice = 1;
                        initialBackgroundSelection = false;
                        break;
                    case 1:
                        if(backgroundChoice != 2) {
                            AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background2;
                            loadBackground();
                            backgroundChoice = 2;
                        }else{
                            backgroundChoice = 2;
                        }
                        initialBackgroundSelection = false;
                        break;
                    case 2:
                        if(backgroundChoice != 3) {
                            AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background3;
                            loadBackground();
                            backgroundChoice = 3;
                        }else{
                            backgroundChoice = 3;
                        }
                        initialBackgroundSelection = false;
                        break;
                    case 3:
                        if(backgroundChoice != 4) {
                            AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background4;
                            loadBackground();
                            backgroundChoice = 4;
                        }else{
                            backgroundChoice = 4;
                        }
                        initialBackgroundSelection = false;
                        break;
                    case 4:
                        // The first callback at setup is skipped when the stored background is
                        // already custom, so opening the screen does not pop up the picker. Any
                        // later pick of this entry opens it.
                        if(!initialBackgroundSelection) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // backgroundChoice is not set to 5 here; onActivityResult sets it only
                            // after an image comes back, and a cancel moves the spinner back.
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
                        }
                        initialBackgroundSelection = false;
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Stored backgrounds are 1-based, so background 5 (custom) selects position 4.
        backgroundSpinner.setSelection(settings.getBackground() - 1);


        // Screen Lock Spinner
        String[] onOffOption = new String[2];
        onOffOption[0] = getString(R.string.enable);
        onOffOption[1] = getString(R.string.disable);
        Spinner screenLockSpinner = (Spinner) findViewById(R.id.spinnerScreenLock);
        ArrayAdapter onOffOptionAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, onOffOption);
        screenLockSpinner.setAdapter(onOffOptionAdapter);
        screenLockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        settings.setAlbumScreenLock(true);
                        // Besides saving the setting, the screen-lock flag is also pushed to
                        // PlaybackController right away.
                        PlaybackController.setLockScreen(true);
                        break;
                    case 1:
                        settings.setAlbumScreenLock(false);
                        PlaybackController.setLockScreen(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        screenLockSpinner.setSelection(settings.isAlbumScreenLock() ? 0 : 1);

        // Auto Playlist Spinner
        Spinner autoPlaylistSpinner = (Spinner) findViewById(R.id.spinnerShowAutoPlaylist);
        // Screen lock, auto playlist and album-art background share one adapter where position 0
        // is enable and 1 is disable, so true selects 0 and false selects 1.
        autoPlaylistSpinner.setAdapter(onOffOptionAdapter);
        autoPlaylistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        settings.setShowAutoPlaylist(true);
                        break;
                    case 1:
                        settings.setShowAutoPlaylist(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        autoPlaylistSpinner.setSelection(settings.isShowAutoPlaylist() ? 0 : 1);


        // Album Art Background Spinner
        Spinner albumArtSpinner = (Spinner) findViewById(R.id.spinnerUseAlbumArt);
        albumArtSpinner.setAdapter(onOffOptionAdapter);
        albumArtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        settings.setUseAlbumCoverBg(true);
                        break;
                    case 1:
                        settings.setUseAlbumCoverBg(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        albumArtSpinner.setSelection(settings.isUseAlbumCoverBg() ? 0 : 1);

        blurLevel = settings.getBlurLevel();

        // the seek bar starts at 0 for the minimum blur level of 6
        blurSeekBar = (SeekBar) findViewById(R.id.seekbar_blurlevel);
        blurSeekBar.setProgress(blurLevel - 6);
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // For example, a seek bar progress of 4 stores blur level 10, and a stored level
                // of 10 sets progress back to 4.
                int progressNumber = progress + 6;
                settings.setBlurLevel(progressNumber);

                // Built-in backgrounds, or a custom choice with no saved gallery image, reload the
                // placeholder image. Otherwise the saved gallery file is decoded again and
                // re-blurred off the main thread.
                if (backgroundChoice != 5 || settings.getGalleryImage().equals(""))
                    loadBackground();
                else {
                    customImagePath = settings.getGalleryImage();
                    new BlurImageTask().execute("");
                }

            }
        });

        Button removeAdsBtn = (Button) findViewById(R.id.btnRemoveAds);
        removeAdsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store app is tried first through its own URI scheme; if no activity handles
                // it, the catch opens the same listing in a browser.
                Uri uri = Uri.parse("market://details?id=com.example.musicplayerpro");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.example.musicplayerpro")));
                }
            }
        });
    }


    /**
     * Loads AppState's placeholder image with disk caching. On success the bitmap is blurred and
     * stored as AppState's album art bitmap. A failed load is ignored and the current background
     * stays.
     */
    private void loadBackground() {
        ImageLoader.getInstance().loadImage(AppState.getInstance().placeholderImageUri, new DisplayImageOptions.Builder()
                .cacheOnDisk(true).showImageOnLoading(R.drawable.gradientbg1)
                .build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Blurring starts before the bitmap is stored in AppState, but the blur runs
                // asynchronously, so both steps finish before the blurred drawable is applied.
                setBlurredBackground(loadedImage);
                AppState.getInstance().albumArtBitmap = loadedImage;
            }
        });
    }

    /**
     * Each call starts a new DrawableLoadTask; a later call may finish first, and whichever
     * finishes last sets the visible background.
     */
    public void setBlurredBackground(Bitmap loadBitmap) {
        new DrawableLoadTask().execute(loadBitmap);
    }

    /**
     * Builds the blurred drawable off the main thread and applies it on the main thread. It is the
     * one place this screen sets the scroll view's background after onCreate.
     */
    private class DrawableLoadTask extends AsyncTask<Bitmap, Void, Drawable> {
        protected Drawable doInBackground(Bitmap... args) {
            Drawable blurImage;
            try {

                // Any exception while blurring gives a null drawable, which onPostExecute treats
                // as "leave the background as it is".
                blurImage = ArtworkUtils.createBlurredDrawable(args[0], NewSettingActivity.this, 6);

            } catch (Exception e) {
                e.printStackTrace();
                blurImage = null;
            }
            return blurImage;
        }

        protected void onPostExecute(Drawable background) {

            if (background == null) {
                return;
            }

            // AppState's drawable is filled only when empty, so a preview on this screen does not
            // replace a cached one; the restart path clears it so the new look gets built.
            if (AppState.getInstance().backgroundDrawable == null) {
                AppState.getInstance().backgroundDrawable = background;
            }
            settingsScroll.setBackground(background);
        }
    }

    /**
     * Re-decodes the saved gallery image after a blur change. Unlike CustomImageTask, it neither
     * saves the path nor reverts when decoding fails.
     */
    private class BlurImageTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... args) {
            if (customImagePath != null) {
                // The file is decoded with subsampling, using getScreenDensity() and 300 as
                // arguments, rather than at full size.
                pendingBitmap = AppHelper.decodeSampledFile(customImagePath, getScreenDensity(), 300);
            }
            return "Executed";
        }

        protected void onPostExecute(String results) {
            if (pendingBitmap != null) {
                // pendingBitmap is cleared after handing it on so a later task does not reuse a
                // stale image.
                setBlurredBackground(pendingBitmap);
                pendingBitmap = null;
            }
        }
    }

    /**
     * Decodes a newly picked gallery image, saves the path only if decoding produced a bitmap, and
     * otherwise restores the background that was active when the screen opened.
     */
    private class CustomImageTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... args) {
            if (customImagePath != null) {
                pendingBitmap = AppHelper.decodeSampledFile(customImagePath, getScreenDensity(), 300);
            }
            return "Executed";
        }

        protected void onPostExecute(String results) {
            if (pendingBitmap != null) {
                // The gallery path is stored only here, so a picked file that cannot be decoded
                // never becomes the saved custom background.
                settings.setGalleryImage(customImagePath);
                setBlurredBackground(pendingBitmap);
                pendingBitmap = null;
            } else {
                // Reverts to the starting background rather than the previous pick. For example,
                // opening with background 2, picking a bad file reverts to 2 and selects spinner
                // position 1.
                backgroundChoice = initialBackground;
                // When reverting to custom (5), the flag marks the coming spinner callback as
                // code-driven, so setting position 4 does not reopen the picker.
                if (initialBackground == 5)
                    initialBackgroundSelection = true;
                backgroundSpinner.setSelection(initialBackground - 1);
            }
        }
    }


    /**
     * Handles the image picker result without checking requestCode; 1 is the only request this
     * screen starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts only when it is OK and carries a URI; a cancel or empty result goes to
        // the else branch.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri _uri = data.getData();
            String path = null;
            // The file path comes from the MediaStore DATA column or from UriPathResolver. If the
            // cursor is null, path stays null, and CustomImageTask then skips decoding and reverts.
            // The path is stored only once it decodes.
            if (!MediaUtils.supportsDocumentUris()) {
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(data.getData(), filePath, null, null, null);
                if (cursor != null) {
                    //Link to the image
                    cursor.moveToFirst();
                    int imageIndex = cursor.getColumnIndex(filePath[0]);
                    path = cursor.getString(imageIndex);
                    cursor.close();
                }
            } else {
                path = UriPathResolver.getPath(this, _uri);
            }
            // The path may be null here; CustomImageTask then skips decoding and falls back to the
            // starting background.
            customImagePath = path;
            new CustomImageTask().execute("");
            // Set before the decode finishes so the exit check already sees a custom background.
            // CustomImageTask's failure path sets it back.
            backgroundChoice = 5;
        } else {
            // After a cancel the spinner still shows "custom", so it is moved back to the current
            // built-in choice. If custom was already active, the spinner stays on it.
            if (backgroundChoice != 5)
                backgroundSpinner.setSelection(backgroundChoice - 1);
        }

    }

    /**
     * Same exit logic as the on-screen back button. super.onBackPressed closes without the
     * slide-down animation that button adds.
     */
    @Override
    public void onBackPressed() {
        // Written before the comparison below, exactly as in the back button's handler.
        AppSettings.getInstance(this).setBackground(backgroundChoice);
        AppSettings.getInstance(this).setNewStyle(styleChoice);

        // Same restart condition as the back button; both copies must be changed together.
        if (!settingsChanged && blurLevel == settings.getBlurLevel() && backgroundChoice != 5 && initialStyle == settings.getNewStyle() &&
                initialBackground == settings.getBackground() && (initialAutoPlaylist == settings.isShowAutoPlaylist() || settings.getNewStyle() != 1)) {
            super.onBackPressed();
        } else {
            appCache.backgroundDrawable = null;
            Intent intent = new Intent(NewSettingActivity.this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The order is required here. Settings and starting values are read first, the scroll view is
     * found before any background load can try to set it, and setupViews runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_setting);

        settings = AppSettings.getInstance(this);

        // Taken before setupViews so the initial spinner callbacks cannot change the baseline used
        // on exit and when reverting a failed image.
        initialStyle = settings.getNewStyle();
        initialBackground = settings.getBackground();

        backgroundChoice = initialBackground;
        styleChoice = initialStyle;


        settingsScroll = (ScrollView) findViewById(R.id.activity_new_setting);


        // A drawable cached in AppState is shown right away. Otherwise the current placeholder
        // image is loaded and blurred for this screen.
        if (AppState.getInstance().backgroundDrawable != null) {
            settingsScroll.setBackground(AppState.getInstance().backgroundDrawable);
        } else {
            loadBackground();
        }
        // Initial spinner selections here trigger listeners that write settings again and may
        // reload the background when a choice differs from its field.
        setupViews();
    }
}
