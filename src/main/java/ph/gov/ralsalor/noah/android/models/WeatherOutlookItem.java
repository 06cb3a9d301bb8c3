/*
 * Pairs the KML source URLs for a weather outlook with the parsed KML Document objects, layered
 * over the inherited item fields.
 */
package ph.gov.ralsalor.noah.android.models;

import java.util.ArrayList;

import ph.gov.ralsalor.noah.android.models.kml.Document;

public class WeatherOutlookItem extends NoahItem {

    // Properties
    private ArrayList<String> kmlUrls = new ArrayList<String>();
    public ArrayList<String> getKmlUrls() {
        return this.kmlUrls;
    }
    public void setKmlUrls(ArrayList<String> value) {
        this.kmlUrls = value;
    }

    /**
     * Both lists start empty and are returned by reference. Nothing here ties a Document to the
     * URL at the same index.
     */
    private ArrayList<Document> kmlDocuments = new ArrayList<Document>();
    public ArrayList<Document> getKmlDocuments() {
       return this.kmlDocuments;
    }
    public void setKmlDocuments(ArrayList<Document> value) {
        this.kmlDocuments = value;
    }
}
