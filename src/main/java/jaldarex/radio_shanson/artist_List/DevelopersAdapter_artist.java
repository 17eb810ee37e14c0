/*
 * Shows artists in RecyclerView rows, each with a name and a rounded image loaded by Picasso. A
 * tap first asks Internet_Info whether the device is online. When online, it empties the three
 * shared PlayerConstants arrays, sets the collection key "collection_artist" with the artist's
 * name and cover URL, and then calls MainActivity.Full_podborka_Player(). When offline, only the
 * log line runs.
 */
package jaldarex.radio_shanson.artist_List;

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

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import jaldarex.radio_shanson.Internet_Info;
import jaldarex.radio_shanson.MainActivity;
import jaldarex.radio_shanson.MyAppContext;
import jaldarex.radio_shanson.PlayerConstants;
import jaldarex.radio_shanson.Podborka_Player.DevelopersList_Podb_Player;
import jaldarex.radio_shanson.R;

import java.util.List;

public class DevelopersAdapter_artist extends RecyclerView.Adapter<DevelopersAdapter_artist.ViewHolder> {

    private List<DevelopersList_artist> developersLists_artist;
    private Context context;
    private static List<DevelopersList_Podb_Player> developersList_podborka;
    private String clasif ;
    private String name;
    private String surname;

    public DevelopersAdapter_artist(List<DevelopersList_artist> developersLists_artist, Context context) {
        this.developersLists_artist = developersLists_artist;
        // The list is stored by reference, so later changes to it show up in getItemCount and
        // onBindViewHolder.
        this.context = context;
    }

    @Override
    public DevelopersAdapter_artist.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false since RecyclerView attaches each row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_list, parent, false);
        return new DevelopersAdapter_artist.ViewHolder(view);
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // position must be a valid index into the list, 0..size()-1.
        final DevelopersList_artist developersList = developersLists_artist.get(position);
        holder.Name_artist.setText(developersList.getName_artist());
        // Rebuilt on every bind: a 10 dp corner radius with a zero-width border and no oval
        // clipping.
        Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(Color.BLACK)
                .borderWidthDp(0)
                .cornerRadiusDp(10)
                .oval(false)
                .build();
        // fit() needs the ImageView's measured size, and centerCrop() fills it by trimming
        // overflow before rounding.
        Picasso.with(MyAppContext.getAppContext()).load(developersList.getImg_url_artist())
                .transform(transformation)
                .fit()
                .centerCrop()
                .into(holder.avatar_url_artist);
        holder.linearLayout_artist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked when the row is tapped, not when it is bound.
                Internet_Info internetInfo = Internet_Info.getInstance(MyAppContext.getAppContext());
                if (internetInfo.isOnline()) {
                    // Clearing the arrays first means no entries from an earlier collection are
                    // still present when the player opens.
                    PlayerConstants.array_Podborka_Artist.clear();
                    PlayerConstants.array_Podborka_Title.clear();
                    PlayerConstants.array_Podborka_URL.clear();
                    // The two keys are a collection type plus the artist name, e.g.
                    // "collection_artist" and the row's displayed name.
                    PlayerConstants.Podborka_Json_1 = "collection_artist";
                    PlayerConstants.Podborka_Json_2 =  developersList.getName_artist();
                    PlayerConstants.Podborka_Oblochka_Full = developersList.getImg_url_artist();
                    // Runs only after the arrays are cleared and all three fields are set.
                    MainActivity.Full_podborka_Player();
                }
                // Outside the if, so the name is logged whether or not the device is online.
                Log.d("gggggg", developersList.getName_artist());
            }
        });


    }

    public int getItemCount() {
        // An empty list yields no rows.
        return developersLists_artist.size();
    }

    /**
     * Only Name_artist, avatar_url_artist and linearLayout_artist are assigned; the other view
     * fields remain null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView Name_artist;
        public TextView SurName;
        public TextView json_pars;
        public TextView Categor;
        public TextView html_url_artist;
        public ImageView avatar_url_artist;
        public RelativeLayout linearLayout_artist;


        public ViewHolder(View itemView) {
            super(itemView);
            Name_artist = itemView.findViewById(R.id.username_artist);
            avatar_url_artist = itemView.findViewById(R.id.imageView_artist);
            // The artist_list layout must declare a RelativeLayout with id linearLayout_R_artist.
            linearLayout_artist = itemView.findViewById(R.id.linearLayout_R_artist);
        }
    }
    public static final String KEY_NAME = "name";
    public static final String KEY_SURNAME = "surname";
    public static final String KEY_IMAGE = "img_url";
    public static final String KEY_JsonURL = "jsontrek_url";
    public static final String KEY_NameC = "namec_url";

}
