/*
 * Wraps a map GeoPoint so that it can be Java-serialized. The point is written out and read back
 * as its two integer microdegree values.
 */
package ph.gov.ralsalor.noah.android.models;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Coordinate implements Serializable {
	private static final long serialVersionUID = -2779462973231193512L;
	/**
	 * Marked transient so default serialization skips it. writeObject and readObject carry it
	 * instead.
	 */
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
	
	// GeoPoint is not serializable, so the point travels as its two E6 values
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The presence flag comes first so that a null point round-trips. readObject must read the
		// flag, then latitude, then longitude, in the same order.
		out.writeBoolean(geoPoint != null);
		if (geoPoint != null) {
			out.writeInt(geoPoint.getLatitudeE6());
			out.writeInt(geoPoint.getLongitudeE6());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (in.readBoolean()) {
			// Java evaluates arguments left to right, so the first readInt is the latitude.
			geoPoint = new GeoPoint(in.readInt(), in.readInt());
		}
	}

	/**
	 * Multiplies degrees by one million and truncates toward zero: 121.5 becomes 121500000. A null
	 * argument fails when it is unboxed.
	 */
	public static GeoPoint toGeoPoint(Double latitude, Double longitude) {
		return new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	}
}
