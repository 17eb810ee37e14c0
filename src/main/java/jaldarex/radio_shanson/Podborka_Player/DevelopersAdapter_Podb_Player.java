/*
 * Binds a list of DevelopersList_Podb_Player rows into the player_podb_list layout. Each bind
 * splits the row name at its first "- " into artist and track, highlights the row when the track
 * is found in PlayerConstants.Trek_Play_List, and adds names without a track to
 * PlayerConstants.array_Podborka_Artist. A tap stores the position and full name in
 * PlayerConstants, sets Player_list to 0 and calls MainActivity.Podborka_Player.
 */
package jaldarex.radio_shanson.Podborka_Player;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jaldarex.radio_shanson.MainActivity;
import jaldarex.radio_shanson.PlayerConstants;
import jaldarex.radio_shanson.R;

import java.util.List;

public class DevelopersAdapter_Podb_Player extends RecyclerView.Adapter<DevelopersAdapter_Podb_Player.ViewHolder> {

    private List<DevelopersList_Podb_Player> developersLists_player;
    private  String name;
    private Context context;
    public static final String KEY_NameC = "namec_url";
    public static final String KEY_IMAGE = "img_url";
    public static final String KEY_SURNAME = "surname";
    public static final String KEY_JsonURL_player = "jsontrek_url_player";

    public static final String KEY_NAME_player = "name_player";


    /**
     * Scratch values overwritten by every onBindViewHolder call, so between binds they hold the
     * last row bound; the first log in onBindViewHolder prints them before this row's split.
     */
    private String artist_name;
    private String  trek_name ;
    private  String clasif ;

    /**
     * Keeps the given list itself; getItemCount and binding read it directly.
     */
    public DevelopersAdapter_Podb_Player (List<DevelopersList_Podb_Player> developersLists_player, Context context) {

        super();
        this.developersLists_player = developersLists_player;
        this.context = context;

    }

    @Override
    public DevelopersAdapter_Podb_Player.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {



        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.player_podb_list, parent, false);

        return new DevelopersAdapter_Podb_Player.ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final DevelopersAdapter_Podb_Player.ViewHolder holder, final int position) {

       final DevelopersList_Podb_Player developersList_Player  = developersLists_player.get(position);

        Log.d("gggggg",developersList_Player.getName_podborka() + " " + artist_name + " " + trek_name);

        Log.d("gggggg1",String.valueOf(PlayerConstants.List_musik_POSITION) + " " + position);



        // For "Artist - Song - Live" the first split gives "Artist " with its trailing space, and
        // the split limited to 2 parts keeps "Song - Live" whole as the track.
        if(developersList_Player.getName_podborka().contains("- ")) {

            artist_name = developersList_Player.getName_podborka().split("- ")[0];
            trek_name = developersList_Player.getName_podborka().split("- ", 2)[1];
            Log.d("gggggg",artist_name + " " + trek_name);


        } else {


            // A name without the separator counts as an artist only, with an empty track.
            artist_name = developersList_Player.getName_podborka();
            trek_name = "";
            // A row is bound again on scrolling, so a name already in the list is not added again.
            if (!PlayerConstants.array_Podborka_Artist.contains(developersList_Player.getName_podborka()))
                PlayerConstants.array_Podborka_Artist.add(developersList_Player.getName_podborka());


        }
        // Both branches set the background and both text colours, because a recycled holder still
        // shows the look of the row it last displayed.
        if (PlayerConstants.Trek_Play_List.contains(trek_name)) {

            holder.linearLayout_podborka.setBackgroundResource(R.drawable.cellcollectionpushed);
            holder.Name_podborka.setTextColor(Color.WHITE);
            holder.Trek_podborka.setTextColor(Color.WHITE);

        } else {

            holder.linearLayout_podborka.setBackgroundResource(R.drawable.cellcollection);
            holder.Name_podborka.setTextColor(Color.BLACK);
            holder.Trek_podborka.setTextColor(Color.BLACK);

        }



        holder.Name_podborka.setText(artist_name);
        holder.Trek_podborka.setText(trek_name);

        holder.json_pars_podborka.setText(developersList_Player.getJsonTrek_url_podborka());


        holder.linearLayout_podborka.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tapped row is highlighted at once; other rows keep their look until they are
                // bound again.
                holder.linearLayout_podborka.setBackgroundResource(R.drawable.cellcollectionpushed);
                holder.Name_podborka.setTextColor(Color.WHITE);
                holder.Trek_podborka.setTextColor(Color.WHITE);

                // Position and name are stored before MainActivity.Podborka_Player is called;
                // position is the value captured when this row was bound.
                PlayerConstants.List_musik_POSITION = position;

                Log.d("gggggg111", developersList_Player.getName_podborka());



                PlayerConstants.Artist_Trek_Player = developersList_Player.getName_podborka();

                PlayerConstants.Player_list = 0;

                Log.d("ggggg111", PlayerConstants.Artist_Play_List + " - " + PlayerConstants.Trek_Play_List);

                MainActivity.Podborka_Player();

            }
        });
    }

    @Override
    public int getItemCount() {
        return developersLists_player.size();
    }



    /**
     * Looks up the row's views once per inflated layout; only Name_podborka, json_pars_podborka,
     * Trek_podborka and linearLayout_podborka are found, and the other fields stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView Name_podborka;
        public TextView SurName;
        public ImageView avatar_url_artist;
        public TextView json_pars_podborka;
        private final TextView Trek_podborka;
        public RelativeLayout linearLayout_podborka;
        public TextView Categor;
        public TextView html_url_artist;


        public ViewHolder(View itemView) {

            super(itemView);

            Name_podborka = itemView.findViewById(R.id.username_podb_player);
            json_pars_podborka = itemView.findViewById(R.id.url_plauer_podb);
            Trek_podborka = itemView.findViewById(R.id.username_podb_player2);

            linearLayout_podborka = itemView.findViewById(R.id.linearLayout_podb_player);

        }
    }
}
