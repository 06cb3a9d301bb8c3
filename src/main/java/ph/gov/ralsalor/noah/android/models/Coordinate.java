package ph.gov.ralsalor.noah.android.models;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;

public class Coordinate implements Serializable {
	private static final long serialVersionUID = -2779462973231193512L;
	private transient GeoPoint geoPoint = null;
	
	public Coordinate() {}
	
	public Coordinate(Double latitude, Double longitude) {
		geoPoint = Coordinate.toGeoPoint(latitude, longitude);
	}
	
	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	public void setLatLong(Double latitude, Double longitude) {
		this.setGeoPoint(Coordinate.toGeoPoint(latitude, longitude));
	}
	
	public static GeoPoint toGeoPoint(Double latitude, Double longitude) {
		return new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	}
}
