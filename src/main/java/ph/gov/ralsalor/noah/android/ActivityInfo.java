/*
 * Lists information entries beside a sliding side menu. Tapping a row opens a bundled HTML page in
 * ActivityHtmlContents, starts e-mail or a browser through WebHelper, or opens the store listing
 * for this package. It follows the help screen's pattern: the theme is read before super.onCreate,
 * and the side menu is wired to UIHelper. A static list is filled once from a string array. A
 * preference listener sets a static restart flag, which makes onResume relaunch the activity with
 * its own intent. Row positions map directly to the INFO_ constants, so the info_items_list order
 * must match them.
 */
package ph.gov.ralsalor.noah.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;

import java.util.ArrayList;

import ph.gov.ralsalor.noah.android.adapters.SlideMenuItemAdapter;
import ph.gov.ralsalor.noah.android.models.SlideMenuItem;
import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.utils.UIHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;

public class ActivityInfo extends SlidingActivity {

	/**
	 * Shared by all instances because it is static. The theme listener sets it, and onResume
	 * clears it just before relaunching.
	 */
	private static boolean restart = false;
	private SharedPreferences preferences;
	private SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
	private Context context;
	/**
	 * Chosen in onCreate and updated by the listener. onCreateOptionsMenu reads it to pick the
	 * light or dark menu.
	 */
	private static int preferenceTHEME;
	private ListView lvSlidingMenu, lvInfoList;
	/**
	 * Row positions in the info list. processInfo switches on the clicked position, so
	 * info_items_list must list entries in this order.
	 */
	private static final int INFO_ABOUT_NOAH = 0;
	private static final int INFO_EMERGENCY_HOTLINES = 1;
	private static final int INFO_EMAIL_NOAH = 2;
	private static final int INFO_WEBSITE = 3;
	private static final int INFO_ABOUT_APP = 4;
	private static final int INFO_RATE_APP = 5;

	/**
	 * Static, so initInfoList fills it only once per process, and later instances show the same
	 * titles.
	 */
	private static ArrayList<String> itemsInfoList = new ArrayList<String>();
	private ArrayAdapter<String> adapterInfoList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate and setContentView so the views use it. Only a stored
		// value equal to "light", or no value at all, gives the light style.
		preferences = getSharedPreferences("NOAHSettings",
				Context.MODE_MULTI_PROCESS);
		if (preferences
				.getString(getString(R.string.preferences_key_theme), "light")
				.equals("light"))
			preferenceTHEME = R.style.Theme_Sherlock_Light;
		else
			preferenceTHEME = R.style.Theme_Sherlock;
		setTheme(preferenceTHEME);
		super.onCreate(savedInstanceState);

		setSlidingActionBarEnabled(true);
		setContentView(R.layout.activity_info);
		setBehindContentView(R.layout.layout_slide_menu);
		final boolean isLight = preferenceTHEME == R.style.Theme_Sherlock_Light;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.activity_info_title));
		context = getSupportActionBar().getThemedContext();

		// The light flag selects which variant of slide menu items UIHelper returns.
		final ArrayList<SlideMenuItem> listSlideMenu = UIHelper
				.getSlideMenuItems(isLight);
		final SlideMenuItemAdapter adapterSlideMenu = new SlideMenuItemAdapter(
				context, R.layout.list_item_slide_menu, listSlideMenu);
		lvSlidingMenu = (ListView) findViewById(R.id.lvSlideMenu);
		lvSlidingMenu.setAdapter(adapterSlideMenu);
		lvSlidingMenu.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							final int position, long id) {
						toggle();
						// The menu always closes. Only the item with id 4 stops there. Any other
						// item is passed to UIHelper 100 ms later, after this handler returns.
						if (listSlideMenu.get(position).getId() != Constants.MENU_INFO) {
							new Handler().postDelayed(
									new Runnable() {
										public void run() {
											UIHelper.slideMenuItemSelected(
													ActivityInfo.this,
													listSlideMenu.get(position));
										}
									}, 100L);
						}
					}
				});

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// Must run before the adapter is built, since the adapter wraps this same static list.
		initInfoList();

		lvInfoList = (ListView) findViewById(R.id.lvInfoList);
		adapterInfoList = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, itemsInfoList);
		lvInfoList.setAdapter(adapterInfoList);
		lvInfoList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						processInfo(position);
					}
				});

		// Only records the new style and sets restart. The actual relaunch happens in onResume.
		settingsListener = 
				new SharedPreferences.OnSharedPreferenceChangeListener() {
					public void onSharedPreferenceChanged(
							SharedPreferences sharedPreferences, String key) {
						LogHelper.d("ActivityInfo: onSharedPreferences changed "
								+ key);
						if (key.equals(getString(R.string.preferences_key_theme))) {
							preferenceTHEME = preferences
									.getString(
											getString(R.string.preferences_key_theme),
											"light").equals("light") ? R.style.Theme_Sherlock_Light
									: R.style.Theme_Sherlock_Light_DarkActionBar;
							restart = true;
						}
					}
				};

		preferences.registerOnSharedPreferenceChangeListener(settingsListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted so it runs after onResume completes. Finishing and restarting with getIntent()
		// recreates this screen under the new theme without animation.
		if (restart) {
			restart = false;
			new Handler().post(
					new Runnable() {
						public void run() {
							Intent intent = ActivityInfo.this.getIntent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							overridePendingTransition(0, 0);
							finish();
							overridePendingTransition(0, 0);
							startActivity(intent);
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		// An exception here is logged and swallowed, so super.onDestroy is always reached.
		try {
			preferences
					.unregisterOnSharedPreferenceChangeListener(settingsListener);
		} catch (Exception e) {
			LogHelper.e("Error unregistering settingsListener", e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isLight = preferenceTHEME == R.style.Theme_Sherlock_Light;
		MenuInflater inflater = getSupportMenuInflater();
		if (isLight)
			inflater.inflate(R.menu.action_bar_light, menu);
		else
			inflater.inflate(R.menu.action_bar_dark, menu);
		// Hides the item at index 4 and keeps it out of the action bar. Both menu resources need
		// at least five items, or getItem throws.
		menu.getItem(Constants.MENU_SHARE).setVisible(false);
		menu.getItem(Constants.MENU_SHARE).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home toggles the sliding menu rather than navigating up.
		case android.R.id.home:
			toggle();
			break;
		// Passes the file name share_info.png and a caption of the app name, " - ", and the
		// current title.
		case R.id.menuShare:
			UIHelper.takeScreenshot(ActivityInfo.this, null,
					"share_info.png", true, getString(R.string.app_name)
							+ " - "
							+ getSupportActionBar().getTitle());
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initInfoList() {
		// Guarded by the empty check, so repeat visits do not add duplicate entries.
		if (itemsInfoList.size() == 0) {
			String[] infoList = getResources().getStringArray(
					R.array.info_items_list);
			for (int i = 0; i < infoList.length; i++)
				itemsInfoList.add(infoList[i]);
		}
	}

	/**
	 * The row position picks the action, and positions without a case do nothing. Page entries
	 * pass the row's title, plus this screen's title as subtitle, to ActivityHtmlContents.
	 */
	private void processInfo(int infoIndex) {
		switch (infoIndex) {
		case INFO_ABOUT_NOAH: {
			Intent intentAboutNOAH = new Intent(ActivityInfo.this,
					ActivityHtmlContents.class);
			intentAboutNOAH.putExtra("intent_html_url",
					"file:///android_asset/info-about-noah.html");
			intentAboutNOAH.putExtra("intent_html_title",
					itemsInfoList.get(infoIndex));
			intentAboutNOAH.putExtra("intent_html_subtitle",
					getSupportActionBar().getTitle());
			startActivity(intentAboutNOAH);
			break;
		}
		case INFO_EMERGENCY_HOTLINES: {
			Intent intentDirectory = new Intent(ActivityInfo.this,
					ActivityHtmlContents.class);
			intentDirectory.putExtra("intent_html_url",
					"file:///android_asset/info-emergency-hotlines.html");
			intentDirectory.putExtra("intent_html_title",
					itemsInfoList.get(infoIndex));
			intentDirectory.putExtra("intent_html_subtitle",
					getSupportActionBar().getTitle());
			startActivity(intentDirectory);
			break;
		}
		// E-mail and website rows go through WebHelper with the themed context instead of opening
		// an HTML page.
		case INFO_EMAIL_NOAH:
			WebHelper.composeMail("info@agency.example", context);
			break;
		case INFO_WEBSITE:
			WebHelper.openBrowser("http://agency.example", context);
			break;
		case INFO_ABOUT_APP: {
			Intent intentAboutApp = new Intent(ActivityInfo.this,
					ActivityHtmlContents.class);
			intentAboutApp.putExtra("intent_html_url",
					"file:///android_asset/info-about-app.html");
			intentAboutApp.putExtra("intent_html_title",
					itemsInfoList.get(infoIndex));
			intentAboutApp.putExtra("intent_html_subtitle",
					getSupportActionBar().getTitle());
			startActivity(intentAboutApp);
			break;
		}
		case INFO_RATE_APP: {
			Intent marketIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id="
							+ Constants.PACKAGE_NAME));
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(marketIntent);
			break;
		}
		}
	}
}
