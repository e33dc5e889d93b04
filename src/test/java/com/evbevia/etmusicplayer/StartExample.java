/*
 * Runs the app the way the launcher would and reports what appears: the host starts on the chosen
 * folder, the splash's next intent is replayed into a MainActivity, and after a long wait the
 * title, tab titles, player bar texts and the rows of the shown tab are printed. The whole window
 * is then drawn into a bitmap and written as PNG.
 */
package com.evbevia.etmusicplayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evbevia.etmusicplayer.Activity.MainActivity;
import com.evbevia.etmusicplayer.Activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from its launcher on the audio files of the folder in -Dmusic (the sample files
 * by default), prints what the home screen shows and saves a picture of it in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // System.getProperty falls back to the sample folder's path when -Dmusic is not given.
        AppHost.start(new File(System.getProperty("music", AppHost.SAMPLES.getPath())));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent home = AppHost.nextStarted(splash);
        System.out.println("splash opened: " + home.getComponent().getShortClassName());
        // Building from the splash's intent keeps any extras it set for the home screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        AppHost.run(4000);

        System.out.println("title: " + main.getSupportActionBar().getTitle());
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The separator goes only between titles, never before the first.
            tabs.append(i == 0 ? "" : " | ").append(pager.getAdapter().getPageTitle(i));
        }
        System.out.println("tabs: " + tabs);
        System.out.println("bottom bar: " + AppHost.texts(main.findViewById(R.id.txt_binding_playing_song_title_main))
                + " - " + AppHost.texts(main.findViewById(R.id.txt_binding_author_main))
                + (PlaybackController.isPlaying() ? " (playing)" : " (paused)"));
        // The row list is taken from the view of the current page.
        RecyclerView rows = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.fragment_msong_recyclerView);
        System.out.println("shown tab: " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        for (String row : AppHost.rows(rows)) {
            System.out.println("  " + row);
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap matches the laid-out decor view; NATIVE graphics mode is what makes draw
        // produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }
}
