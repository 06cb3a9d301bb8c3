/*
 * Drives the expandable list screen: seven fixed groups, items downloaded when a group is opened,
 * taps that start the right detail screen, a refresh that bypasses the cache, offline use of
 * stored copies, and error toasts. The screen keeps its loaded groups in a static list, emptied
 * before each test so that no earlier test's items show. Helpers treat the refresh button being
 * visible again, together with children in the group, as the end of a load.
 */
package ph.gov.ralsalor.noah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;

import ph.gov.ralsalor.noah.android.models.DBCache;
import ph.gov.ralsalor.noah.android.models.ExpandListChild;
import ph.gov.ralsalor.noah.android.models.ExpandListGroup;
import ph.gov.ralsalor.noah.android.models.NoahList;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;

public class ListViewTest extends AppTest {
	private ActivityListView screen;
	private ExpandableListView list;

	@Before
	@SuppressWarnings("unchecked")
	public void clearList() throws Exception {
		((List<ExpandListGroup>) getStatic(ActivityListView.class, "noahListItems")).clear();
	}

	private void open() {
		screen = start(ActivityListView.class);
		list = (ExpandableListView) screen.findViewById(R.id.lvNoahList);
	}

	private ExpandableListAdapter adapter() {
		return list.getExpandableListAdapter();
	}

	private View refresh() {
		return screen.getSupportActionBar().getCustomView().findViewById(R.id.ibCustomRefresh);
	}

	/**
	 * Clicking the group's flat position toggles it as a user tap would, which starts its
	 * download.
	 */
	private void openGroup(int group) {
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		list.performItemClick(null, flat, group);
	}

	private List<String> children(int group) throws Exception {
		// The refresh button is hidden while a load runs, so its return plus at least one child
		// marks a finished load.
		await(() -> refresh().getVisibility() == View.VISIBLE && adapter().getChildrenCount(group) > 0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter().getChildrenCount(group); i++) {
			names.add(((ExpandListChild) adapter().getChild(group, i)).getName());
		}
		return names;
	}

	/**
	 * Clicks the child's flat position and returns the intent the screen started in response.
	 */
	private Intent tapChild(int group, int child) {
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, child);
		return nextStarted(screen);
	}

	private static void store(String url, String body) {
		DBCache cache = new DBCache();
		cache.setUrl(url);
		cache.setContentBody(body);
		DBCacheHelper.saveCacheDB(app(), cache);
	}

	@Test
	public void groupsComeFromTheArraysAndRowsShowNames() {
		open();
		// The seven groups come from fixed arrays; group 2 carries the aws sensor id, and a group
		// row's text is its name.
		assertEquals(7, adapter().getGroupCount());
		assertEquals("sensor_aws", ((ExpandListGroup) adapter().getGroup(2)).getId());
		TextView row = (TextView) adapter().getGroupView(6, false, null, list);
		assertEquals("Probability of Rain", row.getText().toString());
	}

	@Test
	public void openingAGroupDownloadsItsItemsAndAChildOpensItsDetails() throws Exception {
		open();
		openGroup(0);
		// The first group lists three images; its second child opens the image screen with its id
		// and the Overview subtitle.
		assertEquals(List.of("MTSAT Rainbow", "Rainfall Contour", "24-hour Rainfall"), children(0));
		Intent overview = tapChild(0, 1);
		assertEquals(ActivityNoahImageDetails.class.getName(), overview.getComponent().getClassName());
		assertEquals("overview_rainfall_contour", overview.getStringExtra("intent_noah_image_id"));
		assertEquals("Overview", overview.getStringExtra("intent_noah_image_subtitle"));

		openGroup(1);
		assertEquals(List.of("Subic Doppler", "Tagaytay Doppler"), children(1));
		// Doppler image urls come from the downloaded list, not from the id.
		assertEquals("http://radar.example/radar/latest_TAG_overlay.png", tapChild(1, 1).getStringExtra("intent_noah_image_url"));
	}

	@Test
	public void oneSensorDownloadFillsTheFourSensorGroupsSortedByName() throws Exception {
		open();
		// Opening any one sensor group fills all four from a single download, each group sorted by
		// name.
		openGroup(3);
		assertEquals(List.of("Agno River", "Marikina River"), children(3));
		assertEquals(List.of("Cebu City", "Quezon City"), children(2));
		assertEquals(List.of("Albay", "Davao"), children(4));
		assertEquals(List.of("Manila Bay", "Tacloban"), children(5));
		// Group 2 is already filled, so expanding it is enough before tapping; after sorting,
		// child 1 is Quezon City.
		list.expandGroup(2);
		Intent station = tapChild(2, 1);
		assertEquals(ActivityStationItemDetails.class.getName(), station.getComponent().getClassName());
		assertEquals("sensor_aws_101", station.getStringExtra("intent_sensor_item_id"));
		assertEquals("Weather Station", station.getStringExtra("intent_sensor_item_snippet"));
	}

	@Test
	public void theRainGroupListsThePlacemarksOfTheForecast() throws Exception {
		open();
		openGroup(6);
		// The rain group lists the placemarks of a forecast KML; the third placemark's id ends in
		// its index, 2.
		assertEquals(List.of("Manila", "Cebu", "Davao"), children(6));
		Intent placemark = tapChild(6, 2);
		assertEquals(ActivityKmlPlacemarkDetails.class.getName(), placemark.getComponent().getClassName());
		assertEquals("weather_outlook_probability_of_rain_2", placemark.getStringExtra("intent_kml_placemark_id"));
		assertTrue(placemark.getStringExtra("intent_kml_placemark_description").contains("Rain (55%)"));
	}

	@Test
	public void refreshReloadsEveryLoadedGroupWithoutTheCache() throws Exception {
		open();
		openGroup(0);
		children(0);
		openGroup(2);
		children(2);
		// Both opened groups' pages must be newer after the refresh, while the doppler page, never
		// opened, must still be absent from the cache.
		long overview = DBCacheHelper.getDBCacheByUrl(app(), "http://noah.ralsalor.gov.ph/mtsat/").getTimestampUpdated();
		long sensors = DBCacheHelper.getDBCacheByUrl(app(), "http://sensors.example/sensors/").getTimestampUpdated();
		Thread.sleep(5);
		click(refresh());
		await(() -> refresh().getVisibility() == View.VISIBLE
				&& DBCacheHelper.getDBCacheByUrl(app(), "http://sensors.example/sensors/").getTimestampUpdated() > sensors);
		assertTrue(DBCacheHelper.getDBCacheByUrl(app(), "http://noah.ralsalor.gov.ph/mtsat/").getTimestampUpdated() > overview);
		assertTrue(DBCacheHelper.getDBCacheByUrl(app(), "http://sensors.example/sensors/").getTimestampUpdated() > sensors);
		assertFalse(DBCacheHelper.getDBCacheByUrl(app(), "http://noah.ralsalor.gov.ph/doppler/") != null);
	}

	@Test
	public void aReloadChangesTheShownRowsOnlyOnTheUiThread() throws Exception {
		open();
		openGroup(0);
		children(0);
		Object shown = adapter().getChild(0, 0);
		// With AsyncTasks on a test thread, draining runs the download without the main looper.
		// The shown child is still the same object until the looper runs, so the rows change only
		// on the UI thread.
		ExecutorService background = background();
		refresh().performClick();
		drain(background);
		assertSame(shown, adapter().getChild(0, 0));
		await(() -> refresh().getVisibility() == View.VISIBLE);
		assertNotSame(shown, adapter().getChild(0, 0));
		assertEquals(3, adapter().getChildrenCount(0));
	}

	@Test
	public void offlineTheFreshStoredCopyIsUsed() throws Exception {
		// A stored doppler page is used offline after the no-internet toast.
		store("http://noah.ralsalor.gov.ph/doppler/",
				"[{\"lat1\": 1, \"lng1\": 2, \"lat2\": 3, \"lng2\": 4, \"image_url\": \"http://x.example/d.png\", \"verbose_name\": \"Stored Doppler\"}]");
		open();
		setOnline(false);
		openGroup(1);
		assertTrue(toasted(R.string.no_internet));
		assertEquals(List.of("Stored Doppler"), children(1));
	}

	@Test
	public void offlineWithoutAStoredCopyItStillTriesTheDownloadAndShowsNoError() throws Exception {
		open();
		setOnline(false);
		openGroup(0);
		assertTrue(toasted(R.string.no_internet));
		assertEquals(3, children(0).size());
		assertFalse(toasted(R.string.loading_error));
	}

	@Test
	public void aBadStoredCopyLeavesTheGroupEmpty() throws Exception {
		// A stored body that is not JSON leaves the group with no children, so only the refresh
		// button's return is awaited.
		store("http://noah.ralsalor.gov.ph/doppler/", "not json");
		open();
		setOnline(false);
		openGroup(1);
		await(() -> refresh().getVisibility() == View.VISIBLE);
		assertEquals(0, adapter().getChildrenCount(1));
	}

	@Test
	public void aMissingFileOnlineGivesTheLoadingError() throws Exception {
		// Points the first rain KML url at a file the server lacks. NOAH_LIST is static and shared
		// with later tests, so the url is restored in finally.
		NoahList noahList = (NoahList) getStatic(ActivityListView.class, "NOAH_LIST");
		ArrayList<String> urls = noahList.getWeatherOutlookItems().get(0).getKmlUrls();
		String url = urls.get(0);
		urls.set(0, "http://tiles.example/static/kmz/missing.KML");
		try {
			open();
			openGroup(6);
			await(() -> toasted(R.string.loading_error));
			assertEquals(0, adapter().getChildrenCount(6));
		} finally {
			urls.set(0, url);
		}
	}

	@Test
	public void progressDialogShowsWhileLoading() throws Exception {
		open();
		openGroup(0);
		// Dialog 1 is shown when a load starts and is no longer showing once the children appear.
		assertEquals(1, (int) shadowOf(screen).getLastShownDialogId());
		children(0);
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}
}
