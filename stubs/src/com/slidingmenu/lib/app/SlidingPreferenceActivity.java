/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves: the menu
 * ("behind") view lies in the activity's window over the content, hidden until toggle() shows it.
 */
package com.slidingmenu.lib.app;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingPreferenceActivity extends SherlockPreferenceActivity {
	private SlidingMenu slidingMenu;

	/** The action bar stays in place while the menu shows over the content. */
	public void setSlidingActionBarEnabled(boolean enabled) {
	}

	public void setBehindContentView(int layoutResId) {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResId, null));
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggle() {
		slidingMenu.toggle();
	}
}
