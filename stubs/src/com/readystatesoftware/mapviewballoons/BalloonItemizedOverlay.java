/*
 * Stand-in for the map balloons library (com.readystatesoftware.mapviewballoons), which no registry
 * serves: a tap on a marker shows a balloon with the item's title and snippet on the map, and a tap
 * on the balloon calls onBalloonTap.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView mapView;
	private LinearLayout balloonView;
	private int bottomOffset = 0;
	private boolean showClose = true;
	private boolean showDisclosure = false;
	private boolean snapToCenter = true;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	public MapView getMapView() {
		return mapView;
	}

	public void setBalloonBottomOffset(int pixels) {
		bottomOffset = pixels;
	}

	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}

	public void setShowDisclosure(boolean showDisclosure) {
		this.showDisclosure = showDisclosure;
	}

	public void setSnapToCenter(boolean snapToCenter) {
		this.snapToCenter = snapToCenter;
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected final boolean onTap(final int index) {
		final Item item = getItem(index);
		hideBalloon();
		// The balloon is built from plain views in code, where the library uses its own balloon
		// view and layout, and the close and disclosure marks are text characters rather than
		// images.
		balloonView = new LinearLayout(mapView.getContext());
		balloonView.setBaselineAligned(false);
		balloonView.setBackgroundColor(Color.WHITE);
		balloonView.setPadding(12, 8, 12, 8);
		TextView text = new TextView(mapView.getContext());
		text.setTextColor(Color.BLACK);
		text.setMaxWidth(Math.max(200, mapView.getWidth() * 2 / 3));
		text.setText(item.getTitle() + (item.getSnippet() == null ? "" : "\n" + item.getSnippet()));
		balloonView.addView(text);
		if (showDisclosure) {
			balloonView.addView(label(" >"));
		}
		if (showClose) {
			TextView close = label(" ×");
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideBalloon();
				}
			});
			balloonView.addView(close);
		}
		balloonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});
		mapView.addView(balloonView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				item.getPoint(), 0, -bottomOffset, MapView.LayoutParams.BOTTOM_CENTER));
		if (snapToCenter) {
			mapView.getController().animateTo(item.getPoint());
		}
		return true;
	}

	private TextView label(String text) {
		TextView label = new TextView(mapView.getContext());
		label.setTextColor(Color.DKGRAY);
		label.setTextSize(20);
		label.setText(text);
		return label;
	}

	public void hideBalloon() {
		if (balloonView != null) {
			mapView.removeView(balloonView);
			balloonView = null;
		}
	}
}
