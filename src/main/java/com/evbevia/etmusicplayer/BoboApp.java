package com.evbevia.etmusicplayer;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: holds its own instance for code that has no context at hand, and sets up the
 * image loader that the screens share.
 */
public class BoboApp extends Application {

    private static BoboApp instance;

    public static BoboApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
