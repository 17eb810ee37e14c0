/*
 * Rings the alarm when the scheduled broadcast arrives. onReceive reads the saved on/off switch,
 * plays the raw ring resource in a loop through ExoPlayer at volume 0.1, and starts Volume, which
 * raises the level in posted steps. A main-thread timer stops and releases the player after 31
 * seconds and calls onRingEnd. onRingEnd opens MainActivity when the switch is 1 and a connection
 * is present, then asks Bydilnik.Restart to schedule the next ring. The player, the step counter
 * and the switch are fields shared by these callbacks, and a notification is posted as the ring
 * starts.
 */
package jaldarex.radio_shanson.Bydilnik;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import jaldarex.radio_shanson.ConnectionDetector;
import jaldarex.radio_shanson.MainActivity;
import jaldarex.radio_shanson.MyAppContext;
import jaldarex.radio_shanson.PlayerConstants;
import jaldarex.radio_shanson.R;

public class Alarm extends BroadcastReceiver {



    /**
     * Key of the on/off switch in the "alarm" preferences, where 1 means on; Bydilnik and
     * Alarm_Restart read the same key.
     */
    final String SAVED_ON_OFF = "bydilnik_off_on";
    SharedPreferences sPref;
    private int Alarm_On_Off;

    private  boolean  isPlaying = true;

    long[]  vibro =
            {1000,1000,1000,1000,1000, 1000,1000,1000,1000,1000, 1000,1000,1000,1000,1000, 1000,1000,1000};


    private String info;
    private String alarm_title;


    private static MediaPlayer mp;

    ConnectionDetector cd;
    Boolean isInternetPresent = false;




    private static String CHANNEL_ID = "Shanson channel";
    private static final int NOTIFY_ID = 1101;


    private PowerManager.WakeLock wakeLock;

    private SoundPool sp;
   private int soundID;

    private SimpleExoPlayer player;

    /**
     * Step counter for Volume: it starts at 1 and each call increments it before posting, so the
     * posted steps see 2, 3 and 4 in turn.
     */
    private int volume = 1;








    @Override
    public void onReceive(Context context, Intent intent) {


        alarm_title = MyAppContext.getAppContext().getResources().getString(R.string.ALARM_BODY_ALERT);


        // Alarm_On_Off must be loaded before the 31-second timer fires, because onRingEnd
        // branches on it.
        loadAlarm();


        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        // onReceive runs on the main thread, and the later stop and volume steps post to the main
        // looper, so every player call stays on the thread that built it.
        player =
                new SimpleExoPlayer.Builder(context).setTrackSelector(
                        new DefaultTrackSelector(trackSelectionFactory)).setLoadControl(new DefaultLoadControl()).build();

        DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.ring));
        // This data source is opened only for the ring's URI; the factory gives the player a new one
        // on every call, which the player opens and closes itself.
        final RawResourceDataSource rawResourceDataSource = new RawResourceDataSource(context);
        // Opening the source first lets getUri below return the ring's URI; a failure here is only
        // printed and the method goes on.
        try {
            rawResourceDataSource.open(dataSpec);
        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            e.printStackTrace();
        }
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                Log.d("alarm_sound","finish");
                return new RawResourceDataSource(context);
            }
        };
        // Only the MP3 extractor is given, so the ring resource has to be MP3 data.
        ProgressiveMediaSource toMainAudio = new ProgressiveMediaSource.Factory(factory, Mp3Extractor.FACTORY).createMediaSource(MediaItem.fromUri(rawResourceDataSource.getUri()));
        try {
            rawResourceDataSource.close();
        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            e.printStackTrace();
        }

        // The loop never ends by itself; the 31-second timer below is what stops the sound.
        LoopingMediaSource loopingMediaSource = new LoopingMediaSource(toMainAudio);

        // Prepare the player with the source.
        player.prepare(loopingMediaSource);


        player.setVolume(0.1f);

        player.setPlayWhenReady(true); // start playing when the exoplayer has setup

        Volume();

        // stop the ring after 31 seconds
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, where the player was made, and ends it.
                        player.setPlayWhenReady(false);
                        player.release();
                        onRingEnd();
                    }
                },
                31000
        );



        notify(MyAppContext.getAppContext());

    }





    // raises the volume one step every 3.5 seconds until it reaches 0.9
    public void Volume() {

        // The exact comparison holds because the last step sets the same 0.9f literal. Trace: from
        // 0.1 the counter goes to 2 and 3.5 s later the level becomes 0.3; then 3 gives 0.5 and 4
        // gives 0.9 at about 10.5 s, after which the check fails and nothing more is posted.
        if(player.getVolume() != 0.9f) {
            volume++;
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {

                            if (volume == 2 ) {
                                player.setVolume(0.3f);

                            } else if (volume == 3) {
                                player.setVolume(0.5f);
                            }
                            else if (volume == 4) {
                                player.setVolume(0.9f);
                            }
                            // Recurses until the check above sees 0.9f; each pass is posted to the
                            // main thread again.
                            Volume();


                        }
                    },
                    3500
            );
        }

    }



    public void onRingEnd() {

        cd = new ConnectionDetector(MyAppContext.getAppContext());
        isInternetPresent = cd.ConnectingToInternet();

        // Every branch ends in Bydilnik.Restart, so the next ring is scheduled whether or not the
        // app was opened; Restart itself schedules only when the saved switch is 1.
        if (Alarm_On_Off == 1) {
            // Without a connection the app is not opened, but the alarm is still set again.
            if (isInternetPresent) {
                NotificationManager manager = (NotificationManager) MyAppContext.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(434321);

                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application
                // context, which is not an activity.
                Intent intent = new Intent(MyAppContext.getAppContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyAppContext.getAppContext().startActivity(intent);
                // When PlayerConstants.SONG_PAUSED is true, Position_alarm is set to 1 before
                // rescheduling; otherwise the call is the same.
                if (PlayerConstants.SONG_PAUSED) {

                    PlayerConstants.Position_alarm = 1;
                    Log.d("223311", "2211");
                    Bydilnik.Restart();


                } else {


                    Bydilnik.Restart();
                    Log.d("223311", "22113");
                }
            } else {
                Bydilnik.Restart();
            }
        } else {

            Bydilnik.Restart();
        }




    }


    /**
     * A missing key reads as 0, which onRingEnd treats as off.
     */
    public void loadAlarm() {
        sPref = MyAppContext.getAppContext().getSharedPreferences("alarm", Context.MODE_PRIVATE);
        Alarm_On_Off =  sPref.getInt(SAVED_ON_OFF,0);
    }



    /**
     * Tapping the notification opens MainActivity; FLAG_CANCEL_CURRENT drops any earlier
     * PendingIntent with request code 0 for this intent and makes a new one, and the fixed
     * NOTIFY_ID makes a new post replace the previous notice.
     */
    private void notify(Context context) {

        Intent resultIntent = new Intent(context, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.logotype)
                        .setContentTitle("Напоминание")
                        .setContentText("Пора покормить кота")
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(resultPendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        notificationManager.notify(NOTIFY_ID, mBuilder.build());
    }
}
