package stubs;

import android.app.PendingIntent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the system's link between a media session and the controllers of its token, which
 * Robolectric lacks: the session's metadata, playback state, session activity and callback are
 * kept here, where ShadowLinkedMediaController and ShadowLinkedTransportControls find them.
 */
@Implements(MediaSession.class)
public class ShadowLinkedMediaSession extends ShadowMediaSession {

    static final Map<MediaSession.Token, ShadowLinkedMediaSession> SESSIONS = new ConcurrentHashMap<>();

    @RealObject
    private MediaSession session;
    volatile MediaSession.Callback callback;
    volatile Handler handler;
    volatile MediaMetadata metadata;
    volatile PlaybackState playbackState;
    volatile PendingIntent sessionActivity;

    /** Runs the command with the callback of the token's session on the session's handler. */
    static boolean send(MediaSession.Token token, final Consumer<MediaSession.Callback> command) {
        ShadowLinkedMediaSession session = SESSIONS.get(token);
        if (session == null || session.callback == null) return false;
        final MediaSession.Callback callback = session.callback;
        session.handler.post(() -> command.accept(callback));
        return true;
    }

    private void link() {
        SESSIONS.put(session.getSessionToken(), this);
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        this.callback = callback;
        // With no looper on this thread the main looper is taken, unlike Android, whose new
        // Handler() throws there.
        this.handler = handler != null ? handler
                : new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        link();
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        link();
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        this.playbackState = state;
        link();
    }

    @Implementation
    protected void setSessionActivity(PendingIntent pi) {
        this.sessionActivity = pi;
        link();
    }

    @Resetter
    public static void reset() {
        SESSIONS.clear();
    }
}
