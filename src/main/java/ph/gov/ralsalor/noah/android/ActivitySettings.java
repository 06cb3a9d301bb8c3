/*
 * Shows the app's preference screen inside a themed sliding-menu activity and reacts to preference
 * changes. onCreate reads the stored theme before building the window. It then fills the slide
 * menu, binds the preference XML to the "NOAHSettings" file, seeds a default ringtone, and wires
 * the clear-cache and reset items to confirmation dialogs. While the activity is resumed it
 * listens for changes: a theme change restarts the activity, the notification toggle reschedules
 * NOAHService updates, and enabling overlay animation shows a dialog whose Cancel turns it off
 * again. Clearing the cache and resetting run on worker threads and post their toasts back to the
 * UI thread.
 */
package ph.gov.ralsalor.noah.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingPreferenceActivity;

import java.util.ArrayList;

import ph.gov.ralsalor.noah.android.adapters.SlideMenuItemAdapter;
import ph.gov.ralsalor.noah.android.models.SlideMenuItem;
import ph.gov.ralsalor.noah.android.services.NOAHService;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;
import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.utils.UIHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;

public class ActivitySettings extends SlidingPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Static, so it is shared by every instance; it holds a theme style resource id derived from
	 * the theme preference.
	 */
	private static int preferenceTHEME;
	private Context context;
	private SharedPreferences preferences;
	private ListView lvSlidingMenu;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.preferences = getSharedPreferences("NOAHSettings", MODE_MULTI_PROCESS);

		// Set theme from saved preference
		String theme = this.preferences.getString(getString(R.string.preferences_key_theme), "light");
		// Any stored value other than "light", including an unexpected string, selects the dark
		// style.
		if (theme.equals("light")) {
			ActivitySettings.preferenceTHEME = R.style.Theme_Sherlock_Light;
		} else {
			ActivitySettings.preferenceTHEME = R.style.Theme_Sherlock;
		}
		// setTheme must run before super.onCreate so the window and action bar are inflated with
		// the chosen style.
		this.setTheme(ActivitySettings.preferenceTHEME);
		super.onCreate(savedInstanceState);

		// Enable SlidingMenu
		setSlidingActionBarEnabled(true);
		this.setBehindContentView(R.layout.layout_slide_menu);
		// Derived from the style just chosen and passed to UIHelper so the menu items are built
		// for a light or a dark background.
		boolean isLight = ActivitySettings.preferenceTHEME == R.style.Theme_Sherlock_Light;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(this.getString(R.string.activity_settings_title));
		// Menu rows are inflated with the action bar's themed context so they match its styling.
		this.context = getSupportActionBar().getThemedContext();

		final ArrayList<SlideMenuItem> listSlideMenu = UIHelper.getSlideMenuItems(isLight);
		SlideMenuItemAdapter adapterSlideMenu = new SlideMenuItemAdapter(this.context, R.layout.list_item_slide_menu,
				listSlideMenu);

		// Layout for SlideMenu list
		this.lvSlidingMenu = (ListView) findViewById(R.id.lvSlideMenu);
		this.lvSlidingMenu.setAdapter(adapterSlideMenu);
		this.lvSlidingMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
				// The menu is closed on every tap.
				ActivitySettings.this.toggle();
				// An item with id 5 only closes the menu. Any other item is handed to UIHelper 100
				// ms later, after toggle() has already started closing the menu.
				if (listSlideMenu.get(position).getId() != Constants.MENU_SETTINGS) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							UIHelper.slideMenuItemSelected(ActivitySettings.this, listSlideMenu.get(position));
						}
					}, 100L);
				}
			}
		});

		// Sliding menu layout configuration
		SlidingMenu sm = this.getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// Full-screen touch mode lets a swipe anywhere on the content open the menu.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// Points the preference framework at the same "NOAHSettings" file read above, so the
		// screen shows and writes the values used for the theme; this.preferences is then replaced
		// by the manager's instance.
		PreferenceManager preferenceManager = getPreferenceManager();
		preferenceManager.setSharedPreferencesName("NOAHSettings");
		preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
		this.preferences = preferenceManager.getSharedPreferences();
		this.addPreferencesFromResource(R.xml.preferences);
		// With readAgain false, the XML defaults are written only if they have not been applied
		// before, so existing user values are kept.
		PreferenceManager.setDefaultValues(getSupportActionBar().getThemedContext(), "NOAHSettings", MODE_PRIVATE, R.xml.preferences, false);

		String ringtone = this.preferences.getString(getString(R.string.preferences_key_ringtone), null);
		// A missing value or the "defaultRingtone" placeholder is replaced with
		// Constants.SETTINGS_DEFAULT_RINGTONE; commit writes synchronously.
		if (ringtone == null || ringtone.equals("defaultRingtone")) {
			SharedPreferences.Editor saveEditor = this.preferences.edit();
			saveEditor.putString(getString(R.string.preferences_key_ringtone), Constants.SETTINGS_DEFAULT_RINGTONE);
			saveEditor.commit();
		}

		// Both keys must exist in R.xml.preferences, since findPreference returns null for an
		// unknown key.
		Preference clearCachePreference = findPreference(getString(R.string.preferences_key_clear_cache));
		clearCachePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				ActivitySettings.this.onClearCachePreferencesClick();
				// Returning true marks the click as handled.
				return true;
			}
		});

		Preference resetPreference = findPreference(getString(R.string.preferences_key_reset));
		resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				ActivitySettings.this.onResetPreferencesClick();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so changes are handled only while this screen is
		// in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each branch re-reads the value from this.preferences rather than from the
		// sharedPreferences argument.
		if (key.equals(getString(R.string.preferences_key_theme))) {
			String theme = this.preferences.getString(getString(R.string.preferences_key_theme), "light");
			if (theme.equals("light")) {
				ActivitySettings.preferenceTHEME = R.style.Theme_Sherlock_Light;
			} else {
				ActivitySettings.preferenceTHEME = R.style.Theme_Sherlock_Light_DarkActionBar;
			}
			// The restart is posted so the current listener call returns first. Finishing and
			// starting the same intent reruns onCreate with the new theme, and
			// overridePendingTransition(0, 0) around both calls suppresses the transition
			// animations.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Intent intent = ActivitySettings.this.getIntent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					overridePendingTransition(0, 0);
					finish();
					overridePendingTransition(0, 0);
					startActivity(intent);
				}
			});
		} else if (key.equals(getString(R.string.preferences_key_notification))) {
			boolean notificationEnabled = this.preferences
					.getBoolean(getString(R.string.preferences_key_notification), true);
			if (notificationEnabled) {
				NOAHService.scheduleUpdates(ActivitySettings.this, true);
			} else {
				NOAHService.scheduleUpdates(ActivitySettings.this, false);
			}
		} else if (key.equals(getString(R.string.preferences_key_map_overlay_animate))) {
			boolean overlayAnimateEnabled = this.preferences.getBoolean(
					getString(R.string.preferences_key_map_overlay_animate), true);
			// Only switching the option on prompts the user. OK leaves it on. Cancel writes false
			// on a worker thread, commits, and restarts the activity so the checkbox shows the
			// stored value. That write calls this listener again, but with the value now false no
			// dialog is shown.
			if (overlayAnimateEnabled) {
				final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).setCancelable(false)
						.setTitle(R.string.preferences_map_overlay_animate_title)
						.setMessage(R.string.preferences_map_overlay_animate_dialog_summary)
						.setPositiveButton(android.R.string.ok, null)
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								new Thread() {
									@Override
									public void run() {
										SharedPreferences.Editor saveEditor = preferences.edit();
										saveEditor.putBoolean(getString(R.string.preferences_key_map_overlay_animate),
												false);
										saveEditor.commit();
										restartSettingsActivity();
									}
								}.start();
								dialog.cancel();
							}
						}).create();
				dialog.show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button opens or closes the sliding menu instead of navigating up, then the
			// item still goes to super.
			toggle();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onClearCachePreferencesClick() {
		android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
				.setTitle(R.string.preferences_clear_cache)
				.setMessage(R.string.preferences_clear_cache_dialog_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int button) {
						onClearCachedPreferencesConfirmed();
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
		dialog.show();
	}

	private void onClearCachedPreferencesConfirmed() {
		// Cache clearing runs off the UI thread. The image and HTTP caches are initialized before
		// WebHelper.clearCache(), and DB cache entries are deleted with both filter arguments
		// null.
		new Thread() {
			@Override
			public void run() {
				LogHelper.i("NOAH", "Clearing cache");

				WebHelper.initializeImageCache(ActivitySettings.this);
				WebHelper.initializeHttpResponseCache(ActivitySettings.this);
				WebHelper.clearCache();
				DBCacheHelper.deleteMultipleDBCache(ActivitySettings.this, null, null);

				// Toasts must be shown from the UI thread, so the confirmation is posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ActivitySettings.this, R.string.preferences_clear_cache_done, Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		}.start();
	}

	private void onResetPreferencesClick() {
		android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
				.setTitle(R.string.preferences_reset).setMessage(R.string.preferences_reset_dialog_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int button) {
						onResetPreferencesConfirmed();
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
		dialog.show();
	}

	private void onResetPreferencesConfirmed() {
		new Thread() {
			@Override
			public void run() {
				LogHelper.i("NOAH", "Resetting all settings");

				// commit is synchronous, so the activity restarted next reads the cleared file.
				preferences.edit().clear().commit();
				restartSettingsActivity();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ActivitySettings.this, R.string.preferences_reset_done, Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		}.start();
	}

	@SuppressWarnings("deprecation")
	private void restartSettingsActivity() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = ActivitySettings.this.getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ActivitySettings.this.startActivity(intent);
			}
		});
	}
}
