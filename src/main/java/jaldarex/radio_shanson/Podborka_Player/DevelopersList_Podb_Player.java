/*
 * Holds one list row for DevelopersAdapter_Podb_Player: the display name, which the adapter splits
 * into artist and track, and the track JSON URL.
 */
package jaldarex.radio_shanson.Podborka_Player;

public class DevelopersList_Podb_Player {

    private String name_podborka;

    private  String surname ;
    private String img_url_podborka;
    private String jsontrek_url_podborka;
    private String namec_url;

    public String getName_podborka() {
        return name_podborka;
    }

    public String getSurName_artist() {
        return surname;
    }

    public String getImg_url_podborka() {
        return img_url_podborka;
    }

    public String getJsonTrek_url_podborka() {
        return jsontrek_url_podborka;
    }

    public String getNameC() {
        return namec_url;
    }

    /**
     * Only the name and the URL are set, so the surname, image and namec getters return null.
     */
    public DevelopersList_Podb_Player(String name_podborka, String jsontrek_url_podborka) {
        super();
        this.name_podborka = name_podborka;
        this.jsontrek_url_podborka = jsontrek_url_podborka;



    }

}
