/*
 * Map marker item for a station that opens a station details screen. showDetails puts the
 * station's id, station id, display name, data URL and this item's snippet into Intent extras,
 * then starts ActivityStationItemDetails from the stored context.
 */
package ph.gov.ralsalor.noah.android.overlays;

import android.content.Context;
import android.content.Intent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import ph.gov.ralsalor.noah.android.ActivityStationItemDetails;
import ph.gov.ralsalor.noah.android.models.StationItem;

public class StationTapItemOverlay extends OverlayItem {
	
	private StationItem station;
	private Context context;
	
	public StationTapItemOverlay(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	public StationTapItemOverlay(GeoPoint point, String title, String snippet, 
                                 StationItem station, Context context) {
		super(point, title, snippet);
		this.station = station;
		this.context = context;
	}
	
	/**
	 * Position comes from the station's lazily built GeoPoint, so lat and lng must already be set.
	 * The snippet is null, and context stays null until setContext is called.
	 */
	public StationTapItemOverlay(StationItem station) {
		super(station.getGeoPoint(), station.getVerboseName(), null);
		this.station = station;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setStationItem(StationItem station) {
		this.station = station;
	}
	
	public void showDetails() {
		if(this.station != null) {
			Intent intent = new Intent(this.context, ActivityStationItemDetails.class);
			intent.putExtra("intent_sensor_item_id", this.station.getId());
			intent.putExtra("intent_sensor_item_stationid", this.station.getStationId());
			intent.putExtra("intent_sensor_item_name", this.station.getVerboseName());
			intent.putExtra("intent_sensor_item_url", this.station.getDataUrl());
			// mSnippet is the OverlayItem base field holding the snippet given to the constructor,
			// so it is null for items built from a StationItem alone.
			intent.putExtra("intent_sensor_item_snippet", this.mSnippet);
			this.context.startActivity(intent);
		}
	}
	
}
