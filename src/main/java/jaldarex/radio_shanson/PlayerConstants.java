package jaldarex.radio_shanson;

import java.util.ArrayList;
import java.util.Date;

/**
 * State shared by the screen, the two players and the lists, and the app's settings.
 */
public class PlayerConstants {

    // Settings: the app's server, the station, the preroll clip and the ad ids.
    public static String Server_URL = "http://test.apps.stream-host.example";
    /**
     * Built from Server_URL when the class loads; changing Server_URL later does not change these.
     */
    public static String radio_stancion = Server_URL + "/radio";
    public static String Preroll_Audio = Server_URL + "/preroll.mp3";
    public static boolean Preroll = true;
    public static boolean Preroll_start = true;
    public static String Preroll_Number = "30";
    public static String Preroll_ID = "shanson_preroll";
    public static String ADV_Token_ID = "radio_shanson";
    /**
     * Date(0) is the epoch, earlier than any real time.
     */
    public static Date Preroll_Timer = new Date(0);

    // The radio (PlayerService).
    public static String STREAM_URL = "";
    public static boolean SONG_PAUSED = true;
    public static String Artist_meta = "";
    public static String Treck_meta = "";
    public static String nameRadio_loading = "";
    /**
     * 1 means the alarm asked for the radio; MainActivity plays it and resets this to 0.
     */
    public static int Position_alarm;

    // The collection being shown: its request, cover and rows.
    public static String Podborka_Json_1 = "";
    public static String Podborka_Json_2 = "";
    public static String Podborka_Oblochka_Full = "";
    public static String Podkast_Oblochka_Full = "";
    /**
     * Parallel lists: the same index is the same row of the collection.
     */
    public static ArrayList<String> array_Podborka_Artist = new ArrayList<>();
    public static ArrayList<String> array_Podborka_Title = new ArrayList<>();
    public static ArrayList<String> array_Podborka_URL = new ArrayList<>();
    /**
     * The chosen row's index, copied to List_musik_POSITION_Player when play starts.
     */
    public static int List_musik_POSITION;

    // The collection player (PlayerService_Plist): the list it plays and its state.
    public static ArrayList<String> array__Artist_Player = new ArrayList<>();
    public static ArrayList<String> array__Title_Player = new ArrayList<>();
    public static ArrayList<String> array__URL_Player = new ArrayList<>();
    public static ArrayList<String> array_PODKAST_Image_Player = new ArrayList<>();
    /**
     * 0 plays the collection and 1 plays the podcasts.
     */
    public static int Player_list;
    public static int List_musik_POSITION_Player;
    /**
     * The queue's length, set when play starts.
     */
    public static int Player__Number_Player;
    public static String Trek_Play_List = "";
    public static String Artist_Play_List = "";
    public static String Artist_Trek_Player = "";
    public static String Image_PODKAST = "";
    public static int Duration_Musik;
    public static int Seek_MAX;
    public static boolean Random_MY_Player;
    public static boolean SONG_Next_Plist;
    public static boolean SONG_PAUSED_list_like;
    public static boolean SONG_PAUSED_plist;
}
