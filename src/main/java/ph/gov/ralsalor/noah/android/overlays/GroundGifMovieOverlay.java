/*
 * Map overlay that keeps an animated view pinned over a geographic rectangle. On each draw it
 * projects the data's north-west and south-east corners to screen pixels. It then finds the
 * GifMovieView child of the MapView that the data's movie reports as equal, and resizes and
 * re-anchors that view to the rectangle, so the view does the painting rather than the canvas.
 * Once found, the view is cached and only its size and layout change per frame.
 */
package ph.gov.ralsalor.noah.android.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import ph.gov.ralsalor.noah.android.models.GroundGifMovieOverlayData;
import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.views.GifMovieView;

public class GroundGifMovieOverlay extends Overlay {

    // Properties
    private String customId;
    public String getCustomId() {
        return this.customId;
    }
    public void setCustomId(String value) {
        this.customId = value;
    }

    /**
     * May be null, in which case draw does nothing beyond the base call.
     */
    private GroundGifMovieOverlayData data = null;
    public GroundGifMovieOverlayData getData() {
        return this.data;
    }
    public void setData(GroundGifMovieOverlayData value) {
        this.data = value;
    }

    /**
     * Cached child of the MapView. It stays null until draw finds a match, and setData leaves it
     * as it is.
     */
    private GifMovieView gifMovieView = null;

    public GroundGifMovieOverlay(GroundGifMovieOverlayData data) {
        super();

        this.data = data;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if(this.data != null) {
            Point northWest = toPoint(mapView.getProjection(), this.data.getNorthWestCoordinate().getGeoPoint());
            Point southEast = toPoint(mapView.getProjection(), this.data.getSouthEastCoordinate().getGeoPoint());

            // Rect takes left, top, right, bottom. With the north-west corner projecting to the
            // smaller x and y, width and height come out positive.
            Rect bitmapRect = new Rect(northWest.x, northWest.y, southEast.x, southEast.y);

            if(this.data.getMovie() != null) {
                // Anchors the view's top-left at the north-west GeoPoint and sizes it in pixels.
                // For example, corners at (100,50) and (300,200) give a 200 by 150 view.
                MapView.LayoutParams lp = new MapView.LayoutParams(
                        bitmapRect.width(),
                        bitmapRect.height(),
                        this.data.getNorthWestCoordinate().getGeoPoint(),
                        Gravity.TOP | Gravity.LEFT);

                // Scans the children only while nothing is cached, so the search repeats on each
                // draw until a match is found and then stops.
                if(this.gifMovieView == null) {
                    int childCount = mapView.getChildCount();
                    for( int i = 0; i < childCount; i++ ) {
                        if(mapView.getChildAt(i) instanceof GifMovieView) {
                            if(this.data.getMovie().equals(mapView.getChildAt(i))) {
                                gifMovieView = (GifMovieView) mapView.getChildAt(i);

                                break;
                            }
                        }
                    }
                }

                if(this.gifMovieView != null) {
                    this.gifMovieView.setWidth(bitmapRect.width());
                    this.gifMovieView.setHeight(bitmapRect.height());
                    this.gifMovieView.setLayoutParams(lp);
                }

            }
            else {
                LogHelper.d("data.getMovie() is null");
            }


        }

        // Calls the base draw with shadow false, whatever was passed in.
        super.draw(canvas, mapView, false);
    }

    /**
     * Projects a GeoPoint to pixels in a fresh Point, then converts those pixels back and logs how
     * many microdegrees the round trip moved. That difference is only logged and does not change
     * the returned point.
     */
    private Point toPoint(Projection projection, GeoPoint geoPoint) {

        // the given location
        LogHelper.d("geoPoint: " + geoPoint.getLatitudeE6() + ", " + geoPoint.getLongitudeE6());

        // pre-allocate a point object
        final Point point = new Point();
        // convert the given location to a point on the screen (based on the current map view)
        projection.toPixels(geoPoint, point);

        LogHelper.d("point x, y :" + point.x + ", " + point.y);

        GeoPoint geoPointAfter = projection.fromPixels(point.x, point.y);
        LogHelper.d("geoPointAfter: " + geoPointAfter.getLatitudeE6() + ", " + geoPointAfter.getLongitudeE6());

        int diffLatitude = geoPoint.getLatitudeE6() - geoPointAfter.getLatitudeE6();
        int diffLongitude = geoPoint.getLongitudeE6() - geoPointAfter.getLongitudeE6();

        LogHelper.d("diffLatitude: " + diffLatitude + ", diffLongitude: " + diffLongitude);

        return point;
    }
}
