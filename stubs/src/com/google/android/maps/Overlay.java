/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves and
 * which renders behind a sign-in key: a plain map surface that draws its overlays, no tiles.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
