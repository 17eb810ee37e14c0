package stubs;

import android.app.PendingIntent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;

/**
 * Stand-in for the system's media controller: it answers with what the session of its token set
 * (see ShadowLinkedMediaSession), as a controller on a device does.
 */
@Implements(MediaController.class)
public class ShadowLinkedMediaController extends ShadowMediaController {

    @RealObject
    private MediaController controller;

    private ShadowLinkedMediaSession session() {
        return ShadowLinkedMediaSession.SESSIONS.get(controller.getSessionToken());
    }

    @Implementation
    protected MediaMetadata getMetadata() {
        ShadowLinkedMediaSession session = session();
        return session != null ? session.metadata : super.getMetadata();
    }

    @Implementation
    protected PlaybackState getPlaybackState() {
        ShadowLinkedMediaSession session = session();
        return session != null ? session.playbackState : super.getPlaybackState();
    }

    @Implementation
    protected PendingIntent getSessionActivity() {
        ShadowLinkedMediaSession session = session();
        return session != null ? session.sessionActivity : super.getSessionActivity();
    }
}
