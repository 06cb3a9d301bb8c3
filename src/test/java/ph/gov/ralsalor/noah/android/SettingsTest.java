/*
 * Checks the ActivitySettings screen. Opening it writes the app's defaults, and every key the app
 * reads has a preference. The notification checkbox removes or adds the alarm, and switching
 * animation on asks first. Clear cache and reset act only after their confirmation dialog. A theme
 * change restarts the settings screen at once and other screens on their next resume. Each test
 * stores the started activity in settings before preference or confirm use it. Values are read
 * straight from the "NOAHSettings" preferences.
 */
package ph.gov.ralsalor.noah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ph.gov.ralsalor.noah.android.models.DBCache;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;

public class SettingsTest extends AppTest {
	private ActivitySettings settings;

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("NOAHSettings", Context.MODE_PRIVATE);
	}

	/**
	 * Looks the preference up by its resource string key; a key with no preference gives null.
	 */
	private Preference preference(int key) {
		return settings.findPreference(settings.getString(key));
	}

	private void confirm(int key) {
		// Calls the click listener directly instead of tapping the row. The listener must show an
		// AlertDialog, because the positive button is taken from the latest dialog.
		preference(key).getOnPreferenceClickListener().onPreferenceClick(preference(key));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void everyKeyTheAppReadsIsAPreferenceWithTheAppsDefault() {
		settings = start(ActivitySettings.class);
		int[] keys = { R.string.preferences_key_theme, R.string.preferences_key_notification, R.string.preferences_key_notification_schedule,
				R.string.preferences_key_ringtone, R.string.preferences_key_vibrate, R.string.preferences_key_flash_led,
				R.string.preferences_key_rain_probability_location, R.string.preferences_key_rain_probability_chance,
				R.string.preferences_key_map_overlay_animate, R.string.preferences_key_map_legend_position, R.string.preferences_key_clear_cache,
				R.string.preferences_key_reset };
		for (int key : keys) {
			// The key name is the failure message, so a missing preference names itself.
			assertNotNull(settings.getString(key), preference(key));
		}
		// The null fallback means each default must already be stored once the screen has started.
		assertEquals(Constants.SETTINGS_DEFAULT_UI_THEME, prefs().getString(settings.getString(R.string.preferences_key_theme), null));
		assertEquals(Constants.SETTINGS_DEFAULT_NOTIFICATION_REFRESH_SCHEDULE,
				prefs().getString(settings.getString(R.string.preferences_key_notification_schedule), null));
		assertEquals(Constants.SETTINGS_DEFAULT_RAIN_PROBABILITY_LOCATION,
				prefs().getString(settings.getString(R.string.preferences_key_rain_probability_location), null));
		assertEquals(Constants.SETTINGS_DEFAULT_RAIN_PROBABILITY_CHANCE,
				prefs().getString(settings.getString(R.string.preferences_key_rain_probability_chance), null));
		assertEquals(Constants.SETTINGS_DEFAULT_MAP_LEGEND_POSITION,
				prefs().getString(settings.getString(R.string.preferences_key_map_legend_position), null));
		assertEquals(Constants.SETTINGS_DEFAULT_RINGTONE, prefs().getString(settings.getString(R.string.preferences_key_ringtone), null));
		// Vibrate must be stored as true; the false fallback catches a missing key.
		assertTrue(prefs().getBoolean(settings.getString(R.string.preferences_key_vibrate), false));
	}

	@Test
	public void theNotificationToggleCancelsOrSchedulesTheAlarm() {
		settings = start(ActivitySettings.class);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		((CheckBoxPreference) preference(R.string.preferences_key_notification)).setChecked(false);
		// Unchecking leaves no scheduled alarm.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		((CheckBoxPreference) preference(R.string.preferences_key_notification)).setChecked(true);
		// Exactly one alarm after checking, so the on branch schedules a single alarm.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void switchingAnimationOnAsksAndCancelSwitchesItOff() throws Exception {
		settings = start(ActivitySettings.class);
		CheckBoxPreference animate = (CheckBoxPreference) preference(R.string.preferences_key_map_overlay_animate);
		animate.setChecked(false);
		// Switching off asks nothing; no dialog exists yet in this test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		animate.setChecked(true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.preferences_map_overlay_animate_title), shadowOf(dialog).getTitle());
		click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		// Cancel must store false. The true fallback counts a missing key as not yet written while
		// the await polls.
		await(() -> !prefs().getBoolean(settings.getString(R.string.preferences_key_map_overlay_animate), true));
	}

	@Test
	public void clearCacheEmptiesTheCachesAndTheStoredPages() throws Exception {
		settings = start(ActivitySettings.class);
		WebHelper.initializeHttpResponseCache(settings);
		WebHelper.requestWebData("http://sensors.example/sensors/");
		assertTrue(WebHelper.isInHttpResponseCache("http://sensors.example/sensors/"));
		// A row with only its URL set gives clear cache something to remove from the stored pages.
		DBCache page = new DBCache();
		page.setUrl("http://a.example/");
		DBCacheHelper.saveCacheDB(settings, page);
		confirm(R.string.preferences_key_clear_cache);
		await(() -> toasted(R.string.preferences_clear_cache_done));
		// Null selection and order arguments ask for every row, and none may be left.
		assertTrue(DBCacheHelper.getMultipleDBCacheFromProvider(settings, null, null, null).isEmpty());
		assertFalse(WebHelper.isInHttpResponseCache("http://sensors.example/sensors/"));
	}

	@Test
	public void resetClearsTheSettingsAndRestartsTheScreen() throws Exception {
		settings = start(ActivitySettings.class);
		// A non-default value lets reset be seen.
		prefs().edit().putString(settings.getString(R.string.preferences_key_rain_probability_location), "Cebu").commit();
		confirm(R.string.preferences_key_reset);
		await(() -> toasted(R.string.preferences_reset_done));
		// The null fallback shows the key was removed.
		assertNull(prefs().getString(settings.getString(R.string.preferences_key_rain_probability_location), null));
		assertEquals(ActivitySettings.class.getName(), nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void aThemeChangeRestartsOpenScreensDarkOnTheirNextResume() {
		// Help is set up and then paused and stopped, so it is in the background when the theme
		// changes.
		ActivityController<ActivityHelp> help = Robolectric.buildActivity(ActivityHelp.class).setup();
		help.pause().stop();
		settings = start(ActivitySettings.class);
		prefs().edit().putString(settings.getString(R.string.preferences_key_theme), "dark").commit();
		// The settings screen picks up the change on this click: it finishes and starts a new
		// ActivitySettings.
		click(settings.getWindow().getDecorView());
		assertTrue(settings.isFinishing());
		assertEquals(ActivitySettings.class.getName(), nextStarted(settings).getComponent().getClassName());

		help.restart().resume();
		// Help, once resumed, likewise finishes on a click and starts itself again.
		click(help.get().getWindow().getDecorView());
		assertTrue(help.get().isFinishing());
		Intent again = nextStarted(help.get());
		assertEquals(ActivityHelp.class.getName(), again.getComponent().getClassName());
		ActivityHelp dark = start(ActivityHelp.class, again);
		// The new instance, started with that intent, must use Theme_Sherlock.
		assertEquals(R.style.Theme_Sherlock, (int) shadowOf(dark).callGetThemeResId());
	}
}
