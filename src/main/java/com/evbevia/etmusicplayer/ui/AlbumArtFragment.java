/*
 * Shows one circular image, taken either from a user-chosen gallery file or from the shared
 * placeholder in AppState. When the background setting equals 5 and a gallery path is stored,
 * AlbumArtLoadTask decodes the file in the background. If nothing is decoded, it falls back to the
 * placeholder. Otherwise the placeholder is loaded through Universal Image Loader. Both loading
 * routes publish the bitmap to AppState.albumArtBitmap and swap it in with crossFadeImage.
 * setAlbumArt lets outside code push a bitmap, which is kept and shown again when the view is
 * recreated.
 */
package com.evbevia.etmusicplayer.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppHelper;
import com.evbevia.etmusicplayer.util.AppSettings;

import de.hdodenhof.circleimageview.CircleImageView;

public class AlbumArtFragment extends Fragment {


    /**
     * Written by the background decode, then read and cleared on the main thread in
     * applyLoadedArt.
     */
    Bitmap loadedBitmap;
    /**
     * Last bitmap passed to setAlbumArt, reapplied in onCreateView.
     */
    Bitmap cachedBitmap = null;
    CircleImageView albumArtView;
    AppState appState = AppState.getInstance();
    String albumArtPath;

    /**
     * Falls back to the shared placeholder image from AppState. On success the bitmap is stored in
     * appState.albumArtBitmap before the cross-fade, so other readers of AppState see the same art;
     * on failure the callback does nothing and the view keeps its current image.
     */
    private void loadAlbumArt() {
        ImageLoader.getInstance().loadImage(appState.placeholderImageUri, new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .showImageOnLoading(R.drawable.gradientbg1)
                        .build(),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        appState.albumArtBitmap = bitmap;
                        // getActivity() can be null if the fragment has been detached by now.
                        // crossFadeImage then fails inside its catch, and the view is left as it
                        // is.
                        crossFadeImage(getActivity(), albumArtView, bitmap);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason b) {

                    }
                });
    }

    @SuppressLint("StaticFieldLeak")
    private class AlbumArtLoadTask extends AsyncTask {

        /**
         * Decodes only when a density is available and a path is set. The returned string is
         * ignored by applyLoadedArt, which looks only at loadedBitmap.
         */
        protected String decodeAlbumArt(String... params) {
            if (getScreenDensity() != 0 && albumArtPath != null) {
                loadedBitmap = AppHelper.decodeSampledFile(albumArtPath, getScreenDensity(), 300);
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(Object result) {
            applyLoadedArt((String) result);
        }

        /**
         * Clearing loadedBitmap after use makes a later run that decodes nothing fall back to the
         * placeholder instead of reusing an old image.
         */
        protected void applyLoadedArt(String result) {
            if (loadedBitmap != null) {
                AppState.getInstance().albumArtBitmap = loadedBitmap;
                crossFadeImage(getActivity(), albumArtView, loadedBitmap);
                loadedBitmap = null;
            } else {
                loadAlbumArt();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeAlbumArt((String[]) params);
        }

    }


    /**
     * Returns 0 instead of throwing when getResources() throws IllegalStateException; callers treat 0 as "no
     * density available".
     */
    private float getScreenDensity() {
        try {
            return getResources().getDisplayMetrics().density;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            return 0;
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_single_imageview, container, false);
        albumArtView = rootView.findViewById(R.id.img_album_art);

        // Only the background value 5 uses the stored gallery image. An empty stored path, or any
        // other value, loads the placeholder directly.
        if (AppSettings.getInstance(getActivity()).getBackground() == 5) {
            albumArtPath = AppSettings.getInstance(getActivity()).getGalleryImage();
            if (!albumArtPath.equals("")) {
                // The String argument is unused; decodeAlbumArt reads albumArtPath from the field
                // set just above.
                new AlbumArtLoadTask().execute(new String[]{""});
            } else
                loadAlbumArt();
        } else
            loadAlbumArt();

        // Reapplies art pushed through setAlbumArt to this newly inflated view, since cachedBitmap
        // survives view recreation within the same fragment instance.
        if (cachedBitmap != null) {
            setAlbumArt(cachedBitmap);
        }
        return rootView;
    }


    /**
     * Fades the view out, swaps in the bitmap when the fade-out ends, then fades in, so the image
     * never changes mid-fade. Any failure, such as a null context, is swallowed and the view keeps
     * its image.
     */
    public void crossFadeImage(final android.content.Context context, final ImageView imageView, final Bitmap bitmap) {
        try {

            final Animation fadeout = AnimationUtils.loadAnimation(context,
                    android.R.anim.fade_out);
            final Animation fadein = AnimationUtils.loadAnimation(context,
                    android.R.anim.fade_in);

            fadeout.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imageView.setImageBitmap(bitmap);
                    fadein.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    imageView.startAnimation(fadein);
                }
            });
            imageView.startAnimation(fadeout);
        } catch (Exception e) {
        }
    }

    /**
     * A null bitmap, or a call before the view exists, is ignored and not cached, so a call made
     * before onCreateView is lost.
     */
    public void setAlbumArt(Bitmap albumArt) {
        if (albumArt == null || albumArtView == null)
            return;

        cachedBitmap = albumArt;
        crossFadeImage(getActivity(), albumArtView, albumArt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, the options-menu callbacks above are not invoked for this fragment.
        setHasOptionsMenu(true);
    }
}
