/*
 * Only these six commands reach the session's callback here, while a device's controls also route
 * others such as fastForward and rewind.
 */
package stubs;

import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;

/**
 * Stand-in for the system's routing of a controller's transport controls: each command calls the
 * callback of the controller's session on the session's handler.
 */
@Implements(MediaController.TransportControls.class)
public class ShadowLinkedTransportControls {

    @RealObject
    private MediaController.TransportControls controls;

    private void send(final Consumer<MediaSession.Callback> command) {
        MediaController controller = ReflectionHelpers.getField(controls, "this$0");
        ShadowLinkedMediaSession.send(controller.getSessionToken(), command);
    }

    @Implementation
    protected void play() {
        send(MediaSession.Callback::onPlay);
    }

    @Implementation
    protected void pause() {
        send(MediaSession.Callback::onPause);
    }

    @Implementation
    protected void stop() {
        send(MediaSession.Callback::onStop);
    }

    @Implementation
    protected void skipToNext() {
        send(MediaSession.Callback::onSkipToNext);
    }

    @Implementation
    protected void skipToPrevious() {
        send(MediaSession.Callback::onSkipToPrevious);
    }

    @Implementation
    protected void seekTo(final long position) {
        send(callback -> callback.onSeekTo(position));
    }
}
