/*
 * Plays a radio stream from a started, foreground Android service. ExoPlayer reads a progressive
 * HTTP stream through a disk cache, and a MediaSessionCompat exposes play, pause and stop to media
 * buttons, bound clients and the notification. Intents from the notification arrive in
 * onStartCommand and pass through handleIntent to the session callback. The callback chooses
 * between a preroll clip and the station URL, manages audio focus and the noisy receiver, and
 * redraws the notification. When the player reaches READY, a timer polls the stream metadata every
 * 5 seconds and pushes artist and title into the session and notification. The session, player and
 * timer are static so that the static off_strim can tear them down, and shared PlayerConstants
 * flags such as SONG_PAUSED tie the callback, timer and listeners together.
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
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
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

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlayerService extends Service {
  /**
   * Used both when onCreate creates the channel and when Notif builds the Android O notification;
   * the two must match or the notification has no channel.
   */
  private final String NOTIFICATION_DEFAULT_CHANNEL_ID = "shanson_channel";
  public static final String MUSIC_PLAY = "PLAY", MUSIC_STOP = "STOP", MUSIC_PAUSE = "PAUSE", MUSIC_NEXT = "NEXT", MUSIC_PREV = "PREV", MUSIC_CHANGE = "CHANGE", MUSIC_CREATE = "CREATE";
  /**
   * Shared by every startForeground call and both cancel calls. Posting under the same ID replaces
   * the earlier notification instead of adding a second one.
   */
  private static int NOTIFICATION_ID = 22335544;
  /**
   * Static together with exoPlayer and timer so the static off_strim can reach them. Each onCreate
   * assigns new instances and replaces the earlier ones.
   */
  private static MediaSessionCompat mediaSession;
  private static NotificationManager nm;
  private AudioManager am;
  private static RemoteViews expandedView;
  private DataSource.Factory dataSourceFactory;
  private ExtractorsFactory extractorsFactory;
  private NotificationManager notificationManager;
  private RemoteControlClient remoteControlClient;
  private MediaSessionCompat.Token token;
  private ProgressiveMediaSource mediaSource;
  private static String metadata;
  private static String metadata1;
  private static boolean meta;
  private static Timer timer;
  private static SimpleExoPlayer exoPlayer;
  private Bitmap largeIcon;
  // Picasso holds its targets only weakly; this keeps the large icon's target until it loads.
  private Target largeIconTarget;
  private boolean ongoingCall = false;
  private boolean isPlaying = true;

  // =====================================================================
  SharedPreferences sPref;
  final String SAVED_On_Off = "animation_off_on";
  /**
   * Serves as both the preferences file name and the key under which the preroll time is stored in
   * epoch milliseconds.
   */
  final String SAVED_Time_Preroll = "time";
  final String SAVED_Text_Preroll = "time_text";
  private static boolean Anime_On_Off;
  //======================================================

  private RemoteViews simpleContentView;
  private PhoneStateListener phoneStateListener;
  private AudioManager audioManager;
  private Notification notification;
  /**
   * Registered in play_potok only when playback starts. It is unregistered in onPause or onStop
   * only while playWhenReady is true, which pairs each register with one unregister, since
   * unregistering a receiver that is not registered throws.
   */
  private final BroadcastReceiver becomingNoisyReceiver;
  private AudioFocusRequest audioFocusRequest;
  private MediaSessionCompat mediaSessionCompat;
  private IntentFilter filter;
  private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
  private final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
  /**
   * Advertises the transport actions to controllers. Each state change reuses this builder and
   * replaces only the state, so the action mask never changes.
   */
  private final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(
      PlaybackStateCompat.ACTION_PLAY |
          PlaybackStateCompat.ACTION_STOP |
          PlaybackStateCompat.ACTION_PAUSE |
          PlaybackStateCompat.ACTION_PLAY_PAUSE |
          PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
          PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
  );
  boolean CellMusic;
  Boolean isInternetPresent = false;
  ConnectionDetector cd;
  /**
   * True from a granted focus request in play_potok until onStop releases the focus.
   */
  private boolean audioFocusRequested = false;
  /**
   * Cleared when a transient focus loss pauses a playing stream, so the next focus gain knows to
   * resume it.
   */
  boolean wantsMusic = true;
  private String streamTitle;
  private String art_no_meta, text_no_meta, art, inf, inf_inet;
  /**
   * Owned by CacheDataSourceFactory, which releases and replaces it on each createDataSource call.
   */
  private SimpleCache simpleCache;

  //=====СӨЗДӨР==================================================

  public PlayerService() {
    // The noisy broadcast is sent when audio is about to move from headphones to the speaker. It
    // stops playback through the same path as the stop button.
    becomingNoisyReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
          mediaSessionCallback.onStop();
        }
      }
    };
  }


  /**
   * Receives transport commands from media buttons, controllers, handleIntent and the focus
   * listener. Each command ends by publishing a playback state and refreshing the notification
   * through refreshNotificationAndForegroundStatus.
   */
  private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
    // Null at first, so the first prepareToPlay always builds a media source.
    private Uri currentUri;
    int currentState = PlaybackStateCompat.STATE_STOPPED;

    @Override
    public void onPlay() {
      // The preroll clip plays only when Preroll and Preroll_start are both set and the preroll
      // time has been reached. loadAnime first reloads Preroll_Timer from preferences, so the time
      // savePreroll stored is the one compared.
      if (PlayerConstants.Preroll) {
        if (PlayerConstants.Preroll_start) {
          loadAnime();
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(PlayerConstants.Preroll_Timer);
          Date targetTime = calendar.getTime();
          System.out.println("Date 1: " + targetTime);

          Date now = new Date();
          int res = now.compareTo(targetTime);
          System.out.println("Date 1: " + now);
          System.out.println("Date 1: " + res);
          // Date.compareTo gives -1 when now is before the target. For a stored 14:40 and a
          // current 14:10 the result is -1 and the station plays; from 14:40 on the result is 0 or
          // 1 and the preroll clip plays.
          if (res == -1) {
            PlayerConstants.STREAM_URL = PlayerConstants.radio_stancion;
            play_potok();
          } else {
            PlayerConstants.STREAM_URL = PlayerConstants.Preroll_Audio;
            play_potok();
          }
        } else {
          PlayerConstants.STREAM_URL = PlayerConstants.radio_stancion;
          play_potok();
        }
      } else {
        PlayerConstants.STREAM_URL = PlayerConstants.radio_stancion;
        play_potok();
      }
    }


    // Does the start work for onPlay once STREAM_URL is set. If the player is already set to play,
    // only the session state and notification are refreshed. Otherwise it publishes metadata,
    // prepares the source, obtains focus, starts the service, activates the session and begins
    // playback.
    public void play_potok() {
      Target target = largeIconTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
          largeIcon = bitmap;
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
      };
      // Loads the placeholder drawable as the large icon. The callback fills largeIcon later, so
      // the first metadata and notification may carry no icon.
      Picasso.with(MyAppContext.getAppContext()).load(R.drawable.placeholderimage).into(target);
      PlayerConstants.SONG_PAUSED = false;
      if (Anime_On_Off) {
        MainActivity.Start_play();
      }
      if (exoPlayer.getPlayWhenReady() == false) {
        updateMetadataFromTrack();
        prepareToPlay(Uri.parse(PlayerConstants.STREAM_URL));
        // Focus is requested at most once per play/stop cycle; onStop clears the flag. When focus
        // is refused the flag is cleared and the method returns before the service is started or
        // the player started, so the next play asks again.
        if (!audioFocusRequested) {
          audioFocusRequested = true;
          int audioFocusResult;
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            audioFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
          } else {
            audioFocusResult = audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
          }
          if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusRequested = false;
            return;
          }
        }
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
          // From Android O a service started this way must call startForeground soon.
          // refreshNotificationAndForegroundStatus at the end of this method does that through
          // Notif, which finds the metadata set by updateMetadataFromTrack above.
          startForegroundService(new Intent(getApplicationContext(), PlayerService.class));

        } else {
          startService(new Intent(getApplicationContext(), PlayerService.class));
        }
        // Activating the session lets media buttons and controllers reach the callback while
        // playing.
        mediaSession.setActive(true);

        // Prepares whatever prepareToPlay left in mediaSource; for an unchanged URI this is the
        // source built on an earlier play.
        exoPlayer.prepare(mediaSource);
        Log.d("vvvvv", "vvvvvvplay");
        registerReceiver(becomingNoisyReceiver, new
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        exoPlayer.setPlayWhenReady(true);
      }

      // The position is unknown for a live stream, and a speed of 1 marks normal playback.
      mediaSession.setPlaybackState(
          stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
              PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
              .build());
      currentState = PlaybackStateCompat.STATE_PLAYING;
      refreshNotificationAndForegroundStatus(currentState);
    }

    @Override
    public void onPause() {
      // Pausing stops the player instead of only holding it. Resuming therefore goes through
      // onPlay, which finds playWhenReady false and prepares the stream again.
      if (exoPlayer.getPlayWhenReady()) {
        exoPlayer.setPlayWhenReady(false);
        unregisterReceiver(becomingNoisyReceiver);
        exoPlayer.stop();
      }
      Log.d("vvvvv", "vvvvvvpause");
      // SONG_PAUSED also ends the metadata timer at its next tick and decides how the focus
      // listener reacts to a later gain.
      PlayerConstants.SONG_PAUSED = true;
      mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
          PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
          .build());
      currentState = PlaybackStateCompat.STATE_PAUSED;
      if (Anime_On_Off) {
        MainActivity.Media_stop();
      }
      refreshNotificationAndForegroundStatus(currentState);
    }

    @Override
    public void onStop() {

      PlayerConstants.SONG_PAUSED = true;
      if (exoPlayer.getPlayWhenReady()) {
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.stop();
        unregisterReceiver(becomingNoisyReceiver);
      }

      Log.d("vvvvv", "vvvvvvstop");

      // Releases focus only if this cycle obtained it, and clears the flag so the next onPlay asks
      // again.
      if (audioFocusRequested) {
        audioFocusRequested = false;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
          audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
          audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
      }
      loadAnime();
      PlayerConstants.SONG_PAUSED = true;
      if (Anime_On_Off) {
        MainActivity.Media_stop();
      }
      // Cancels the metadata poll at once instead of waiting for the timer to notice SONG_PAUSED.
      // The reference stays set, and getMeta replaces it later.
      if (timer != null) {
        timer.cancel();
        timer.purge();
      }

      mediaSession.setActive(false);
      // Сообщаем новое состояние:
      mediaSession.setPlaybackState(
          stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED,
              PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
              .build());
      // The stopped state makes refreshNotificationAndForegroundStatus leave the foreground and
      // remove the notification.
      currentState = PlaybackStateCompat.STATE_STOPPED;
      refreshNotificationAndForegroundStatus(currentState);
    }

    // Builds a new source with a fresh CacheDataSourceFactory only when the URI differs from the
    // last one, as when switching from the preroll clip to the station. The limits are 100 * 1024
    // * 1024 = 104857600 bytes for the cache and 5 * 1024 * 1024 = 5242880 bytes per cached file.
    private void prepareToPlay(Uri uri) {
      if (!uri.equals(currentUri)) {
        currentUri = uri;
        mediaSource = new ProgressiveMediaSource.Factory(new PlayerService.CacheDataSourceFactory(MyAppContext.getAppContext(), 100 * 1024 * 1024, 5 * 1024 * 1024), new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
        exoPlayer.prepare(mediaSource);
      }
    }
  };


  /**
   * Maps focus changes to session commands. A permanent loss stops playback and drops focus, and a
   * transient loss pauses a playing stream and clears wantsMusic. On a gain, a playing stream gets
   * onPlay, and a paused one resumes only if wantsMusic is false. Example: a call causes
   * LOSS_TRANSIENT, so onPause runs and wantsMusic becomes false; when the call ends, GAIN calls
   * onPlay and sets wantsMusic true. A stream the user paused keeps wantsMusic true and stays
   * paused.
   */
  private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
          if (PlayerConstants.SONG_PAUSED) {
            if (wantsMusic) {
              Log.d("vvvvv", "vvvvvv21");
            } else {
              mediaSessionCallback.onPlay();
              wantsMusic = true;
              Log.d("vvvvv", "vvvvvv23");
            }
          } else {
            Log.d("vvvvv", "vvvvvv24");
            mediaSessionCallback.onPlay();
          }
          Log.d("vvvvv", "vvvvvv3");
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
          mediaSessionCallback.onStop();
          Log.d("vvvvv", "vvvvvv");
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          Log.d("vvvvv", "vvvvvv1");
          if (!PlayerConstants.SONG_PAUSED) {
            wantsMusic = false;
            mediaSessionCallback.onPause();
          }
          break;
        // The Android O request sets setWillPauseWhenDucked(true), so the system does not lower
        // the volume itself and sends this case instead. It is handled like a transient loss.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          if (!PlayerConstants.SONG_PAUSED) {
            wantsMusic = false;
            mediaSessionCallback.onPause();
          }
          break;
      }
    }
  };

  //=====================================================================================
  @Override
  public void onCreate() {
    // Sets up what the callback relies on: on Android O and later, the notification channel and
    // focus request; then the media session with its callback, session activity and media-button
    // receiver; then the player with its listener. It must run before any command, because onPlay
    // uses audioManager, mediaSession and exoPlayer directly.
    super.onCreate();
    art_no_meta = getResources().getString(R.string.app_name);
    text_no_meta = getResources().getString(R.string.app_name1);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      // Minimum importance keeps the notification silent and low in the shade.
      int importance = NotificationManager.IMPORTANCE_MIN;
      NotificationChannel mChannel = new NotificationChannel(
          NOTIFICATION_DEFAULT_CHANNEL_ID, "ShansonFM", importance);
      notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(mChannel);
      // Create an AudioAttributes object to specify audio-usage
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build();
      // Create an AudioFocusRequest object to request audio input/output session ownership
      audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setOnAudioFocusChangeListener(audioFocusChangeListener)
          .setAcceptsDelayedFocusGain(false)
          .setWillPauseWhenDucked(true)
          .setAudioAttributes(audioAttributes)
          .build();
    }
    Intent intent = new Intent(MyAppContext.getAppContext(), MainActivity.class);
    final PendingIntent pi = PendingIntent.getActivity(MyAppContext.getAppContext(), 0, intent, 0);

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    mediaSession = new MediaSessionCompat(this, PlayerService.class.getName());
    // Lets the session receive media buttons and transport controls; the callback set next handles
    // both.
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mediaSession.setCallback(mediaSessionCallback);

    token = mediaSession.getSessionToken();
    Context context = getApplicationContext();
    Intent sessionIntent = new Intent(context, MainActivity.class);
    PendingIntent pIntent = PendingIntent.getActivity(context, 0, sessionIntent, 0);
    mediaSession.setSessionActivity(pIntent);
    Intent mediaButtonIntent = new Intent(
        Intent.ACTION_MEDIA_BUTTON, null, context, MediaButtonReceiver.class);
    PendingIntent mbrIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
    mediaSession.setMediaButtonReceiver(mbrIntent);

    ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
    exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(trackSelectionFactory)).build();
    // The listener starts metadata polling on READY, switches from the preroll clip to the station
    // on ENDED and reconnects after errors.
    exoPlayer.addListener(exoPlayerListener);
    // Reads the animation flag and the preroll time before the first command arrives.
    loadAnime();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Turns a media-button key event in the intent into a call on the session callback; other
    // intents fall through to handleIntent.
    MediaButtonReceiver.handleIntent(mediaSession, intent);
    String action = intent != null ? intent.getAction() : null;
    try {
      // A null intent or action makes handleIntent throw on action.equals. The catch below logs
      // the exception and the start still returns normally.
      handleIntent(intent, intent != null ? intent.getAction() : action);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * Copies the shared artist and title into the session metadata, with the artist under both the
   * album and artist keys. Notif builds its text from this metadata, so this must run before Notif
   * for the notification to show current values.
   */
  private void updateMetadataFromTrack() {
    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, largeIcon);
    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, PlayerConstants.Treck_meta);
    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, PlayerConstants.Artist_meta);
    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, PlayerConstants.Artist_meta);
    mediaSession.setMetadata(metadataBuilder.build());
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder whose single method hands out the session token, from which a
    // client can build a MediaControllerCompat.
    return new PlayerServiceBinder();
  }

  /**
   * The preferences file is named by the SAVED_Time_Preroll constant. Animation defaults to on,
   * and the preroll timer defaults to 0 (the epoch) when nothing has been saved.
   */
  void loadAnime() {
    // восстанавливаем значения из preferences
    sPref = getSharedPreferences(SAVED_Time_Preroll, MODE_PRIVATE);
    Anime_On_Off = sPref.getBoolean(SAVED_On_Off, true);
    PlayerConstants.Preroll_Timer = new Date(sPref.getLong(SAVED_Time_Preroll, 0));
  }

  /**
   * Stores the next preroll time and the interval string. The ENDED handler must call this before
   * onPlay, because onPlay runs loadAnime, which overwrites Preroll_Timer with the saved value;
   * apply updates the in-memory preferences at once, so that reload sees the new time.
   */
  void savePreroll() {

    sPref = getSharedPreferences(SAVED_Time_Preroll, MODE_PRIVATE);

    SharedPreferences.Editor myEditor = sPref.edit();

    myEditor.putLong(SAVED_Time_Preroll, PlayerConstants.Preroll_Timer.getTime());
    myEditor.putString(SAVED_Text_Preroll, PlayerConstants.Preroll_Number);
    myEditor.apply();
  }

  /**
   * Polls the station metadata every 5000 ms, starting at once. Each call cancels and replaces the
   * static timer, and the task cancels itself once SONG_PAUSED is set.
   */
  public void getMeta() {
    meta = true;
    Log.w("metadata", "dssgdsgdgsddgsgdsgsdgsgdsgsgsgds" + meta);
    // Only one poll runs at a time: a running timer is cancelled before the new one is made.
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Runs on the timer's own thread, so the network read below does not block the main
        // thread; the results are handed to the main looper.
        if (!PlayerConstants.SONG_PAUSED) {
          try {
            // Metadata is always read from the station URL, not from STREAM_URL, so polling does
            // not follow the preroll clip.
            URL u = new URL(PlayerConstants.radio_stancion);
            ParsingHeaderData parser = new ParsingHeaderData();
            ParsingHeaderData.TrackData trackData = parser.getTrackDetails(u);
            streamTitle = trackData.artist + "-" + trackData.title;
            Log.e("Song Artist Name ", trackData.artist);
            Log.e("Song Artist Title", trackData.title);

            // Each string is taken as bytes in a single-byte charset, passed through
            // Base64_Custom's encode and decode, and the resulting bytes are read as UTF-8.
            // streamTitleUtf8 is only logged, while artist and trackTitle feed the main-thread
            // update.
            final byte[] streamTitleBytes = streamTitle.getBytes("latin2");
            final String streamTitleBase64 = Base64_Custom.encodeBytes(streamTitleBytes);
            final byte[] streamTitleUtf8Bytes = Base64_Custom.decode(streamTitleBase64);
            String streamTitleUtf8 = new String(streamTitleUtf8Bytes, "utf-8");
            Log.d("meto_data", streamTitleUtf8);

            final byte[] artistBytes = trackData.artist.getBytes("latin1");
            final String artistBase64 = Base64_Custom.encodeBytes(artistBytes);
            final byte[] artistUtf8Bytes = Base64_Custom.decode(artistBase64);
            final String artist = new String(artistUtf8Bytes, "utf-8");

            final byte[] titleBytes = trackData.title.getBytes("latin1");
            final String titleBase64 = Base64_Custom.encodeBytes(titleBytes);
            final byte[] titleUtf8Bytes = Base64_Custom.decode(titleBase64);
            final String trackTitle = new String(titleUtf8Bytes, "utf-8");

            // Replaces spaces with %20 and backticks with %60; for example "A B`C" becomes
            // "A%20B%60C".
            Pattern artistSpace = Pattern.compile(" ");
            Matcher artistSpaces = artistSpace.matcher(artist);
            String artistSpacesEncoded = artistSpaces.replaceAll("%20");
            Pattern artistBacktick = Pattern.compile("`");
            Matcher artistBackticks = artistBacktick.matcher(artistSpacesEncoded);
            String artistEncoded = artistBackticks.replaceAll("%60");

            Pattern titleSpace = Pattern.compile(" ");
            Matcher titleSpaces = titleSpace.matcher(trackTitle);
            String titleSpacesEncoded = titleSpaces.replaceAll("%20");
            Pattern titleBacktick = Pattern.compile("`");
            Matcher titleBackticks = titleBacktick.matcher(titleSpacesEncoded);
            String titleEncoded = titleBackticks.replaceAll("%60");

            Log.w("metadata", "sss" + streamTitle);

            // Session and UI updates are posted to the main thread. The strings are final so that
            // the Runnable can capture them.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
              @Override
              public void run() {
                art = artist.toUpperCase();
                String title = trackTitle.toUpperCase();

                // An empty artist falls back to the app-name strings, which the comparison below
                // then takes as the artist and title.
                if (artist.equals("")) {
                  art = art_no_meta;
                  title = text_no_meta;
                  MainActivity.Meta_player();
                }
                // An unchanged artist only refreshes the metadata. A new artist also updates the
                // shared fields, notifies MainActivity and runs ParseTask. Notif runs only while
                // playWhenReady is true, which keeps a paused service from re-entering the
                // foreground.
                if (PlayerConstants.Artist_meta.equals(art)) {
                  Log.w("metadata", "dss1");
                  updateMetadataFromTrack();
                  if (exoPlayer.getPlayWhenReady()) {
                    Notif();
                  }
                } else { //если прилетела новая не такое как ожидали
                  PlayerConstants.Artist_meta = art;
                  PlayerConstants.Treck_meta = title;
                  MainActivity.Meta_player();
                  MainActivity.ParseTask task = new MainActivity.ParseTask();
                  task.execute();
                  updateMetadataFromTrack();
                  if (exoPlayer.getPlayWhenReady()) {
                    Notif();
                  }
                }
              }
            });
          } catch (Exception e) {
            e.printStackTrace();
          }

        } else {
          // Once SONG_PAUSED is seen, the timer cancels itself and drops the shared reference, so
          // a later getMeta starts clean.
          if (timer != null) {
            timer.cancel();
            timer = null;
          }
        }
      }
    }, 0, 5000L);
  }

  private void refreshNotificationAndForegroundStatus(int playbackState) {
    // Playing and paused both redraw the notification. Paused then leaves the foreground but keeps
    // the notification; the stopped state, the only other one callers pass, leaves the foreground
    // and removes it.
    switch (playbackState) {
      case PlaybackStateCompat.STATE_PLAYING: {
        Notif();
        break;
      }
      case PlaybackStateCompat.STATE_PAUSED: {
        Notif();
        // Make sure the service is not in the foreground
        stopForeground(false);
        break;
      }
      default: {
        stopForeground(true);
        // Leave the foreground and delete the notification
        break;

      }
    }
  }

  //===== СЕРВИС КНЭПКАДЫ=====================================================
  private void handleIntent(Intent intent, String action) {
    // Play, pause and change need the player that onCreate built. Stop also ends the service after
    // the callback has stopped playback and released focus.
    if (action.equals(MUSIC_PLAY) && exoPlayer != null) {
      mediaSessionCallback.onPlay();
    } else if (action.equals(MUSIC_PAUSE) && exoPlayer != null) {
      mediaSessionCallback.onPause();
    } else if (action.equals(MUSIC_CHANGE) && exoPlayer != null) {
      // The seek position comes from an int extra keyed by MUSIC_CHANGE. With no extras the call
      // throws, and the catch in onStartCommand logs it.
      int progress = intent.getExtras().getInt(MUSIC_CHANGE);
      mediaSession.getController().getTransportControls().seekTo(progress);
    } else if (action.equals(MUSIC_PREV)) {
      mediaSession.getController().getTransportControls().skipToPrevious();
    } else if (action.equals(MUSIC_NEXT)) {
      mediaSession.getController().getTransportControls().skipToNext();
    } else if (action.equals(MUSIC_STOP)) {
      mediaSessionCallback.onStop();
      stopSelf();
    } else if (action.equals(MUSIC_CREATE)) {
      // nothing to do
    } else {
      Log.e("hgnbvG", "No command sent, bundle empty.");
    }
  }

  /*
   * Displays the current notification
   */
  public void Notif() {
    // Reads the metadata set on the session; before the first play there is none and nothing to
    // show.
    MediaControllerCompat controller = mediaSession.getController();
    MediaMetadataCompat mediaMetadata = controller.getMetadata();
    if (mediaMetadata == null) return;
    MediaDescriptionCompat description = mediaMetadata.getDescription();
    // One intent object is reused, with setAction applied right before each PendingIntent is
    // built, so each PendingIntent gets the action named on its own line. Distinct actions keep
    // the PendingIntents apart even when their request codes match.
    Intent intent = new Intent(MyAppContext.getAppContext(), PlayerService.class);
    intent.setAction(MUSIC_PAUSE);
    // Android O and later use the channel from onCreate and the compat builder with MediaStyle.
    // Older versions use the platform builder without a style.
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(MyAppContext.getAppContext(), NOTIFICATION_DEFAULT_CHANNEL_ID);

      //Layout the notification
      builder.setContentTitle(description.getTitle());
      builder.setContentText(description.getSubtitle());
      builder.setLargeIcon(largeIcon);
      builder.setContentIntent(controller.getSessionActivity());
      // Swiping the notification away sends MUSIC_STOP to this service.
      builder.setDeleteIntent(PendingIntent.getService(MyAppContext.getAppContext(), 1, intent.setAction(MUSIC_STOP), 0));
      builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      builder.setSmallIcon(R.drawable.logotype);
      builder.setColor(ContextCompat.getColor(MyAppContext.getAppContext(), R.color.wite_color)); // Notification Color
      if (exoPlayer.getPlayWhenReady()) {
        // Pause button
        builder.addAction(new NotificationCompat.Action(R.drawable.exo_notification_pause, getString(R.string.pause), PendingIntent.getService(MyAppContext.getAppContext(), 0, intent.setAction(MUSIC_PAUSE), 0)));
      } else {
        builder.addAction(new NotificationCompat.Action(R.drawable.exo_notification_play, getString(R.string.play), PendingIntent.getService(MyAppContext.getAppContext(), 0, intent.setAction(MUSIC_PLAY), 0)));
      }
      builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
          .setMediaSession(mediaSession.getSessionToken())
          .setShowActionsInCompactView(0)
          .setShowCancelButton(true)
          .setCancelButtonIntent(PendingIntent.getService(MyAppContext.getAppContext(), 1, intent.setAction(MUSIC_STOP), 0)));

      // startForeground both posts the notification and keeps the service in the foreground; each
      // call replaces the notification under NOTIFICATION_ID.
      startForeground(NOTIFICATION_ID, builder.build());
    } else {
      android.app.Notification.Builder builder = new android.app.Notification.Builder(MyAppContext.getAppContext());

      //Layout the notification
      builder.setContentTitle(description.getTitle());
      builder.setContentText(description.getSubtitle());
      builder.setLargeIcon(largeIcon);
      builder.setContentIntent(controller.getSessionActivity());
      builder.setDeleteIntent(PendingIntent.getService(MyAppContext.getAppContext(), 1, intent.setAction(MUSIC_STOP), 0));
      builder.setSmallIcon(R.drawable.logotype);
      if (exoPlayer.getPlayWhenReady()) {
        // Pause button
        builder.addAction(R.drawable.pause, getString(R.string.pause), PendingIntent.getService(MyAppContext.getAppContext(), 1, intent.setAction(MUSIC_PAUSE), 0));
      } else {
        builder.addAction(R.drawable.exo_icon_play, getString(R.string.play), PendingIntent.getService(MyAppContext.getAppContext(), 1, intent.setAction(MUSIC_PLAY), 0));
      }
      startForeground(NOTIFICATION_ID, builder.build());
    }
  }

  /**
   * A non-static inner class; it returns the token of the static session, which the latest
   * onCreate created.
   */
  public class PlayerServiceBinder extends Binder {
    public MediaSessionCompat.Token getMediaSessionToken() {
      return mediaSession.getSessionToken();
    }
  }

  /**
   * Reacts to the player state: READY starts metadata polling, ENDED moves from the preroll clip
   * to the station, and an error with no network connection restarts the source.
   */
  private ExoPlayer.EventListener exoPlayerListener = new ExoPlayer.EventListener() {
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      Log.d("vvvvvv", "vvv2");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
      Log.d("vvvvvv", "vvv3");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // READY is reached again after each prepare, so polling restarts on every play; getMeta
      // cancels the previous timer first.
      switch (playbackState) {
        case ExoPlayer.STATE_IDLE:
          Log.d("dddddd", "3");
          break;
        case ExoPlayer.STATE_BUFFERING:
          Log.d("dddddd", "1");
          break;
        case ExoPlayer.STATE_READY:
          Log.d("dddddd", "4");
          // With animation on, the UI is told that playback started and polling begins 500 ms
          // later. With animation off, polling begins at once.
          if (Anime_On_Off) {
            Log.d("vvvvvvvvv", "1tru");
            PlayerConstants.SONG_PAUSED = false;
            if (PlayerConstants.SONG_PAUSED) {
              MainActivity.Media_stop();
            } else {
              MainActivity.Media_play();
              // start reading the stream metadata after a short delay
              new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                  PlayerConstants.nameRadio_loading = "";
                  getMeta();
                }
              }, 500L);
            }
          } else {
            PlayerConstants.nameRadio_loading = "";
            getMeta();
            Log.d("vvvvvvvvv", "1fels");
            Log.d("vvvvvvvvv", "1fels");
          }
          break;
        case ExoPlayer.STATE_ENDED:
          // Handles only an end reached while set to play. When the preroll clip ends the player
          // switches to the station, and when the station itself ends it is started again.
          if (playWhenReady && playbackState == ExoPlayer.STATE_ENDED) {
            if (PlayerConstants.Preroll_start) {

              // An empty interval means the clip plays without scheduling a next time.
              // Preroll_start is cleared so that onPlay picks the station.
              if (PlayerConstants.Preroll_Number.equals("")) {
                mediaSessionCallback.onStop();
                // Update the stream URL
                PlayerConstants.STREAM_URL = PlayerConstants.radio_stancion;
                mediaSessionCallback.onPrepare();
                // onPlay picks the stream from Preroll_start, so it is cleared first.
                PlayerConstants.Preroll_start = false;
                // Start the stream playing
                mediaSessionCallback.onPlay();
              } else {
                // Sets the next preroll time from now. "30" adds 30 minutes, "60" one hour and
                // "120" two hours. "1440" moves to hour 0 of the next day and keeps the minutes,
                // so 14:10 becomes 00:10 the next day. Any other value leaves the time at now.
                Calendar cc = Calendar.getInstance();
                Date date = new Date();
                cc.setTime(date);
                if (PlayerConstants.Preroll_Number.equals("30")) {
                  cc.add(Calendar.MINUTE, 30);
                }
                if (PlayerConstants.Preroll_Number.equals("60")) {
                  cc.add(Calendar.HOUR_OF_DAY, 1);
                }
                if (PlayerConstants.Preroll_Number.equals("120")) {
                  cc.add(Calendar.HOUR_OF_DAY, 2);
                }
                if (PlayerConstants.Preroll_Number.equals("1440")) {

                  cc.set(Calendar.HOUR_OF_DAY, 0);
                  cc.add(Calendar.DAY_OF_MONTH, 1);
                }
                PlayerConstants.Preroll_Timer = cc.getTime();
                try {
                  String param2 = URLEncoder.encode(PlayerConstants.Preroll_Number, "UTF-8");

                  // Reports the play to the server counter on a separate thread, because the
                  // listener runs on the main thread, where Android forbids network calls. The
                  // response code is only logged.
                  new Thread(new Runnable() {
                    public void run() {
                      int responseCode = 0;
                      URL counterUrl = null;
                      try {
                        counterUrl = new URL(PlayerConstants.Server_URL + "/preroll/" + PlayerConstants.Preroll_ID + ":" + PlayerConstants.ADV_Token_ID + "/counter");
                        HttpURLConnection huc = (HttpURLConnection) counterUrl.openConnection();
                        responseCode = huc.getResponseCode();
                        if (responseCode == 200) {
                          Log.d("Reklama", "ok");
                        } else {
                          Log.d("Reklama", "error");
                        }
                        huc.disconnect();
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                    }
                  }).start();
                } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
                }
                // Saving comes before onPlay because onPlay reloads Preroll_Timer from
                // preferences. With the time now in the future, compareTo returns -1 there and the
                // station plays, even though Preroll_start stays true until after onPlay.
                savePreroll();
                mediaSessionCallback.onStop();
                // Update the stream URL
                PlayerConstants.STREAM_URL = PlayerConstants.radio_stancion;
                mediaSessionCallback.onPrepare();
                // Start the stream playing
                mediaSessionCallback.onPlay();
                PlayerConstants.Preroll_start = false;
                Log.d("Date", String.valueOf(PlayerConstants.Preroll_Timer));
              }
              Log.d("vvvvvv", "vvv4");
            } else {
              // A clip that is not a preroll, or the station stream itself, has ended, so the
              // station URL is prepared and played again.
              Log.d("Date", "vvv411");
              // Update the stream URL
              PlayerConstants.STREAM_URL = PlayerConstants.radio_stancion;
              mediaSessionCallback.onPrepare();
              // Start the stream playing
              mediaSessionCallback.onPlay();
            }
          }
          break;
        default:
          Log.d("dddddd", "5");
          break;
      }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
      Log.d("vvvvvv", "vvv5");
      Log.d("fdds", "onCompletion");
      // Reconnects only when no connection is found: the source is prepared again, and playback
      // resumes unless it was paused. When a connection is present, the error is left as it is.
      cd = new ConnectionDetector(getApplicationContext());
      isInternetPresent = cd.ConnectingToInternet();
      loadAnime();
      if (!isInternetPresent) {
        if (PlayerConstants.SONG_PAUSED) {
          exoPlayer.stop();
          exoPlayer.prepare(mediaSource);
          Log.d("vvvvvv", "vvv51");
        } else {
          exoPlayer.stop();
          Log.d("vvvvvv", "vvv52");
          exoPlayer.prepare(mediaSource);
          exoPlayer.setPlayWhenReady(true);
        }
      }

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
      Log.d("vvvvvv", "vvv7");
    }

    @Override
    public void onSeekProcessed() {

    }
  };


  /**
   * Static teardown that needs no service instance. It releases the session and player, cancels
   * polling, marks playback paused and removes the notification by its ID. The static fields keep
   * the released objects, so only a new onCreate makes playback usable again.
   */
  public static void off_strim() {
    mediaSession.release();
    exoPlayer.stop();
    exoPlayer.release();
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    Log.d("gfgdfgdg", "34532");
    PlayerConstants.SONG_PAUSED = true;
    if (Anime_On_Off) {
      MainActivity.Media_stop();
    }
    NotificationManager notificationManager = (NotificationManager) MyAppContext.getAppContext().getSystemService(NOTIFICATION_SERVICE);
    // cancel the notification using notification id
    notificationManager.cancel(NOTIFICATION_ID);
  }

  @Override
  public void onDestroy() {
    // Releases the session and player and cancels polling. It then removes the notification
    // through both the compat and the platform manager and leaves the foreground before the base
    // class teardown.
    mediaSession.release();
    exoPlayer.release();
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    Log.d("gfgdfgdg", "34532");
    loadAnime();
    PlayerConstants.SONG_PAUSED = true;
    stopSelf();
    NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
    NotificationManager notificationManager = (NotificationManager) MyAppContext.getAppContext().getSystemService(NOTIFICATION_SERVICE);
    // cancel the notification using notification id
    notificationManager.cancel(NOTIFICATION_ID);
    stopForeground(true);

    super.onDestroy();
  }

  //=====КЭШ==========================

  class CacheDataSourceFactory implements DataSource.Factory {
    /**
     * Gives ExoPlayer cache-backed data sources: network reads go through the default factory, and
     * the data is written to a least-recently-used cache in the app cache directory.
     */
    private final Context context;
    private final DefaultDataSourceFactory defaultDatasourceFactory;
    private final long maxFileSize, maxCacheSize;

    CacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize) {
      super();
      this.context = context;
      this.maxCacheSize = maxCacheSize;
      this.maxFileSize = maxFileSize;
      // The user agent is built from the context and the given name for the HTTP requests; one
      // bandwidth meter is shared by both factories.
      String userAgent = Util.getUserAgent(context, "Shanson_FM");
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
      defaultDatasourceFactory = new DefaultDataSourceFactory(
          this.context,
          bandwidthMeter,
          new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
    }

    @Override
    public DataSource createDataSource() {
      // завершение работы с кешем
      if (simpleCache != null) {
        // SimpleCache allows one instance per directory, so the previous instance is released
        // before a new one opens the same folder; errors during release are ignored.
        try {
          simpleCache.release();
          simpleCache = null;
        } catch (Exception e) {
        }
      }
      // Evicts the least recently used content once the total passes maxCacheSize, which is
      // 104857600 bytes as prepareToPlay builds it.
      LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
      // In the source returned below, FLAG_BLOCK_ON_CACHE waits while another reader holds the
      // same cached span, FLAG_IGNORE_CACHE_ON_ERROR falls back to the network when the cache
      // fails, and cached data is split into files of at most maxFileSize bytes.
      simpleCache = new SimpleCache(new File(context.getCacheDir(), "shanson_stream"), evictor);
      //открытие кеша
      return new CacheDataSource(
          simpleCache,
          defaultDatasourceFactory.createDataSource(),
          new FileDataSource(),
          new CacheDataSink(simpleCache, maxFileSize),
          CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
          null);
    }
  }

}
