/*
 * Holds one podcast entry (name, image URL, track URL, date) for DevelopersAdapter_podkastu,
 * exposed only through getters.
 */
package jaldarex.radio_shanson.Podkastu;

public class DevelopersList_podkastu {
    private String name_podkastu;
    private String namec_url_podkastu;
    private String img_url_podkastu;
    private String jsontrek_url_podkastu;
    private String data_podkastu;

    // Leaves every field unset; the arguments are ignored.
    public DevelopersList_podkastu(String name_podkastu, String img_url_podkastu) {
    }

    public String getName_podkastu() {
        return name_podkastu;
    }

    public String getData_podkastu() {
        return data_podkastu;
    }

    public String getImg_url_podkastu() {
        return img_url_podkastu;
    }
    public String getJsonTrek_url_podkastu() {
        return jsontrek_url_podkastu;
    }
    /**
     * Neither constructor assigns namec_url_podkastu, so this returns null.
     */
    public String getNameC_podkastu() { return namec_url_podkastu;}


    /**
     * The argument order is name, image URL, track URL, date; passing the last three in field
     * order instead would put a URL in the date text.
     */
    public DevelopersList_podkastu(String name_podkastu, String img_url_podkastu, String jsontrek_url_podkastu, String data_podkastu){
        this.name_podkastu = name_podkastu;
        this.data_podkastu = data_podkastu;
        this.img_url_podkastu = img_url_podkastu;
        this.jsontrek_url_podkastu = jsontrek_url_podkastu;
    }

}
