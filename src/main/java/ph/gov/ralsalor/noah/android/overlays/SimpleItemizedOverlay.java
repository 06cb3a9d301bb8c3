/*
 * Balloon-style itemized map overlay that keeps its own list of OverlayItems and feeds it to the
 * base class. addOverlay appends an item and calls populate, after which the base class reads
 * items back through size and createItem. A balloon tap calls showDetails on placemark items whose
 * disclosure flag is on and on every station item. An optional string id can be set through two
 * constructors or setId.
 */
package ph.gov.ralsalor.noah.android.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

public class SimpleItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private Context c;
	private String _id;

	public SimpleItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenter(defaultMarker), mapView);
		c = mapView.getContext();
	}

    public SimpleItemizedOverlay(Drawable defaultMarker, MapView mapView, String identifier) {
        super(boundCenter(defaultMarker), mapView);
        c = mapView.getContext();
        this._id = identifier;
    }

    /**
     * This form and the next anchor the marker at its bottom centre instead of its centre, and
     * lift the balloon by the marker's intrinsic height so it sits above the pin.
     */
    public SimpleItemizedOverlay(Drawable defaultMarker, MapView mapView, String identifier, boolean alignBottom) {
        super(boundCenterBottom(defaultMarker), mapView);
        this.setBalloonBottomOffset(defaultMarker.getIntrinsicHeight());
        c = mapView.getContext();
        this._id = identifier;
    }

    public SimpleItemizedOverlay(Drawable defaultMarker, MapView mapView, boolean alignBottom) {
        super(boundCenterBottom(defaultMarker), mapView);
        this.setBalloonBottomOffset(defaultMarker.getIntrinsicHeight());
        c = mapView.getContext();
    }
  
	/**
	 * populate must follow each add so the base class rebuilds its item list. Items added directly
	 * to getOverlayItems skip that step.
	 */
	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		populate();
	}
	  
	@Override
	protected OverlayItem createItem(int i) {
	  	// The base class passes indexes from 0 to size() minus 1.
	  	return m_overlays.get(i);
	}

	public int size() {
		return m_overlays.size();
	}
	  
	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
	  if(item instanceof KmlPlacemarkTapItemOverlay && ((KmlPlacemarkTapItemOverlay)item).getDisclosure()) {
		  ((KmlPlacemarkTapItemOverlay)item).showDetails();
	  }
	  else if(item instanceof StationTapItemOverlay) {
		  ((StationTapItemOverlay)item).showDetails();
	  }

	  // Returns true for every item, so the tap counts as handled even when neither branch ran.
	  return(true);
	}

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Draws only when items exist, and always without shadow. An empty overlay skips the base
        // draw entirely.
        if(this.getOverlayItems().size() > 0) super.draw(canvas, mapView, false);
    }

    public String getId() {
        return _id;
    }

    public void setId(String _idVal) {
        this._id = _idVal;
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public ArrayList<OverlayItem> getOverlayItems() {
        return m_overlays;
    }
}
