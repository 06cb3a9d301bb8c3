/*
 * Holds a sensor's display attributes (color, type, icon URL and an already loaded icon Drawable)
 * on top of the inherited item fields, together with the stations that belong to it.
 */
package ph.gov.ralsalor.noah.android.models;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class SensorItem extends NoahItem {

    // Properties
    private String color;
    public String getColor() {
        return this.color;
    }
    public void setColor(String value) {
        this.color = value;
    }

    private String type;
    public String getType() {
        return this.type;
    }
    public void setType(String value) {
        this.type = value;
    }

    private String iconUrl;
    public String getIconUrl() {
        return this.iconUrl;
    }
    public void setIconUrl(String value) {
        this.iconUrl = value;
    }

    private Drawable iconDrawable;
    public Drawable getIconDrawable() {
        return this.iconDrawable;
    }
    public void setIconDrawable(Drawable value) {
        this.iconDrawable = value;
    }

    /**
     * Starts as an empty list, so stations can be added without a null check. The getter returns
     * this same list, so changes made through it show here. The setter swaps the reference rather
     * than copying.
     */
    private ArrayList<StationItem> stationItems = new ArrayList<StationItem>();
    public ArrayList<StationItem> getStationItems() {
        return this.stationItems;
    }
    public void setStationItems(ArrayList<StationItem> value) {
        this.stationItems = value;
    }
}
