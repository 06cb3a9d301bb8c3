/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves and
 * which renders behind a sign-in key: a plain map surface that draws its overlays, no tiles.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Plain latitude/longitude to pixel mapping around the map's centre and span. */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mapView.getMapCenter();
		out.x = (int) (mapView.getWidth() / 2.0 + (in.getLongitudeE6() - c.getLongitudeE6()) * (double) mapView.getWidth() / mapView.getLongitudeSpan());
		out.y = (int) (mapView.getHeight() / 2.0 - (in.getLatitudeE6() - c.getLatitudeE6()) * (double) mapView.getHeight() / mapView.getLatitudeSpan());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getMapCenter();
		return new GeoPoint((int) (c.getLatitudeE6() - (y - mapView.getHeight() / 2.0) * mapView.getLatitudeSpan() / Math.max(1, mapView.getHeight())),
				(int) (c.getLongitudeE6() + (x - mapView.getWidth() / 2.0) * mapView.getLongitudeSpan() / Math.max(1, mapView.getWidth())));
	}
}
