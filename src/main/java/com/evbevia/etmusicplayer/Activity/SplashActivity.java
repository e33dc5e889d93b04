/*
 * Launch screen that prepares shared state before handing off. onCreate resets the per-launch ad
 * counter, sets dialogShown and sets up an interstitial. It then turns the stored background
 * number into an image source: a drawable URI for 1 to 4 or, for 5, the saved gallery path decoded
 * on a background thread. A decoded or loaded bitmap is blurred by SplashBlurTask, whose
 * completion schedules the hand-off; a failed URI load schedules it directly. A failed gallery
 * decode falls back to the URI path.
 */
package com.evbevia.etmusicplayer.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.permission.PermissionHelper;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.ArtworkUtils;
import com.evbevia.etmusicplayer.util.MediaUtils;

/**
 * Entry screen. It picks the background for the stored theme and blurs it into
 * AppState.backgroundDrawable. After splashDelay it opens MainActivity for style 1 and
 * NowPlayingActivityClassicalStyle for any other style.
 */
public class SplashActivity extends AppCompatActivity {
    int themeId;
    String coverPath;
    Bitmap coverBitmap;

    /**
     * Milliseconds waited after blurring finishes or a load fails, not from launch.
     */
    private final int splashDelay = 1000;

    private void loadAd()
    {

        // A launch count of 0 picks the first ad unit string; any later launch picks the second.
        if(AppSettings.getInstance(this).getLaunchCount() == 0)
        {
            AppState.getInstance().setupInterstitial(this, "YOUR_AD_UNIT_ID_1");
        }
        else
        {
            AppState.getInstance().setupInterstitial(this,"YOUR_AD_UNIT_ID_2");
        }


    }

    private float getScreenDensity() {
        Resources r = this.getResources();
        return r.getDisplayMetrics().density;
    }

    private void loadSplashImage() {
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving the bitmap's
        // memory. The loaded bitmap is also stored as album art and thumbnail, besides being
        // blurred into the background.
        ImageLoader.getInstance().loadImage(AppState.getInstance().placeholderImageUri,  new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.gradientbg1).bitmapConfig(Bitmap.Config.RGB_565).build(), new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                showBackground(loadedImage);
                AppState.getInstance().albumArtBitmap = loadedImage;
                AppState.getInstance().thumbnailBitmap = loadedImage;
            }

            // Without an image nothing is blurred, so the next screen is opened here after the
            // same delay and backgroundDrawable stays as it was.
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Handler handler =  new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent;

                        if(AppSettings.getInstance(SplashActivity.this).getNewStyle()  == 1)
                        intent = new Intent(SplashActivity.this, MainActivity.class);
                        else
                        intent = new Intent(SplashActivity.this, NowPlayingActivityClassicalStyle.class);

                        // The splash finishes after starting the next screen, so it is not left in
                        // the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();

                    }
                }, splashDelay);
            }

        });
    }


    /**
     * Decodes the gallery image off the main thread. The bitmap travels through the coverBitmap
     * field; the returned string is not read.
     */
    @SuppressLint("StaticFieldLeak")
    private class CoverArtLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return loadCover(params);
        }

        protected String loadCover(String... params) {
            // A null path leaves coverBitmap null, which sends onCoverLoaded to the URI fallback.
            // Missing storage permission on Marshmallow and later does the same.
            if(coverPath != null){
                if (MediaUtils.isMarshmallow() && !PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    coverBitmap = null;
                } else {
                    coverBitmap = AppHelper.decodeSampledFile(coverPath, getScreenDensity(),200);
                }
            }

            return "Executed";
        }

        protected void onCoverLoaded(String result) {
            // The field is cleared after the hand-off, while AppState keeps its own references.
            if (coverBitmap != null) {
                showBackground(coverBitmap);
                AppState.getInstance().albumArtBitmap = coverBitmap;
                AppState.getInstance().thumbnailBitmap = coverBitmap;
                coverBitmap = null;
            } else {
                // For background 5, onCreate sets no URI, so this loads whatever
                // placeholderImageUri AppState already held.
                loadSplashImage();
            }


        }

        @Override
        protected void onPostExecute(String result) {
            onCoverLoaded(result);
        }
    }


    public void showBackground(Bitmap bitmap) {
        new SplashBlurTask().execute(bitmap);
    }

    @SuppressLint("StaticFieldLeak")
    private class SplashBlurTask extends AsyncTask<Bitmap, Void, Drawable> {

        @Override
        protected Drawable doInBackground(Bitmap... bitmaps) {
            return blurBitmap(bitmaps);
        }


        @Override
        protected void onPostExecute(Drawable drawable) {
            onBlurred(drawable);
        }

        protected Drawable blurBitmap(Bitmap... bitmaps) {

            Drawable blurDrawable = null;
            try {
                blurDrawable = ArtworkUtils.createBlurredDrawable(bitmaps[0],SplashActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return blurDrawable;
        }


        protected void onBlurred(Drawable drawable) {
            if (drawable != null) {

                // A preset background only fills an empty cache, while background 5 always
                // replaces it with the gallery image.
                if (AppState.getInstance().backgroundDrawable == null || AppSettings.getInstance(SplashActivity.this).getBackground() == 5) {
                    AppState.getInstance().backgroundDrawable = drawable;
                }

            }

            // Scheduled whether or not blurring produced a drawable, so the splash always moves on
            // after a successful load.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent;
                    if (AppSettings.getInstance(SplashActivity.this).getNewStyle() == 1)
                        intent = new Intent(SplashActivity.this, MainActivity.class);
                    else
                        intent = new Intent(SplashActivity.this, NowPlayingActivityClassicalStyle.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();

                }
            }, splashDelay);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AppState.getInstance().shownAdCount = 0;
        // Set on every launch; MusicBaseActivity.onServiceConnected clears it only when its
        // conditions hold.
        AppState.getInstance().dialogShown = true;

        loadAd();

        themeId = AppSettings.getInstance(this).getBackground();

        // A background outside 1 to 5 sets no URI here, so loadSplashImage uses whatever AppState
        // already held.
        if(themeId == 1)
            AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background1;

        if(themeId == 2)
            AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background2;

        if(themeId == 3)
            AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background3;

        if(themeId == 4)
            AppState.getInstance().placeholderImageUri = "drawable://" + R.drawable.background4;

        // background 5 uses an image chosen from the gallery
        if(themeId == 5)
        {
            coverPath = AppSettings.getInstance(this).getGalleryImage();
            new CoverArtLoadTask().execute("");
        }
        else
        {
            loadSplashImage();
        }

    }
}
