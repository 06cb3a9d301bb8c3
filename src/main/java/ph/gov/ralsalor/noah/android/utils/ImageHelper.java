/*
 * Turns drawables into bitmaps and scales bitmaps by the screen's density.
 */
package ph.gov.ralsalor.noah.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap routines for map markers
 */
public class ImageHelper {

	/**
	 * Scales a bitmap drawn for a 160 dpi screen to the density of this one
	 */
	public static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
		float density = context.getResources().getDisplayMetrics().density;
		// Example: a 32×32 bitmap on a 1.5-density screen becomes 48×48. Rounding and the floor of
		// 1 keep a very small bitmap from reaching zero size.
		int width = Math.max(1, Math.round(bitmap.getWidth() * density));
		int height = Math.max(1, Math.round(bitmap.getHeight() * density));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap is returned, not a copy.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable with no intrinsic size reports -1, so the max gives it a 1×1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds are set to the whole bitmap before drawing; otherwise the drawable would draw
		// into whatever bounds it had before.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
