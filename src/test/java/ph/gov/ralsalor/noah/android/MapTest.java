/*
 * Robolectric tests drive the map activity through its menu, layer list and map taps, then check
 * the overlays, child views, cached downloads and started intents that result. Each test must call
 * open() first, because it starts the activity and fills the fields every helper reads. The layer
 * list switches between the main layers and a sublayer list headed by a back row, and showSublayer
 * depends on that shape. tap and pixel turn geographic points into screen pixels through the map's
 * current projection, so they act on whatever the map shows when called.
 */
package ph.gov.ralsalor.noah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import ph.gov.ralsalor.noah.android.models.Coordinate;
import ph.gov.ralsalor.noah.android.models.DBCache;
import ph.gov.ralsalor.noah.android.models.GroundOverlayData;
import ph.gov.ralsalor.noah.android.models.LayerItem;
import ph.gov.ralsalor.noah.android.overlays.GroundGifMovieOverlay;
import ph.gov.ralsalor.noah.android.overlays.GroundOverlay;
import ph.gov.ralsalor.noah.android.overlays.KmlPlacemarkTapItemOverlay;
import ph.gov.ralsalor.noah.android.overlays.RouteOverlay;
import ph.gov.ralsalor.noah.android.overlays.SimpleItemizedOverlay;
import ph.gov.ralsalor.noah.android.overlays.StationTapItemOverlay;
import ph.gov.ralsalor.noah.android.overlays.UpdatableItemizedOverlay;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;
import ph.gov.ralsalor.noah.android.views.GifMovieView;

/**
 * Native graphics mode makes drawing into a bitmap produce real pixel colours, which pixel() and
 * the colour asserts depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {
	/**
	 * These are set by open(), and the helpers below dereference them, so a helper called before
	 * open() fails with a null reference.
	 */
	private ActivityMap map;
	private MapView mapView;
	private ListView layers;

	private void open() {
		map = start(ActivityMap.class);
		mapView = (MapView) map.findViewById(R.id.mvNoah);
		layers = (ListView) map.findViewById(R.id.lvMapLayers);
	}

	/**
	 * Reads the adapter row at this position of whichever list is shown at the time, main layers
	 * or sublayers.
	 */
	private LayerItem layer(int position) {
		return (LayerItem) layers.getAdapter().getItem(position);
	}

	/**
	 * Clicks a row without a view, passing the position as both position and id, so the activity
	 * must act on those values alone.
	 */
	private void tapLayer(int position) {
		layers.performItemClick(null, position, position);
	}

	/** Opens a main layer's sublayers and taps one, waiting for what it draws. */
	private void showSublayer(int mainIndex, int sublayer) throws Exception {
		tapLayer(mainIndex);
		// The sublayer list counts as loaded once it has more than one row and row 0 has a null
		// id, which marks the back row. Because row 0 is that back row, sublayer n is tapped at
		// row n + 1.
		await(() -> layers.getAdapter().getCount() > 1 && layer(0).getId() == null);
		tapLayer(sublayer + 1);
	}

	/**
	 * Filters the map's overlays by runtime type and keeps their order. Since isInstance decides
	 * the match, instances of subclasses are returned as well.
	 */
	private <T> List<T> overlays(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Overlay overlay : mapView.getOverlays()) {
			if (type.isInstance(overlay)) {
				found.add(type.cast(overlay));
			}
		}
		return found;
	}

	/**
	 * Fakes a tap with a down event and then an up event at the same pixel and time. The point is
	 * projected with the map's current centre and zoom, so it must be on screen to hit an item.
	 */
	private void tap(GeoPoint point) {
		Point p = mapView.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	/**
	 * Draws the whole map view into a new ARGB bitmap and reads the colour at the point's pixel.
	 * getPixel throws if the point falls outside the view.
	 */
	private int pixel(GeoPoint point) {
		Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(bitmap));
		Point p = mapView.getProjection().toPixels(point, null);
		return bitmap.getPixel(p.x, p.y);
	}

	@Test
	public void opensOverDefaultBoundsWithTheParOutline() {
		open();
		// GeoPoints hold microdegrees, so 12000000, 121500000 is 12.0 N, 121.5 E, and a latitude
		// span of 14000000 is 14 degrees.
		assertEquals(new GeoPoint(12000000, 121500000), mapView.getMapCenter());
		assertEquals(14000000, mapView.getLatitudeSpan());
		List<RouteOverlay> par = overlays(RouteOverlay.class);
		assertEquals(1, par.size());
		// The PAR outline is a single route overlay with one point per constant coordinate. Its
		// first point, 25000000, 120000000, is 25 N, 120 E.
		assertEquals(Constants.PAR_MAP_COORDINATES.length, par.get(0).getPoints().size());
		assertEquals(new GeoPoint(25000000, 120000000), par.get(0).getPoints().get(0));
	}

	@Test
	public void layerListTogglesParAndListsDownloadedSublayersWithAWayBack() throws Exception {
		open();
		// Menu actions are sent through the activity shadow, which calls the activity's item
		// handler directly.
		shadowOf(map).clickMenuItem(R.id.menuLayers);
		assertEquals(View.VISIBLE, layers.getVisibility());
		assertEquals(Arrays.asList("PAR", "Overview", "Doppler", "Sensors", "Weather outlook"),
				Arrays.asList(layer(0).getName(), layer(1).getName(), layer(2).getName(), layer(3).getName(), layer(4).getName()));
		// PAR is on when the map opens, so this tap toggles it off and removes both the outline
		// and row 0's selection.
		tapLayer(Constants.LAYER_INDEX_PAR);
		assertTrue(overlays(RouteOverlay.class).isEmpty());
		assertFalse(layer(0).isSelected());

		// Sublayer 1 sits at row 2, after the back row.
		showSublayer(Constants.LAYER_INDEX_DOPPLER, 1);
		assertEquals("Tagaytay Doppler", layer(2).getName());
		await(() -> overlays(GroundOverlay.class).size() == 1);
		assertEquals("doppler_tagaytay_doppler", overlays(GroundOverlay.class).get(0).getId());
		assertTrue(layer(2).isSelected());
		// A second tap on a shown sublayer hides it. Tapping row 0, the back row, then returns to
		// the main list with PAR first.
		tapLayer(2);
		assertTrue(overlays(GroundOverlay.class).isEmpty());
		assertFalse(layer(2).isSelected());
		tapLayer(0);
		assertEquals("PAR", layer(0).getName());
	}

	@Test
	public void animatedOverviewIsAMovieAndOneOverviewReplacesAnother() throws Exception {
		open();
		showSublayer(Constants.LAYER_INDEX_OVERVIEW, 0);
		await(() -> overlays(GroundGifMovieOverlay.class).size() == 1);
		// Besides its overlay, an animated overview adds a GifMovieView as the map's last child.
		assertTrue(mapView.getChildAt(mapView.getChildCount() - 1) instanceof GifMovieView);

		// Choosing another overview sublayer removes the movie overlay and its child view and
		// moves the check mark, so only one overview shows at a time.
		tapLayer(2);
		await(() -> overlays(GroundOverlay.class).size() == 1);
		assertTrue(overlays(GroundGifMovieOverlay.class).isEmpty());
		assertEquals(0, mapView.getChildCount());
		assertFalse(layer(1).isSelected());
		assertTrue(layer(2).isSelected());
		assertEquals("overview_rainfall_contour", overlays(GroundOverlay.class).get(0).getId());
	}

	@Test
	public void withoutAnimationAGifOverviewShowsItsStillImage() throws Exception {
		// Animation is switched off in the preferences before open(), so the activity reads the
		// setting as it starts.
		app().getSharedPreferences("NOAHSettings", Context.MODE_PRIVATE).edit()
				.putBoolean(app().getString(R.string.preferences_key_map_overlay_animate), false).commit();
		open();
		showSublayer(Constants.LAYER_INDEX_OVERVIEW, 0);
		await(() -> overlays(GroundOverlay.class).size() == 1);
		assertTrue(overlays(GroundGifMovieOverlay.class).isEmpty());
		// The cache holds a row for the still image but none for the GIF, which shows the GIF was
		// never fetched.
		assertNotNull(DBCacheHelper.getDBCacheByUrl(map, "http://imagery.example/img/IR_rbow5.png"));
		assertNull(DBCacheHelper.getDBCacheByUrl(map, "http://imagery.example/img/IR_rbow_highres.gif"));
	}

	@Test
	public void sensorStationsAreMarkersWhoseBalloonsOpenTheStation() throws Exception {
		open();
		showSublayer(Constants.LAYER_INDEX_SENSOR, 0);
		await(() -> overlays(SimpleItemizedOverlay.class).size() == 1);
		SimpleItemizedOverlay sensor = overlays(SimpleItemizedOverlay.class).get(0);
		assertEquals("sensor_aws", sensor.getId());
		assertEquals(2, sensor.size());
		StationTapItemOverlay station = (StationTapItemOverlay) sensor.getOverlayItems().get(0);
		assertEquals("Weather Station", station.getSnippet());
		assertEquals(0xffe53935, pixel(station.getPoint()));

		// A tap on the station adds a balloon as the map's last child. Clicking the balloon starts
		// the station detail activity with the item id and the station path as extras.
		tap(station.getPoint());
		View balloon = mapView.getChildAt(mapView.getChildCount() - 1);
		click(balloon);
		Intent intent = nextStarted(map);
		assertEquals(ActivityStationItemDetails.class.getName(), intent.getComponent().getClassName());
		assertEquals("sensor_aws_101", intent.getStringExtra("intent_sensor_item_id"));
		assertEquals("/station/aws/101/", intent.getStringExtra("intent_sensor_item_url"));
	}

	@Test
	public void aSensorIconThatCannotLoadFallsBackToTheRedDot() throws Exception {
		open();
		showSublayer(Constants.LAYER_INDEX_SENSOR, 2);
		await(() -> overlays(SimpleItemizedOverlay.class).size() == 1);
		GeoPoint station = overlays(SimpleItemizedOverlay.class).get(0).getOverlayItems().get(0).getPoint();
		// The fallback is confirmed by comparing the station's pixel with pixel (8, 8) of the red
		// dot drawable's bitmap.
		int redDot = ((android.graphics.drawable.BitmapDrawable) map.getResources().getDrawable(R.drawable.red_dot)).getBitmap()
				.getPixel(8, 8);
		assertEquals(redDot, pixel(station));
	}

	@Test
	public void rainPlacemarksGetTheirIconsAndBalloonsOpenThePlacemark() throws Exception {
		open();
		showSublayer(Constants.LAYER_INDEX_WEATHER_OUTLOOK, 0);
		await(() -> overlays(UpdatableItemizedOverlay.class).size() == 3);
		// the icon downloader swaps each red dot for the placemark's icon (rain.png is blue)
		GeoPoint manilaPoint = new GeoPoint(14600000, 120980000);
		await(() -> pixel(manilaPoint) == 0xff1e88e5);
		// The count is checked again after the icon update, because swapping icons must neither
		// add nor drop overlays.
		assertEquals(3, overlays(UpdatableItemizedOverlay.class).size());
		KmlPlacemarkTapItemOverlay manila = null;
		// Only the overlay with this id is inspected; the disclosure flag is asserted inside the
		// loop.
		for (UpdatableItemizedOverlay overlay : overlays(UpdatableItemizedOverlay.class)) {
			if (overlay.getId().equals("weather_outlook_probability_of_rain_0")) {
				manila = (KmlPlacemarkTapItemOverlay) overlay.getOverlayItems().get(0);
				assertTrue(overlay.getShowDisclosure());
			}
		}
		assertEquals("Manila", manila.getTitle());
		// The snippet has its markup stripped and is cut to the balloon character limit, and it
		// starts with the first forecast entry.
		assertTrue(manila.getSnippet().startsWith("3 PMRain (80%)"));
		assertFalse(manila.getSnippet().contains("<"));
		assertTrue(manila.getSnippet().length() <= Constants.MAP_BALLON_CONTENT_MAX_CHAR_LIMIT);

		tap(manila.getPoint());
		click(mapView.getChildAt(mapView.getChildCount() - 1));
		Intent intent = nextStarted(map);
		assertEquals(ActivityKmlPlacemarkDetails.class.getName(), intent.getComponent().getClassName());
		assertEquals("weather_outlook_probability_of_rain_0", intent.getStringExtra("intent_kml_placemark_id"));
		// The detail activity receives the full description, so it still holds later entries that
		// are left out of the snippet.
		assertTrue(intent.getStringExtra("intent_kml_placemark_description").contains("Rain (60%)"));
	}

	/**
	 * Opens the search dialog, types into its EditText and presses the positive button. The newest
	 * alert dialog is taken to be the search dialog.
	 */
	private void search(String text) {
		shadowOf(map).clickMenuItem(R.id.menuSearch);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		((EditText) dialog.getView()).setText(text);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
	}

	/** Robolectric's geocoder shadow answers only the asynchronous name search; the app uses the synchronous one. */
	@Implements(Geocoder.class)
	public static class ShadowNameGeocoder {
		/**
		 * These fields are static because Robolectric creates the shadow instance itself, so the
		 * tests can reach it only through class fields. The test sets results before each search
		 * and reads searched afterwards.
		 */
		static List<Address> results;
		static String searched;

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			searched = locationName;
			return results;
		}
	}

	@Test
	@Config(shadows = ShadowNameGeocoder.class)
	public void searchMovesToTheOnlyPlaceOrOffersAChoiceOrSaysNone() throws Exception {
		open();
		ShadowNameGeocoder.results = Arrays.asList(address("Cebu City", 10.3, 123.9));
		// The query reaches the geocoder trimmed, so " Cebu " arrives as "Cebu". A single result
		// moves the centre to 10.3, 123.9, which is 10300000, 123900000 in microdegrees.
		search(" Cebu ");
		await(() -> mapView.getMapCenter().equals(new GeoPoint(10300000, 123900000)));
		assertEquals("Cebu", ShadowNameGeocoder.searched);

		ShadowNameGeocoder.searched = null;
		// A blank query never reaches the geocoder, so searched stays null.
		search("  ");
		assertNull(ShadowNameGeocoder.searched);

		// Two results bring up a list dialog. Picking item 1, Naga, centres the map on 13.6,
		// 123.2.
		ShadowNameGeocoder.results = Arrays.asList(address("Baguio", 16.4, 120.6), address("Naga", 13.6, 123.2));
		search("city");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(new GeoPoint(13600000, 123200000), mapView.getMapCenter());

		// An empty result list shows the no-results toast.
		ShadowNameGeocoder.results = new ArrayList<Address>();
		search("nowhere");
		await(() -> toasted(R.string.map_search_none));
	}

	@Test
	public void myLocationCentresTheMapWithAMarkerOrSaysItIsUnknown() throws Exception {
		open();
		// With no location known yet, the action only shows a toast.
		shadowOf(map).clickMenuItem(R.id.menuMyLocation);
		await(() -> toasted(R.string.map_location_unknown));

		setLocation(address("Manila", 14.6, 121.0));
		shadowOf(map).clickMenuItem(R.id.menuMyLocation);
		await(() -> mapView.getMapCenter().equals(new GeoPoint(14600000, 121000000)));
		// The marker is the first SimpleItemizedOverlay. It carries the current-location layer id
		// and takes its title from the address name.
		SimpleItemizedOverlay marker = overlays(SimpleItemizedOverlay.class).get(0);
		assertEquals(Constants.LAYER_ID_CURRENT_LOCATION, marker.getId());
		assertEquals("Manila", marker.getOverlayItems().get(0).getTitle());
	}

	@Test
	public void legendOfTheShownOverviewShowsOnTheSetSideAndHides() throws Exception {
		// The legend side comes from the preferences read during open(), so it is set first.
		app().getSharedPreferences("NOAHSettings", Context.MODE_PRIVATE).edit()
				.putString(app().getString(R.string.preferences_key_map_legend_position), "right").commit();
		open();
		ImageView legend = (ImageView) map.findViewById(R.id.ivMapLegend);
		assertEquals(View.GONE, legend.getVisibility());
		showSublayer(Constants.LAYER_INDEX_OVERVIEW, 2);
		await(() -> legend.getVisibility() == View.VISIBLE);
		// Overview sublayer 2 shows the accumulated rain scale, aligned to the parent's right as
		// the preference asks. The legend menu item then hides it again.
		assertEquals(R.drawable.accumulated_rain_scale_24, shadowOf(legend.getDrawable()).getCreatedFromResId());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) legend.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		shadowOf(map).clickMenuItem(R.id.menuLegend);
		assertEquals(View.GONE, legend.getVisibility());
	}

	@Test
	public void refreshReloadsTheShownLayersWithoutTheCache() throws Exception {
		open();
		showSublayer(Constants.LAYER_INDEX_DOPPLER, 0);
		await(() -> overlays(GroundOverlay.class).size() == 1);
		GroundOverlay before = overlays(GroundOverlay.class).get(0);
		// The cache row's update timestamp separates a fresh download from a cached read. The
		// short sleep makes the refreshed timestamp strictly greater on a millisecond clock.
		long stored = DBCacheHelper.getDBCacheByUrl(map, "http://radar.example/radar/latest_SUB_overlay.png").getTimestampUpdated();
		Thread.sleep(5);
		click(map.getSupportActionBar().getCustomView().findViewById(R.id.ibCustomRefresh));
		// A refresh must swap in a new overlay object, not keep the old instance.
		await(() -> overlays(GroundOverlay.class).size() == 1 && overlays(GroundOverlay.class).get(0) != before);
		assertTrue(DBCacheHelper.getDBCacheByUrl(map, "http://radar.example/radar/latest_SUB_overlay.png").getTimestampUpdated() > stored);
	}

	@Test
	public void clearMapRemovesEveryLayerAndItsCheckMark() throws Exception {
		open();
		showSublayer(Constants.LAYER_INDEX_SENSOR, 1);
		await(() -> overlays(SimpleItemizedOverlay.class).size() == 1);
		// Clearing removes every overlay, PAR included, so PAR's row shows as unselected after
		// going back.
		shadowOf(map).clickMenuItem(R.id.menuMapClear);
		assertTrue(mapView.getOverlays().isEmpty());
		assertFalse(layer(2).isSelected());
		tapLayer(0);
		assertFalse(layer(Constants.LAYER_INDEX_PAR).isSelected());
	}

	@Test
	public void aGroundImageIsBlendedOnceAFrame() throws Exception {
		open();
		// A 4 by 4 red bitmap stretched from 20 to 5 N and 118 to 126 E covers the default centre
		// at 12 N, 121.5 E. The assert allows a delta of 2 for rounding.
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		mapView.getOverlays().add(new GroundOverlay(new GroundOverlayData(red, new Coordinate(20.0, 118.0), new Coordinate(5.0, 126.0)),
				Constants.SETTINGS_DEFAULT_MAP_TRANSPARENCY));
		// the sea's red 170 blended once with red at alpha 55 of 255 gives 188; twice, 203
		assertEquals(188, Color.red(pixel(new GeoPoint(12000000, 121500000))), 2);
	}

	@Test
	public void anUnnamedMarkerLayerSwapsItselfForItsNewIcon() {
		open();
		Drawable dot = map.getResources().getDrawable(R.drawable.red_dot);
		UpdatableItemizedOverlay named = new UpdatableItemizedOverlay(dot, mapView, "sensor_aws");
		UpdatableItemizedOverlay unnamed = new UpdatableItemizedOverlay(dot, mapView);
		mapView.getOverlays().add(named);
		mapView.getOverlays().add(unnamed);
		// Only the overlay built without an id is updated. It replaces itself in the map's list
		// with a new instance, so the count stays at 2 while the named overlay keeps its place.
		unnamed.updateDrawable(dot);
		assertEquals(2, overlays(UpdatableItemizedOverlay.class).size());
		assertTrue(mapView.getOverlays().contains(named));
		assertFalse(mapView.getOverlays().contains(unnamed));
	}

	@Test
	public void aCoordinateKeepsItsPointThroughSerialization() throws Exception {
		// Writes a Coordinate out with Java serialization, reads it back, and compares the read
		// copy's GeoPoint with one built directly from the same degrees.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new Coordinate(14.6, 121.0));
		Coordinate read = (Coordinate) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(Coordinate.toGeoPoint(14.6, 121.0), read.getGeoPoint());
	}

	@Test
	public void shareWritesTheScreenAndOffersIt() {
		open();
		shadowOf(map).clickMenuItem(R.id.menuShare);
		Intent chooser = nextStarted(map);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The send intent's stream extra is a file URI. Removing the scheme leaves a path whose
		// file must exist and be non-empty.
		String file = send.getParcelableExtra(Intent.EXTRA_STREAM).toString().replace("file://", "");
		assertTrue(file.endsWith("/share_map.png"));
		assertTrue(new java.io.File(file).length() > 0);
	}

	@Test
	public void offlineTheStoredCopyOfALayerIsUsed() throws Exception {
		open();
		// A cache row saved under the overview's URL, holding one entry named Stored. Offline, the
		// activity toasts and builds the sublayer list from this row, giving two rows: the back
		// row and Stored.
		DBCache stored = new DBCache();
		stored.setUrl(Constants.NOAH_MSAT_URL);
		stored.setContentBody("[{\"lat1\": 20, \"lng1\": 118, \"lat2\": 6, \"lng2\": 126, \"image_url\": \"http://x.example/a.png\", \"verbose_name\": \"Stored\"}]");
		DBCacheHelper.saveCacheDB(map, stored);
		setOnline(false);
		tapLayer(Constants.LAYER_INDEX_OVERVIEW);
		assertTrue(toasted(R.string.no_internet));
		await(() -> layers.getAdapter().getCount() == 2);
		assertEquals("Stored", layer(1).getName());
	}

	@Test
	public void aFailedDownloadOnlineSaysSo() throws Exception {
		open();
		DBCache stored = new DBCache();
		stored.setUrl(Constants.NOAH_DOPPLER_URL);
		stored.setContentBody("[{\"lat1\": 20, \"lng1\": 118, \"lat2\": 6, \"lng2\": 126, \"image_url\": \"http://x.example/missing.png\", \"verbose_name\": \"Gone\"}]");
		DBCacheHelper.saveCacheDB(map, stored);
		// The cached doppler list is read offline to get a sublayer row. Once back online, the
		// image download for that row fails, which toasts the loading error and adds no overlay.
		setOnline(false);
		tapLayer(Constants.LAYER_INDEX_DOPPLER);
		await(() -> layers.getAdapter().getCount() == 2);
		setOnline(true);
		tapLayer(1);
		await(() -> toasted(R.string.loading_error));
		assertTrue(overlays(GroundOverlay.class).isEmpty());
	}
}
