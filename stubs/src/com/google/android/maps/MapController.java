/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves and
 * which renders behind a sign-in key: a plain map surface that draws its overlays, no tiles.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setView(point, mapView.getLatitudeSpan(), mapView.getLongitudeSpan());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.setView(mapView.getMapCenter(), latSpanE6, lonSpanE6);
	}
}
