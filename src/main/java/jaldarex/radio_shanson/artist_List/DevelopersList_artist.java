/*
 * Holds an artist's name and image URL for DevelopersAdapter_artist; only the two-argument
 * constructor exists, so surname, jsontrek_url and namec_url are never assigned and their getters
 * return null.
 */
package jaldarex.radio_shanson.artist_List;

public class DevelopersList_artist {
    private String name_artist;
    private String surname;
    private String img_url_artist;
    private String jsontrek_url;
    private String namec_url;

    public String getName_artist() {
        return name_artist;
    }

    public String getSurName_artist() { return surname; }

    public String getImg_url_artist() {
        return img_url_artist;
    }
    public String getJsonTrek_url() { return jsontrek_url; }
    public String getNameC() {
        return namec_url;
    }


    public DevelopersList_artist(String name_artist, String img_url_artist){
        this.name_artist = name_artist;
        this.img_url_artist = img_url_artist;
    }

}
