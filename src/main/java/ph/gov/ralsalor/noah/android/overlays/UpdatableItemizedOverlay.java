/*
 * Rebuilds a balloon marker overlay with a different marker drawable while keeping its items and
 * balloon settings. The three flags mirror the superclass balloon options through the Ext setters,
 * so updateDrawable can read them back, copy them onto a fresh overlay, and swap that overlay into
 * the map view's overlay list.
 */
package ph.gov.ralsalor.noah.android.overlays;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class UpdatableItemizedOverlay extends SimpleItemizedOverlay {

	private boolean showClose = true;
	private boolean showDisclosure = false;
    private boolean snapToCenter = true;
	
    public UpdatableItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
	}

	/**
	 * Centres the marker bounds on the point and lifts the balloon by half the marker height, e.g.
	 * a 48-pixel-tall marker gives an offset of 24.
	 */
	public UpdatableItemizedOverlay(Drawable defaultMarker, MapView mapView,
			String id) {
        super(SimpleItemizedOverlay.boundCenter(defaultMarker), mapView, id);
        setBalloonBottomOffset(defaultMarker.getIntrinsicHeight() / 2);
	}

	/**
	 * Passes the marker on unchanged and sets no balloon offset.
	 */
	@SuppressWarnings("unused")
    public UpdatableItemizedOverlay(Drawable defaultMarker, MapView mapView,
			String id, boolean boundCenter) {
		
		super(defaultMarker, mapView, id);
	}

	public boolean getShowClose() {
		return showClose;
	}

	/**
	 * Stores the value before forwarding it so getShowClose can report it.
	 */
	public void setShowCloseExt(boolean value) {
		showClose = value;
		setShowClose(showClose);
	}
	
	public boolean getShowDisclosure() {
		return showDisclosure;
	}
	
	public void setShowDisclosureExt(boolean value) {
		showDisclosure = value;
		setShowDisclosure(showDisclosure);
	}

    public boolean getSnapToCenter() {
        return snapToCenter;
    }

    public void setSnapToCenterExt(boolean value) {
        snapToCenter = value;
        setSnapToCenter(snapToCenter);
    }
	
	public void updateDrawable(Drawable newDrawable) {
		List<Overlay> overlays = getMapView().getOverlays();
		int totalOverlays=overlays.size();
		boolean _hasDisclosure = getShowDisclosure();
		boolean _snapToCenter = getSnapToCenter();
		boolean _showClose = getShowClose();
		ArrayList<OverlayItem> items = getOverlayItems();
		int totalItems = items.size();
		// Uses the id-taking constructor, so the new marker is centred and gets the half-height
		// balloon offset.
		UpdatableItemizedOverlay newItemizedOverlay = new UpdatableItemizedOverlay(newDrawable, getMapView(), getId());
        newItemizedOverlay.setShowCloseExt(_showClose);
		newItemizedOverlay.setShowDisclosureExt(_hasDisclosure);
        newItemizedOverlay.setSnapToCenterExt(_snapToCenter);
		for (int i=0;i<totalItems;i++) {
			newItemizedOverlay.addOverlay(items.get(i));
		}
		for (int i=0;i<totalOverlays;i++) {
			if (overlays.get(i) instanceof UpdatableItemizedOverlay) {
				UpdatableItemizedOverlay ballonOverlay = (UpdatableItemizedOverlay)overlays.get(i);
				// With no id, only this exact instance matches; with an id, the first overlay
				// whose id starts with it matches, so "rain" would also match "rain_2". The break
				// removes at most one.
				if (getId()==null ? ballonOverlay==this : ballonOverlay.getId()!=null && ballonOverlay.getId().startsWith(getId())) {
					overlays.remove(i);
					break;
				}
			}
		}
		// Appended last so it draws above the others; invalidate triggers the redraw.
		overlays.add(newItemizedOverlay);
		getMapView().invalidate();
	}
}
