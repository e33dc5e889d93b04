/*
 * Matches each permission request to its later result through a map from request codes to
 * callbacks. requestPermission files the callback under a fresh code and asks the system. The
 * activity must forward onRequestPermissionsResult here, which takes the entry out and calls
 * onGranted or onDenied. Checks are made against the application instance, so they need no
 * activity.
 */
package com.evbevia.etmusicplayer.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evbevia.etmusicplayer.BoboApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime permissions: checks, requests, and the result handed back to the request's callback.
 */
public class PermissionHelper {

    /**
     * Static, so it outlives any activity; an entry stays until the result with its code comes
     * back.
     */
    private static final Map<Integer, PermissionCallback> pending = new HashMap<>();
    private static int nextRequestCode = 1;

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(BoboApp.getInstance(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, PermissionCallback callback) {
        // Codes count up from 1 and are not handed out twice: three requests get 1, 2 and 3.
        int requestCode = nextRequestCode++;
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Called from the activity's onRequestPermissionsResult; a request this class did not make is
     * ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.remove(requestCode);
        if (callback == null) {
            return;
        }
        // Only the first result is read, since each request asks for a single permission. An empty
        // result array, as the system gives when the request is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
