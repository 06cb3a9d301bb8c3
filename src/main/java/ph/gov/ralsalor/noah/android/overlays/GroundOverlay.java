/*
 * Map overlay that stretches a bitmap across a geographic rectangle. Each non-shadow draw projects
 * the data's north-west and south-east corners to pixels and paints the bitmap scaled into that
 * rectangle. The Paint's alpha comes from the transparency value given at construction.
 */
package ph.gov.ralsalor.noah.android.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import ph.gov.ralsalor.noah.android.models.GroundOverlayData;

public class GroundOverlay extends Overlay {
	
	// Properties
    private String id;
    public String getId() {
        return this.id;
    }
    public void setId(String value) {
        this.id = value;
    }

    private GroundOverlayData data = null;
	public GroundOverlayData getData() { return this.data; }
	public void setData(GroundOverlayData value) { this.data = value; }

    /**
     * Goes straight to Paint.setAlpha, so it is read on the 0 to 255 alpha scale. The default 100
     * draws at about 39% opacity, not fully opaque. It is applied only once, in the constructor.
     */
    private int transparency = 100;

    private Paint bitmapPaint;

	public GroundOverlay(GroundOverlayData data, int transparency) {
		this.bitmapPaint = new Paint();

		this.data = data;
        this.transparency = transparency;

        this.bitmapPaint.setAlpha(this.transparency);
	}
	
	public GroundOverlay(GroundOverlayData data) {
		this(data, 100);
	}
	
	@Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if(this.data != null && !shadow) {
			Point northWest = toPoint(mapView.getProjection(), this.data.getNorthWestCoordinate().getGeoPoint());
			Point southEast = toPoint(mapView.getProjection(), this.data.getSouthEastCoordinate().getGeoPoint());
			
	        Rect bitmapRect = new Rect(northWest.x, northWest.y, southEast.x, southEast.y);
	        
	        // Skips drawing when the bitmap is missing or already recycled, since drawing a
	        // recycled bitmap throws.
	        if(this.data.getBitmap() != null && !this.data.getBitmap().isRecycled()) {
                // A null source rect scales the whole bitmap into bitmapRect.
                canvas.drawBitmap(this.data.getBitmap(), null, bitmapRect, bitmapPaint);
            }
		}
		
	    super.draw(canvas, mapView, false);
	}
	
	/**
	 * Passing null makes toPixels allocate and return a new Point.
	 */
	private Point toPoint(Projection projection, GeoPoint geoPoint) {
		// convert the given location to a point on the screen (based on the current map view)
		return projection.toPixels(geoPoint, null);
	}

}
