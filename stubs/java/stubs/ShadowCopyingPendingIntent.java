package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Stand-in for the system's keeping of a service's pending intent: the system keeps a copy of the
 * intent as it was when the PendingIntent was made, so a caller that changes the intent afterwards
 * does not change the PendingIntent. Robolectric's ShadowPendingIntent keeps the object itself.
 */
@Implements(PendingIntent.class)
public class ShadowCopyingPendingIntent extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getService(context, requestCode, new Intent(intent), flags);
    }
}
