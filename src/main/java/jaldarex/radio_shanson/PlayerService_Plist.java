/*
 * Runs an Android service that plays a list of tracks with ExoPlayer and exposes them through a
 * MediaSessionCompat, a media notification and start intents. Start intents carrying PLAY, PAUSE,
 * CHANGE, PREV, NEXT or STOP arrive in onStartCommand and are routed to the session callback. The
 * callback reads the current title, artist and URL from the shared PlayerConstants lists at
 * List_musik_POSITION_Player, builds a cached progressive source and starts playback once audio
 * focus is granted. The ExoPlayer listener reacts to player states: on ready it restores a paused
 * position, restarts the position timer and refreshes the UI and metadata, and on end it moves to
 * the next or a random track. Static PlayerConstants flags carry pause, skip and position state
 * between this service, its timer thread and MainActivity.
 */
package jaldarex.radio_shanson;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import jaldarex.radio_shanson.Podborka_Player.DevelopersList_Podb_Player;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlayerService_Plist extends Service {


    /**
     * Intent actions matched in handleIntent; MUSIC_CHANGE also serves as the extras key whose int
     * value is the seek position in milliseconds.
     */
    public static final String MUSIC_CHANGE = "CHANGE";
    public static final String MUSIC_PLAY = "PLAY";
    public static final String MUSIC_PREV = "PREV";
    public static final String MUSIC_NEXT = "NEXT";
    public static final String MUSIC_PAUSE = "PAUSE";
    public static final String MUSIC_STOP = "STOP";
    public static final String MUSIC_Del = "DELETE";

    /**
     * The same id is used to create the channel in onCreate and to build the notification on
     * Android O and later, so the two must stay equal for the notification to land on that
     * channel.
     */
    private final String NOTIFICATION_DEFAULT_CHANNEL_ID = "shanson_notifu_plist";


    ConnectionDetector cd;

    Boolean isInternetPresent = false;

    private AudioManager am;
    /**
     * Cleared on a transient focus loss; when focus comes back, a false value makes the focus
     * listener resume playback and set it to true again.
     */
    boolean wantsMusic = true;


    private NotificationManager notificationManager;


    Cursor cursor;
    private String streamTitle;

    private AudioManager audioManager;

    private boolean ongoingCall = false;


    //ON OFF Animation
    private Timer timer_d;
    /**
     * Read by loadAnime from the "anime" preferences, default true; the player listener runs its
     * ready-state work (position restore, timer, metadata, UI) only while this is true.
     */
    private boolean Anime_On_Off;
    final String SAVED_On_Off = "animation_off_on";
    SharedPreferences sPref;
    private List<DevelopersList_Podb_Player> developersLists_player = null;
    private DevelopersList_Podb_Player developersList;
    private String Player_Url,Player_Url_Raw;
    private boolean isPlaying = true;
    private String inf ,inf_inet;

    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private Intent intent;
    private String art;
    private IntentFilter filter;





    private PhoneStateListener phoneStateListener;
    /**
     * Source of the random track pick when a list ends in random mode.
     */
    final Random random = new Random();

    private static NotificationManager nm;
    private static String metadata;
    private static String metadata1;
    private static boolean meta;
    private static Timer timer;

    /**
     * Every startForeground call uses this id, so each new notification replaces the one shown
     * before.
     */
    private static int NOTIFICATION_ID = 8823999;
    private Notification notification;
    private RemoteControlClient remoteControlClient;
    private PendingIntent pendingIntent;
    /**
     * Set asynchronously by the Picasso target in onPlay; the metadata and the notification use
     * whatever bitmap is here when they are built, which is null until the first load completes.
     */
    private Bitmap largeIcon;
    private Target largeIconTarget;
    /**
     * Reused for every track, so updateMetadataFromTrack overwrites the same four keys each time
     * instead of starting from empty metadata.
     */
    private final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
    private MediaSessionCompat mediaSession;
    /**
     * The six allowed actions are fixed once here; each setPlaybackState call reuses this builder
     * and only changes the state, position and speed.
     */
    private final PlaybackStateCompat.Builder stateBuilder =
            new PlaybackStateCompat.Builder().setActions(
                    PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_STOP |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT);

    /**
     * Set when focus is requested in playTrack; cleared when the request is refused or in onStop,
     * which abandons focus only while this is true.
     */
    private boolean audioFocusRequested = false;
    /**
     * Built only on Android O and later in onCreate, and used only on those versions.
     */
    private AudioFocusRequest audioFocusRequest;

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;


    private MediaSessionCompat.Callback mediaSessionCallback;
    private final BroadcastReceiver becomingNoisyReceiver;
    private ExoPlayer.EventListener exoPlayerListener;


    private SimpleExoPlayer exoPlayer;

    private ExtractorsFactory extractorsFactory;

    private DataSource.Factory dataSourceFactory;

    /**
     * Replaced in prepareToPlay when the URI changes; playTrack and the error handler prepare this
     * same object again.
     */
    private ProgressiveMediaSource mediaSource;


    /**
     * An ExoPlayer SimpleCache folder can back only one instance at a time, which is why
     * CacheDataSourceFactory releases the instance held here before opening a new one.
     */
    private SimpleCache simpleCache;


    /**
     * Sets up the notification channel and focus request, the media session with its callback,
     * session activity and media-button receiver, then the player and its listener, and finally
     * reads the animation setting.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Create a NotificationChannel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN keeps the notification silent and low in the shade; creating a
            // channel whose id already exists does not fail, so a repeated onCreate is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID,
                    "Shanson1",
                    NotificationManager.IMPORTANCE_MIN);
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // With setWillPauseWhenDucked(true) the system does not lower the volume itself; it
            // reports AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK to the listener, which drops the volume
            // to 0.3.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaSession = new MediaSessionCompat(this, "jaldarex.radio_shanson.PlayerService_Plist");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);


        // The callback and the listeners are created in the instance initializer at the end of the
        // class, which runs during construction, so they are already set when onCreate passes them
        // on here.
        mediaSession.setCallback(mediaSessionCallback);
        Context context = getApplicationContext();
        Intent sessionIntent = new Intent(context, MainActivity.class);

        // This activity intent is later read back through controller.getSessionActivity() and used
        // as the notification's content intent, so tapping the notification opens MainActivity.
        PendingIntent sessionActivityPendingIntent =
                PendingIntent.getActivity(context, 0, sessionIntent, 0);
        mediaSession.setSessionActivity(sessionActivityPendingIntent);

        // Media-button broadcasts go to MediaButtonReceiver; onStartCommand hands each start
        // intent to MediaButtonReceiver.handleIntent, which dispatches key events to this
        // session's callback.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, MediaButtonReceiver.class);

        PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(context,
                0, mediaButtonIntent, 0);
        mediaSession.setMediaButtonReceiver(mediaButtonPendingIntent);


        AdaptiveTrackSelection.Factory trackSelectionFactory = new
                AdaptiveTrackSelection.Factory();

        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(trackSelectionFactory);

        exoPlayer = new SimpleExoPlayer.Builder(
                this).setTrackSelector(
                trackSelector
        ).build();
        // duration() reads the position from its Timer thread, which 2.14 refuses by default.
        exoPlayer.setThrowsWhenUsingWrongThread(false);
        // The listener handles ready, ended and error states and drives the move from track to
        // track.
        exoPlayer.addListener(exoPlayerListener);
        loadAnime();


    }


    /**
     * Each start intent is first offered to MediaButtonReceiver.handleIntent, which acts only on
     * intents that carry a media key event, and is then matched by its action.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        MediaButtonReceiver.handleIntent(mediaSession, startIntent);


        // playTrack starts this service with an intent that has no action, and handleIntent then
        // calls equals on a null action; the catch prints such exceptions, so the start command
        // still returns normally.
        try {
            handleIntent(startIntent, startIntent != null ? startIntent.getAction() : null);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return super.onStartCommand(startIntent, flags, startId);
    }

    /**
     * Notif reads title and subtitle from this metadata's description, which takes them from the
     * first non-empty keys in the order title, artist, album; here that gives the track as title
     * and the artist as subtitle.
     */
    private void updateMetadataFromTrack() {
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, largeIcon);

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, PlayerConstants.Trek_Play_List);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, PlayerConstants.Artist_Play_List);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, PlayerConstants.Artist_Play_List);

        mediaSession.setMetadata(metadataBuilder.build());
    }



    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind; clients use its session token to build a
        // MediaControllerCompat.
        return new PlayerServiceBinder();
    }

    /**
     * Polls every 3 seconds, starting at once, to copy the player position into Duration_Musik;
     * each call cancels and replaces the timer, and the task cancels its own timer once playback
     * is paused.
     */
    public void duration() {

        // Cancelling first keeps a single polling timer in timer_d, even though every ready state
        // calls this method again.
        if (timer_d != null) {
            timer_d.cancel();
        }
        timer_d = new Timer();
        timer_d.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // This check runs on the timer thread; onPause and onStop set the flag, so the
                // first tick after a pause cancels the timer if onPause has not already done so.
                if (PlayerConstants.SONG_PAUSED_list_like){
                    if (timer_d != null) {
                        timer_d.cancel();
                        timer_d= null;
                    }


                }else {

                MainActivity.seekProgress();

                    // getCurrentPosition is in milliseconds; the int cast holds positions up to
                    // 2,147,483,647 ms, about 596 hours.
                    PlayerConstants.Duration_Musik = (int)exoPlayer.getCurrentPosition();
                    Log.d("cccccc", String.valueOf((int)exoPlayer.getDuration()+" "+(int)exoPlayer.getCurrentPosition()));

            }
            }
        }, 0, 3000);// 1000 = 1 секунда.

    }


    public class PlayerServiceBinder extends Binder {
        /**
         * The token stays usable until onDestroy releases the session.
         */
        public MediaSessionCompat.Token getMediaSessionToken() {
            return mediaSession.getSessionToken();
        }
    }

    /**
     * Called again on stop, error and destroy, so later ready events see a changed animation
     * setting without restarting the service.
     */
    void loadAnime() {
        sPref = getSharedPreferences("anime",MODE_PRIVATE);
        Anime_On_Off = sPref.getBoolean(SAVED_On_Off, true);
    }


    /**
     * Playing re-posts the notification as foreground; paused re-posts it and then leaves
     * foreground with stopForeground(false), which keeps the notification but lets it be swiped
     * away; every other state leaves foreground and removes the notification.
     */
    private void refreshNotificationAndForegroundStatus(int playbackState) {
        switch (playbackState) {
            case PlaybackStateCompat.STATE_PLAYING: {
                Notif();
                break;
            }
            case PlaybackStateCompat.STATE_PAUSED: {
                Notif();
                stopForeground(false);
                break;
            }
            default: {
                stopForeground(true);
                break;
            }
        }
    }


    /**
     * PLAY, PAUSE and STOP call the callback directly, while CHANGE, PREV and NEXT go through the
     * session's transport controls, which deliver to the same callback; only PLAY, PAUSE and
     * CHANGE check that the player exists.
     */
    private void handleIntent(Intent intent, String action) {

        if (action.equals(MUSIC_PLAY) && exoPlayer != null) {
            mediaSessionCallback.onPlay();
        } else if (action.equals(MUSIC_PAUSE) && exoPlayer != null) {
            mediaSessionCallback.onPause();

        } else if (action.equals(MUSIC_CHANGE) && exoPlayer != null) {
            // A missing CHANGE key makes getInt return 0, so the seek goes to the start; a null
            // extras bundle throws, and onStartCommand catches that.
            Bundle extras = intent.getExtras();
            int progress = extras.getInt(MUSIC_CHANGE);
            mediaSession.getController().getTransportControls().seekTo(progress);
        } else if (action.equals(MUSIC_PREV)) {
            mediaSession.getController().getTransportControls().skipToPrevious();
        } else if (action.equals(MUSIC_NEXT)) {
            mediaSession.getController().getTransportControls().skipToNext();
        } else if (action.equals(MUSIC_STOP)) {
            // The session is stopped before stopSelf, so focus, the noisy receiver and the
            // foreground notification are released before the service ends.
            mediaSessionCallback.onStop();
            stopSelf();
        } else {
            // Any other action, including DELETE, ends up here and is only logged.
            Log.e("hgnbvG", "No command sent, bundle empty.");
        }
    }



    /**
     * Builds a media notification with previous, play-or-pause and next buttons from the session
     * metadata and posts it with startForeground.
     */
    public void Notif() {

        // Notif reads the metadata that playTrack sets through updateMetadataFromTrack; before the
        // first track there is none and nothing to show.
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        if (mediaMetadata == null) return;
        MediaDescriptionCompat description = mediaMetadata.getDescription();


        // The same Intent is reused for every button; setAction changes it and returns it, and
        // each PendingIntent stores the intent as it is at that call. Request codes are 0 for
        // previous, 1 for play, pause and stop, and 2 for next; intents that differ only in action
        // still give separate PendingIntents.
        Intent intent = new Intent(MyAppContext.getAppContext(), PlayerService_Plist.class);
        intent.setAction(MUSIC_PAUSE);


        // Android O and later need the channel id and get MediaStyle with the session token; older
        // versions use the framework builder without a media style.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(MyAppContext.getAppContext(), NOTIFICATION_DEFAULT_CHANNEL_ID);
            builder.setContentTitle(description.getTitle());
            builder.setContentText(description.getSubtitle());
            builder.setLargeIcon(largeIcon);
            builder.setContentIntent(controller.getSessionActivity());
            // Dismissing the notification, which is possible only while paused and out of
            // foreground, sends STOP, which stops playback and ends the service.
            builder.setDeleteIntent(PendingIntent.getService(MyAppContext.getAppContext(), 1, intent.setAction(MUSIC_STOP), 0));
            builder.setVisibility(android.app.Notification.VISIBILITY_PUBLIC);


            builder.setSmallIcon(R.drawable.logotype);

            builder.setColor(ContextCompat.getColor(MyAppContext.getAppContext(), R.color.wite_color));


            builder.addAction(new NotificationCompat.Action(
                    R.drawable.exo_notification_previous,
                    getString(R.string.back),
                    PendingIntent.getService(MyAppContext.getAppContext(), 0, intent.setAction(MUSIC_PREV), 0)));

            // The button is chosen from playWhenReady at build time, so the notification shows the
            // right button only after it is rebuilt following each state change.
            if (exoPlayer.getPlayWhenReady()) {
                builder.addAction(new NotificationCompat.Action(
                        R.drawable.exo_notification_pause,
                        getString(R.string.pause),
                        PendingIntent.getService(MyAppContext.getAppContext(), 1, intent.setAction(MUSIC_PAUSE), 0)));
            } else {
                builder.addAction(new NotificationCompat.Action(
                        R.drawable.exo_notification_play,
                        getString(R.string.play),
                        PendingIntent.getService(MyAppContext.getAppContext(), 1, intent.setAction(MUSIC_PLAY), 0)));
            }

            builder.addAction(new NotificationCompat.Action(
                    R.drawable.exo_notification_next,
                    getString(R.string.next),
                    PendingIntent.getService(MyAppContext.getAppContext(), 2, intent.setAction(MUSIC_NEXT), 0)));


            // Compact view shows the action at index 1; the actions are added in the order
            // previous (0), play or pause (1), next (2), so only play or pause is shown there.
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()

                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(1)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(
                            PendingIntent.getService(MyAppContext.getAppContext(),
                                    1,
                                    intent.setAction(MUSIC_STOP),
                                    0)));

            Notification notification = builder.build();
            // Reusing NOTIFICATION_ID replaces the previous notification and keeps the service in
            // foreground while playing.
            startForeground(NOTIFICATION_ID, notification);
        }else {

            Notification.Builder builder = new Notification.Builder(MyAppContext.getAppContext());
            builder.setContentTitle(description.getTitle());
            builder.setContentText(description.getSubtitle());
            builder.setLargeIcon(largeIcon);
            builder.setContentIntent(controller.getSessionActivity());
            builder.setDeleteIntent(PendingIntent.getService(MyAppContext.getAppContext(), 1, intent.setAction(MUSIC_STOP), 0));


            builder.setSmallIcon(R.drawable.logotype);


            // Same button order and request codes as the Android O branch, so the PendingIntents
            // match across both branches.
            builder.addAction(R.drawable.exo_icon_previous,
                    getString(R.string.previous),
                    PendingIntent.getService(MyAppContext.getAppContext(), 0, intent.setAction(MUSIC_PREV), 0));

            if (exoPlayer.getPlayWhenReady()) {

                builder.addAction(R.drawable.pause,
                        getString(R.string.pause),
                        PendingIntent.getService(MyAppContext.getAppContext(), 1, intent.setAction(MUSIC_PAUSE), 0));
            } else {

                builder.addAction(R.drawable.exo_icon_play,
                        getString(R.string.play),
                        PendingIntent.getService(MyAppContext.getAppContext(), 1, intent.setAction(MUSIC_PLAY), 0));
            }


            builder.addAction(R.drawable.exo_icon_next,
                    getString(R.string.next),
                    PendingIntent.getService(MyAppContext.getAppContext(), 2, intent.setAction(MUSIC_NEXT), 0));

              Notification notification = builder.build();
            startForeground(NOTIFICATION_ID, notification);
        }




    }


    /**
     * The session and the player are released first, then both timers are cancelled so that no
     * TimerTask touches the released player.
     */
    @Override
    public void onDestroy() {
        mediaSession.release();
        exoPlayer.release();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timer_d != null) {
            timer_d.cancel();
            timer_d = null;
        }
        Log.d("gfgdfgdg", "34532");
        loadAnime();


        // Removes the foreground notification as the service ends.
        stopForeground(true);

        super.onDestroy();

    }


    /**
     * Gives ExoPlayer data sources that read through a disk cache in the app cache folder
     * "podb_stream", bounded by a least-recently-used evictor, and fetch misses over HTTP.
     */
    class CacheDataSourceFactory implements com.google.android.exoplayer2.upstream.DataSource.Factory {
        private final Context context;
        private final long maxCacheSize;
        private final long maxFileSize;
        private final DefaultDataSourceFactory defaultDatasourceFactory;


        /**
         * maxCacheSize is the evictor's total byte limit and maxFileSize the largest cache file
         * the sink writes; prepareToPlay passes 104,857,600 bytes (100 MiB) and 5,242,880 bytes (5
         * MiB).
         */
        CacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize) {
            this.context = context;

            this.maxCacheSize = maxCacheSize;
            this.maxFileSize = maxFileSize;

            // Util.getUserAgent combines "podb_shanson" with the app version, the Android release
            // and the ExoPlayer version into the HTTP User-Agent.
            String userAgent = Util.getUserAgent(context, "podb_shanson");

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

            // DefaultDataSourceFactory handles file, asset and content URIs itself and passes http
            // and https URIs to the HTTP factory.
            defaultDatasourceFactory = new DefaultDataSourceFactory(MyAppContext.getAppContext(),
                    bandwidthMeter,
                    new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));

        }

        @Override
        public DataSource createDataSource() {


            // Each call releases the cache held in the outer field and opens a new SimpleCache
            // over the same folder; an exception from release is ignored and the new cache is
            // opened anyway.
            if (simpleCache != null) {
                try {
                    simpleCache.release();
                    simpleCache = null;
                } catch (Exception e) {

                }

            }

            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
            simpleCache = new SimpleCache(new File(MyAppContext.getAppContext().getCacheDir(), "podb_stream"), evictor);


            // Cached data is read with FileDataSource, and misses are written through
            // CacheDataSink in files of at most maxFileSize; FLAG_BLOCK_ON_CACHE waits while
            // another reader writes the same range, and FLAG_IGNORE_CACHE_ON_ERROR reads from the
            // network after a cache error.
            return new CacheDataSource(simpleCache,
                    defaultDatasourceFactory.createDataSource(),
                    new FileDataSource(),
                    new CacheDataSink(simpleCache, maxFileSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                    null);

        }

    }

    {/**********плеер*****/

        // Runs during construction: the session callback, focus listener, noisy receiver and
        // player listener are created here so that onCreate can hand them to the session, the
        // focus request and the player.
        mediaSessionCallback = new MediaSessionCompat.Callback() {




            // Last URI given to prepareToPlay; the same URI again skips building a new source.
            private Uri currentUri;
            // Shared by all callback methods; a method that calls another, such as onSkipToNext
            // calling onPlay, ends with the state the inner call left.
            int currentState = PlaybackStateCompat.STATE_STOPPED;

            // Loads the entry at List_musik_POSITION_Player from the parallel PlayerConstants
            // lists, so the position must be within their sizes or get throws.
            @Override
            public void onPlay() {

                PlayerConstants.Trek_Play_List = PlayerConstants.array__Title_Player.get(PlayerConstants.List_musik_POSITION_Player);
                PlayerConstants.Artist_Play_List = PlayerConstants.array__Artist_Player.get(PlayerConstants.List_musik_POSITION_Player);
                Player_Url_Raw = PlayerConstants.array__URL_Player.get(PlayerConstants.List_musik_POSITION_Player);

                // The podcast image list is read only when Player_list is non-zero.
                if (PlayerConstants.Player_list!=0){

                PlayerConstants.Image_PODKAST = PlayerConstants.array_PODKAST_Image_Player.get(PlayerConstants.List_musik_POSITION_Player);}

                // Only spaces are encoded before Uri.parse, so "a b.mp3" becomes "a%20b.mp3";
                // other characters are left as they are.
                Pattern urlSpace = Pattern.compile(" ");
                Matcher urlSpaces = urlSpace.matcher(Player_Url_Raw);
                Player_Url = urlSpaces.replaceAll("%20");

                PlayerConstants.Artist_Trek_Player = PlayerConstants.Artist_Play_List + "\n" + PlayerConstants.Trek_Play_List;



                // Picasso holds Target objects only weakly, so the target is also kept in a field
                // until the bitmap arrives.
                Target target = largeIconTarget = new Target() {
                    @Override public void onBitmapLoaded( final Bitmap bitmap, Picasso.LoadedFrom from) {
                        largeIcon = bitmap;

                    }

                    @Override public void onBitmapFailed(Drawable errorDrawable) { }

                    @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
                };

                // The fixed placeholderimage drawable is loaded for every track; if Picasso has it
                // in memory, onBitmapLoaded runs at once, otherwise it arrives later, after
                // playTrack may have already published metadata with the earlier bitmap.
                Picasso.with(MyAppContext.getAppContext())
                        .load(R.drawable.placeholderimage)
                        .into(target);


                MainActivity.Text_Player();

                playTrack();
            }

            // When playWhenReady is already true, nothing is prepared and only the playing state
            // and the notification are published again; the track-change paths call onStop first
            // so that the new URL is loaded.
            private void playTrack() {
                PlayerConstants.SONG_PAUSED_list_like = false;
                if (!exoPlayer.getPlayWhenReady()) {

                    // Metadata is set before the notification is built, because Notif returns
                    // early while the session has no metadata.
                    updateMetadataFromTrack();

                    prepareToPlay(Uri.parse(Player_Url));

                    // Focus is requested once until onStop clears the flag. If the request is
                    // refused the flag is cleared and the method returns before starting the
                    // service, activating the session or starting playback, and the state is not
                    // set to playing.
                    if (!audioFocusRequested) {
                        audioFocusRequested = true;

                        int audioFocusResult;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            audioFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
                        } else {
                            audioFocusResult = audioManager.requestAudioFocus(audioFocusChangeListener,
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN);
                        }
                        if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            audioFocusRequested = false;
                            return;
                        }
                    }

                    // On Android O and later a service started with startForegroundService must
                    // call startForeground soon; the refresh at the end of this method does that
                    // through Notif.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        MyAppContext.getAppContext().startForegroundService(new Intent(getApplicationContext(), PlayerService_Plist.class));
                    } else {
                        MyAppContext.getAppContext().startService(new Intent(getApplicationContext(), PlayerService_Plist.class));
                    }

                    mediaSession.setActive(true);

                    // Prepared on every start, also when the URI is unchanged, so a source that
                    // onStop stopped loads again; a resume after pause then seeks to the saved
                    // position when ready.
                    exoPlayer.prepare(mediaSource);
                    Log.d("vvvvv", "vvvvvvplay");


                    // Registered only on this path and unregistered in onPause or onStop only
                    // while playWhenReady is true, so the two calls stay paired; unregistering a
                    // receiver that is not registered throws.
                    registerReceiver(becomingNoisyReceiver,
                            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

                    // Once the player reports ready, the listener restores the position, starts
                    // the position timer and updates the UI.
                    exoPlayer.setPlayWhenReady(true);


                }

                // The position is reported as unknown and the speed as 1.
                mediaSession.setPlaybackState(
                        stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
                currentState = PlaybackStateCompat.STATE_PLAYING;
                refreshNotificationAndForegroundStatus(currentState);
            }

            // Only a pause while playWhenReady is true stops playback and unregisters the
            // receiver, so a second pause does not unregister it twice.
            @Override
            public void onPause() {
                if (exoPlayer.getPlayWhenReady()) {
                    exoPlayer.setPlayWhenReady(false);
                    unregisterReceiver(becomingNoisyReceiver);
                }


                // Stops position polling at once rather than waiting for the timer's own pause
                // check.
                if (timer_d != null) {
                    timer_d.cancel();
                    timer_d = null;
                }


                // SONG_PAUSED_plist makes the next ready state seek back to Duration_Musik;
                // SONG_PAUSED_list_like keeps the timer and the ready branch idle until playTrack
                // clears it.
                PlayerConstants.SONG_PAUSED_plist = true;


                Log.d("vvvvv", "vvvvvvpause");

                PlayerConstants.SONG_PAUSED_list_like = true;

                mediaSession.setPlaybackState(
                        stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
                currentState = PlaybackStateCompat.STATE_PAUSED;

                // A paused state keeps the notification, so playback can be resumed from it, but
                // takes the service out of foreground.
                refreshNotificationAndForegroundStatus(currentState);
            }

            @Override
            public void onStop() {

                // stop and unregister run only if playback was active; a stop after a pause leaves
                // the player prepared, and the pause has unregistered the receiver.
                if (exoPlayer.getPlayWhenReady()) {
                    exoPlayer.setPlayWhenReady(false);
                    exoPlayer.stop();
                    unregisterReceiver(becomingNoisyReceiver);

                }

                Log.d("vvvvv", "vvvvvvstop");
                // Focus is abandoned only while held, with the call that matches the API used to
                // request it.
                if (audioFocusRequested) {
                    audioFocusRequested = false;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    } else {
                        audioManager.abandonAudioFocus(audioFocusChangeListener);
                    }
                }
                loadAnime();
                // Setting this flag makes the position timer cancel itself and makes the ready
                // branch do nothing until the next playTrack.
                PlayerConstants.SONG_PAUSED_list_like = true;

                if (timer != null) {
                    timer.cancel();
                    timer.purge();

                }


                // An inactive session no longer receives media buttons until playTrack activates
                // it again.
                mediaSession.setActive(false);

                mediaSession.setPlaybackState(
                        stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED,
                                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
                currentState = PlaybackStateCompat.STATE_STOPPED;

                stopForeground(true);
                refreshNotificationAndForegroundStatus(currentState);
            }

            // Moves one position forward and restarts playback, or stops at the end of the list.
            @Override
            public void onSkipToNext() {

                PlayerConstants.Duration_Musik = 0;
                mediaSession.setPlaybackState(
                        stateBuilder.setState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT,
                                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
                currentState = PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
                Log.d("next", String.valueOf(PlayerConstants.List_musik_POSITION_Player + PlayerConstants.Player__Number_Player-1));



                // For a list of 5, position 4 is the last, so the player stops; position 2 moves
                // to 3.
                if (PlayerConstants.List_musik_POSITION_Player==PlayerConstants.Player__Number_Player-1){
                    MainActivity.Play_Button_Podborka_stop();
                    mediaSessionCallback.onStop();
                }else {

                    PlayerConstants.List_musik_POSITION_Player++;
                    // onStop first clears playWhenReady, which playTrack needs in order to prepare
                    // the new URL instead of only republishing the state.
                    mediaSessionCallback.onStop();
                    PlayerConstants.Duration_Musik = 0;
                    // Cleared until the new track is ready, so an ENDED state from the old source
                    // does not trigger another skip; the ready branch sets it to true again.
                    PlayerConstants.SONG_Next_Plist = false;
                    mediaSessionCallback.onPlay();

                }

                // After a move forward, onPlay has left currentState at PLAYING, so the
                // notification is posted again; at the last track, onStop has left STOPPED, so the
                // notification is removed.
                refreshNotificationAndForegroundStatus(currentState);
            }

            // Moves one position back and restarts playback; at position 0 no track is loaded.
            @Override
            public void onSkipToPrevious() {

                mediaSession.setPlaybackState(
                        stateBuilder.setState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS,
                                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
                currentState = PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS;
                PlayerConstants.Duration_Musik = 0;


                if (PlayerConstants.List_musik_POSITION_Player!=0) {

                    PlayerConstants.Duration_Musik = 0;
                    PlayerConstants.List_musik_POSITION_Player--;


                    // Stop before play for the same reason as in onSkipToNext: playTrack loads a
                    // new URL only while playWhenReady is false.
                    mediaSessionCallback.onStop();
                    mediaSessionCallback.onPlay();
                }

                refreshNotificationAndForegroundStatus(currentState);
            }

            // The seek bar's position; kept in Duration_Musik, where a resume after pause seeks to.
            @Override
            public void onSeekTo(long pos) {
                PlayerConstants.Duration_Musik = (int) pos;
                exoPlayer.seekTo(pos);
            }

            // Builds and prepares a cached progressive source only when the URI differs from the
            // last one; Uri.equals compares the string forms.
            private void prepareToPlay(Uri uri) {
                if (!uri.equals(currentUri)) {


                    currentUri = uri;


                    mediaSource = new ProgressiveMediaSource.Factory(
                            new CacheDataSourceFactory(MyAppContext.getAppContext(), 100 * 1024 * 1024, 5 * 1024 * 1024),
                            new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));

                    exoPlayer.prepare(mediaSource);

                }
            }

        };

        // Full focus restores full volume and resumes only after a transient pause; a permanent
        // loss stops playback; a transient loss pauses and marks the pause; a duckable loss lowers
        // the volume.
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:{
                            exoPlayer.setVolume(1.0f);
                        // A true value means the pause did not come from a transient loss, so
                        // nothing is resumed; since audioFocusRequested is still set after a
                        // pause, onPlay does not request focus again.
                        if (wantsMusic){
                            Log.d("vvvvv","vvvvvv21");

                        } else {
                            mediaSessionCallback.onPlay();
                            wantsMusic = true;
                            Log.d("vvvvv","vvvvvv23");}
                        Log.d("vvvvv","vvvvvv24");

                        Log.d("vvvvv","vvvvvv3");
                        break;}
                    // onStop also abandons focus and clears audioFocusRequested, so the next play
                    // requests focus again.
                    case AudioManager.AUDIOFOCUS_LOSS:{

                            mediaSessionCallback.onStop();
                            Log.d("vvvvv","vvvvvv");
                        break;}
                    // wantsMusic is cleared before the pause so that the next AUDIOFOCUS_GAIN
                    // resumes playback.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:{

                            Log.d("vvvvv","vvvvvv1");

                            wantsMusic = false;
                            mediaSessionCallback.onPause();
                        break;}
                    // Lowers the volume to 0.3 of full; the next AUDIOFOCUS_GAIN sets it back to
                    // 1.0.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // уменьщить volume много
                        exoPlayer.setVolume(0.3f);

                        break;

                }

            }
        };

        // Reacts to headphones being unplugged by stopping playback; registered only while
        // playback is active.
        becomingNoisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    // наушники отключены
                    mediaSessionCallback.onStop();
                }
            }
        };

        // Handles ready states (position restore, timer, UI), ended states (move to the next or a
        // random track) and errors (reload without a network connection).
        exoPlayerListener = new ExoPlayer.EventListener() {



            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.d("vvvvvv","vvv2");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.d("vvvvvv","vvv3");

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                Log.d("vvvvvvvvv",String.valueOf(playWhenReady));

                // Before the duration is known, getDuration returns C.TIME_UNSET, and the int cast
                // keeps its low 32 bits, which gives 1.
                PlayerConstants.Seek_MAX  = (int) exoPlayer.getDuration();



                if (playbackState == Player.STATE_READY) {



                    // With the animation setting off, a ready state only clears nameRadio_loading;
                    // there is no position restore, timer, metadata refresh or UI update.
                    if (Anime_On_Off) {
                        Log.d("vvvvvvvvv","1tru");


                    // Paused or stopped playback skips this work, so a ready state reached while
                    // paused does not restart the timer.
                    if (!PlayerConstants.SONG_PAUSED_list_like) {
                        PlayerConstants.SONG_PAUSED_list_like = false;
                        PlayerConstants.nameRadio_loading = "";


                        // After a pause the saved position is restored once the new source is
                        // ready, since onPause sets SONG_PAUSED_plist; cleared so that the seek's
                        // own ready state does not seek again.
                        if (PlayerConstants.SONG_PAUSED_plist) {
                            exoPlayer.seekTo(PlayerConstants.Duration_Musik);
                            PlayerConstants.SONG_PAUSED_plist = false;
                        }


                        // Every ready state starts a new position timer in place of the earlier
                        // one.
                        duration();


                        MainActivity.initControls();


                        updateMetadataFromTrack();


                        PlayerConstants.SONG_Next_Plist = true;

                    }

                } else{
                        // РАБОТЕТ БЕЗ АНимации
                        PlayerConstants.nameRadio_loading = "";
                        Log.d("vvvvvvvvv","1fels");
                        Log.d("vvvvvvvvv","1fels");



                    }

                }





                // Advancing needs playWhenReady, the ENDED state and SONG_Next_Plist, which is set
                // only after the current track has been ready once.
                if (playWhenReady) {

                    if(playbackState == Player.STATE_ENDED && PlayerConstants.SONG_Next_Plist) {

                        PlayerConstants.Duration_Musik = 0;

                        // Random order applies only when Player_list is 0; other lists always go
                        // to the next position.
                        if (PlayerConstants.Player_list == 0) {


                            if (PlayerConstants.Random_MY_Player) {
                                Log.d("vqwer", String.valueOf(PlayerConstants.Player__Number_Player));
                                int randNum_pocket;

                                // nextInt throws if Player__Number_Player is zero or negative, so
                                // random mode needs a non-empty list. The pick lies in
                                // 1..count; for a count of 5 it is 1 to 5.
                                randNum_pocket = random
                                        .nextInt(PlayerConstants.Player__Number_Player) + 1;


                                Log.d("vqwer", String.valueOf(randNum_pocket));


                                // When the random pick would land on the current track, the code
                                // skips to a neighbour instead, so the same track is not replayed:
                                // back from the last of several tracks, else on (which stops after
                                // a list's only track).
                                if (PlayerConstants.List_musik_POSITION_Player == randNum_pocket - 1) {
                                    Log.d("vqwer", "1");

                                    if (PlayerConstants.List_musik_POSITION_Player == PlayerConstants.Player__Number_Player - 1
                                            && PlayerConstants.Player__Number_Player > 1) {
                                        Log.d("vqwer", "2");
                                        mediaSessionCallback.onSkipToPrevious();

                                    } else {
                                        Log.d("vqwer", "3");
                                        mediaSessionCallback.onSkipToNext();
                                    }
                                } else {
                                    Log.d("vqwer", "4");



                                    // A pick n maps to position n-1; for a count of 5 the picks 1
                                    // to 5 give positions 0 to 4.
                                    if (randNum_pocket == 0) {
                                        PlayerConstants.List_musik_POSITION_Player = randNum_pocket;
                                    } else {

                                        PlayerConstants.List_musik_POSITION_Player = randNum_pocket - 1;
                                    }


                                    Log.d("vqwer", String.valueOf("_" + PlayerConstants.List_musik_POSITION_Player));
                                    mediaSessionCallback.onStop();
                                    mediaSessionCallback.onPlay();
                                }

                            } else {
                                // Plays in order; onSkipToNext stops after the last position.
                                mediaSessionCallback.onSkipToNext();
                            }
                        } else{
                            mediaSessionCallback.onSkipToNext();
                        }
                    }
                }
                Log.d("vvvvvv","vvv4");

            }

            // Checks connectivity on each error; only without a connection is the current source
            // prepared again, and a toast with inf is shown. With a connection nothing is done.
            @Override
            public void onPlayerError(ExoPlaybackException e) {
                Log.d("vvvvvv","vvv5");
                Log.d("fdds", "onCompletion");


                cd = new ConnectionDetector(
                        getApplicationContext());

                isInternetPresent = cd.ConnectingToInternet();



                loadAnime();



                if (!isInternetPresent) {




                    // A source the user had paused is prepared but left paused; otherwise
                    // playWhenReady is set so that it plays again once ready.
                    if (PlayerConstants.SONG_PAUSED_list_like){

                    exoPlayer.stop();
                    exoPlayer.prepare(mediaSource);


                        Log.d("vvvvvv","vvv51");}
                     else {
                        exoPlayer.stop();
                        exoPlayer.prepare(mediaSource);
                        Log.d("vvvvvv","vvv52");


                       exoPlayer.setPlayWhenReady(true);

                    }

                    Toast.makeText(MyAppContext.getAppContext(), inf,
                            Toast.LENGTH_SHORT).show();

                }


            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline,
                                          Object manifest, int reason) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.d("vvvvvv","vvv7");

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }
        };

    }

}
