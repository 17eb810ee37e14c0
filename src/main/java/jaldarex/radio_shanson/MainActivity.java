/*
 * Builds six panels and shows one at a time, fetches the station, artist and podcast lists from
 * the server on a background thread, and binds both player services to get a media controller for
 * each. The static methods post their work onto the main looper and act on the screen held in the
 * static field activity; they do nothing when no screen is alive. Shared state goes through
 * PlayerConstants. Full_podborka_Player fills the collection arrays, and Podborka_Player copies
 * those arrays or the podcasts into the player arrays before sending stop and play. The alarm
 * panel stores hour, minute and on/off in the "alarm" preferences and starts or stops Bydilnik. A
 * Position_alarm of 1 makes the radio play once its controller exists.
 */
package jaldarex.radio_shanson;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jaldarex.radio_shanson.Bydilnik.Bydilnik;
import jaldarex.radio_shanson.Podborka_Player.DevelopersAdapter_Podb_Player;
import jaldarex.radio_shanson.Podborka_Player.DevelopersList_Podb_Player;
import jaldarex.radio_shanson.Podkastu.DevelopersAdapter_podkastu;
import jaldarex.radio_shanson.Podkastu.DevelopersList_podkastu;
import jaldarex.radio_shanson.artist_List.DevelopersAdapter_artist;
import jaldarex.radio_shanson.artist_List.DevelopersList_artist;
import jaldarex.radio_shanson.stancion_List.DevelopersAdapter_stancion;
import jaldarex.radio_shanson.stancion_List.DevelopersList_stancion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one screen: the radio, the lists of stations, artists and podcasts, a collection,
 * the alarm clock and the bar of the collection player. The services call it back through its
 * static members, which act on the screen that is showing.
 */
public class MainActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
     * newer screen created before the old one is destroyed keeps its reference. Every static
     * callback reads it.
     */
    private static MainActivity activity;

    /**
     * Order matters: 0 radio, 1 stations, 2 artists, 3 podcasts, 4 alarm, 5 collection. The first
     * five pair by index with the tabs in onCreate; index 5 has no tab and is shown only by
     * Full_podborka_Player.
     */
    private View[] panels;
    private ImageView radioCover, podborkaCover, barCover;
    private TextView radioArtist, radioTitle, barText;
    private ProgressBar radioLoading;
    private Button radioPlay, barPlay;
    private SeekBar barSeek;
    private RecyclerView podborkaList;
    private TimePicker alarmTime;
    private Switch alarmSwitch;

    /**
     * Backs the podcasts adapter and is also what Podborka_Player copies when Player_list is 1. It
     * is replaced only on the UI thread, in loadLists.
     */
    private final List<DevelopersList_podkastu> podcasts = new ArrayList<>();
    /**
     * The collection adapter holds this same list object, so it is cleared and refilled in place
     * and never reassigned.
     */
    private final List<DevelopersList_Podb_Player> podborka = new ArrayList<>();
    /**
     * Both stay null until the matching service connects and become null again on disconnect; each
     * handler checks for null before it sends a transport command.
     */
    private MediaControllerCompat radioController, plistController;
    private SharedPreferences alarmPref;

    /**
     * Builds the radio controller from the session token of the PlayerService binder. It then
     * tries playForAlarm, because an alarm can open the app before the binding completes, and
     * onResume would have found no controller.
     */
    private final ServiceConnection radioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on PlayerService returning its PlayerServiceBinder from onBind.
            radioController = new MediaControllerCompat(MainActivity.this,
                    ((PlayerService.PlayerServiceBinder) service).getMediaSessionToken());
            playForAlarm();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the controller gone, the play button ignores clicks until the service connects
            // again.
            radioController = null;
        }
    };

    /**
     * Same pattern for the collection player; unlike the radio, connecting here starts no
     * playback.
     */
    private final ServiceConnection plistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            plistController = new MediaControllerCompat(MainActivity.this,
                    ((PlayerService_Plist.PlayerServiceBinder) service).getMediaSessionToken());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Bar buttons and the seek bar check for null, so they go quiet until a reconnect.
            plistController = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before any callback can be posted, so the Media_play and Meta_player calls below
        // find this screen when they run.
        activity = this;

        panels = new View[]{findViewById(R.id.panel_radio), findViewById(R.id.list_stations),
                findViewById(R.id.list_artists), findViewById(R.id.list_podcasts),
                findViewById(R.id.panel_alarm), findViewById(R.id.panel_podborka)};
        // Five tabs for six panels: tab i shows panels[i], and the loop runs over tabs.length so
        // the collection panel gets no tab.
        int[] tabs = {R.id.tab_radio, R.id.tab_stations, R.id.tab_artists, R.id.tab_podcasts, R.id.tab_alarm};
        for (int i = 0; i < tabs.length; i++) {
            // A final copy is captured by the listener; each tab keeps its own panel.
            final View panel = panels[i];
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPanel(panel);
                }
            });
        }

        radioCover = findViewById(R.id.radio_cover);
        radioArtist = findViewById(R.id.radio_artist);
        radioTitle = findViewById(R.id.radio_title);
        radioLoading = findViewById(R.id.radio_loading);
        radioPlay = findViewById(R.id.radio_play);
        podborkaCover = findViewById(R.id.podborka_cover);
        podborkaList = findViewById(R.id.list_podborka);
        barCover = findViewById(R.id.bar_cover);
        barText = findViewById(R.id.bar_text);
        barPlay = findViewById(R.id.bar_play);
        barSeek = findViewById(R.id.bar_seek);
        // All four lists need a layout manager before their adapters can draw anything.
        for (int id : new int[]{R.id.list_stations, R.id.list_artists, R.id.list_podcasts, R.id.list_podborka}) {
            ((RecyclerView) findViewById(id)).setLayoutManager(new LinearLayoutManager(this));
        }
        // The collection adapter is attached now with an empty list. The other three get their
        // adapters only when loadLists finishes.
        podborkaList.setAdapter(new DevelopersAdapter_Podb_Player(podborka, this));

        radioPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the radio service binds do nothing.
                if (radioController == null) return;
                // The shared paused flag chooses the command: paused sends play, anything else
                // sends pause. The button text is changed later by Media_play and Media_stop, not
                // here.
                if (PlayerConstants.SONG_PAUSED) {
                    radioController.getTransportControls().play();
                } else {
                    radioController.getTransportControls().pause();
                }
            }
        });
        initPlayerBar();
        initAlarm();
        // When the screen is recreated while the radio plays, the button text and the artist and
        // title are restored from PlayerConstants. Both calls only post, so they run after
        // onCreate returns.
        if (!PlayerConstants.SONG_PAUSED) {
            Media_play();
            Meta_player();
        }

        // BIND_AUTO_CREATE creates the service if needed. Binding completes asynchronously, so
        // both controllers are still null for the rest of onCreate.
        bindService(new Intent(this, PlayerService.class), radioConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, PlayerService_Plist.class), plistConnection, Context.BIND_AUTO_CREATE);
        loadLists();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the case where the controller is already bound when the screen comes back, which
        // the connection callback would not see.
        playForAlarm();
    }

    @Override
    protected void onDestroy() {
        // Matches the two bindService calls in onCreate.
        unbindService(radioConnection);
        unbindService(plistConnection);
        if (activity == this) activity = null;
        super.onDestroy();
    }

    /**
     * Panels are compared by identity; every other panel is set to GONE, so it takes no layout
     * space.
     */
    private void showPanel(View panel) {
        for (View p : panels) {
            p.setVisibility(p == panel ? View.VISIBLE : View.GONE);
        }
    }

    /** The alarm opened the app while the radio was paused: the radio plays. */
    private void playForAlarm() {
        // Needs both the flag and a bound controller. The flag is reset first so the radio is
        // started only once, whether onResume or the connection gets here first.
        if (PlayerConstants.Position_alarm == 1 && radioController != null) {
            PlayerConstants.Position_alarm = 0;
            showPanel(panels[0]);
            radioController.getTransportControls().play();
        }
    }

    // ===== the server ======================================================

    static String load(String path) throws IOException {
        // The path is appended to Server_URL: "/stations" becomes Server_URL + "/stations". This
        // is a blocking network read, and every caller runs it on a worker thread or in an
        // AsyncTask.
        InputStream in = new URL(PlayerConstants.Server_URL + path).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // The whole body is decoded at once, so a multi-byte UTF-8 character split across two
            // chunks is joined before decoding.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed in finally, whether reading succeeds or throws.
            in.close();
        }
    }

    /**
     * Makes three requests one after another on one thread, each in its own try. A failed request
     * leaves only its own list short, and the others are still shown. For example, invalid JSON
     * from /artists gives an empty artist list, full station and podcast lists, and the toast.
     */
    private void loadLists() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<DevelopersList_stancion> stations = new ArrayList<>();
                final List<DevelopersList_artist> artists = new ArrayList<>();
                final List<DevelopersList_podkastu> podcastList = new ArrayList<>();
                boolean failed = false;
                try {
                    // getString throws if a key is missing; rows parsed before that point stay in
                    // the list and the rest are dropped.
                    JSONArray json = new JSONArray(load("/stations"));
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject o = json.getJSONObject(i);
                        stations.add(new DevelopersList_stancion(o.getString(DevelopersAdapter_stancion.KEY_NAME_stancion),
                                o.getString(DevelopersAdapter_stancion.KEY_IMAGE_stancion)));
                    }
                } catch (IOException | JSONException e) {
                    failed = true;
                }
                try {
                    JSONArray json = new JSONArray(load("/artists"));
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject o = json.getJSONObject(i);
                        artists.add(new DevelopersList_artist(o.getString(DevelopersAdapter_artist.KEY_NAME),
                                o.getString(DevelopersAdapter_artist.KEY_IMAGE)));
                    }
                } catch (IOException | JSONException e) {
                    failed = true;
                }
                try {
                    JSONArray json = new JSONArray(load("/podcasts"));
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject o = json.getJSONObject(i);
                        podcastList.add(new DevelopersList_podkastu(o.getString(DevelopersAdapter_podkastu.KEY_NAME),
                                o.getString(DevelopersAdapter_podkastu.KEY_IMAGE),
                                o.getString(DevelopersAdapter_podkastu.KEY_JsonURL),
                                o.getString(DevelopersAdapter_podkastu.KEY_SURNAME)));
                    }
                } catch (IOException | JSONException e) {
                    failed = true;
                }
                // An effectively final copy of failed, so the UI Runnable can read it.
                final boolean showFailure = failed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The podcasts list is changed only here on the UI thread, where its
                        // adapter and Podborka_Player read it.
                        podcasts.clear();
                        podcasts.addAll(podcastList);
                        ((RecyclerView) findViewById(R.id.list_stations)).setAdapter(new DevelopersAdapter_stancion(stations, MainActivity.this));
                        ((RecyclerView) findViewById(R.id.list_artists)).setAdapter(new DevelopersAdapter_artist(artists, MainActivity.this));
                        ((RecyclerView) findViewById(R.id.list_podcasts)).setAdapter(new DevelopersAdapter_podkastu(podcasts, MainActivity.this));
                        // A single toast however many of the three requests failed.
                        if (showFailure) {
                            Toast.makeText(MainActivity.this, R.string.load_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /** Loads the collection named by Podborka_Json_1 and Podborka_Json_2 and shows it. */
    public static void Full_podborka_Player() {
        // The screen is captured once, so the thread and its UI step work on the same activity
        // even if the static field changes meanwhile.
        final MainActivity screen = activity;
        if (screen == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<DevelopersList_Podb_Player> rows = new ArrayList<>();
                try {
                    // Only Podborka_Json_2 is URL-encoded. With Podborka_Json_1 "p" and
                    // Podborka_Json_2 "A B" the request path is "/p/A+B".
                    JSONArray json = new JSONArray(load("/" + PlayerConstants.Podborka_Json_1 + "/"
                            + URLEncoder.encode(PlayerConstants.Podborka_Json_2, "UTF-8")));
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject o = json.getJSONObject(i);
                        rows.add(new DevelopersList_Podb_Player(o.getString(DevelopersAdapter_Podb_Player.KEY_NAME_player),
                                o.getString(DevelopersAdapter_Podb_Player.KEY_JsonURL_player)));
                    }
                } catch (IOException | JSONException e) {
                    // On failure, rows keeps what was parsed before the error, and the panel is
                    // still shown with those rows, possibly none.
                    e.printStackTrace();
                }
                screen.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The three arrays are rebuilt in step, so index i of each refers to the
                        // same row.
                        PlayerConstants.array_Podborka_Artist.clear();
                        PlayerConstants.array_Podborka_Title.clear();
                        PlayerConstants.array_Podborka_URL.clear();
                        for (DevelopersList_Podb_Player row : rows) {
                            String name = row.getName_podborka();
                            // Splits at the first "- ". "Artist - Title" has the dash at 7, which
                            // gives artist "Artist " with its trailing space and title "Title". A
                            // name with no dash becomes the artist, with an empty title.
                            int dash = name.indexOf("- ");
                            PlayerConstants.array_Podborka_Artist.add(dash < 0 ? name : name.substring(0, dash));
                            PlayerConstants.array_Podborka_Title.add(dash < 0 ? "" : name.substring(dash + 2));
                            PlayerConstants.array_Podborka_URL.add(row.getJsonTrek_url_podborka());
                        }
                        // Refilled in place so the adapter built in onCreate sees the new rows.
                        screen.podborka.clear();
                        screen.podborka.addAll(rows);
                        screen.podborkaList.getAdapter().notifyDataSetChanged();
                        // An empty cover URL leaves the placeholder image.
                        loadCover(PlayerConstants.Podborka_Oblochka_Full, screen.podborkaCover);
                        // Index 5 is the collection panel, reachable only through this call.
                        screen.showPanel(screen.panels[5]);
                    }
                });
            }
        }).start();
    }

    /**
     * A null or empty URL cancels any pending Picasso load for the view, so an older request
     * cannot replace the placeholder afterwards. Otherwise the placeholder shows until the image
     * arrives.
     */
    private static void loadCover(String url, ImageView view) {
        if (url == null || url.isEmpty()) {
            Picasso.with(MyAppContext.getAppContext()).cancelRequest(view);
            view.setImageResource(R.drawable.placeholderimage);
        } else {
            Picasso.with(MyAppContext.getAppContext()).load(url).placeholder(R.drawable.placeholderimage).into(view);
        }
    }

    // ===== the collection player =============================================

    private void initPlayerBar() {
        findViewById(R.id.bar_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A skip is sent only when the controller is bound and the player list is not
                // empty.
                if (plistController != null && !PlayerConstants.array__URL_Player.isEmpty()) {
                    plistController.getTransportControls().skipToPrevious();
                }
            }
        });
        findViewById(R.id.bar_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (plistController != null && !PlayerConstants.array__URL_Player.isEmpty()) {
                    plistController.getTransportControls().skipToNext();
                }
            }
        });
        barPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paused sends play and leaves the button text to initControls. Playing sends
                // pause and switches the text to play at once.
                if (plistController == null || PlayerConstants.array__URL_Player.isEmpty()) return;
                if (PlayerConstants.SONG_PAUSED_list_like) {
                    plistController.getTransportControls().play();
                } else {
                    plistController.getTransportControls().pause();
                    barPlay.setText(R.string.play);
                }
            }
        });
        barSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user are sent, so the setProgress calls in seekProgress
                // never loop back into a seek.
                if (fromUser && plistController != null) {
                    plistController.getTransportControls().seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ((CheckBox) findViewById(R.id.bar_random)).setOnCheckedChangeListener(
                new android.widget.CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
                        // Only stores the choice in shared state; nothing here reorders the list.
                        PlayerConstants.Random_MY_Player = checked;
                    }
                });
    }

    /** Plays the chosen track of the collection (Player_list 0) or the chosen podcast (1). */
    public static void Podborka_Player() {
        MainActivity screen = activity;
        // Returns without doing anything when there is no screen or the collection service is not
        // yet bound.
        if (screen == null || screen.plistController == null) return;
        PlayerConstants.array__Artist_Player.clear();
        PlayerConstants.array__Title_Player.clear();
        PlayerConstants.array__URL_Player.clear();
        PlayerConstants.array_PODKAST_Image_Player.clear();
        // Player_list 0 copies the collection arrays. Any other value builds the lists from the
        // podcasts in list order: date as artist, name as title, then URL and image. The image
        // list stays empty for collections.
        if (PlayerConstants.Player_list == 0) {
            PlayerConstants.array__Artist_Player.addAll(PlayerConstants.array_Podborka_Artist);
            PlayerConstants.array__Title_Player.addAll(PlayerConstants.array_Podborka_Title);
            PlayerConstants.array__URL_Player.addAll(PlayerConstants.array_Podborka_URL);
        } else {
            for (DevelopersList_podkastu podcast : screen.podcasts) {
                PlayerConstants.array__Artist_Player.add(podcast.getData_podkastu());
                PlayerConstants.array__Title_Player.add(podcast.getName_podkastu());
                PlayerConstants.array__URL_Player.add(podcast.getJsonTrek_url_podkastu());
                PlayerConstants.array_PODKAST_Image_Player.add(podcast.getImg_url_podkastu());
            }
        }
        // The chosen row's position and the list size are handed to the player, and the position
        // shown on the bar is reset to 0.
        PlayerConstants.List_musik_POSITION_Player = PlayerConstants.List_musik_POSITION;
        PlayerConstants.Player__Number_Player = PlayerConstants.array__URL_Player.size();
        PlayerConstants.Duration_Musik = 0;
        // All shared fields are filled before the transport commands go out, and stop is sent
        // before play.
        screen.plistController.getTransportControls().stop();
        screen.plistController.getTransportControls().play();
    }

    /** The collection player started a track: the bar shows it and the rows follow. */
    public static void Text_Player() {
        onScreen(new ScreenTask() {
            @Override
            void run(MainActivity screen) {
                // The cover is the podcast image when Player_list is 1 and the collection cover
                // otherwise. Notifying the adapter makes every row bind again against the new
                // state.
                screen.barText.setText(PlayerConstants.Artist_Trek_Player);
                loadCover(PlayerConstants.Player_list == 1 ? PlayerConstants.Image_PODKAST
                        : PlayerConstants.Podborka_Oblochka_Full, screen.barCover);
                screen.podborkaList.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /** The track is ready: the seek bar takes its length and the bar shows it playing or paused. */
    public static void initControls() {
        onScreen(new ScreenTask() {
            @Override
            void run(MainActivity screen) {
                // The maximum is set before any seekProgress update, in the same units as
                // Duration_Musik.
                screen.barSeek.setMax(PlayerConstants.Seek_MAX);
                screen.barPlay.setText(PlayerConstants.SONG_PAUSED_list_like ? R.string.play : R.string.pause);
            }
        });
    }

    /** Moves the seek bar to the track's position; called from the service's timer. */
    public static void seekProgress() {
        onScreen(new ScreenTask() {
            @Override
            void run(MainActivity screen) {
                // Progress set from code has fromUser false, so the listener sends no seekTo.
                screen.barSeek.setProgress(PlayerConstants.Duration_Musik);
            }
        });
    }

    /** The last track ended. */
    public static void Play_Button_Podborka_stop() {
        onScreen(new ScreenTask() {
            @Override
            void run(MainActivity screen) {
                screen.barPlay.setText(R.string.play);
            }
        });
    }

    // ===== the radio =========================================================

    /** The stream is being prepared. */
    public static void Start_play() {
        onScreen(new ScreenTask() {
            @Override
            void run(MainActivity screen) {
                // The spinner stays until Media_play or Media_stop hides it.
                screen.radioLoading.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void Media_play() {
        onScreen(new ScreenTask() {
            @Override
            void run(MainActivity screen) {
                screen.radioLoading.setVisibility(View.GONE);
                // While the radio plays, the button reads stop, and a click then sends pause.
                screen.radioPlay.setText(R.string.stop);
            }
        });
    }

    public static void Media_stop() {
        onScreen(new ScreenTask() {
            @Override
            void run(MainActivity screen) {
                screen.radioLoading.setVisibility(View.GONE);
                // Hides the spinner here too, so a failed preparation does not leave it spinning.
                screen.radioPlay.setText(R.string.play);
            }
        });
    }

    public static void Meta_player() {
        onScreen(new ScreenTask() {
            @Override
            void run(MainActivity screen) {
                // Both texts come from the shared metadata fields, which may be empty strings.
                screen.radioArtist.setText(PlayerConstants.Artist_meta);
                screen.radioTitle.setText(PlayerConstants.Treck_meta);
            }
        });
    }

    /** Finds the playing artist in /artists and shows the artist's cover on the radio screen. */
    public static class ParseTask extends AsyncTask<Void, Void, String> {

        /**
         * Fetches /artists again and returns the image of the first artist whose name equals
         * Artist_meta ignoring case ("ABC" matches "abc"). It returns null when nothing matches or
         * the request or parsing fails.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONArray json = new JSONArray(load("/artists"));
                for (int i = 0; i < json.length(); i++) {
                    JSONObject o = json.getJSONObject(i);
                    if (o.getString(DevelopersAdapter_artist.KEY_NAME).equalsIgnoreCase(PlayerConstants.Artist_meta)) {
                        return o.getString(DevelopersAdapter_artist.KEY_IMAGE);
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String imageUrl) {
            // Runs on the main thread and reads the current screen; a null URL gives the
            // placeholder through loadCover.
            if (activity != null) {
                loadCover(imageUrl, activity.radioCover);
            }
        }
    }

    // ===== the alarm clock ===================================================

    private void initAlarm() {
        // Values saved in the "alarm" preferences are used; when nothing is saved the panel shows
        // 07:00 and off.
        alarmPref = getSharedPreferences("alarm", MODE_PRIVATE);
        alarmTime = findViewById(R.id.alarm_time);
        alarmSwitch = findViewById(R.id.alarm_switch);
        alarmTime.setIs24HourView(true);
        alarmTime.setCurrentHour(alarmPref.getInt(Bydilnik.SAVED_HOUR, 7));
        alarmTime.setCurrentMinute(alarmPref.getInt(Bydilnik.SAVED_MINUTE, 0));
        alarmSwitch.setChecked(alarmPref.getInt(Bydilnik.SAVED_ON_OFF, 0) == 1);
        // The listeners are attached only after the saved values are applied, so restoring them
        // does not save again or start the service.
        alarmSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
                Intent bydilnik = new Intent(MainActivity.this, Bydilnik.class);
                // On saves the time with flag 1 and starts Bydilnik; off saves flag 0 and stops
                // it.
                if (checked) {
                    saveAlarm(1);
                    startService(bydilnik);
                } else {
                    saveAlarm(0);
                    stopService(bydilnik);
                }
            }
        });
        alarmTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // A time change matters only while the alarm is on. After saving, the service is
                // stopped and started again, so it gets a fresh start after the new time is
                // stored.
                if (alarmSwitch.isChecked()) {
                    saveAlarm(1);
                    Intent bydilnik = new Intent(MainActivity.this, Bydilnik.class);
                    stopService(bydilnik);
                    startService(bydilnik);
                }
            }
        });
    }

    private void saveAlarm(int onOff) {
        // Writes the picker's current hour and minute with the flag. apply commits asynchronously,
        // but later reads of the same preferences see the values at once.
        alarmPref.edit()
                .putInt(Bydilnik.SAVED_HOUR, alarmTime.getCurrentHour())
                .putInt(Bydilnik.SAVED_MINUTE, alarmTime.getCurrentMinute())
                .putInt(Bydilnik.SAVED_ON_OFF, onOff)
                .apply();
    }

    // ===== calls from the services ===========================================

    private abstract static class ScreenTask implements Runnable {
        /**
         * Called only if a screen exists when the task runs on the main thread, not when it is
         * posted, so work posted before the screen dies is dropped.
         */
        abstract void run(MainActivity screen);

        @Override
        public void run() {
            if (activity != null) run(activity);
        }
    }

    private static void onScreen(ScreenTask task) {
        // Can be called from any thread. Even a caller already on the main thread gets its work
        // run later, not inline.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
