package jaldarex.radio_shanson;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The application; keeps its context for the classes that have none of their own.
 */
public class MyAppContext extends Application {

    /**
     * Null until onCreate runs; it then holds the application context, which lasts as long as the
     * process.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The alarm's notification goes out on this channel (Alarm.CHANNEL_ID).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O, so older versions skip this.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("Shanson channel",
                    getString(R.string.alarm_channel), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static Context getAppContext() {
        return context;
    }
}
