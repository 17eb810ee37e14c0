/*
 * Holds a station's name and image URL for DevelopersAdapter_stancion, read back through getters.
 */
package jaldarex.radio_shanson.stancion_List;

public class DevelopersList_stancion {
    private String name_stancion;
    private String surname;
    private String img_url_stancion;
    private String jsontrek_url;
    private String namec_url;

    public String getName_stancion() {
        return name_stancion;
    }

    public String getSurName_stancion() { return surname; }

    public String getImg_url_stancion() {
        return img_url_stancion;
    }
    public String getJsonTrek_url_stancion() { return jsontrek_url; }
    public String getNameC_stancion() {
        return namec_url;
    }


    /**
     * Only name and image URL are set here, so surname, jsontrek_url and namec_url stay null and
     * their getters return null.
     */
    public DevelopersList_stancion(String name_stancion, String img_url_stancion){
        this.name_stancion = name_stancion;
        this.img_url_stancion = img_url_stancion;
    }

}
