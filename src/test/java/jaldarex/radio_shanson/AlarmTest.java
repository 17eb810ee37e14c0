/*
 * Robolectric tests that drive the alarm panel of a launched MainActivity and check what ends up
 * in AlarmManager. The tests check the ringing sound and notification, the radio starting, and the
 * alarm being set again. A boot broadcast is also checked to restore the alarm only when it is on.
 * Each test launches the screen through Host in setup and closes it afterwards.
 */
package jaldarex.radio_shanson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Switch;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import jaldarex.radio_shanson.Bydilnik.Alarm;
import jaldarex.radio_shanson.Bydilnik.Bydilnik;

/** The alarm clock, set on the alarm panel, ringing, opening the radio, set again. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private Host host;
    private MainActivity activity;
    private AlarmManager alarms;

    @Before
    public void start() throws Exception {
        host = new Host();
        activity = host.launch();
        alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void stop() {
        host.close();
    }

    /** Sets 00:00, a time that has passed today, and switches the alarm on or off. */
    private void setAlarm(boolean on) {
        // The alarm tab must be shown before its picker and switch are used. The switch is clicked
        // only when its state differs, so its listener saves the time and starts or stops Bydilnik
        // exactly once.
        activity.findViewById(R.id.tab_alarm).performClick();
        TimePicker time = activity.findViewById(R.id.alarm_time);
        time.setHour(0);
        time.setMinute(0);
        Switch onOff = activity.findViewById(R.id.alarm_switch);
        if (onOff.isChecked() != on) onOff.performClick();
        host.idle(300);
    }

    /**
     * For example, at 14:05 on the 10th this gives the 11th at 00:00:00.000.
     */
    private static long tomorrowAtMidnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void alarmRingsOpensTheRadioAndIsSetAgain() {
        setAlarm(true);
        // Switching on at 00:00 must give an alarm clock for the next midnight, because today's
        // midnight has passed.
        assertEquals(tomorrowAtMidnight(), alarms.getNextAlarmClock().getTriggerTime());

        AtomicBoolean rings = new AtomicBoolean();
        // Any audio data written to an AudioTrack counts as the alarm ringing.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> rings.set(true));
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Once it fires, nothing stays scheduled until the alarm code sets the next one.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(host.until(rings::get, 10));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("Shanson channel"));
        assertTrue(host.until(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Shanson channel".equals(n.getChannelId())), 10));

        // The radio must start within the wait, and a Position_alarm of 0 shows playForAlarm used
        // the flag.
        assertTrue(host.until(() -> !PlayerConstants.SONG_PAUSED, 45));
        assertEquals(0, PlayerConstants.Position_alarm);
        // The server must receive the request for the station path.
        assertTrue(host.until(() -> host.server.requests().contains("/radio"), 20));
        // Afterwards the alarm is set again for the next midnight.
        assertEquals(tomorrowAtMidnight(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void bootSetsTheAlarmOnlyWhenOn() {
        setAlarm(true);
        // A different Bydilnik instance after boot shows the broadcast started the service again.
        Bydilnik before = host.service(Bydilnik.class);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.idle(500);
        assertNotSame(before, host.service(Bydilnik.class));
        assertEquals(tomorrowAtMidnight(), alarms.getNextAlarmClock().getTriggerTime());

        // After switching off, neither a service nor an alarm clock remains, and a boot broadcast
        // must not bring either back.
        setAlarm(false);
        assertNull(host.service(Bydilnik.class));
        assertNull(alarms.getNextAlarmClock());
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.idle(500);
        assertNull(host.service(Bydilnik.class));
        assertNull(alarms.getNextAlarmClock());
    }

    @Test
    public void alarmInAFreshProcessWithoutNetworkIsSetAgain() {
        // Twelve hours ahead at minute 30, so the time never falls in the current minute; at 09:xx
        // this gives 21:30.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        host.app.getSharedPreferences("alarm", Context.MODE_PRIVATE).edit()
                .putInt("bydilnik_text", hour).putInt("bydilnik_text1", 30).putInt("bydilnik_off_on", 1).commit();
        // The alarm fires in a process where the service was never created.
        for (String name : new String[]{"pendingIntent", "alarmManager"}) ReflectionHelpers.setStaticField(Bydilnik.class, name, null);
        // The int fields are zeroed too, so the service starts with no values held in memory.
        for (String name : new String[]{"Bydilnik_On_Off", "Hour1", "Minute1"}) ReflectionHelpers.setStaticField(Bydilnik.class, name, 0);
        // With no active network, ConnectionDetector reports offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Sent straight to the Alarm receiver, as if the scheduled alarm had fired.
        host.app.sendBroadcast(new Intent(host.app, Alarm.class));

        assertTrue(host.until(() -> alarms.getNextAlarmClock() != null, 45));
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, hour);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        // If that time has already passed today, the expected trigger moves to the same time
        // tomorrow.
        if (expected.getTimeInMillis() < System.currentTimeMillis()) expected.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(expected.getTimeInMillis(), alarms.getNextAlarmClock().getTriggerTime());
    }
}
