/*
 * Map marker item tied to a KML placemark that can open a details screen for it. showDetails puts
 * the placemark's id, name and description into Intent extras and starts
 * ActivityKmlPlacemarkDetails from the stored context. SimpleItemizedOverlay reads the disclosure
 * flag, which defaults to false, to decide whether a balloon tap calls showDetails.
 */
package ph.gov.ralsalor.noah.android.overlays;

import android.content.Context;
import android.content.Intent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import ph.gov.ralsalor.noah.android.ActivityKmlPlacemarkDetails;
import ph.gov.ralsalor.noah.android.models.kml.Placemark;

public class KmlPlacemarkTapItemOverlay extends OverlayItem {
	
	private Placemark placemark;
	private Context context;
	private boolean hasDisclosure;
	
	public boolean getDisclosure() {
		return this.hasDisclosure;
	}
	public void setDisclosure(boolean v) {
		this.hasDisclosure = v;
	}
	
	public KmlPlacemarkTapItemOverlay(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	public KmlPlacemarkTapItemOverlay(GeoPoint point, String title, String snippet, 
									Placemark placemark, Context context) {
		super(point, title, snippet);
		this.placemark = placemark;
		this.context = context;
	}
	
	/**
	 * Takes the position, title and snippet from the placemark. context stays null here, so
	 * setContext must be called before showDetails.
	 */
	public KmlPlacemarkTapItemOverlay(Placemark placemark) {
		super(placemark.getGeoPoint(), placemark.getName(), placemark.getDescription());
		this.placemark = placemark;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setPlacemark(Placemark placemark) {
		this.placemark = placemark;
	}
	
	/**
	 * Does nothing without a placemark. The details screen receives the values under these exact
	 * key strings.
	 */
	public void showDetails() {
		if(this.placemark != null) {
			Intent intent = new Intent(this.context, ActivityKmlPlacemarkDetails.class);
			intent.putExtra("intent_kml_placemark_id", this.placemark.getId());
			intent.putExtra("intent_kml_placemark_name", this.placemark.getName());
			intent.putExtra("intent_kml_placemark_description", this.placemark.getDescription());
			this.context.startActivity(intent);
		}
	}
	
}
