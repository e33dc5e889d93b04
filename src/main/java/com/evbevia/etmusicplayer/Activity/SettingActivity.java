/*
 * Settings screen that stages a layout style (1 or 2) and a background (1 to 4) in fields and
 * writes them to AppSettings only on exit, while the three checkboxes save at once. onCreate
 * records the stored style and background, then setupMainControls wires the back button and
 * checkboxes and calls setupChoices, which wires the choice labels and loads the stored values.
 * Picking a different background loads its image and blurs it into the scroll view as a preview.
 * On exit the stored values are compared with those recorded at start. A change that alters the
 * layout restarts the app from SplashActivity; anything else just finishes.
 */
package com.evbevia.etmusicplayer.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.ArtworkUtils;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class SettingActivity extends MusicBaseActivity {

    AppState appConfig2 = AppState.getInstance();
    TextView classicalChoice;
    TextView modernChoice;
    TextView classicalText;
    TextView modernText;
    /**
     * These defaults are replaced by the stored values at the end of setupChoices.
     */
    int selectedTheme =  1;
    int selectedStyle = 1;
    TextView check1Text;
    TextView check2Text;
    TextView check3Text;
    TextView check4Text;
    TextView theme1Text;
    TextView theme2Text;
    TextView theme3Text;
    TextView themeText4;
    MaterialIconView goBackButton;
    CheckBox lockScreenBox;
    CheckBox equalizerBox;

    ScrollView settingsScroll;
    AppSettings settings;
    /**
     * These values are recorded before any change and compared on exit to choose between finishing
     * and restarting.
     */
    int initialStyle;
    int initialOption;
    boolean initialShowPlaylist;

    CheckBox allowShowPlaylistBox;
    /**
     * Shows the check mark for style 1 or 2; any other value leaves both marks as they are.
     */
    private void updateStyleView(int style)
    {
        switch(style)
        {
            case 1:
                classicalChoice.setVisibility(View.VISIBLE);
                modernChoice.setVisibility(View.GONE);
                break;
            case 2:
                classicalChoice.setVisibility(View.GONE);
                modernChoice.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Shows the mark for backgrounds 1 to 4 only. A stored background 5, the gallery image handled
     * by SplashActivity, matches no case and leaves the marks unchanged.
     */
    private void updateThemeView(int theme)
    {
        switch(theme)
        {
            case 1:
                check1Text.setVisibility(View.VISIBLE);
                check2Text.setVisibility(View.GONE);
                check3Text.setVisibility(View.GONE);
                check4Text.setVisibility(View.GONE);
                break;
            case 2:
                check1Text.setVisibility(View.GONE);
                check2Text.setVisibility(View.VISIBLE);
                check3Text.setVisibility(View.GONE);
                check4Text.setVisibility(View.GONE);
                break;
            case 3:
                check1Text.setVisibility(View.GONE);
                check2Text.setVisibility(View.GONE);
                check3Text.setVisibility(View.VISIBLE);
                check4Text.setVisibility(View.GONE);
                break;
            case 4:
                check1Text.setVisibility(View.GONE);
                check2Text.setVisibility(View.GONE);
                check3Text.setVisibility(View.GONE);
                check4Text.setVisibility(View.VISIBLE);
                break;

        }
    }

    private void setupMainControls() {
        goBackButton = (MaterialIconView) findViewById(R.id.btnGoBack);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending choices are saved first, so the comparison below reads the new
                // values back from settings.
                AppSettings.getInstance(SettingActivity.this).setBackground(selectedTheme);
                AppSettings.getInstance(SettingActivity.this).setNewStyle(selectedStyle);
                // Finishes when style and background are unchanged and the auto-playlist option is
                // either unchanged or irrelevant because the style is not 1. For example, starting
                // at style 1 with background 2 and picking background 3 makes getBackground return
                // 3, so the app restarts. Starting at style 2 and toggling only the playlist box
                // just finishes.
                if(initialStyle == settings.getNewStyle() && initialOption == settings.getBackground()
                        && (initialShowPlaylist == settings.isShowAutoPlaylist() || settings.getNewStyle() != 1)) {
                    finish();
                    overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
                }
                else
                {
                    // settings that change the layout need a restart from the splash screen
                    appConfig2.backgroundDrawable = null;
                    // NEW_TASK with CLEAR_TASK empties the task, so no screen built with the old
                    // style or background survives; the splash screen then opens the screen for
                    // the new style.
                    Intent intent = new Intent(SettingActivity.this, SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });


        // Captured here, before the listener below can change the stored value.
        initialShowPlaylist = settings.isShowAutoPlaylist();
        allowShowPlaylistBox = (CheckBox) findViewById(R.id.checkbox_allow_show_playlist);
        // The checked state is set before the listener is attached, so this initial call writes
        // nothing back.
        allowShowPlaylistBox.setChecked(settings.isShowAutoPlaylist());
        allowShowPlaylistBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               settings.setShowAutoPlaylist(isChecked);
           }
        });

        lockScreenBox = (CheckBox)findViewById(R.id.checkbox_allow_setlockscreen);
        lockScreenBox.setChecked(settings.isAlbumScreenLock());
        lockScreenBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.setAlbumScreenLock(isChecked);
            // The lock-screen choice is saved and pushed to the playback controller at once, not
            // on exit.
            PlaybackController.setLockScreen(isChecked);
            }
        });

        equalizerBox = (CheckBox)findViewById(R.id.checkbox_allow_systeam_equalizer);
        equalizerBox.setChecked(settings.isSystemEqualizer());
        equalizerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.setSystemEqualizer(isChecked);
            // Enabling the system equalizer also turns off the app's own equalizer flag; disabling
            // it leaves that flag alone.
            if(isChecked)
                settings.setEqualizerEnabled(false);
            }
        });

        settingsScroll = (ScrollView) findViewById(R.id.activity_setting);
        // Reuses the blurred drawable cached in AppState. Only when none is cached is the current
        // background URI loaded and blurred.
        if (AppState.getInstance().backgroundDrawable != null) {
            settingsScroll.setBackground(AppState.getInstance().backgroundDrawable);
        } else {
            loadBackground();
        }

        setupChoices();
    }

    private void setupChoices()
    {
        classicalChoice = (TextView) findViewById(R.id.chooseClassical);
        modernChoice = (TextView) findViewById(R.id.choosemorden);

        classicalText = (TextView) findViewById(R.id.txtclassical);

        classicalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reselecting the current style does nothing.
                if(selectedStyle != 1) {
                    selectedStyle = 1;
                    updateStyleView(selectedStyle);
                }
            }
        });

        modernText = (TextView) findViewById(R.id.txtmodern);
        modernText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedStyle != 2) {
                    selectedStyle = 2;
                    updateStyleView(selectedStyle);
                }
            }
        });

        check1Text = (TextView) findViewById(R.id.txtcheck1);
        check2Text = (TextView) findViewById(R.id.txtcheck2);
        check3Text = (TextView) findViewById(R.id.txtcheck3);
        check4Text = (TextView) findViewById(R.id.txtcheck4);
        theme1Text = (TextView) findViewById(R.id.txttheme1);
        theme1Text.setText(getString(R.string.background) + " " + String.valueOf(1));
        theme1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new background is previewed at once: its drawable URI goes into the shared
                // AppState, which keeps it after this screen closes, and is then loaded and
                // blurred. The choice itself stays staged until exit.
                if(selectedTheme != 1) {
                    AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background1;
                    loadBackground();
                }
                // Set even on reselection, which then only refreshes the marks.
                selectedTheme = 1;
                updateThemeView(selectedTheme);
            }
        });
        theme2Text = (TextView) findViewById(R.id.txttheme2);
        theme2Text.setText(getString(R.string.background) + " " + String.valueOf(2));
        theme2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedTheme != 2) {
                    AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background2;
                    loadBackground();
                }
                selectedTheme = 2;
                updateThemeView(selectedTheme);
            }
        });
        theme3Text = (TextView) findViewById(R.id.txttheme3);
        theme3Text.setText(getString(R.string.background) + " " + String.valueOf(3));
        theme3Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedTheme != 3) {
                    AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background3;
                    loadBackground();
                }
                selectedTheme = 3;
                updateThemeView(selectedTheme);
            }
        });
        themeText4 = (TextView)findViewById(R.id.txttheme4);
        themeText4.setText(getString(R.string.background) + " " + String.valueOf(4));
        themeText4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedTheme != 4) {
                    AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background4;
                    loadBackground();
                }
                selectedTheme = 4;
                updateThemeView(selectedTheme);
            }
        });

        // Stored values are read after the listeners exist and override the field defaults, so the
        // marks start on the saved choices.
        selectedStyle = AppSettings.getInstance(this).getNewStyle();
        selectedTheme = AppSettings.getInstance(this).getBackground();
        updateThemeView(selectedTheme);
        updateStyleView(selectedStyle);

    }


    private void loadBackground() {
        // Loads whatever URI AppState holds, with disk caching. On success the bitmap is blurred
        // off the main thread and also kept as AppState.albumArtBitmap.
        ImageLoader.getInstance().loadImage(AppState.getInstance().placeholderImageUri, new DisplayImageOptions.Builder().cacheOnDisk(true).showImageOnLoading(R.drawable.gradientbg1).build(), new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setBackgroundBitmap(loadedImage);
                AppState.getInstance().albumArtBitmap = loadedImage;
            }

            // A failed load does nothing, so the previous background stays.
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
             }

        });
    }


    public void setBackgroundBitmap(Bitmap bitmap) {
        new SettingBlurTask().execute(bitmap);
    }

    /**
     * Calls ArtworkUtils.createBlurredDrawable with argument 6 on a background thread and applies
     * the result on the main thread.
     */
    private class SettingBlurTask extends AsyncTask<Bitmap, Void, Drawable> {

        @Override
        protected Drawable doInBackground(Bitmap... bitmaps) {
            return blurBitmap(bitmaps);
        }


        @Override
        protected void onPostExecute(Drawable drawable) {
            onBlurred(drawable);
        }

        protected Drawable blurBitmap(Bitmap... bitmaps) {

            Drawable blurDrawable=null;
            // Any exception during blurring yields null, which onBlurred ignores, so the
            // background stays as it was.
            try {
                blurDrawable= ArtworkUtils.createBlurredDrawable(bitmaps[0], SettingActivity.this,6);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return blurDrawable;
        }


        protected void onBlurred(Drawable drawable) {
            if (drawable != null) {
                // The cache is filled only when empty, so previews never replace an existing
                // cached drawable. The restart path clears the cache so SplashActivity builds it
                // again.
                if (AppState.getInstance().backgroundDrawable == null) {
                    AppState.getInstance().backgroundDrawable = drawable;
                }

                settingsScroll.setBackground(drawable);
            }


        }
    }


    /**
     * Uses the same save-and-compare logic as the back button in setupMainControls. Unchanged
     * settings go through the base class, which adds the slide-down animation.
     */
    @Override
    public void onBackPressed() {
        AppSettings.getInstance(SettingActivity.this).setBackground(selectedTheme);
        AppSettings.getInstance(SettingActivity.this).setNewStyle(selectedStyle);
        if(initialStyle == settings.getNewStyle() && initialOption == settings.getBackground()
                && (initialShowPlaylist == settings.isShowAutoPlaylist() || settings.getNewStyle() != 1)) {
            super.onBackPressed();
        }
        else
        {
            appConfig2.backgroundDrawable = null;
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        settings = AppSettings.getInstance(this);
        // Recorded before setupMainControls wires any control that could change the stored values.
        initialStyle = settings.getNewStyle();
        initialOption = settings.getBackground();
        setupMainControls();

    }
}
