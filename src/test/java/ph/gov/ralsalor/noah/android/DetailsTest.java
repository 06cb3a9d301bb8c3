/*
 * Drives the three detail screens and reads what they load into their web views: the image screen
 * with its legend and menu, the station screen with its tabs, cache and refresh, and the placemark
 * screen with its restyled description. Each test runs the main looper until the web view's last
 * load or a toast shows the expected result. Refreshes are checked through the cache's updated
 * time, which must grow when the stored copy is bypassed.
 */
package ph.gov.ralsalor.noah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import ph.gov.ralsalor.noah.android.models.DBCache;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;

public class DetailsTest extends AppTest {

	@Before
	public void forgetLastStation() throws Exception {
		// The station screen remembers the station it last showed in a static field; resetting it
		// makes each test's start count as a new station.
		setStatic(ActivityStationItemDetails.class, "currentId", "");
	}

	private static ShadowWebView web(android.app.Activity screen, int id) {
		return shadowOf((WebView) screen.findViewById(id));
	}

	/**
	 * Builds the intent the list sends for an image. A relative path is resolved against the main
	 * site before download and caching, as the first test checks.
	 */
	private static Intent image(String id, String name, String url) {
		return new Intent(app(), ActivityNoahImageDetails.class).putExtra("intent_noah_image_id", id)
				.putExtra("intent_noah_image_name", name).putExtra("intent_noah_image_subtitle", "Overview").putExtra("intent_noah_image_url", url);
	}

	private static String loadedImage(ActivityNoahImageDetails screen) throws Exception {
		// The image screen loads its page with loadData, not loadDataWithBaseURL, so that is the
		// load awaited.
		await(() -> web(screen, R.id.wvNoahImageContent).getLastLoadData() != null);
		return web(screen, R.id.wvNoahImageContent).getLastLoadData().data;
	}

	@Test
	public void imageDetailsShowTheImageWithItsLegendOnTheSetSide() throws Exception {
		ActivityController<ActivityNoahImageDetails> controller = Robolectric.buildActivity(ActivityNoahImageDetails.class,
				image("overview_rainfall_contour", "Rainfall Contour", "/static/img/rainfall_contour.png")).setup();
		ActivityNoahImageDetails screen = controller.get();
		// The image arrives inlined as a base64 PNG data URI, and its download is stored in the
		// cache.
		assertTrue(loadedImage(screen).contains("<img src=\"data:image/png;base64,"));
		assertTrue(DBCacheHelper.getDBCacheByUrl(app(), "http://noah.ralsalor.gov.ph/static/img/rainfall_contour.png") != null);
		ImageView legend = (ImageView) screen.findViewById(R.id.ivNoahImageLegend);
		assertEquals(View.VISIBLE, legend.getVisibility());
		assertEquals(R.drawable.pagasa_rain_scale, shadowOf(legend.getDrawable()).getCreatedFromResId());
		// For this image id the legend shows the drawable checked above and sits at the left by
		// default.
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) legend.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);

		// The legend side is read from the NOAHSettings preferences. commit writes synchronously,
		// so the value is in place before the pause and resume make the screen read it again.
		app().getSharedPreferences("NOAHSettings", Context.MODE_PRIVATE).edit()
				.putString(app().getString(R.string.preferences_key_map_legend_position), "right").commit();
		controller.pause().resume();
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) legend.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);

		// The legend menu item toggles the legend's visibility on each click.
		shadowOf(screen).clickMenuItem(R.id.menuLegend);
		assertEquals(View.GONE, legend.getVisibility());
		shadowOf(screen).clickMenuItem(R.id.menuLegend);
		assertEquals(View.VISIBLE, legend.getVisibility());
	}

	@Test
	public void dopplerImagesComeFromTheRadarNamedByTheirCodeAndRefreshSkipsTheCache() throws Exception {
		// For doppler ids the url extra goes unused; the image url is built from the radar code in
		// the id, as the cached url below shows.
		ActivityNoahImageDetails screen = start(ActivityNoahImageDetails.class,
				image("doppler_subic_doppler", "Subic Doppler", "http://radar.example/radar/unused.png"));
		loadedImage(screen);
		String url = "http://climatex.ralsalor.gov.ph/radar/latest_SUB_overlay.png";
		long stored = DBCacheHelper.getDBCacheByUrl(app(), url).getTimestampUpdated();
		// Doppler images get no legend.
		assertEquals(View.GONE, screen.findViewById(R.id.ivNoahImageLegend).getVisibility());

		// The sleep lets the clock move so the refreshed save has a larger timestamp; waiting for
		// that change proves the refresh downloaded again rather than reusing the cache.
		Thread.sleep(5);
		shadowOf(screen).clickMenuItem(R.id.menuRefresh);
		await(() -> DBCacheHelper.getDBCacheByUrl(app(), url).getTimestampUpdated() > stored);
	}

	@Test
	public void aFailedImageDownloadSaysSo() throws Exception {
		// The data server fails this path, so only the loading-error toast is awaited.
		start(ActivityNoahImageDetails.class, image("overview_gone", "Gone", "http://tiles.example/static/img/gone.png"));
		await(() -> toasted(R.string.loading_error));
	}

	private static Intent station(String id, String url) {
		return new Intent(app(), ActivityStationItemDetails.class).putExtra("intent_sensor_item_id", id)
				.putExtra("intent_sensor_item_name", "Station").putExtra("intent_sensor_item_snippet", "Sensor").putExtra("intent_sensor_item_url", url);
	}

	/**
	 * Waits for the expected text and not just any load, since an earlier load of another tab may
	 * still be the last one.
	 */
	private static String page(ActivityStationItemDetails screen, String expected) throws Exception {
		await(() -> web(screen, R.id.wvStationContent).getLastLoadDataWithBaseURL() != null
				&& web(screen, R.id.wvStationContent).getLastLoadDataWithBaseURL().data.contains(expected));
		return web(screen, R.id.wvStationContent).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void weatherStationTabsShowTheSummaryOrAChartAndTheTabIsRemembered() throws Exception {
		// An aws station gets five tabs, the first tagged latest, which shows the summary page.
		ActivityStationItemDetails screen = start(ActivityStationItemDetails.class, station("sensor_aws_101", "/station/aws/101/"));
		assertEquals(5, screen.getSupportActionBar().getTabCount());
		assertEquals("latest", screen.getSupportActionBar().getTabAt(0).getTag());
		String summary = page(screen, "Quezon City");
		assertTrue(summary.contains("loadSummary(data)"));
		assertTrue(summary.contains("styles/station.css"));

		// Selecting the second tab loads its chart and stores that tab's tag in preferences.
		screen.getSupportActionBar().selectTab(screen.getSupportActionBar().getTabAt(1));
		String chart = page(screen, "\"title\":\"Rainfall\"");
		assertTrue(chart.contains("draw_charts(data)"));
		assertTrue(chart.contains("highcharts/js/highcharts.js"));
		assertEquals("rainfall", app().getSharedPreferences("NOAHSettings", Context.MODE_PRIVATE)
				.getString(app().getString(R.string.preferences_key_station_item_tab), null));

		// After the remembered station is cleared, a second start loads again and opens on the
		// stored tab.
		setStatic(ActivityStationItemDetails.class, "currentId", "");
		ActivityStationItemDetails again = start(ActivityStationItemDetails.class, station("sensor_aws_101", "/station/aws/101/"));
		assertEquals(1, again.getSupportActionBar().getSelectedTab().getPosition());
		page(again, "\"title\":\"Rainfall\"");
	}

	@Test
	public void aLoadThatEndsAfterTheTabChangedIsNotShownUnderTheNewTab() throws Exception {
		// Routing AsyncTasks to a test thread lets loads be held. The first latch blocks the
		// initial load until the screen is up. After draining, the second latch holds the next
		// load so that the tab switch happens first.
		ExecutorService background = background();
		CountDownLatch first = hold(background);
		ActivityStationItemDetails screen = start(ActivityStationItemDetails.class, station("sensor_aws_101", "/station/aws/101/"));
		first.countDown();
		drain(background);
		CountDownLatch second = hold(background);
		screen.getSupportActionBar().selectTab(screen.getSupportActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		// Under the new tab the web view must no longer hold the summary, even while the tab's own
		// load is still held.
		assertFalse(web(screen, R.id.wvStationContent).getLastLoadDataWithBaseURL().data.contains("Quezon City"));
		second.countDown();
		// Once released, the held chart load's result appears.
		page(screen, "\"title\":\"Rainfall\"");
	}

	@Test
	public void aStationResponseThatIsNotJsonIsNotRunAsScript() throws Exception {
		// With this cached HTML body for the station url and the device offline, the screen falls
		// back to the stored copy.
		DBCache cache = new DBCache();
		cache.setUrl("http://data.example/station/asg/201/");
		cache.setContentBody("<p>Service unavailable</p>");
		DBCacheHelper.saveCacheDB(app(), cache);
		setOnline(false);
		ActivityStationItemDetails screen = start(ActivityStationItemDetails.class, station("sensor_asg_201", "/station/asg/201/"));
		// The page must carry a null data variable and not the stored markup, so a body that is
		// not JSON never reaches the page's script.
		assertFalse(page(screen, "var data = null;").contains("Service unavailable"));
	}

	@Test
	public void otherSensorsShowTheirChartAtOnceAndRefreshReloads() throws Exception {
		ActivityStationItemDetails screen = start(ActivityStationItemDetails.class, station("sensor_asg_201", "/station/asg/201/"));
		// Sensors other than aws get no tabs and load their chart at once.
		assertEquals(0, screen.getSupportActionBar().getTabCount());
		assertTrue(page(screen, "Water level").contains("draw_charts(data)"));
		String url = "http://data.example/station/asg/201/";
		long stored = DBCacheHelper.getDBCacheByUrl(app(), url).getTimestampUpdated();
		Thread.sleep(5);
		shadowOf(screen).clickMenuItem(R.id.menuRefresh);
		await(() -> DBCacheHelper.getDBCacheByUrl(app(), url).getTimestampUpdated() > stored);
		// A successful refresh must not raise the loading-error toast.
		assertFalse(toasted(R.string.loading_error));
	}

	private static Intent placemark(String id, String name, String description) {
		return new Intent(app(), ActivityKmlPlacemarkDetails.class).putExtra("intent_kml_placemark_id", id)
				.putExtra("intent_kml_placemark_name", name).putExtra("intent_kml_placemark_description", description);
	}

	@Test
	public void placemarkDetailsShowTheRestyledDescriptionAndANewIntentReplacesIt() {
		// The description's table and remote image are rewritten to local assets with inline
		// borders, and the page loads with the assets folder as its base url.
		ActivityController<ActivityKmlPlacemarkDetails> controller = Robolectric.buildActivity(ActivityKmlPlacemarkDetails.class,
				placemark("weather_outlook_probability_of_rain_0", "Manila",
						"<table border=\"1\"><tr><td><img src=\"http://nababaha.appspot.com/static/img/rain.png\" /></td><td>Rain (80%)</td></tr></table>"))
				.setup();
		ActivityKmlPlacemarkDetails screen = controller.get();
		assertEquals("Manila", screen.getSupportActionBar().getTitle());
		ShadowWebView.LoadDataWithBaseURL page = web(screen, R.id.wvKmlPlacemarkContent).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		// The remote image becomes a path under the weather image folder of the assets.
		assertTrue(page.data.contains("<img src=\"img/weather/rain.png\""));
		assertTrue(page.data.contains("<table cellspacing='0' style='border:1px solid #000000; width:100%;'>"));
		assertTrue(page.data.contains("<td style='border:1px solid #000000;'>Rain (80%)"));
		assertTrue(page.data.startsWith("<!DOCTYPE HTML>"));

		// A new intent to the running activity replaces the title and the content in place.
		controller.newIntent(placemark("weather_outlook_probability_of_rain_1", "Cebu", "<p>Fair</p>"));
		assertEquals("Cebu", screen.getSupportActionBar().getTitle());
		assertTrue(web(screen, R.id.wvKmlPlacemarkContent).getLastLoadDataWithBaseURL().data.contains("<p>Fair</p>"));
	}
}
