/*
 * Re-arms the alarm: when the saved switch in the "alarm" preferences is 1, it stops and then
 * starts the Bydilnik service. Stopping first matters because startService on a running service
 * only calls onStartCommand, whereas a fresh instance runs onCreate, which reads the saved time
 * and schedules again.
 */
package jaldarex.radio_shanson.Bydilnik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.legacy.content.WakefulBroadcastReceiver;

import jaldarex.radio_shanson.MyAppContext;

public class Alarm_Restart extends WakefulBroadcastReceiver {


    private int Alarm_On_Off;
    final String SAVED_ON_OFF = "bydilnik_off_on";
    SharedPreferences sPref;
    @Override
    public void onReceive(Context context, Intent intent) {



        loadAlarm();





        if (Alarm_On_Off == 1) {

                context.stopService(new Intent(MyAppContext.getAppContext(), Bydilnik.class));
                context.startService(new Intent(MyAppContext.getAppContext(), Bydilnik.class));
        }
    }



    public void loadAlarm() {


        sPref = MyAppContext.getAppContext().getSharedPreferences("alarm", Context.MODE_PRIVATE);
        Alarm_On_Off =  sPref.getInt(SAVED_ON_OFF,0);
    }



}
