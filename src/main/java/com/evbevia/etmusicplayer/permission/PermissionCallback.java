package com.evbevia.etmusicplayer.permission;

/**
 * The answer to one runtime permission request.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
