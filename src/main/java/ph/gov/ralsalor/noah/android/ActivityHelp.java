/*
 * Shows a list of help topics beside a sliding side menu, and opens the chosen topic's bundled
 * HTML page in ActivityHtmlContents. onCreate reads the stored theme before super.onCreate, then
 * builds the side menu and the topic list. It also registers a listener that records a theme
 * change in the static restart flag. onResume then finishes the activity and relaunches it with
 * its own intent, so the new theme takes effect. The topic titles come from a string array
 * resource held in a static list. A tapped row's position picks both the asset page and the title
 * passed along, so the array order must match the HELP_ constants.
 */
package ph.gov.ralsalor.noah.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class ActivityHelp extends SlidingActivity {

	/**
	 * Set by the preference listener and cleared by onResume. Being static, it is shared by every
	 * instance of this class and outlives the finish-and-relaunch cycle.
	 */
	private static boolean restart = false;
	private SharedPreferences preferences;
	private SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
	private Context context;
	private ListView lvSlidingMenu, lvHelpList;
	/**
	 * Style resource chosen in onCreate and again on a theme change. onCreateOptionsMenu compares
	 * it with the light style to pick a menu resource.
	 */
	private static int preferenceTHEME;
	/**
	 * Row positions in the help list. processHelp switches on the clicked position directly, so
	 * these must follow the order of the help_items_list array.
	 */
	private final static int HELP_FAQ = 0;
	private final static int HELP_USE_APP = 1;
	private final static int HELP_WEATHER_OUTLOOK = 2;
	private final static int HELP_WEATHER_STATIONS = 3;
	private final static int HELP_OVERVIEW = 4;
	private final static int HELP_DOPPLER = 5;
	private final static int HELP_PAR = 6;

	/**
	 * Static, so initHelpList fills it only once per process, and later instances reuse the same
	 * titles.
	 */
	private static ArrayList<String> itemsHelpList = new ArrayList<String>();
	private ArrayAdapter<String> adapterHelpList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the views are inflated
		// with it. Any stored value other than "light", including a missing one that defaults to
		// "light", is handled as follows: only an exact "light" gives the light style.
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
		setContentView(R.layout.activity_help);
		setBehindContentView(R.layout.layout_slide_menu);
		// True only for the light style. It selects which variant of slide menu items UIHelper
		// builds.
		final boolean isLight = preferenceTHEME == R.style.Theme_Sherlock_Light;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.activity_help_title));
		context = getSupportActionBar().getThemedContext();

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
						// The menu is always closed first. Tapping the item with id 3 does nothing
						// more. Any other item is handed to UIHelper 100 ms later, after this
						// click handler has returned.
						if (listSlideMenu.get(position).getId() != Constants.MENU_HELP) {
							new Handler().postDelayed(
									new Runnable() {
										public void run() {
											UIHelper.slideMenuItemSelected(
													ActivityHelp.this,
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

		// Fills the static list before the adapter below wraps that same list object.
		initHelpList();

		lvHelpList = (ListView) findViewById(R.id.lvHelpList);
		adapterHelpList = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, itemsHelpList);
		lvHelpList.setAdapter(adapterHelpList);
		lvHelpList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						processHelp(position);
					}
				});

		// Does not restart anything itself. It only recomputes preferenceTHEME and sets restart,
		// and the relaunch waits until onResume.
		settingsListener = 
				new SharedPreferences.OnSharedPreferenceChangeListener() {
					public void onSharedPreferenceChanged(
							SharedPreferences sharedPreferences, String key) {
						LogHelper.d("ActivityHelp: onSharedPreferences changed "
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
		// The relaunch is posted so it runs after onResume returns. Reusing getIntent() keeps the
		// original extras. The no-animation flag and the overridePendingTransition(0, 0) calls
		// around finish() keep the swap from animating.
		if (restart) {
			restart = false;
			new Handler().post(
					new Runnable() {
						public void run() {
							Intent intent = ActivityHelp.this.getIntent();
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
		// Failures are only logged, so super.onDestroy is still called.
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
		// The light style inflates the light menu resource. Any other style value inflates the
		// dark one.
		boolean isLight = preferenceTHEME == R.style.Theme_Sherlock_Light;
		MenuInflater inflater = getSupportMenuInflater();
		if (isLight)
			inflater.inflate(R.menu.action_bar_light, menu);
		else
			inflater.inflate(R.menu.action_bar_dark, menu);
		// Forces the item at index 4 of the inflated menu into the overflow. Both menu resources
		// need at least five items, or getItem throws.
		menu.getItem(Constants.MENU_SHARE).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home toggles the sliding menu instead of navigating up.
		case android.R.id.home:
			toggle();
			break;
		// Passes the file name share_help.png and a caption of the app name, " - ", and the
		// current title.
		case R.id.menuShare:
			UIHelper.takeScreenshot(ActivityHelp.this, null,
					"share_help.png", true, getString(R.string.app_name)
							+ " - "
							+ getSupportActionBar().getTitle());
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initHelpList() {
		// Only an empty list is filled, so creating the activity again does not append duplicate
		// titles.
		if (itemsHelpList.size() == 0) {
			String[] helpList = getResources().getStringArray(
					R.array.help_items_list);
			for (int i = 0; i < helpList.length; i++)
				itemsHelpList.add(helpList[i]);
		}
	}

	/**
	 * Maps a row position to a bundled asset page. Positions outside 0 to 6 leave helpURL null and
	 * open nothing. For example, position 5 opens help-doppler.html, with the sixth array entry as
	 * title and this screen's title as subtitle.
	 */
	private void processHelp(int helpIndex) {
		String helpURL = null;
		switch (helpIndex) {
		case HELP_FAQ:
			helpURL = "file:///android_asset/help-faqs.html";
			break;
		case HELP_USE_APP:
			helpURL = "file:///android_asset/help-how-to-use-app.html";
			break;
		case HELP_WEATHER_OUTLOOK:
			helpURL = "file:///android_asset/help-weather-outlook.html";
			break;
		case HELP_WEATHER_STATIONS:
			helpURL = "file:///android_asset/help-weather-stations.html";
			break;
		case HELP_OVERVIEW:
			helpURL = "file:///android_asset/help-overview.html";
			break;
		case HELP_DOPPLER:
			helpURL = "file:///android_asset/help-doppler.html";
			break;
		case HELP_PAR:
			helpURL = "file:///android_asset/help-par.html";
			break;
		}

		if (helpURL != null) {
			Intent intentHelp = new Intent(ActivityHelp.this,
					ActivityHtmlContents.class);
			// These three keys are the extras ActivityHtmlContents reads. It loads a page only
			// when intent_html_url is present.
			intentHelp.putExtra("intent_html_url", helpURL);
			intentHelp.putExtra("intent_html_title",
					itemsHelpList.get(helpIndex));
			intentHelp.putExtra("intent_html_subtitle",
					getSupportActionBar().getTitle());
			startActivity(intentHelp);
		}
	}

}
