/*
 * Runs NOAHService the way its alarm does and checks the notifications it posts. Each test first
 * writes the schedule, place and threshold into the "NOAHSettings" preferences that the service
 * reads. alarm handles the intent on the test thread. The posted notifications are read back from
 * Robolectric's shadow of the notification manager.
 */
package ph.gov.ralsalor.noah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import ph.gov.ralsalor.noah.android.services.NOAHService;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;

public class ServiceTest extends AppTest {
	/**
	 * A cached copy of this URL in DBCacheHelper is the sign, in the third test, that a run got as
	 * far as downloading the forecast.
	 */
	private static final String FORECAST_URL = "http://forecast.example/static/kmz/rain-forecast.KML";

	private static void set(int key, String value) {
		// commit writes synchronously, so the service's next read sees the value.
		app().getSharedPreferences("NOAHSettings", Context.MODE_PRIVATE).edit().putString(app().getString(key), value).commit();
	}

	private static String thisHour() {
		// Gives the two-digit hour of day, for example 9 gives "09" and 14 gives "14", so "25xxx"
		// + thisHour() contains the current hour.
		return String.format("%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Runs the service as its alarm does; its download is handled before the service returns. */
	private static void alarm() throws Exception {
		Intent intent = new Intent(app(), NOAHService.class).putExtra("service_task", 1);
		// handleIntent calls onHandleIntent directly, so whatever it does synchronously is done
		// when alarm returns.
		Robolectric.buildIntentService(NOAHService.class, intent).create().handleIntent();
	}

	@Test
	public void atAScheduledHourTheChosenPlaceGetsOneNotificationPerChanceAboveTheThreshold() throws Exception {
		set(R.string.preferences_key_notification_schedule, "25xxx" + thisHour());
		set(R.string.preferences_key_rain_probability_location, "manila");
		alarm();
		// Per the test name, two posts mean two chances for Manila were above the default
		// threshold.
		assertEquals(2, notifications().size());
		Notification first = notifications().get(0);
		assertEquals(R.layout.notification_rain_probability, first.contentView.getLayoutId());
		assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS, first.flags);
		assertEquals(Constants.SETTINGS_DEFAULT_RINGTONE, first.sound.toString());
		// The third vibrate step must last between 100 and 199 ms.
		assertTrue(first.vibrate[2] >= 100 && first.vibrate[2] < 200);
		Intent details = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(ActivityKmlPlacemarkDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("Manila", details.getStringExtra("intent_kml_placemark_name"));
		assertTrue(details.getStringExtra("intent_kml_placemark_id").startsWith("weather_outlook_probability_of_rain_manila_"));
		// The test doesn't fix the order of the two notifications, so "Rain (60%)" may be on
		// either one.
		assertTrue(notifications().get(1).tickerText.toString().startsWith("Rain (60%)") || first.tickerText.toString().startsWith("Rain (60%)"));
	}

	@Test
	public void theNearestPlaceIsUsedForTheCurrentLocation() throws Exception {
		set(R.string.preferences_key_notification_schedule, thisHour());
		// No place is set here, so the place must come from this location.
		setLocation(address("Davao City", 7.1, 125.6));
		alarm();
		// This test waits for the post instead of asserting right after alarm.
		await(() -> notifications().size() == 1);
		// The ticker gives the chance first and then the hour.
		assertEquals("Rain (55%) 3 PM", notifications().get(0).tickerText.toString());
	}

	@Test
	public void nothingIsPostedBelowTheThresholdOutsideTheScheduleOrOffline() throws Exception {
		set(R.string.preferences_key_rain_probability_location, "Manila");
		set(R.string.preferences_key_rain_probability_chance, "90");
		set(R.string.preferences_key_notification_schedule, thisHour());
		alarm();
		// A threshold of 90 posts nothing, so the test waits for the forecast to be cached to know
		// the run got that far. The 300 ms sleep then gives a late post time to show.
		await(() -> DBCacheHelper.getDBCacheByUrl(app(), FORECAST_URL) != null);
		Thread.sleep(300);
		assertTrue(notifications().isEmpty());

		set(R.string.preferences_key_rain_probability_chance, "50");
		set(R.string.preferences_key_notification_schedule, "25");
		// "25" never matches an hour from 00 to 23, so this run falls outside the schedule even
		// with a threshold of 50.
		alarm();
		// The last run is at a scheduled hour with threshold 50 but offline.
		setOnline(false);
		set(R.string.preferences_key_notification_schedule, thisHour());
		alarm();
		// One empty check covers both the off-schedule run and the offline run.
		assertTrue(notifications().isEmpty());
	}
}
