package com.evbevia.etmusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.os.BackgroundThread;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host's part of running the app under Robolectric, for the tests and the start example: the
 * user's storage grant, the media provider stand-in filled by scanning copies of the given audio
 * files, media info for the player, and the playback service that activities bind.
 */
public final class AppHost {

    public static final File SAMPLES = new File("src/test/resources/music");

    /** jaudiotagger reports every chunk it reads; kept quiet here. */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    /**
     * The app's background tasks run one at a time, as AsyncTask.execute runs them, on a thread
     * that counts the tasks handed over and not yet finished.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "background tasks");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger unfinishedTasks = new AtomicInteger();

    public MusicService service;
    public File music;

    /**
     * Robolectric keeps the app's classes loaded from one test to the next, so the app's own
     * singletons are made new, as in a freshly started process.
     */
    public static void reset() {
        try {
            Field state = AppState.class.getDeclaredField("instance");
            state.setAccessible(true);
            Constructor<AppState> fresh = AppState.class.getDeclaredConstructor();
            fresh.setAccessible(true);
            state.set(null, fresh.newInstance());
            Field settings = AppSettings.class.getDeclaredField("instance");
            settings.setAccessible(true);
            settings.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        PlaybackController.service = null;
    }

    public static AppHost start(File source) {
        reset();
        TAGGER_LOG.setLevel(Level.OFF);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            unfinishedTasks.incrementAndGet();
            BACKGROUND.execute(() -> {
                try {
                    task.run();
                } finally {
                    unfinishedTasks.decrementAndGet();
                }
            });
        });
        AppHost host = new AppHost();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        host.music = new File(Environment.getExternalStorageDirectory(), "Music");
        copy(source, host.music);
        host.scan(host.music);
        host.service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MusicService.class),
                new ComponentName(app, MusicService.class), host.service.onBind(null));
        return host;
    }

    private static void copy(File from, File to) {
        try {
            if (from.isDirectory()) {
                to.mkdirs();
                String[] names = from.list();
                Arrays.sort(names);
                for (String name : names) {
                    copy(new File(from, name), new File(to, name));
                }
            } else {
                Files.copy(from.toPath(), to.toPath());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes a blank picture of the given size into the music folder. */
    public File picture(String name, int width, int height) throws IOException {
        File picture = new File(music, name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** Has the media store read each file, and tells the player how long each audio file is. */
    public void scan(File file) {
        if (file.isDirectory()) {
            String[] names = file.list();
            Arrays.sort(names);
            for (String name : names) {
                scan(new File(file, name));
            }
            return;
        }
        Bundle scanned = RuntimeEnvironment.getApplication().getContentResolver().call("media", "scan_file", file.getAbsolutePath(), null);
        if (scanned.getParcelable(Intent.EXTRA_STREAM) == null) {
            return;
        }
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"duration"}, "_data = ?",
                new String[]{file.getAbsolutePath()}, null);
        cursor.moveToFirst();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(cursor.getInt(0), 0);
        cursor.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), info);
    }

    /**
     * Lets time pass on the main thread, and lets the background work it starts (loads, blurs,
     * and the media scans that run on Android's background thread) finish as it goes: each step
     * waits until every task handed over so far has run.
     */
    public static void run(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                for (int waited = 0; unfinishedTasks.get() > 0; waited++) {
                    if (waited == 30000) {
                        throw new IllegalStateException("a background task runs for more than 30 s");
                    }
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(BackgroundThread.get().getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the given one started, waiting up to ten seconds for it. */
    public static Intent nextStarted(Activity activity) {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            run(100);
        }
        return null;
    }

    /** The texts of each shown row of a list, a row's texts joined by " | ". */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    public static String texts(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = texts(((ViewGroup) view).getChildAt(i));
                if (!part.isEmpty()) {
                    all.append(all.length() == 0 ? "" : " | ").append(part);
                }
            }
        }
        return all.toString();
    }

    /** Chooses the item of the popup menu shown last. */
    public static void choosePopupItem(int itemId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("the popup has no item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The titles of the library's songs, in the media store's order. */
    public static List<String> titlesInStore() {
        List<String> titles = new ArrayList<>();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title"}, null, null, "title_key");
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(0));
        }
        cursor.close();
        return titles;
    }
}
