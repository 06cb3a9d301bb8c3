/*
 * Holds a KML document's name and its placemarks; the getter returns the list field itself, so
 * callers add placemarks to it directly.
 */
package ph.gov.ralsalor.noah.android.models.kml;

import java.util.ArrayList;
import java.util.List;

public class Document {

	private String name;
	public void setName(String value) {
		this.name = value;
	}

	private List<Placemark> placemarks = new ArrayList<Placemark>();
	public List<Placemark> getPlacemarks() {
		return this.placemarks;
	}
}
