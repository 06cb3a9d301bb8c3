/*
 * Checks that the splash screen starts the map and finishes. It also checks that it schedules a
 * repeating hourly alarm whose intent runs NOAHService with the rain-probability task.
 */
package ph.gov.ralsalor.noah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import ph.gov.ralsalor.noah.android.services.NOAHService;

public class StartTest extends AppTest {

	@Test
	public void splashSchedulesTheAlarmThenOpensTheMapAndFinishes() throws Exception {
		ActivitySplash splash = start(ActivitySplash.class);
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent, and await polls until nextStarted
		// gives one.
		await(() -> (next[0] = nextStarted(splash)) != null);
		assertEquals(ActivityMap.class.getName(), next[0].getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// 3600000 ms is 60 × 60 × 1000, one hour.
		assertEquals(3600000L, alarm.getIntervalMs());
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NOAHService.class.getName(), service.getComponent().getClassName());
		assertEquals(Constants.SERVICE_TASK_RAIN_PROBABILITY, service.getIntExtra(Constants.EXTRA_SERVICE_TASK, -1));
	}
}
