/*
 * Describes one station with its coordinates, data URL and station id, and builds a map GeoPoint
 * from those coordinates on first request.
 */
package ph.gov.ralsalor.noah.android.models;

import com.google.android.maps.GeoPoint;

public class StationItem extends NoahItem {
    // Properties
    private Double lat;
    public Double getLat() {
        return this.lat;
    }
    public void setLat(Double value) {
        this.lat = value;
    }

    private Double lng;
    public Double getLng() {
        return this.lng;
    }
    public void setLng(Double value) {
        this.lng = value;
    }

    private String dataUrl;
    public String getDataUrl() {
        return this.dataUrl;
    }
    public void setDataUrl(String value) {
        this.dataUrl = value;
    }

    private String stationId;
    public String getStationId() {
        return this.stationId;
    }
    public void setStationId(String value) {
        this.stationId = value;
    }

    private GeoPoint geoPoint;
    /**
     * Becomes true once geoPoint is set, either by setGeoPoint or by the first getGeoPoint call.
     * After that, later changes to lat or lng no longer change the returned point.
     */
    private boolean hasGeoPoint = false;
    public GeoPoint getGeoPoint() {
        if(!this.hasGeoPoint) {
            // Scales degrees to the integer microdegrees GeoPoint takes, truncating toward zero.
            // For example, lng 121.5 becomes 121500000. lat and lng must both be non-null here, or
            // unboxing throws NullPointerException.
            Double lt = this.lat * 1E6;
            Double lg = this.lng * 1E6;

            this.setGeoPoint(new GeoPoint(lt.intValue(), lg.intValue()));
        }

        return this.geoPoint;
    }
    public void setGeoPoint(GeoPoint value) {
        this.geoPoint = value;

        this.hasGeoPoint = true;
    }
}
