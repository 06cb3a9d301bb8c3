/*
 * Map overlay that strokes a closed outline through a list of geographic points. The stroke paint
 * is set up once in the constructor. On every draw, each point is converted to screen pixels, so
 * the outline follows panning and zooming.
 */
package ph.gov.ralsalor.noah.android.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * A line through points on the map, closed back to its first point (the PAR outline)
 */
public class RouteOverlay extends Overlay {
	private final List<GeoPoint> points;
	private final Paint paint;

	public RouteOverlay(List<GeoPoint> points, int color, int width) {
		this.points = points;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setColor(color);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(width);
	}

	public List<GeoPoint> getPoints() {
		return points;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Drawing happens only in the non-shadow pass and only with at least two points, since
		// fewer cannot form a line.
		if (!shadow && points.size() > 1) {
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				// The projection is read again for each point, so pixel positions match the map's
				// current view.
				Point p = mapView.getProjection().toPixels(points.get(i), null);
				if (i == 0) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			// Closing adds a segment from the last point back to the first.
			path.close();
			canvas.drawPath(path, paint);
		}
		super.draw(canvas, mapView, shadow);
	}
}
