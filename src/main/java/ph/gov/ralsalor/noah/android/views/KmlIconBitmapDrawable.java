/*
 * Wraps a bitmap as a drawable using the given context's resources, and keeps that context and an
 * optional tag for callers to read back.
 */
package ph.gov.ralsalor.noah.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class KmlIconBitmapDrawable extends BitmapDrawable {
	private final Context context;
	/**
	 * Stays null unless it is passed to the constructor or set later.
	 */
	private Object tag;
	
	public KmlIconBitmapDrawable(Context context, Bitmap bm) {
		super(context.getResources(), bm);
		this.context = context;
	}

	public KmlIconBitmapDrawable(Context context, Bitmap bm, Object tag) {
		super(context.getResources(), bm);
		this.context = context;
		this.tag = tag;
	}

	public Context getContext() {
		return context;
	}
	
	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

}
