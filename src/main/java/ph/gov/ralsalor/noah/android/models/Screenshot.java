/*
 * Draws a view into a new ARGB bitmap of the view's size; the activity constructor uses the root
 * of the window's decor view.
 */
package ph.gov.ralsalor.noah.android.models;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Picture of a view, or of an activity's whole window
 */
public class Screenshot {
	private final View view;

	public Screenshot(View view) {
		this.view = view;
	}

	public Screenshot(Activity activity) {
		this(activity.getWindow().getDecorView().getRootView());
	}

	public Bitmap snap() {
		// Each side is raised to at least 1 because createBitmap rejects a zero size, which a view
		// that is not yet laid out reports; such a view gives a 1×1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
