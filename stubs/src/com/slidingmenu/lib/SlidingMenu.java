/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves: the menu
 * ("behind") view lies in the activity's window over the content, hidden until toggle() shows it.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final View shadow;
	private final FrameLayout offset;

	public SlidingMenu(Activity activity) {
		super(activity);
		setVisibility(View.GONE);
		shadow = new View(activity);
		offset = new FrameLayout(activity);
		offset.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggle();
			}
		});
		activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		removeAllViews();
		TypedArray background = getContext().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		menu.setBackgroundColor(background.getColor(0, 0xffffffff));
		background.recycle();
		addView(menu, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(offset, new LayoutParams(0, LayoutParams.MATCH_PARENT));
	}

	public void toggle() {
		setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
	}

	public boolean isMenuShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void setShadowWidthRes(int resId) {
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
		shadow.requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setBehindOffsetRes(int resId) {
		offset.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
		offset.requestLayout();
	}

	/** How much the content darkens while the menu shows, 0 to 1. */
	public void setFadeDegree(float degree) {
		offset.setBackgroundColor((int) (degree * 255) << 24);
	}

	/** The menu opens from the home button; swipes are not followed, whatever the mode. */
	public void setTouchModeAbove(int mode) {
	}
}
