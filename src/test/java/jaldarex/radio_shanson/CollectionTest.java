/*
 * Drives the collection side of the app the way a user does, by tapping tabs, rows and bar
 * buttons. Each test gets its own Host, and so a fresh PlayerService_Plist and MainActivity.
 * Checks read the bar text, the ExoPlayer and the position timer from the service's private fields
 * by reflection, and build a MediaControllerCompat from the service's session token. Every wait
 * goes through Host.until, which steps the looper in 100 ms steps until a condition holds or real
 * time runs out.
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
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;
import java.util.Timer;

/** The lists, the collection screen and the collection player. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    private Host host;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        host = new Host();
        activity = host.launch();
    }

    @After
    public void stop() {
        host.close();
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    /** Shows a list with its tab and taps its row, as a user does. */
    private void tap(int tab, int list, int row) {
        // A tab of 0 means the list is already on screen, so no tab is clicked.
        if (tab != 0) activity.findViewById(tab).performClick();
        // The row exists only once the list holds more than row children; for example, row 1 needs
        // two children.
        assertTrue(host.until(() -> list(list).getChildCount() > row, 10));
        list(list).getChildAt(row).performClick();
    }

    private String bar() {
        return ((TextView) activity.findViewById(R.id.bar_text)).getText().toString();
    }

    private boolean plays(String barText) {
        // The bar shows the artist and title joined by a newline, and a track counts as playing
        // only when that text matches, play-when-ready is set and the player reports STATE_READY.
        return host.until(() -> bar().equals(barText) && player().getPlayWhenReady()
                && player().getPlaybackState() == SimpleExoPlayer.STATE_READY, 15);
    }

    private SimpleExoPlayer player() {
        // Reads the private field "exoPlayer" by name, so renaming that field fails these tests at
        // run time rather than at compile time.
        return ReflectionHelpers.getField(host.service(PlayerService_Plist.class), "exoPlayer");
    }

    private MediaControllerCompat controller() {
        PlayerService_Plist service = host.service(PlayerService_Plist.class);
        // Each call builds a new controller from the binder's session token, so it always reflects
        // the service's current session.
        return new MediaControllerCompat(host.app,
                ((PlayerService_Plist.PlayerServiceBinder) service.onBind(null)).getMediaSessionToken());
    }

    private int state() {
        PlaybackStateCompat state = controller().getPlaybackState();
        // Gives -1 while the session has no playback state yet, a value that no
        // PlaybackStateCompat state constant takes.
        return state == null ? -1 : state.getState();
    }

    private Timer positionTimer() {
        // The service's position timer, read by reflection so tests can check that an old one was
        // cancelled.
        return ReflectionHelpers.getField(host.service(PlayerService_Plist.class), "timer_d");
    }

    private void openStation(int row, int rows) {
        tap(R.id.tab_stations, R.id.list_stations, row);
        // Waits for the collection panel to show and for the list to hold exactly the expected
        // number of rows, so a partly filled list does not pass.
        assertTrue(host.until(() -> activity.findViewById(R.id.panel_podborka).getVisibility() == View.VISIBLE
                && list(R.id.list_podborka).getChildCount() == rows, 10));
    }

    @Test
    public void stationTapShowsCollectionAndRowTapPlaysTrack() {
        openStation(0, 3);
        View row = list(R.id.list_podborka).getChildAt(1);
        assertEquals("Иван Кучин", ((TextView) row.findViewById(R.id.username_podb_player)).getText().toString());
        assertEquals("Человек в телогрейке", ((TextView) row.findViewById(R.id.username_podb_player2)).getText().toString());
        // The collection is fetched by the station's name, taken from the first station row.
        assertTrue(host.server.requests().contains("/collection_stations/Шансон Хиты"));

        tap(0, R.id.list_podborka, 1);
        assertTrue(plays("Иван Кучин\nЧеловек в телогрейке"));
        assertTrue(host.server.requests().contains("/tracks/track2.mp3"));
        // Gives the list a few steps to redraw before the row styling is checked.
        host.idle(300);
        for (int i = 0; i < 3; i++) {
            View r = list(R.id.list_podborka).getChildAt(i);
            // Only the tapped row, index 1, gets the pushed background and white text; rows 0 and
            // 2 keep the plain background and black text.
            assertEquals(i == 1 ? R.drawable.cellcollectionpushed : R.drawable.cellcollection,
                    shadowOf(r.getBackground()).getCreatedFromResId());
            assertEquals(i == 1 ? Color.WHITE : Color.BLACK,
                    ((TextView) r.findViewById(R.id.username_podb_player)).getCurrentTextColor());
        }
    }

    @Test
    public void artistTapLoadsOnlyOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app treats itself as offline, and the first tap must send no
        // collection request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(R.id.tab_artists, R.id.list_artists, 0);
        host.idle(1000);
        assertFalse(host.server.requests().stream().anyMatch(p -> p.startsWith("/collection_artist")));

        // Restores the network info saved above, so the same row tap now loads.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        tap(0, R.id.list_artists, 0);
        assertTrue(host.until(() -> list(R.id.list_podborka).getChildCount() == 2, 10));
        assertTrue(host.server.requests().contains("/collection_artist/Михаил Круг"));
        // The loaded collection fills PlayerConstants.array_Podborka_Title in list order.
        assertEquals("Кольщик", PlayerConstants.array_Podborka_Title.get(0));
    }

    @Test
    public void podcastTapPlaysItWithItsCover() {
        tap(R.id.tab_podcasts, R.id.list_podcasts, 1);
        // For a podcast the bar shows its date and title instead of an artist.
        assertTrue(plays("05.12.2026\nВечерний разговор"));
        assertTrue(host.server.requests().contains("/tracks/podcast2.mp3"));
        // The cover is fetched on its own, possibly after playback has started, so it gets a
        // separate wait.
        assertTrue(host.until(() -> host.server.requests().contains("/covers/podcast2.png"), 10));
    }

    @Test
    public void previousNextAndSeek() {
        openStation(0, 3);
        tap(0, R.id.list_podborka, 0);
        assertTrue(plays("Михаил Круг\nКольщик"));
        // Previous on the first track keeps position 0 and the same track rather than wrapping to
        // the last.
        activity.findViewById(R.id.bar_prev).performClick();
        host.idle(500);
        assertEquals(0, PlayerConstants.List_musik_POSITION_Player);
        assertTrue(plays("Михаил Круг\nКольщик"));
        // The timer is kept so the test can later prove that the next track cancels it.
        Timer first = positionTimer();
        assertNotNull(first);

        activity.findViewById(R.id.bar_next).performClick();
        assertTrue(plays("Иван Кучин\nЧеловек в телогрейке"));
        // The next track's position timer replaces the first track's.
        Host.assertCancelled(first);
        activity.findViewById(R.id.bar_prev).performClick();
        assertTrue(plays("Михаил Круг\nКольщик"));

        SeekBar seek = activity.findViewById(R.id.bar_seek);
        // The seek bar's max must pass 2500 first, or a progress of 2500 would be out of range.
        assertTrue(host.until(() -> seek.getMax() > 2500, 10));
        // Because the position starts below 1500, reaching 2500 in 300 ms of stepping can only
        // come from the seek.
        assertTrue(player().getCurrentPosition() < 1500);
        // The listener is called directly with fromUser true, as a drag by the user would call it.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2500, true);
        host.idle(300);
        assertTrue(player().getCurrentPosition() >= 2500);
    }

    @Test
    public void pauseResumesAtThePositionThatTheBarShows() throws InterruptedException {
        openStation(0, 3);
        tap(0, R.id.list_podborka, 0);
        assertTrue(plays("Михаил Круг\nКольщик"));
        host.idle(1500);
        // The service's position timer runs in real time, while the player's clock moves only in
        // the host's steps, which would play the track out first: the wait for the timer takes no
        // step, then a step shows its position.
        long end = System.currentTimeMillis() + 15000;
        while (PlayerConstants.Duration_Musik <= 1000 && System.currentTimeMillis() < end) Thread.sleep(50);
        host.step();
        SeekBar seek = activity.findViewById(R.id.bar_seek);
        // The bar must show more than a second in before the pause, so the resume check below
        // compares against a real position.
        assertTrue(seek.getProgress() > 1000);

        activity.findViewById(R.id.bar_play).performClick();
        // A pause from the bar clears play-when-ready and sets SONG_PAUSED_list_like.
        assertTrue(host.until(() -> !player().getPlayWhenReady() && PlayerConstants.SONG_PAUSED_list_like, 10));
        host.idle(300);
        assertEquals("Слушать", ((TextView) activity.findViewById(R.id.bar_play)).getText().toString());
        activity.findViewById(R.id.bar_play).performClick();
        assertTrue(plays("Михаил Круг\nКольщик"));
        host.idle(300);
        // After resuming, the player is at or past the position the bar showed, so it did not
        // restart from zero.
        assertTrue(player().getCurrentPosition() >= seek.getProgress());
    }

    @Test
    public void notificationPausesAndNextPlaysTheNextTrack() throws Exception {
        // A pause key before any track has nothing to show.
        controller().dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        host.idle(300);
        openStation(0, 3);
        tap(0, R.id.list_podborka, 0);
        assertTrue(plays("Михаил Круг\nКольщик"));
        // Fires the foreground notification's action whose title is "Пауза", as a tap on it would.
        action("Пауза").send();
        assertTrue(host.until(() -> !player().getPlayWhenReady() && PlayerConstants.SONG_PAUSED_list_like, 10));
        action("Вперёд").send();
        assertTrue(plays("Иван Кучин\nЧеловек в телогрейке"));
    }

    private PendingIntent action(String title) {
        // Only the last foreground notification is searched, and the title must match exactly.
        Notification notification = shadowOf(host.service(PlayerService_Plist.class)).getLastForegroundNotification();
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) return action.actionIntent;
        }
        // The missing title becomes the failure message.
        throw new AssertionError(title);
    }

    @Test
    public void autoAdvanceInOrderThenStopAfterLast() {
        // Station row 1 holds two tracks, so the first tap plays the first track and auto-advance
        // has only one track to move to.
        openStation(1, 2);
        tap(0, R.id.list_podborka, 0);
        assertTrue(plays("Иван Кучин\nХрустальная ваза"));
        assertTrue(plays("Михаил Круг\nМадам"));
        // After the last track ends the session reports STOPPED, the position stays at index 1 and
        // the play button shows "Слушать".
        assertTrue(host.until(() -> state() == PlaybackStateCompat.STATE_STOPPED, 15));
        assertEquals(1, PlayerConstants.List_musik_POSITION_Player);
        assertEquals("Слушать", ((TextView) activity.findViewById(R.id.bar_play)).getText().toString());
    }

    @Test
    public void autoAdvanceAtRandom() {
        // Random mode is switched on from the bar before any station is opened.
        activity.findViewById(R.id.bar_random).performClick();
        openStation(1, 2);
        tap(0, R.id.list_podborka, 1);
        assertTrue(plays("Михаил Круг\nМадам"));
        // From the last of two tracks the random pick always lands on the first.
        assertTrue(plays("Иван Кучин\nХрустальная ваза"));
    }

    @Test
    public void autoAdvanceAtRandomReachesTheLastTrackAndLeavesThePlayingOne() {
        activity.findViewById(R.id.bar_random).performClick();
        // Every pick is the last track of the list.
        ReflectionHelpers.setField(host.service(PlayerService_Plist.class), "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return bound - 1;
            }
        });
        openStation(0, 3);
        tap(0, R.id.list_podborka, 0);
        assertTrue(plays("Михаил Круг\nКольщик"));
        // Waits for the first auto-advance, then checks that it went to the last index rather than
        // to the next one.
        assertTrue(host.until(() -> PlayerConstants.List_musik_POSITION_Player != 0, 15));
        assertEquals(2, PlayerConstants.List_musik_POSITION_Player);
        assertTrue(plays("Михаил Круг\nВладимирский централ"));
        // The pick is the playing track, so its neighbour plays.
        assertTrue(plays("Иван Кучин\nЧеловек в телогрейке"));
    }

    @Test
    public void refusedFocusStartsNothingAndTheNextPlayAsksAgain() {
        openStation(0, 3);
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Only the next focus request is refused; the shadow grants later ones once told to.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        tap(0, R.id.list_podborka, 0);
        // The main looper is idled directly, without a Host step, so no started service gets run
        // or its record consumed.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioManager.AudioFocusRequest refused = shadowOf(audio).getLastAudioFocusRequest();
        assertNotNull(refused);
        // A service started in the foreground has to call startForeground: a refused play starts none.
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // The bar takes the refused track as playing: its first tap pauses, the second plays.
        activity.findViewById(R.id.bar_play).performClick();
        host.idle(300);
        activity.findViewById(R.id.bar_play).performClick();
        assertTrue(plays("Михаил Круг\nКольщик"));
        // A different request object shows that the second play asked for focus again instead of
        // reusing the refused request.
        assertNotSame(refused, shadowOf(audio).getLastAudioFocusRequest());
    }
}
