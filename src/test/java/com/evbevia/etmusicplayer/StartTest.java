/*
 * Checks the launch path: from the sample library the splash routes to MainActivity, which shows
 * six tabs from Songs to Folder, an action bar and the player bar; and after AppHost.reset,
 * denying the storage permission MainActivity requests makes it finish.
 */
package com.evbevia.etmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.viewpager.widget.ViewPager;

import com.evbevia.etmusicplayer.Activity.MainActivity;
import com.evbevia.etmusicplayer.Activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheLibraryWithSixTabsAndThePlayerBar() {
        AppHost.start(AppHost.SAMPLES);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent home = AppHost.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        AppHost.run(1000);
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        // Default tab order: index 0 is Songs and index 5 is Folder, matching the order 123456
        // seen in SettingsTest.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Songs", pager.getAdapter().getPageTitle(0));
        assertEquals("Folder", pager.getAdapter().getPageTitle(5));
        assertNotNull(main.getSupportActionBar());
        assertTrue(main.findViewById(R.id.bottom_bar).isShown());
    }

    @Test
    public void deniedStoragePermissionClosesTheLibrary() {
        AppHost.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The denial is sent with the request's own code and permissions, so the activity matches
        // it to its request.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }
}
