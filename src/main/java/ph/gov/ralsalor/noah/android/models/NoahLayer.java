/*
 * Groups one map layer's data by category: item lists, the overlays built for them, and the
 * GeoPoint bounds that go with them. The four item categories match NoahList. The par category has
 * overlays and bounds only. The constructor creates every list empty, so getters return non-null
 * lists until a setter is passed null. Getters return the live lists, so callers fill and clear
 * them in place.
 */
package ph.gov.ralsalor.noah.android.models;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import ph.gov.ralsalor.noah.android.overlays.GroundOverlay;
import ph.gov.ralsalor.noah.android.overlays.RouteOverlay;
import ph.gov.ralsalor.noah.android.overlays.SimpleItemizedOverlay;

public class NoahLayer {

	/**
	 * Source items, one list per category. These are the same four categories that NoahList
	 * carries.
	 */
	private List<OverviewItem> overviewItems;
	private List<DopplerItem> dopplerItems;
	private List<WeatherOutlookItem> weatherOutlookItems;
	private List<SensorItem> sensorItems;

	/**
	 * Par has route overlays but no item list in this class.
	 */
	private List<RouteOverlay> parOverlays;
	/**
	 * Overview and doppler items each map to a flat list of ground overlays.
	 */
	private List<GroundOverlay> overviewOverlays;
	private List<GroundOverlay> dopplerOverlays;
	/**
	 * Weather outlook and sensor overlays are two-level: each inner list holds itemized overlays
	 * for one entry of the outer list.
	 */
	private List<List<SimpleItemizedOverlay>> weatherOutlookOverlays;
	private List<List<SimpleItemizedOverlay>> sensorOverlays;

	/**
	 * A single flat list of points, apart from the per-category bounds.
	 */
	private List<GeoPoint> defaultBounds;
	private List<GeoPoint> parBounds;
	/**
	 * Nested bounds lists: each inner list holds the GeoPoints for one entry of the outer list.
	 */
	private List<List<GeoPoint>> overviewBounds;
	private List<List<GeoPoint>> dopplerBounds;
	private List<List<GeoPoint>> weatherOutlookBounds;
	private List<List<GeoPoint>> sensorBounds;

	public NoahLayer() {
		overviewItems = new ArrayList<OverviewItem>();
		dopplerItems = new ArrayList<DopplerItem>();
		weatherOutlookItems = new ArrayList<WeatherOutlookItem>();
		sensorItems = new ArrayList<SensorItem>();

		parOverlays = new ArrayList<RouteOverlay>();
		overviewOverlays = new ArrayList<GroundOverlay>();
		dopplerOverlays = new ArrayList<GroundOverlay>();
		weatherOutlookOverlays = new ArrayList<List<SimpleItemizedOverlay>>();
		sensorOverlays = new ArrayList<List<SimpleItemizedOverlay>>();

		defaultBounds = new ArrayList<GeoPoint>();

		parBounds = new ArrayList<GeoPoint>();
		overviewBounds = new ArrayList<List<GeoPoint>>();
		dopplerBounds = new ArrayList<List<GeoPoint>>();
		weatherOutlookBounds = new ArrayList<List<GeoPoint>>();
		sensorBounds = new ArrayList<List<GeoPoint>>();
	}

	/**
	 * Returns the live list, so adding to it changes this layer directly.
	 */
	public List<OverviewItem> getOverviewItems() {
		return overviewItems;
	}

	/**
	 * Like the other setters, this replaces the reference. Passing null makes the matching getter
	 * return null afterwards.
	 */
	public void setOverviewItems(List<OverviewItem> value) {
		overviewItems = value;
	}

	public List<DopplerItem> getDopplerItems() {
		return dopplerItems;
	}

	public void setDopplerItems(List<DopplerItem> value) {
		dopplerItems = value;
	}
	
	public List<WeatherOutlookItem> getWeatherOutlookItems() {
		return weatherOutlookItems;
	}
	
	public void setWeatherOutlookItems(List<WeatherOutlookItem> value) {
		weatherOutlookItems = value;
	}
	
	public List<SensorItem> getSensorItems() {
		return sensorItems;
	}
	
	public void setSensorItems(List<SensorItem> value) {
		sensorItems = value;
	}
	
	public List<GroundOverlay> getOverviewOverlays() {
		return overviewOverlays;
	}
	
	public void setOverviewOverlays(List<GroundOverlay> value) {
		overviewOverlays = value;
	}
	
	public List<RouteOverlay> getParOverlays() {
		return parOverlays;
	}

	public void setParOverlays(List<RouteOverlay> value) {
		parOverlays = value;
	}

	public List<GroundOverlay> getDopplerOverlays() {
		return dopplerOverlays;
	}
	
	public void setDopplerOverlays(List<GroundOverlay> value) {
		dopplerOverlays = value;
	}
	
	/**
	 * The outer and inner lists are both live, so changes at either level show through.
	 */
	public List<List<SimpleItemizedOverlay>> getWeatherOutlookOverlays() {
		return weatherOutlookOverlays;
	}
	
	public void setWeatherOutlookOverlays(List<List<SimpleItemizedOverlay>> value) {
		weatherOutlookOverlays = value;
	}
	
	public List<List<SimpleItemizedOverlay>> getSensorOverlays() {
		return sensorOverlays;
	}
	
	public void setSensorOverlays(List<List<SimpleItemizedOverlay>> value) {
		sensorOverlays = value;
	}
	
	/**
	 * The caller may fill this list in place or replace it with setDefaultBounds.
	 */
	public List<GeoPoint> getDefaultBounds() {
		return defaultBounds;
	}

	public void setDefaultBounds(List<GeoPoint> value) {
		defaultBounds = value;
	}
	
	public List<GeoPoint> getParBounds() {
		return parBounds;
	}
	
	public void setParBounds(List<GeoPoint> value) {
		parBounds = value;
	}

	public List<List<GeoPoint>> getOverviewBounds() {
		return overviewBounds;
	}
	
	public void setOverviewBounds(List<List<GeoPoint>> value) {
		overviewBounds = value;
	}
	
	public List<List<GeoPoint>> getDopplerBounds() {
		return dopplerBounds;
	}
	
	public void setDopplerBounds(List<List<GeoPoint>> value) {
		dopplerBounds = value;
	}
	
	public List<List<GeoPoint>> getWeatherOutlookBounds() {
		return weatherOutlookBounds;
	}
	
	public void setWeatherOutlookBounds(List<List<GeoPoint>> value) {
		weatherOutlookBounds = value;
	}
	
	public List<List<GeoPoint>> getSensorBounds() {
		return sensorBounds;
	}
	
	public void setSensorBounds(List<List<GeoPoint>> value) {
		sensorBounds = value;
	}
}
