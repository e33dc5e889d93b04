package com.evbevia.etmusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadata;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * The device's media session service, which Robolectric only sketches: the metadata a session
 * sets is what its controller reads, as the lock screen does.
 */
@Implements(MediaSession.class)
public class DeviceMediaSession extends ShadowMediaSession {

    @RealObject
    private MediaSession session;

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        shadowOf(session.getController()).setMetadata(metadata);
    }
}
