package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;

/**
 * Stand-in for the system's media controller: it answers with what the session of its token set
 * (see ShadowLinkedMediaSession), as a controller on a device does, and routes media buttons to that
 * session.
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

    /**
     * The key goes to the session's callback on its handler; a key pressed that the callback does
     * not take becomes the command that the system gives for it.
     */
    @Implementation
    protected boolean dispatchMediaButtonEvent(final KeyEvent key) {
        // Null and non-media keys are not rejected here, unlike Android, which throws
        // IllegalArgumentException; false only means no linked callback.
        return ShadowLinkedMediaSession.send(controller.getSessionToken(), callback -> {
            if (callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key))
                    || key.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (key.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    callback.onPlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    callback.onPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    PlaybackState state = getPlaybackState();
                    if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                        callback.onPause();
                    } else {
                        callback.onPlay();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    callback.onSkipToNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    callback.onSkipToPrevious();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    callback.onStop();
                    break;
                default:
                    break;
            }
        });
    }
}
