/*
 * Drives the radio side through the radio screen's play button, headset key broadcasts,
 * notification actions, a noisy broadcast and focus loss. It checks the result in three places:
 * the button text, the PlayerConstants flags and the media session of PlayerService. The activity
 * is not launched in @Before, so each test can change PlayerConstants, such as the preroll
 * settings, after Host resets them and before the app starts. Preroll tests read the server's
 * request log and counter, plus the next preroll time from PlayerConstants and the "time"
 * preferences.
 */
package jaldarex.radio_shanson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.Calendar;
import java.util.Timer;

/** The radio, now playing and the preroll, from the radio screen. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private Host host;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @After
    public void stop() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tapPlay() {
        activity.findViewById(R.id.radio_play).performClick();
    }

    /** The station is what the radio's player plays, and the button shows it. */
    private boolean playing() {
        return host.until(() -> {
            // Unlike the collection service, PlayerService keeps exoPlayer in a static field.
            SimpleExoPlayer player = ReflectionHelpers.getStaticField(PlayerService.class, "exoPlayer");
            // The media item must be the station URL itself, so a preroll that is ready and
            // playing does not count.
            return text(R.id.radio_play).equals("Стоп") && player.getPlayWhenReady()
                    && player.getPlaybackState() == Player.STATE_READY
                    && player.getCurrentMediaItem().playbackProperties.uri.toString().equals(PlayerConstants.radio_stancion);
        }, 20);
    }

    private MediaControllerCompat controller() {
        PlayerService service = host.service(PlayerService.class);
        return new MediaControllerCompat(host.app, ((PlayerService.PlayerServiceBinder) service.onBind(null))
                .getMediaSessionToken());
    }

    /** Paused, not stopped: the button and the session show it. */
    private boolean paused() {
        // All three must agree: the SONG_PAUSED flag, the button label and a session state of
        // PAUSED rather than STOPPED.
        return host.until(() -> PlayerConstants.SONG_PAUSED && text(R.id.radio_play).equals("Слушать")
                && controller().getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED, 10);
    }

    private void pressHeadsetKey(int keyCode) {
        // Only an ACTION_DOWN event is sent; whichever receiver the app registered for
        // ACTION_MEDIA_BUTTON gets it.
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    private static Timer titlePoll() {
        // The service's static title poll timer.
        return ReflectionHelpers.getStaticField(PlayerService.class, "timer");
    }

    @Test
    public void buttonPlaysAndPausesTheStation() {
        // Set before launch so the first tap goes straight to the station.
        PlayerConstants.Preroll = false;
        activity = host.launch();
        tapPlay();
        assertTrue(playing());
        assertFalse(PlayerConstants.SONG_PAUSED);
        // The poll starts only once the station is ready, so it is waited for on its own.
        assertTrue(host.until(() -> titlePoll() != null, 10));
        Timer poll = titlePoll();

        tapPlay();
        assertTrue(host.until(() -> text(R.id.radio_play).equals("Слушать"), 10));
        assertTrue(PlayerConstants.SONG_PAUSED);

        // Played again at once: the title poll of the new ready state replaces the first one.
        tapPlay();
        // The replacement must be a different Timer object, and the old one must refuse new tasks.
        assertTrue(host.until(() -> titlePoll() != null && titlePoll() != poll, 20));
        Host.assertCancelled(poll);
    }

    @Test
    public void refusedFocusStartsNothingAndTheNextPlayAsksAgain() {
        PlayerConstants.Preroll = false;
        activity = host.launch();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        tapPlay();
        // Idles the looper without a Host step, so a start request would still sit in the queue
        // and could be seen below.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioManager.AudioFocusRequest refused = shadowOf(audio).getLastAudioFocusRequest();
        assertNotNull(refused);
        // A service started in the foreground has to call startForeground: a refused play starts none.
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // The play key works even though nothing played before, and it makes a new focus request.
        pressHeadsetKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(playing());
        assertNotSame(refused, shadowOf(audio).getLastAudioFocusRequest());
    }

    @Test
    public void notificationAndHeadsetKeysPauseAndPlayAndNoisyOrFocusLossStops() throws Exception {
        PlayerConstants.Preroll = false;
        activity = host.launch();
        // A pause key before anything played has nothing to show.
        pressHeadsetKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        host.idle(300);
        tapPlay();
        assertTrue(playing());
        Notification notification = shadowOf(host.service(PlayerService.class)).getLastForegroundNotification();
        // The first notification action is expected to pause the station.
        notification.actions[0].actionIntent.send();
        assertTrue(paused());

        pressHeadsetKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(playing());
        pressHeadsetKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(paused());

        tapPlay();
        assertTrue(host.until(() -> !PlayerConstants.SONG_PAUSED, 10));
        // Headphones unplugged: the station must pause.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(host.until(() -> PlayerConstants.SONG_PAUSED, 10));

        tapPlay();
        assertTrue(host.until(() -> !PlayerConstants.SONG_PAUSED, 10));
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener registered with the last focus request directly, as the system does
        // on a permanent loss.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(host.until(() -> PlayerConstants.SONG_PAUSED && text(R.id.radio_play).equals("Слушать"), 10));
    }

    @Test
    public void titleShowsOnScreenInSessionAndNotificationWithCover() {
        PlayerConstants.Preroll = false;
        host.server.setTitle("Михаил Круг - Кольщик");
        activity = host.launch();
        tapPlay();
        // The station title shows upper-cased, artist first, both on screen and in the session
        // metadata.
        assertTrue(host.until(() -> text(R.id.radio_artist).equals("МИХАИЛ КРУГ"), 20));
        assertEquals("КОЛЬЩИК", text(R.id.radio_title));
        assertEquals("МИХАИЛ КРУГ", controller().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // The cover is requested after the title arrives, so it gets its own wait.
        assertTrue(host.until(() -> host.server.requests().contains("/covers/krug.png"), 10));
        Notification notification = shadowOf(host.service(PlayerService.class)).getLastForegroundNotification();
        assertEquals("КОЛЬЩИК", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        host.server.setTitle("Неизвестный - Песня");
        assertTrue(host.until(() -> text(R.id.radio_artist).equals("НЕИЗВЕСТНЫЙ"), 20));
        ImageView cover = activity.findViewById(R.id.radio_cover);
        // An artist with no known cover shows the placeholder image.
        assertTrue(host.until(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() == R.drawable.placeholderimage, 10));

        // No title: the app's name stands on the screen and in the session.
        host.server.setTitle("");
        assertTrue(host.until(() -> text(R.id.radio_artist).equals("Радио Шансон") && text(R.id.radio_title).equals("Прямой эфир")
                && "Радио Шансон".equals(controller().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST)), 20));
    }

    @Test
    public void prerollPlaysFirstThenCounterSavedTimeAndStation() {
        activity = host.launch();
        // Taken before the tap, as the lower bound for the saved preroll time.
        long before = System.currentTimeMillis();
        tapPlay();
        assertTrue(host.until(() -> host.server.requests().contains("/preroll.mp3"), 10));
        // The counter has not moved while the preroll is requested, so it is counted only after
        // the preroll.
        assertEquals(0, host.server.counter());
        assertTrue(playing());
        assertTrue(host.until(() -> host.server.counter() == 1, 10));
        long next = PlayerConstants.Preroll_Timer.getTime();
        // The next preroll lies 30 minutes after a moment between the tap and now; for example,
        // tapping at T and checking at T + 5 s accepts T + 1 800 000 ms up to T + 1 805 000 ms.
        assertTrue(next >= before + 30 * 60000 && next <= System.currentTimeMillis() + 30 * 60000);
        // The same time is saved under key "time" in the "time" preferences.
        assertEquals(next, host.app.getSharedPreferences("time", Context.MODE_PRIVATE).getLong("time", 0));
        // Two more seconds of playing bring no second count.
        host.idle(2000);
        assertEquals(1, host.server.counter());
    }

    @Test
    public void emptyPrerollNumberGoesStraightToStation() {
        // An empty number skips the preroll, and the counter must stay at 0 even after three
        // seconds of playing.
        PlayerConstants.Preroll_Number = "";
        activity = host.launch();
        tapPlay();
        assertTrue(playing());
        host.idle(3000);
        assertEquals(0, host.server.counter());
        assertTrue(playing());
    }

    @Test
    public void prerollNumberSetsTheNextTime() {
        activity = host.launch();
        for (String number : new String[]{"60", "120", "1440"}) {
            // Preroll_start is set again and the saved time cleared, so each number gets its own
            // preroll and count.
            PlayerConstants.Preroll_start = true;
            PlayerConstants.Preroll_Number = number;
            host.app.getSharedPreferences("time", Context.MODE_PRIVATE).edit().clear().commit();
            int calls = host.server.counter();
            Calendar expected = Calendar.getInstance();
            tapPlay();
            // The number is the failure message, so a failing round names itself.
            assertTrue(number, host.until(() -> host.server.counter() == calls + 1, 20));
            if (number.equals("1440")) {
                expected.set(Calendar.HOUR_OF_DAY, 0);
                // For 1440 only the hour is set to 0 before adding a day, so minutes and seconds
                // are kept: at 14:25:10 the expected time is 00:25:10 the next day.
                expected.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                // Otherwise the number is minutes: at 14:25:10, "60" expects 15:25:10 and "120"
                // expects 16:25:10.
                expected.add(Calendar.MINUTE, Integer.parseInt(number));
            }
            long difference = PlayerConstants.Preroll_Timer.getTime() - expected.getTimeInMillis();
            // The saved time may be at most one minute later than the expected time, never
            // earlier.
            assertTrue(number + ": " + difference, difference >= 0 && difference < 60000);
            // Pausing at the end of each round lets the next round's tap start playback again.
            tapPlay();
            assertTrue(host.until(() -> PlayerConstants.SONG_PAUSED, 10));
        }
    }
}
