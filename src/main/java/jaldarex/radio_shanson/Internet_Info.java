package jaldarex.radio_shanson;

import android.content.Context;

/**
 * Whether the device is online, asked for the given context.
 */
public class Internet_Info {

    private final ConnectionDetector detector;

    private Internet_Info(Context context) {
        detector = new ConnectionDetector(context);
    }

    /**
     * Makes a new instance on every call; nothing is kept between calls.
     */
    public static Internet_Info getInstance(Context context) {
        return new Internet_Info(context);
    }

    public boolean isOnline() {
        return detector.ConnectingToInternet();
    }
}
