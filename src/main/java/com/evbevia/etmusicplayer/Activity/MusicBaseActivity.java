/*
 * Base for the app's screens: it applies the stored theme, binds to the playback service and
 * relays the service's broadcasts to subclasses. onCreate sets the theme before the window is
 * built, then binds and creates a receiver that onStart registers for five actions. Each broadcast
 * calls onRefresh, and meta and refresh actions also fan out to every PlaybackListener added
 * through addPlaybackListener. Once the service connects, a saved queue from PlaylistStore is
 * loaded into it when no track is current. onDestroy unbinds, unregisters and drops all listeners.
 */
package com.evbevia.etmusicplayer.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.evbevia.etmusicplayer.IBoBoService;
import com.evbevia.etmusicplayer.PlaybackController;
import com.evbevia.etmusicplayer.R;
import com.evbevia.etmusicplayer.listeners.PlaybackListener;
import com.evbevia.etmusicplayer.permission.PermissionHelper;
import com.evbevia.etmusicplayer.model.Track;
import com.evbevia.etmusicplayer.loader.PlaylistStore;
import com.evbevia.etmusicplayer.state.AppState;
import com.evbevia.etmusicplayer.util.AppSettings;
import com.evbevia.etmusicplayer.util.MediaUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class MusicBaseActivity extends AppCompatActivity implements ServiceConnection {

    public static String emptyText = "";
    public static String pendingSearch;
    /**
     * Listeners are kept in add order. Duplicates are kept and each copy is called, nulls are
     * skipped, and the list is emptied only in onDestroy.
     */
    private final ArrayList<PlaybackListener> listeners = new ArrayList<>();

    AppState appConfig = AppState.getInstance();
    public final int swipeThreshold = 70;

    private PlaybackController.ServiceToken serviceBinding;

    private PlaybackReceiver playbackReceiver;

    final Handler handler = new Handler();

    long[] playQueue;

    /**
     * Leaves with the same slide-down animation as onBackPressed, so both exits look alike.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        return true;
    }

    public void onPlaybackUpdate()
    {

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setTheme must run before super.onCreate so the window and inflated views pick it up. An
        // index outside 0 to 7 leaves the manifest theme in place.
        int themeIndex = AppSettings.getInstance(this).getThemeSetting();
        if(themeIndex == 0) setTheme(R.style.DarkTheme0);
        if(themeIndex == 1) setTheme(R.style.DarkTheme1);
        if(themeIndex == 2) setTheme(R.style.DarkTheme2);
        if(themeIndex == 3) setTheme(R.style.DarkTheme3);
        if(themeIndex == 4) setTheme(R.style.DarkTheme4);
        if(themeIndex == 5) setTheme(R.style.DarkTheme5);
        if(themeIndex == 6) setTheme(R.style.DarkTheme6);
        if(themeIndex == 7) setTheme(R.style.DarkTheme7);



        super.onCreate(savedInstanceState);
        appConfig.themeIndex = themeIndex;
        // The token is kept so onDestroy can unbind, and this activity is itself the
        // ServiceConnection that receives the binder.
        serviceBinding = PlaybackController.bind(this, this);
        playbackReceiver = new PlaybackReceiver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBinding != null) {
            PlaybackController.unbind(serviceBinding);
            serviceBinding = null;
        }
        try {
            // The receiver is registered in onStart, and unregisterReceiver throws
            // IllegalArgumentException when it isn't registered, so that failure is swallowed.
            unregisterReceiver(playbackReceiver);
        } catch (Throwable e) {
            // the receiver may not be registered
        }
        listeners.clear();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder goes into a static field on PlaybackController, so every screen shares one
        // service handle until onServiceDisconnected clears it.
        PlaybackController.service = IBoBoService.Stub.asInterface(service);

        if (MediaUtils.isMarshmallow()) {
            // From Marshmallow on, the saved queue is read only when storage permission is held;
            // without it nothing is restored.
            if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // This local array shadows the playQueue field and is null when no tracks were
                // saved.
                long[] playQueue = getTrackIds();

                // restore the saved queue when nothing is loaded yet
                if (PlaybackController.getCurrentAudioId() == -1 && playQueue != null) {
                    PlaybackController.playAll(this,playQueue, 0, -1L, MediaUtils.PlaySource.NA, false);
                    PlaybackController.persist();
                }

                // From Android O, the dialogShown flag set by SplashActivity is cleared when all
                // of these hold: there has been at least one launch, the service isn't running, a
                // track is current and a queue was saved. Nothing else happens on this path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)

                    if(AppSettings.getInstance(this).getLaunchCount() > 0)
                        if (!PlaybackController.isServiceRunning())
                            if (PlaybackController.getCurrentAudioId() != -1 && playQueue != null)
                                if(AppState.getInstance().dialogShown) {
                                    AppState.getInstance().dialogShown = false;

                                }
            }
        } else {
                // Before Marshmallow no runtime permission is needed, so the queue is restored the
                // same way without a check.
                long[] playQueue = getTrackIds();
                if (PlaybackController.getCurrentAudioId() == -1 && playQueue != null) {
                    PlaybackController.playAll(this,playQueue, 0, -1L, MediaUtils.PlaySource.NA, false);
                    PlaybackController.persist();
                }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        PlaybackController.service = null;
    }

    @Override
    protected void onStart() {
        super.onStart();


        IntentFilter setFilter = new IntentFilter();
        setFilter.addAction("com.evbevia.etmusicplayer.playstatechanged");
        setFilter.addAction("com.evbevia.etmusicplayer.metachanged");
        setFilter.addAction("com.evbevia.etmusicplayer.refresh");
        setFilter.addAction("com.evbevia.etmusicplayer.playlistchanged");
        setFilter.addAction("com.evbevia.etmusicplayer.trackerror");

        // Broadcasts arrive from onStart on, and the same receiver instance is registered each
        // time.
        registerReceiver(playbackReceiver, setFilter);
    }


    /**
     * Converts the saved playlist to track ids in order; for example, three tracks give a
     * three-element array of their ids. Both a null and an empty list return null, so callers only
     * need a null check.
     */
    public long[] getTrackIds() {
        ArrayList<Track> tracks = PlaylistStore.loadTracks(this);

        if (tracks == null) {
            return null;
        }

        if (tracks.size() == 0) {
            return null;
        }

        long[] list = new long[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            list[i] = tracks.get(i).getId();
        }

        return list;
    }


    private static final class PlaybackReceiver extends BroadcastReceiver {

        /**
         * Held weakly so a pending broadcast cannot keep a destroyed activity alive; once the
         * activity is collected, broadcasts are ignored.
         */
        private final WeakReference<MusicBaseActivity> activityRef;

        public PlaybackReceiver(final MusicBaseActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final MusicBaseActivity activity = activityRef.get();

            if (activity != null) {
                // metachanged goes to onMetaChanged and refresh goes to onRefreshed.
                // playstatechanged, playlistchanged and trackerror reach only onRefresh, which
                // runs for every action.
                if (action.equals("com.evbevia.etmusicplayer.metachanged")) {
                    activity.notifyMetaChanged();
                } else if (!action.equals("com.evbevia.etmusicplayer.playstatechanged")
                        && action.equals("com.evbevia.etmusicplayer.refresh")) {
                    activity.notifyRefresh();
                }

                activity.onRefresh();
            }
        }
    }

    protected void onRefresh() {
        //override for broadcast receipts
    }


    public void addPlaybackListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    public void notifyMetaChanged() {
        for (PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onMetaChanged();
            }
        }
    }

    public void notifyRefresh() {
        for (PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onRefreshed();
            }
        }
    }


    public int getScreenDensity() {
        Resources r = this.getResources();
        // Truncates the density to an int; for example, 2.75 becomes 2 and 0.75 becomes 0.
        return (int) r.getDisplayMetrics().density;
    }

    public int getOrientation() {
        Configuration configuration = this.getResources().getConfiguration();
        return configuration.orientation;
    }


}
