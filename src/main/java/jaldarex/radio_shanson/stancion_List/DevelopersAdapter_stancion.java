/*
 * Lists stations in RecyclerView rows, each with a name and a Picasso image rounded by 10 dp.
 * Unlike the artist list, a tap opens the player with no connectivity check. It empties the three
 * shared PlayerConstants arrays and sets the key pair "collection_stations" plus the station name,
 * together with the cover URL. It then calls MainActivity.Full_podborka_Player(), which reads that
 * static state.
 */
package jaldarex.radio_shanson.stancion_List;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import jaldarex.radio_shanson.MainActivity;
import jaldarex.radio_shanson.MyAppContext;
import jaldarex.radio_shanson.PlayerConstants;
import jaldarex.radio_shanson.Podborka_Player.DevelopersList_Podb_Player;
import jaldarex.radio_shanson.R;

import java.util.List;

public class DevelopersAdapter_stancion extends RecyclerView.Adapter<DevelopersAdapter_stancion.ViewHolder> {

    private List<DevelopersList_stancion> developersListStancions;
    private Context context;
    private static List<DevelopersList_Podb_Player> developersList_podborka;
    private String clasif ;
    private String name;
    private String surname;

    public DevelopersAdapter_stancion(List<DevelopersList_stancion> developersListStancions, Context context) {
        // Stores the caller's list reference, so this adapter reflects later changes to that list.
        this.developersListStancions = developersListStancions;
        this.context = context;
    }

    @Override
    public DevelopersAdapter_stancion.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stancion_list, parent, false);
        return new DevelopersAdapter_stancion.ViewHolder(view);
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // position must be within 0..size()-1 of the stored list.
        final DevelopersList_stancion developersListStancion = developersListStancions.get(position);
        holder.Name.setText(developersListStancion.getName_stancion());
        // A new 10 dp rounded-corner transformation is made per bind, with a zero-width border and
        // no oval clipping.
        Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(Color.BLACK)
                .borderWidthDp(0)
                .cornerRadiusDp(10)
                .oval(false)
                .build();
        // fit() waits for the ImageView's measured size, then centerCrop() fills it before
        // rounding.
        Picasso.with(MyAppContext.getAppContext()).load(developersListStancion.getImg_url_stancion())
                .transform(transformation)
                .fit()
                .centerCrop()
                .into(holder.avatar_url);
        // Replaces any listener left from this row's previous item.
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptied before the new keys are set, so no entries from an earlier collection
                // remain.
                PlayerConstants.array_Podborka_Artist.clear();
                PlayerConstants.array_Podborka_Title.clear();
                PlayerConstants.array_Podborka_URL.clear();
                // The key pair is the collection type plus the station's displayed name.
                PlayerConstants.Podborka_Json_1 = "collection_stations";
                PlayerConstants.Podborka_Json_2 =  developersListStancion.getName_stancion();
                PlayerConstants.Podborka_Oblochka_Full = developersListStancion.getImg_url_stancion();
                // Must come after the fields above, since PlayerConstants is how the selection
                // reaches it.
                MainActivity.Full_podborka_Player();
                Log.d("gggggg", developersListStancion.getName_stancion());
            }
        });


    }

    public int getItemCount() {
        // Returns 0 for an empty list, which leaves the RecyclerView with no rows.
        return developersListStancions.size();
    }

    /**
     * Only Name, avatar_url and linearLayout are assigned; SurName, json_pars, Categor and
     * html_url remain null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView Name;
        public TextView SurName;
        public TextView json_pars;
        public TextView Categor;
        public TextView html_url;
        public ImageView avatar_url;
        public LinearLayout linearLayout;


        public ViewHolder(View itemView) {
            super(itemView);
            Name = itemView.findViewById(R.id.username);
            avatar_url = itemView.findViewById(R.id.imageView);
            // The stancion_list layout needs a LinearLayout with id linearLayout_R, unlike the
            // RelativeLayout rows of the other two lists.
            linearLayout = itemView.findViewById(R.id.linearLayout_R);
        }
    }
    /**
     * These keys end in _stancion, unlike the plain names used by the artist and podcast adapters.
     */
    public static final String KEY_NAME_stancion = "name_stancion";
    public static final String KEY_SURNAME_stancion = "surname_stancion";
    public static final String KEY_IMAGE_stancion = "img_url_stancion";
    public static final String KEY_JsonURL_stancion = "jsontrek_url_stancion";
    public static final String KEY_NameC_stancion = "namec_url_stancion";

}
