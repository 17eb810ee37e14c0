/*
 * Binds a list of podcast entries to RecyclerView rows. Each row shows the entry's name, date and
 * track URL as text, plus its image URL loaded through Picasso with rounded corners. Tapping a row
 * writes the entry's image URL, name and adapter position into static PlayerConstants fields and
 * sets Player_list to 1. It then calls MainActivity.Podborka_Player(). Those static fields are the
 * only thing carrying the selection forward, so they must be written before that call.
 */
package jaldarex.radio_shanson.Podkastu;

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

import jaldarex.radio_shanson.MainActivity;
import jaldarex.radio_shanson.MyAppContext;
import jaldarex.radio_shanson.PlayerConstants;
import jaldarex.radio_shanson.Podborka_Player.DevelopersList_Podb_Player;
import jaldarex.radio_shanson.R;

import java.util.List;

public class DevelopersAdapter_podkastu extends RecyclerView.Adapter<DevelopersAdapter_podkastu.ViewHolder> {

    private List<DevelopersList_podkastu> developersLists_podkastu;
    private Context context;
    private static List<DevelopersList_Podb_Player> developersList_podborka;
    private String clasif ;
    private String name;
    private String surname;
    private String trek_name_podkast;
    private String artist_name_podkast;

    public DevelopersAdapter_podkastu(List<DevelopersList_podkastu> developersLists_podkastu, Context context) {
        // Keeps the caller's list reference rather than a copy, so getItemCount and
        // onBindViewHolder read whatever that list holds at the time they run.
        this.developersLists_podkastu = developersLists_podkastu;
        this.context = context;
    }

    @Override
    public DevelopersAdapter_podkastu.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still lets the row's layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.podkast_list, parent, false);
        return new DevelopersAdapter_podkastu.ViewHolder(view);
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // position must be in 0..size()-1, which holds while getItemCount reports this same list's
        // size.
        final DevelopersList_podkastu developersList = developersLists_podkastu.get(position);
        // Logs the last tapped position next to the row being bound, e.g. "2 5" when row 5 binds
        // after row 2 was tapped.
        Log.d("gggggg1p", String.valueOf(PlayerConstants.List_musik_POSITION) + " "+ position);
        holder.Name_podkast.setText(developersList.getName_podkastu());
        holder.Data_podkast.setText(developersList.getData_podkastu());
        holder.url_podkast.setText(developersList.getJsonTrek_url_podkastu());


        // Built anew on each bind: corners rounded by 10 dp, a border width of 0 so the black
        // colour never shows, and not oval.
        Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(Color.BLACK)
                .borderWidthDp(0)
                .cornerRadiusDp(10)
                .oval(false)
                .build();
        // Uses the application context, not the row's; fit() sizes the request to the ImageView
        // and centerCrop() fills it by cutting overflow before the corners are rounded.
        Picasso.with(MyAppContext.getAppContext()).load(developersList.getImg_url_podkastu())
                .transform(transformation)
                .fit()
                .centerCrop()
                .into(holder.avatar_url_podkast);
        // A fresh listener replaces the one from the row's previous item, so a recycled row acts
        // on the item it was last bound to.
        holder.linearLayout_podkast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerConstants.Podkast_Oblochka_Full = developersList.getImg_url_podkastu();
                // Stores the bind-time index; tapping the third row stores 2.
                PlayerConstants.List_musik_POSITION = position;
                Log.d("next", String.valueOf(PlayerConstants.List_musik_POSITION));
                Log.d("gggggg111", developersList.getName_podkastu());
                PlayerConstants.Artist_Trek_Player =  developersList.getName_podkastu();
                PlayerConstants.Player_list = 1;
                // Logs Artist_Play_List and Trek_Play_List, which this handler does not set, so it
                // shows values left by earlier code.
                Log.d("ggggg111", PlayerConstants.Artist_Play_List + " - "+PlayerConstants.Trek_Play_List);
                // Called last, after all PlayerConstants fields above are set.
                MainActivity.Podborka_Player();


                Log.d("gggggg", developersList.getName_podkastu());
            }
        });


    }

    public int getItemCount() {
        // An empty list gives zero rows, and onBindViewHolder is then never called.
        return developersLists_podkastu.size();
    }

    /**
     * Views are looked up once per inflated row; only the name, date, URL, image and click-target
     * fields are assigned, and json_pars and html_url_artist stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView Name_podkast;
        public TextView json_pars;
        public TextView Data_podkast;
        public TextView url_podkast;
        public TextView html_url_artist;
        public ImageView avatar_url_podkast;
        public RelativeLayout linearLayout_podkast;


        public ViewHolder(View itemView) {
            super(itemView);
            Name_podkast = itemView.findViewById(R.id.username_podkast);
            avatar_url_podkast = itemView.findViewById(R.id.imageView_podkast);
            Data_podkast = itemView.findViewById(R.id.username_data_podkast);
            url_podkast = itemView.findViewById(R.id.text_url_podkast);
            // The podkast_list layout must hold a RelativeLayout with id linearLayout_R_artist,
            // the same id the artist row uses, or the assignment fails its cast.
            linearLayout_podkast = itemView.findViewById(R.id.linearLayout_R_artist);
        }
    }
    public static final String KEY_NAME = "name";
    public static final String KEY_SURNAME = "surname";
    public static final String KEY_IMAGE = "img_url";
    public static final String KEY_JsonURL = "jsontrek_url";
    public static final String KEY_NameC = "namec_url";

}
