/*
 * Schedules the daily ring. onCreate reads the saved hour, minute and switch, copies the time into
 * the static Hour1 and Minute1, and calls Start, which works out the next occurrence and gives
 * AlarmManager a broadcast to Alarm. After ringing, Alarm calls Restart, which reloads the same
 * preferences and schedules again, and onDestroy cancels the pending ring. Start and Stop_bydilnik
 * use the static alarmManager and pendingIntent, so onCreate or Restart must have set alarmManager
 * first.
 */
package jaldarex.radio_shanson.Bydilnik;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import jaldarex.radio_shanson.MyAppContext;

import java.util.Calendar;

public class Bydilnik  extends Service {



    SharedPreferences sPref;
    public static final String SAVED_HOUR = "bydilnik_text";
    public static final String SAVED_MINUTE = "bydilnik_text1";
    public static final String SAVED_ON_OFF = "bydilnik_off_on";

    private int Hour;
    private int Minute;
    /**
     * Static copies of the saved time that Start reads, filled by onCreate or Restart.
     */
    static int Hour1;
    static int Minute1;

    private  static PendingIntent pendingIntent;
    private static AlarmManager alarmManager;
    private static Calendar calendar;
    private static long time;
    private static int Bydilnik_On_Off;

    private static MediaPlayer mediaPlayer;


    @Override
    public void onCreate() {
        loadAlarm();

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Hour1 = Hour;
        Minute1 = Minute;
        Start();


    }



    public static void Start() {


        Log.d("2233111", String.valueOf(Hour1) + " " + String.valueOf(Minute1));
        calendar = Calendar.getInstance();

        // Only hour and minute are set, so seconds and milliseconds keep the current values: a
        // 07:00 alarm computed at 06:59:42.500 gives 07:00:42.500, which the rounding below turns
        // into 07:00:00.000.
        calendar.set(Calendar.HOUR_OF_DAY, Hour1);
        calendar.set(Calendar.MINUTE, Minute1);

        Intent intent = new Intent(MyAppContext.getAppContext(), Alarm.class);
        // Same intent and request code 0 each time, so scheduling with this PendingIntent takes
        // the place of an earlier alarm set with it in AlarmManager.
        pendingIntent = PendingIntent.getBroadcast(MyAppContext.getAppContext(), 0, intent, 0);

        // rounded down to the whole minute
        time = (calendar.getTimeInMillis()-(calendar.getTimeInMillis()%60000));

        // the time has already passed today, so ring tomorrow
        if(System.currentTimeMillis()>time) {
                // One calendar day on, so 07:00 set at 08:00 rings at 07:00 the next day, also
                // across a daylight-saving change.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                time = (calendar.getTimeInMillis()-(calendar.getTimeInMillis()%60000));



        }

        // On API 21 and up the time is registered as an alarm clock, which the system shows to the
        // user and fires at the exact time even when the device is idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(time, pendingIntent);
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }

        Log.d("223311", "on" + String.valueOf(time));
    }

    public static void Restart() {
        // The alarm may fire in a process where the service was never created, so the switch, the
        // time and the alarm manager are loaded here as onCreate loads them.
        SharedPreferences pref = MyAppContext.getAppContext().getSharedPreferences("alarm", Context.MODE_PRIVATE);
        Bydilnik_On_Off = pref.getInt(SAVED_ON_OFF, 0);
        Hour1 = pref.getInt(SAVED_HOUR, 0);
        Minute1 = pref.getInt(SAVED_MINUTE, 0);
        alarmManager = (AlarmManager) MyAppContext.getAppContext().getSystemService(Context.ALARM_SERVICE);
        if (Bydilnik_On_Off == 1) {
            // pendingIntent is null until Start has run in this process; otherwise the old ring is
            // cancelled before the new one is set.
            if (pendingIntent != null) Stop_bydilnik();
            Start();
        }
    }

    public static void Stop_bydilnik() {
        pendingIntent.cancel();
        alarmManager.cancel(pendingIntent);
    }




    void loadAlarm() {
        sPref = getSharedPreferences("alarm", Context.MODE_PRIVATE);
        Hour =  sPref.getInt(SAVED_HOUR,0);
        Minute =  sPref.getInt(SAVED_MINUTE,0);
        Bydilnik_On_Off =  sPref.getInt(SAVED_ON_OFF,0);
    }



    /**
     * START_STICKY asks the system to recreate the service after it is killed, and the new
     * onCreate schedules the ring again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;






    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {


        // Alarm_Restart stops the service before starting it, so the ring cancelled here is set
        // again by the next onCreate.
        alarmManager.cancel(pendingIntent);

        Log.d("223311", "off");
        super.onDestroy();
    }
}
