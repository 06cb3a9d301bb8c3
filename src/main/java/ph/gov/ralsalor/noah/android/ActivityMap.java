/*
 * The map screen: the PAR outline over the default bounds, a layer list whose sublayers are
 * downloaded on demand and drawn as overlays (overview and doppler images, sensor stations,
 * rain-probability placemarks), place search, my location, legend, refresh, clear map and share.
 * Downloads run in a TaskLoader over TaskDownloads, as on the list screen, with the stored
 * DBCache copy used while offline.
 */
package ph.gov.ralsalor.noah.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.github.droidfu.http.CachedHttpResponse;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ph.gov.ralsalor.noah.android.adapters.LayerItemAdapter;
import ph.gov.ralsalor.noah.android.adapters.SlideMenuItemAdapter;
import ph.gov.ralsalor.noah.android.models.Coordinate;
import ph.gov.ralsalor.noah.android.models.DBCache;
import ph.gov.ralsalor.noah.android.models.DopplerItem;
import ph.gov.ralsalor.noah.android.models.GroundGifMovieOverlayData;
import ph.gov.ralsalor.noah.android.models.GroundOverlayData;
import ph.gov.ralsalor.noah.android.models.LayerItem;
import ph.gov.ralsalor.noah.android.models.NoahLayer;
import ph.gov.ralsalor.noah.android.models.OverviewItem;
import ph.gov.ralsalor.noah.android.models.SensorItem;
import ph.gov.ralsalor.noah.android.models.SlideMenuItem;
import ph.gov.ralsalor.noah.android.models.StationItem;
import ph.gov.ralsalor.noah.android.models.TaskDownload;
import ph.gov.ralsalor.noah.android.models.WeatherOutlookItem;
import ph.gov.ralsalor.noah.android.models.kml.Document;
import ph.gov.ralsalor.noah.android.models.kml.Placemark;
import ph.gov.ralsalor.noah.android.overlays.GroundGifMovieOverlay;
import ph.gov.ralsalor.noah.android.overlays.GroundOverlay;
import ph.gov.ralsalor.noah.android.overlays.KmlPlacemarkTapItemOverlay;
import ph.gov.ralsalor.noah.android.overlays.RouteOverlay;
import ph.gov.ralsalor.noah.android.overlays.SimpleItemizedOverlay;
import ph.gov.ralsalor.noah.android.overlays.StationTapItemOverlay;
import ph.gov.ralsalor.noah.android.overlays.UpdatableItemizedOverlay;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;
import ph.gov.ralsalor.noah.android.utils.ImageHelper;
import ph.gov.ralsalor.noah.android.utils.KmlHelper;
import ph.gov.ralsalor.noah.android.utils.KmlPlacemarkIconDownloader;
import ph.gov.ralsalor.noah.android.utils.LocationHelper;
import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.utils.UIHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;
import ph.gov.ralsalor.noah.android.views.GifMovieView;
import ph.gov.ralsalor.noah.android.views.KmlIconBitmapDrawable;

public class ActivityMap extends SlidingActivity {
	/**
	 * Theme style chosen from the stored theme preference; it is static, so it outlives this
	 * instance and also picks which action bar menu onCreateOptionsMenu inflates.
	 */
	private static int preferenceTHEME;
	/**
	 * Set by the settings listener when the theme preference changes and cleared by onResume,
	 * which then restarts the screen so the new theme applies.
	 */
	private static boolean restart = false;
	/**
	 * Refreshed by executeTasks before every loader run and read on the loader thread: while
	 * online, layer lists and KML always come from the network; offline, a stored DBCache copy is
	 * used if it is young enough.
	 */
	private static boolean isOnline = false;

	/**
	 * Holds the PAR outline, the default bounds and the items parsed from each layer download;
	 * sublayer indexes point into its item lists.
	 */
	private final NoahLayer noahLayer = new NoahLayer();
	/**
	 * Top-level layer rows, indexed by the layer index constants; their sublayer lists are filled
	 * by loadLayers or, for the weather outlook, in onCreate.
	 */
	private final ArrayList<LayerItem> mainLayers = new ArrayList<LayerItem>();
	/**
	 * The list behind layerAdapter: either all of mainLayers or a back row followed by one layer's
	 * sublayers, rebuilt by showLayers.
	 */
	private final ArrayList<LayerItem> shownLayers = new ArrayList<LayerItem>();
	/**
	 * Either LAYER_MODE_MAIN or the index of the main layer whose sublayers are listed;
	 * onLayerClick uses it to read clicks.
	 */
	private int layerMode = Constants.LAYER_MODE_MAIN;

	private SharedPreferences preferences;
	private ProgressDialog progressDialog;
	private Context context;
	private ListView lvSlidingMenu;
	private MapView mvNoah;
	private ListView lvMapLayers;
	private LayerItemAdapter layerAdapter;
	private ImageView ivMapLegend;
	private ImageButton ibCustomRefresh;
	private MenuItem menuLegend;
	/**
	 * Id of the overview overlay whose legend is shown; null when no legend applies.
	 */
	private String legendId;
	/**
	 * User toggle from the legend menu item; the legend shows only when this is set and legendId
	 * has a legend resource.
	 */
	private boolean showLegend = true;
	private KmlPlacemarkIconDownloader iconDownloader;
	private OnSharedPreferenceChangeListener settingsListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		preferences = getSharedPreferences("NOAHSettings", MODE_MULTI_PROCESS);
		if (preferences.getString(getString(R.string.preferences_key_theme), "light").equals("light")) {
			preferenceTHEME = R.style.Theme_Sherlock_Light;
		} else {
			preferenceTHEME = R.style.Theme_Sherlock;
		}
		// The theme must be set before super.onCreate so the views inflated after it pick it up.
		setTheme(preferenceTHEME);
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView; the spinner is then hidden
		// until a loader runs.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setSlidingActionBarEnabled(true);
		setContentView(R.layout.activity_map);
		setBehindContentView(R.layout.layout_slide_menu);
		setSupportProgressBarIndeterminateVisibility(false);

		boolean isLight = preferenceTHEME == R.style.Theme_Sherlock_Light;
		View customNav = LayoutInflater.from(this).inflate(
				isLight ? R.layout.custom_view_common_top_light : R.layout.custom_view_common_top_dark, null);
		getSupportActionBar().setCustomView(customNav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setTitle("");
		((TextView) customNav.findViewById(R.id.tvCustomTitle)).setText(getString(R.string.activity_map_title));
		ibCustomRefresh = (ImageButton) customNav.findViewById(R.id.ibCustomRefresh);
		ibCustomRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshMap();
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The action bar's themed context is used for adapters, dialogs and toasts so they match
		// the chosen theme.
		context = getSupportActionBar().getThemedContext();

		final ArrayList<SlideMenuItem> listSlideMenu = UIHelper.getSlideMenuItems(isLight);
		lvSlidingMenu = (ListView) findViewById(R.id.lvSlideMenu);
		lvSlidingMenu.setAdapter(new SlideMenuItemAdapter(context, R.layout.list_item_slide_menu, listSlideMenu));
		lvSlidingMenu.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
				toggle();
				// item 0 is this map screen
				if (listSlideMenu.get(position).getId() != Constants.MENU_MAP) {
					// Navigation is posted 100 ms later, after toggle() has started closing the
					// menu, and skipped entirely for the map entry itself.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							UIHelper.slideMenuItemSelected(ActivityMap.this, listSlideMenu.get(position));
						}
					}, 100);
				}
			}
		});

		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		WebHelper.initializeHttpResponseCache(context);
		iconDownloader = new KmlPlacemarkIconDownloader(this);

		// the map opens over the default bounds with the PAR outline
		mvNoah = (MapView) findViewById(R.id.mvNoah);
		for (long[] bound : Constants.DEFAULT_MAP_BOUNDS) {
			// Bounds are whole degrees scaled to the microdegrees GeoPoint expects, for example 14
			// becomes 14000000.
			noahLayer.getDefaultBounds().add(new GeoPoint((int) (bound[0] * 1E6), (int) (bound[1] * 1E6)));
		}
		GeoPoint north = noahLayer.getDefaultBounds().get(0), south = noahLayer.getDefaultBounds().get(1);
		// The map centre is the midpoint of the first two bounds and the zoom fits their span; for
		// latitudes 21 and 4 the centre is 12500000 and the latitude span 17000000.
		mvNoah.getController().setCenter(new GeoPoint((north.getLatitudeE6() + south.getLatitudeE6()) / 2,
				(north.getLongitudeE6() + south.getLongitudeE6()) / 2));
		mvNoah.getController().zoomToSpan(Math.abs(north.getLatitudeE6() - south.getLatitudeE6()),
				Math.abs(north.getLongitudeE6() - south.getLongitudeE6()));
		for (long[] coordinate : Constants.PAR_MAP_COORDINATES) {
			noahLayer.getParBounds().add(new GeoPoint((int) (coordinate[0] * 1E6), (int) (coordinate[1] * 1E6)));
		}
		// The outline is kept in the par overlay list so the PAR row and clear-map can add or
		// remove it as one group.
		noahLayer.getParOverlays().add(new RouteOverlay(noahLayer.getParBounds(), Color.RED, 3));
		mvNoah.getOverlays().addAll(noahLayer.getParOverlays());

		WeatherOutlookItem probabilityOfRain = new WeatherOutlookItem();
		probabilityOfRain.setIndex(0);
		probabilityOfRain.setId(Constants.LAYER_ID_WEATHER_OUTLOOK_RAIN);
		probabilityOfRain.setVerboseName("Probability of Rain");
		probabilityOfRain.getKmlUrls().add(Constants.NOAH_RAIN_PROBABILITY_URL);
		// A null slot is reserved so TASK_KML can set the parsed document at index 0, matching the
		// URL at index 0.
		probabilityOfRain.getKmlDocuments().add(null);
		noahLayer.getWeatherOutlookItems().add(probabilityOfRain);

		String[] titles = getResources().getStringArray(R.array.map_layers_title);
		String[] ids = { Constants.LAYER_ID_PAR, Constants.LAYER_ID_OVERVIEW, Constants.LAYER_ID_DOPPLER, Constants.LAYER_ID_SENSOR,
				Constants.LAYER_ID_WEATHER_OUTLOOK };
		for (int i = 0; i < ids.length; i++) {
			// Each main layer's index equals its position here, which is what mainLayers.get(layer
			// index) and the urls table in onLayerClick rely on; the two flags are set for the PAR
			// row only and for every other row respectively.
			mainLayers.add(new LayerItem(i, ids[i], titles[i], i == Constants.LAYER_INDEX_PAR, i != Constants.LAYER_INDEX_PAR));
		}
		// The weather outlook's only sublayer is added here, so its row opens a sublayer list
		// without any layer-list download.
		mainLayers.get(Constants.LAYER_INDEX_WEATHER_OUTLOOK).getSublayers()
				.add(new LayerItem(0, probabilityOfRain.getId(), probabilityOfRain.getVerboseName(), false, false));

		lvMapLayers = (ListView) findViewById(R.id.lvMapLayers);
		layerAdapter = new LayerItemAdapter(context, R.layout.list_item_layer, shownLayers);
		lvMapLayers.setAdapter(layerAdapter);
		lvMapLayers.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				onLayerClick(position);
			}
		});
		// The list starts on the main layers.
		showLayers(Constants.LAYER_MODE_MAIN);

		ivMapLegend = (ImageView) findViewById(R.id.ivMapLegend);
		ActivityNoahImageDetails.applyLegendPosition(ivMapLegend,
				preferences.getString(getString(R.string.preferences_key_map_legend_position), "left"));

		// A theme change is only recorded here and acted on in onResume; a legend position change
		// is applied to the legend view at once.
		settingsListener = new OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				LogHelper.d("ActivityMap: onSharedPreferences changed " + key);
				if (key.equals(getString(R.string.preferences_key_theme))) {
					preferenceTHEME = preferences.getString(getString(R.string.preferences_key_theme), "light").equals("light") ? R.style.Theme_Sherlock_Light
						: R.style.Theme_Sherlock_Light_DarkActionBar;
					restart = true;
				} else if (key.equals(getString(R.string.preferences_key_map_legend_position))) {
					ActivityNoahImageDetails.applyLegendPosition(ivMapLegend,
							preferences.getString(getString(R.string.preferences_key_map_legend_position), "left"));
				}
			}
		};
		// Unregistered in onDestroy so the preferences no longer call into a finished screen.
		preferences.registerOnSharedPreferenceChangeListener(settingsListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (restart) {
			restart = false;

			// restart the activity so the new theme is applied
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Intent intent = getIntent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					overridePendingTransition(0, 0);
					ActivityMap.this.finish();
					overridePendingTransition(0, 0);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Failures here are only logged so the icon downloader thread is still stopped below.
			preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
		} catch (Exception ex) {
			LogHelper.e("Error unregistering settingsListener", ex);
		}
		iconDownloader.stopThread();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		if (preferenceTHEME == R.style.Theme_Sherlock_Light) {
			inflater.inflate(R.menu.action_bar_light, menu);
		} else {
			inflater.inflate(R.menu.action_bar_dark, menu);
		}

		// Items are reached by position, so these constants must match the item order in both
		// action bar menu files.
		menu.getItem(Constants.MENU_SEARCH).setVisible(true);
		menu.getItem(Constants.MENU_MY_LOCATION).setVisible(true);
		menu.getItem(Constants.MENU_LAYERS).setVisible(true);
		menu.getItem(Constants.MENU_MAP_CLEAR).setVisible(true);
		menu.getItem(Constants.MENU_SHARE).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		// Kept so displayLegend can show, hide and retitle the legend item later; until this runs
		// menuLegend is null.
		menuLegend = menu.getItem(Constants.MENU_LEGEND);
		displayLegend();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuSearch: {
				final EditText etSearch = new EditText(context);
				new AlertDialog.Builder(context).setTitle(R.string.menu_search_title).setView(etSearch)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (etSearch.getText().toString().trim().length() > 0) {
									// The trimmed query travels in the task's url field and is
									// read back with getUrl in the loader.
									executeTasks(new TaskDownload(Constants.TASK_SEARCH_LOCATION, etSearch.getText().toString().trim()));
								}
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
				break;
			}

			case R.id.menuMyLocation: {
				executeTasks(new TaskDownload(Constants.TASK_CURRENT_LOCATION, null));
				break;
			}

			case R.id.menuLayers: {
				lvMapLayers.setVisibility(lvMapLayers.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break;
			}

			case R.id.menuLegend: {
				showLegend = !showLegend;
				displayLegend();
				break;
			}

			case R.id.menuMapClear: {
				removeLayerOverlays("");
				// Clear-map also drops the PAR outline and unselects every layer and sublayer, so
				// a following refresh reloads nothing.
				mvNoah.getOverlays().removeAll(noahLayer.getParOverlays());
				for (LayerItem layer : mainLayers) {
					layer.setSelected(false);
					for (LayerItem sublayer : layer.getSublayers()) {
						sublayer.setSelected(false);
					}
				}
				layerAdapter.notifyDataSetChanged();
				break;
			}

			case R.id.menuShare: {
				UIHelper.takeScreenshot(this, null, "share_map.png", true, getString(R.string.app_name) + " - "
					+ getString(R.string.activity_map_title));
				break;
			}

			case android.R.id.home: {
				toggle();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * In sublayer mode the first row is a back row with a null id, so rows sit one position after
	 * their sublayer index; clicks therefore go by each row's own index, not its position.
	 */
	private void showLayers(int mode) {
		layerMode = mode;
		shownLayers.clear();
		if (mode == Constants.LAYER_MODE_MAIN) {
			shownLayers.addAll(mainLayers);
		} else {
			shownLayers.add(new LayerItem(null, getString(R.string.map_layers_back)));
			shownLayers.addAll(mainLayers.get(mode).getSublayers());
		}
		layerAdapter.notifyDataSetChanged();
	}

	/**
	 * A click on a main row toggles the outline, opens a loaded sublayer list or downloads that
	 * list; in sublayer mode it goes back or toggles one sublayer's overlays.
	 */
	private void onLayerClick(int position) {
		LayerItem layer = shownLayers.get(position);
		if (layerMode == Constants.LAYER_MODE_MAIN) {
			if (layer.getIndex() == Constants.LAYER_INDEX_PAR) {
				layer.setSelected(!layer.isSelected());
				if (layer.isSelected()) {
					// Inserting at index 0 puts the outline first in the overlay list, so it is
					// drawn beneath the layer overlays.
					mvNoah.getOverlays().addAll(0, noahLayer.getParOverlays());
				} else {
					mvNoah.getOverlays().removeAll(noahLayer.getParOverlays());
				}
				mvNoah.invalidate();
				layerAdapter.notifyDataSetChanged();
			} else if (layer.hasSubLayers()) {
				showLayers(layer.getIndex());
			} else {
				// the layer's LAYER_MODE equals its LAYER_INDEX
				String[] urls = { null, Constants.NOAH_MSAT_URL, Constants.NOAH_DOPPLER_URL, Constants.NOAH_SENSOR_URL };
				// Index 0 is PAR and never gets here, and the weather outlook already has
				// sublayers, so only indexes 1 to 3 read this table; the mode lets loadLayers and
				// onPostExecute know which layer the result belongs to.
				TaskDownload taskDownload = new TaskDownload(Constants.TASK_LAYERS, urls[layer.getIndex()]);
				taskDownload.setMode(layer.getIndex());
				executeTasks(taskDownload);
			}
		} else if (layer.getId() == null) {
			showLayers(Constants.LAYER_MODE_MAIN);
		} else {
			// Selecting starts a cached download that draws the overlay; unselecting removes every
			// overlay whose id starts with the sublayer id.
			layer.setSelected(!layer.isSelected());
			if (layer.isSelected()) {
				executeTasks(layerTask(layer, true));
			} else {
				removeLayerOverlays(layer.getId());
			}
			layerAdapter.notifyDataSetChanged();
		}
	}

	/** The download that draws a sublayer: its item is found by the sublayer's index in its layer. */
	private TaskDownload layerTask(LayerItem sublayer, boolean useCache) {
		TaskDownload taskDownload = new TaskDownload();
		taskDownload.setUseCache(useCache);
		taskDownload.setTag(sublayer.getId());
		if (sublayer.getId().startsWith(Constants.LAYER_ID_OVERVIEW)) {
			taskDownload.setId(Constants.TASK_OVERVIEW_IMG);
			taskDownload.setItem(noahLayer.getOverviewItems().get(sublayer.getIndex()));
		} else if (sublayer.getId().startsWith(Constants.LAYER_ID_DOPPLER)) {
			taskDownload.setId(Constants.TASK_DOPPLER_IMG);
			taskDownload.setItem(noahLayer.getDopplerItems().get(sublayer.getIndex()));
		} else if (sublayer.getId().startsWith(Constants.LAYER_ID_SENSOR)) {
			taskDownload.setId(Constants.TASK_SENSOR);
			taskDownload.setItem(noahLayer.getSensorItems().get(sublayer.getIndex()));
		} else {
			taskDownload.setId(Constants.TASK_KML);
			taskDownload.setItem(noahLayer.getWeatherOutlookItems().get(sublayer.getIndex()));
		}
		return taskDownload;
	}

	/** Reloads every shown layer without the cache. */
	private void refreshMap() {
		// Only selected sublayers are reloaded; PAR and the layer lists are not, and nothing runs
		// when none is selected.
		List<TaskDownload> taskDownloads = new ArrayList<TaskDownload>();
		for (LayerItem layer : mainLayers) {
			for (LayerItem sublayer : layer.getSublayers()) {
				if (sublayer.isSelected()) {
					taskDownloads.add(layerTask(sublayer, false));
				}
			}
		}
		if (taskDownloads.size() > 0) {
			executeTasks(taskDownloads.toArray(new TaskDownload[taskDownloads.size()]));
		}
	}

	private void executeTasks(TaskDownload... taskDownloads) {
		// Offline, every task is switched to the cache and a toast is shown, but the loader still
		// runs so stored data can be drawn.
		isOnline = WebHelper.isOnline(context);
		if (!isOnline) {
			for (TaskDownload taskDownload : taskDownloads) {
				taskDownload.setUseCache(true);
			}
			Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
		}
		new TaskLoader().execute(taskDownloads);
	}

	/** Removes the overlays, and the animated views, whose ids start with the given id. */
	private void removeLayerOverlays(String id) {
		// The loop walks backwards so removing by index does not shift the overlays still to be
		// checked.
		List<Overlay> overlays = mvNoah.getOverlays();
		for (int i = overlays.size() - 1; i >= 0; i--) {
			Overlay overlay = overlays.get(i);
			String overlayId = null;
			// Only these three overlay types carry an id; any other overlay is left in place.
			if (overlay instanceof GroundOverlay) {
				overlayId = ((GroundOverlay) overlay).getId();
			} else if (overlay instanceof GroundGifMovieOverlay) {
				overlayId = ((GroundGifMovieOverlay) overlay).getCustomId();
			} else if (overlay instanceof SimpleItemizedOverlay) {
				overlayId = ((SimpleItemizedOverlay) overlay).getId();
			}
			if (overlayId != null && overlayId.startsWith(id)) {
				// An open balloon is hidden before its overlay goes so it is not left on the map.
				if (overlay instanceof SimpleItemizedOverlay) {
					((SimpleItemizedOverlay) overlay).hideBalloon();
				}
				overlays.remove(i);
			}
		}
		// Animated overviews also add a GifMovieView child to the map, so those views are removed
		// by the same id prefix.
		for (int i = mvNoah.getChildCount() - 1; i >= 0; i--) {
			if (mvNoah.getChildAt(i) instanceof GifMovieView && ((GifMovieView) mvNoah.getChildAt(i)).getCustomId().startsWith(id)) {
				mvNoah.removeViewAt(i);
			}
		}
		// When the removed layer owned the legend, the legend is cleared and hidden.
		if (legendId != null && legendId.startsWith(id)) {
			legendId = null;
			displayLegend();
		}
		mvNoah.invalidate();
	}

	private void displayLegend() {
		// A result of 0 means the id has no legend; then the image, the view and the menu item are
		// all hidden.
		int legend = ActivityNoahImageDetails.getLegendResource(legendId);
		if (legend != 0) {
			ivMapLegend.setImageResource(legend);
		}
		ivMapLegend.setVisibility(legend != 0 && showLegend ? View.VISIBLE : View.GONE);
		// This can run before the menu exists, hence the null check.
		if (menuLegend != null) {
			menuLegend.setVisible(legend != 0);
			menuLegend.setTitle(showLegend ? R.string.menu_legend_hide_title : R.string.menu_legend_show_title);
		}
	}

	private void addGroundOverlay(String id, byte[] imageData, boolean animated, double lat1, double lng1, double lat2, double lng2) {
		Coordinate northWest = new Coordinate(lat1, lng1);
		Coordinate southEast = new Coordinate(lat2, lng2);
		// An animated image is a child view anchored at the north-west corner plus a ground
		// overlay holding that view and both corners; both get the same id so removeLayerOverlays
		// removes them together.
		if (animated) {
			GifMovieView movie = new GifMovieView(this, imageData, 0, imageData.length);
			movie.setCustomId(id);
			movie.setTransparency(Constants.SETTINGS_DEFAULT_MAP_TRANSPARENCY);
			mvNoah.addView(movie, new MapView.LayoutParams(0, 0, northWest.getGeoPoint(), Gravity.TOP | Gravity.LEFT));
			GroundGifMovieOverlay overlay = new GroundGifMovieOverlay(new GroundGifMovieOverlayData(movie, northWest, southEast));
			overlay.setCustomId(id);
			mvNoah.getOverlays().add(overlay);
		} else {
			// A still image is decoded once into a bitmap stretched between the two corners.
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			GroundOverlay overlay = new GroundOverlay(new GroundOverlayData(bitmap, northWest, southEast),
					Constants.SETTINGS_DEFAULT_MAP_TRANSPARENCY);
			overlay.setId(id);
			mvNoah.getOverlays().add(overlay);
		}
	}

	/** A GIF overview is animated while the overlay-animation setting is on. */
	private boolean isAnimated(String url) {
		// The setting defaults to true, so for example an image ending in ".GIF" is animated until
		// the user turns animation off.
		return url.toLowerCase().endsWith(".gif") && preferences.getBoolean(getString(R.string.preferences_key_map_overlay_animate), true);
	}

	private Drawable getRedDot() {
		return getResources().getDrawable(R.drawable.red_dot);
	}

	/**
	 * Runs a batch of tasks one after another off the UI thread and applies all results at once; a
	 * failing task is marked with an error code and the others still run.
	 */
	private class TaskLoader extends AsyncTask<TaskDownload, Void, List<TaskDownload>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The refresh button is hidden while loading so no second batch is started from it;
			// onPostExecute shows it again.
			ibCustomRefresh.setVisibility(View.GONE);
			setSupportProgressBarIndeterminateVisibility(true);
			progressDialog = ProgressDialog.show(context, null, getString(R.string.loading));
		}

		@Override
		protected List<TaskDownload> doInBackground(TaskDownload... taskDownloads) {
			List<TaskDownload> downloads = new ArrayList<TaskDownload>();

			for (TaskDownload taskDownload : taskDownloads) {
				try {
					switch (taskDownload.getId()) {
						case Constants.TASK_LAYERS: {
							// The parsed sublayer list replaces the task's item; onPostExecute
							// reads it back from there.
							taskDownload.setItem(loadLayers(taskDownload));
							break;
						}

						case Constants.TASK_OVERVIEW_IMG: {
							OverviewItem overview = (OverviewItem) taskDownload.getItem();
							String url = overview.getImageUrl();
							// When animation is off and a still version exists, the still URL is
							// fetched; the chosen URL is stored so onPostExecute applies the same
							// animated test.
							if (!isAnimated(url) && overview.getUnAnimatedImageUrl() != null) {
								url = overview.getUnAnimatedImageUrl();
							}
							taskDownload.setUrl(url);
							taskDownload.setMeta(WebHelper.downloadImageBytes(url, taskDownload.useCache(), true));
							break;
						}

						case Constants.TASK_DOPPLER_IMG: {
							DopplerItem doppler = (DopplerItem) taskDownload.getItem();
							taskDownload.setUrl(doppler.getImageUrl());
							taskDownload.setMeta(WebHelper.downloadImageBytes(doppler.getImageUrl(), taskDownload.useCache(), true));
							break;
						}

						case Constants.TASK_SENSOR: {
							// Station icons always use the cache; if the icon cannot be downloaded
							// or decoded, the red dot is used instead.
							byte[] icon = WebHelper.downloadImageBytes(((SensorItem) taskDownload.getItem()).getIconUrl(), true, true);
							Bitmap bitmap = icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length);
							taskDownload.setMeta(bitmap == null ? getRedDot() : new BitmapDrawable(getResources(), bitmap));
							break;
						}

						case Constants.TASK_KML: {
							WeatherOutlookItem weatherOutlook = (WeatherOutlookItem) taskDownload.getItem();
							String url = weatherOutlook.getKmlUrls().get(0);
							Document kmlDocument;
							DBCache cache = DBCacheHelper.getDBCacheByUrl(context, url);
							// Same source rule as loadLayers, with the KML age limit.
							if (cache == null || (DBCacheHelper.getCurrentTimeDiff(cache) >= Constants.CACHE_KML_LAYERS) || isOnline) {
								kmlDocument = KmlHelper.getDocument(url, 0, taskDownload.useCache());
							} else {
								kmlDocument = KmlHelper.getDocument(new ByteArrayInputStream(cache.getContentBody().getBytes()), 0);
							}
							if (kmlDocument != null) {
								for (int i = 0; i < kmlDocument.getPlacemarks().size(); i++) {
									// Placemark ids become the layer id plus "_" and the position,
									// so the layer id is a prefix of every placemark id.
									kmlDocument.getPlacemarks().get(i).setId(weatherOutlook.getId() + "_" + i);
								}
								weatherOutlook.getKmlDocuments().set(0, kmlDocument);
							}
							taskDownload.setMeta(kmlDocument);
							break;
						}

						case Constants.TASK_SEARCH_LOCATION: {
							taskDownload.setMeta(LocationHelper.searchLocation(taskDownload.getUrl(), context));
							break;
						}

						case Constants.TASK_CURRENT_LOCATION: {
							taskDownload.setMeta(LocationHelper.autoDetectLocation(context));
							break;
						}
					}
				} catch (Exception ex) {
					LogHelper.e("Error in loading map task " + taskDownload.getId(), ex);
					taskDownload.setResultCode(TaskDownload.RESULT_ERROR);
				}
				// Overview, doppler, sensor and KML tasks fail without a result, which relies on
				// their task ids being below TASK_SEARCH_LOCATION; search and location results may
				// be null because onPostExecute reports those with a toast.
				if (taskDownload.getMeta() == null && taskDownload.getId() != Constants.TASK_LAYERS
						&& taskDownload.getId() < Constants.TASK_SEARCH_LOCATION) {
					taskDownload.setResultCode(TaskDownload.RESULT_ERROR);
				}
				downloads.add(taskDownload);
			}
			return downloads;
		}

		/** Downloads a layer's JSON into noahLayer and returns its sublayers, null when it fails. */
		private List<LayerItem> loadLayers(TaskDownload taskDownload) throws Exception {
			// The response body is a JSON array of objects; any missing key or failed number parse
			// throws and fails the whole task in doInBackground.
			String url = taskDownload.getUrl();
			String responseBody = null;
			DBCache cache = DBCacheHelper.getDBCacheByUrl(context, url);
			// While online, or when there is no stored copy or it is at least CACHE_MAP_LAYERS
			// old, the list is requested over HTTP; otherwise the stored body is used.
			if (cache == null || (DBCacheHelper.getCurrentTimeDiff(cache) >= Constants.CACHE_MAP_LAYERS) || isOnline) {
				CachedHttpResponse.ResponseData responseData = WebHelper.requestWebData(url, taskDownload.useCache());
				if (responseData.getStatusCode() == HttpURLConnection.HTTP_OK) {
					// Any status other than 200 leaves the body null, which fails the task below.
					responseBody = new String(responseData.getResponseBody());
				}
			} else {
				responseBody = cache.getContentBody();
			}
			if (responseBody == null) {
				taskDownload.setResultCode(TaskDownload.RESULT_ERROR);
				return null;
			}

			JSONArray array = (JSONArray) new JSONParser().parse(responseBody);
			List<LayerItem> sublayers = new ArrayList<LayerItem>();
			for (int i = 0; i < array.size(); i++) {
				JSONObject element = (JSONObject) array.get(i);
				String name = element.get("verbose_name").toString();
				String id;
				if (taskDownload.getMode() == Constants.LAYER_MODE_SENSOR) {
					SensorItem sensor = new SensorItem();
					sensor.setColor(element.get("color").toString());
					sensor.setType(element.get("type").toString());
					sensor.setIconUrl(element.get("icon").toString());
					// A sensor id is the sensor prefix plus the lowercased type with spaces as
					// underscores, for example type "Rain Gauge" gives "_rain_gauge"; station ids
					// add "_" and the station id after it.
					sensor.setId(Constants.LAYER_ID_SENSOR + "_" + sensor.getType().trim().toLowerCase().replace(" ", "_"));
					JSONArray stations = (JSONArray) element.get("stations");
					for (int j = 0; j < stations.size(); j++) {
						JSONObject subElement = (JSONObject) stations.get(j);
						StationItem station = new StationItem();
						station.setLat(Double.parseDouble(subElement.get("lat").toString()));
						station.setLng(Double.parseDouble(subElement.get("lng").toString()));
						station.setDataUrl(subElement.get("url").toString());
						station.setVerboseName(subElement.get("verbose_name").toString());
						station.setStationId(subElement.get("station_id").toString());
						station.setIndex(j);
						station.setId(sensor.getId() + "_" + station.getStationId());
						sensor.getStationItems().add(station);
					}
					sensor.setVerboseName(name);
					sensor.setIndex(i);
					id = sensor.getId();
					// The item list is emptied only when the first element arrives, so an empty
					// array leaves the old items in place.
					if (i == 0) {
						noahLayer.getSensorItems().clear();
					}
					noahLayer.getSensorItems().add(sensor);
				} else {
					double lat1 = Double.parseDouble(element.get("lat1").toString()), lng1 = Double.parseDouble(element.get("lng1").toString());
					double lat2 = Double.parseDouble(element.get("lat2").toString()), lng2 = Double.parseDouble(element.get("lng2").toString());
					// Overview and doppler ids are built the same way from the verbose name, for
					// example "Rain Map" gives the layer prefix plus "_rain_map".
					id = (taskDownload.getMode() == Constants.LAYER_MODE_OVERVIEW ? Constants.LAYER_ID_OVERVIEW : Constants.LAYER_ID_DOPPLER)
							+ "_" + name.trim().toLowerCase().replace(" ", "_");
					if (taskDownload.getMode() == Constants.LAYER_MODE_OVERVIEW) {
						OverviewItem overview = new OverviewItem();
						overview.setLat1(lat1);
						overview.setLng1(lng1);
						overview.setLat2(lat2);
						overview.setLng2(lng2);
						overview.setImageUrl(element.get("image_url").toString());
						overview.setVerboseName(name);
						overview.setIndex(i);
						overview.setId(id);
						if (i == 0) {
							noahLayer.getOverviewItems().clear();
						}
						noahLayer.getOverviewItems().add(overview);
					} else {
						DopplerItem doppler = new DopplerItem();
						doppler.setLat1(lat1);
						doppler.setLng1(lng1);
						doppler.setLat2(lat2);
						doppler.setLng2(lng2);
						doppler.setImageUrl(element.get("image_url").toString());
						doppler.setVerboseName(name);
						doppler.setIndex(i);
						doppler.setId(id);
						if (i == 0) {
							noahLayer.getDopplerItems().clear();
						}
						noahLayer.getDopplerItems().add(doppler);
					}
				}
				// Row i gets the same index as item i, which layerTask uses to find the item
				// again.
				sublayers.add(new LayerItem(i, id, name, false, false));
			}
			return sublayers;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(List<TaskDownload> taskDownloads) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			ibCustomRefresh.setVisibility(View.VISIBLE);
			setSupportProgressBarIndeterminateVisibility(false);

			boolean hasError = false;
			for (TaskDownload taskDownload : taskDownloads) {
				// Failed tasks are skipped here and only reported through the single error toast
				// at the end.
				if (taskDownload.getResultCode() != TaskDownload.RESULT_SUCCESS) {
					hasError = true;
					continue;
				}
				try {
					switch (taskDownload.getId()) {
						case Constants.TASK_LAYERS: {
							LayerItem layer = mainLayers.get(taskDownload.getMode());
							layer.setSubLayers((List<LayerItem>) taskDownload.getItem());
							// The list switches to the freshly loaded sublayers even if the user
							// moved elsewhere during the download.
							showLayers(taskDownload.getMode());
							break;
						}

						case Constants.TASK_OVERVIEW_IMG: {
							OverviewItem overview = (OverviewItem) taskDownload.getItem();
							// In single-overview mode only the new overview stays selected and
							// every overview overlay is removed before it is drawn; otherwise only
							// an older copy of the same overview is replaced.
							if (Constants.SETTINGS_DEFAULT_MAP_OVERLAY_SINGLE_OVERVIEW) {
								for (LayerItem sublayer : mainLayers.get(Constants.LAYER_INDEX_OVERVIEW).getSublayers()) {
									sublayer.setSelected(sublayer.getId().equals(overview.getId()));
								}
								removeLayerOverlays(Constants.LAYER_ID_OVERVIEW);
							} else {
								removeLayerOverlays(overview.getId());
							}
							addGroundOverlay(overview.getId(), (byte[]) taskDownload.getMeta(), isAnimated(taskDownload.getUrl()), overview.getLat1(),
									overview.getLng1(), overview.getLat2(), overview.getLng2());
							// The legend follows the last overview drawn.
							legendId = overview.getId();
							displayLegend();
							break;
						}

						case Constants.TASK_DOPPLER_IMG: {
							DopplerItem doppler = (DopplerItem) taskDownload.getItem();
							removeLayerOverlays(doppler.getId());
							addGroundOverlay(doppler.getId(), (byte[]) taskDownload.getMeta(), false, doppler.getLat1(),
									doppler.getLng1(), doppler.getLat2(), doppler.getLng2());
							break;
						}

						case Constants.TASK_SENSOR: {
							SensorItem sensor = (SensorItem) taskDownload.getItem();
							removeLayerOverlays(sensor.getId());
							// One overlay with the sensor's icon holds all its stations; the
							// sensor name loses one trailing "s" as the station label, for example
							// "Rain Gauges" becomes "Rain Gauge".
							SimpleItemizedOverlay overlay = new SimpleItemizedOverlay((Drawable) taskDownload.getMeta(), mvNoah, sensor.getId());
							for (StationItem station : sensor.getStationItems()) {
								overlay.addOverlay(new StationTapItemOverlay(station.getGeoPoint(), station.getVerboseName(),
										sensor.getVerboseName().replaceFirst("s$", ""), station, ActivityMap.this));
							}
							mvNoah.getOverlays().add(overlay);
							break;
						}

						case Constants.TASK_KML: {
							Document kmlDocument = (Document) taskDownload.getMeta();
							// Placemarks from an earlier load of this layer are removed first,
							// through the prefix shared by all their ids.
							removeLayerOverlays(taskDownload.getTag());
							for (Placemark placemark : kmlDocument.getPlacemarks()) {
								// Placemarks without a point are skipped.
								if (placemark.getGeoPoint() == null) {
									continue;
								}
								// The balloon text is the description with HTML stripped, cut to
								// the balloon limit.
								String snippet = WebHelper.stripHtml(placemark.getDescription() == null ? "" : placemark.getDescription()).trim();
								if (snippet.length() > Constants.MAP_BALLON_CONTENT_MAX_CHAR_LIMIT) {
									snippet = snippet.substring(0, Constants.MAP_BALLON_CONTENT_MAX_CHAR_LIMIT);
								}
								KmlPlacemarkTapItemOverlay item = new KmlPlacemarkTapItemOverlay(placemark.getGeoPoint(), placemark.getName(),
										snippet, placemark, ActivityMap.this);
								item.setDisclosure(true);
								// Each placemark gets its own overlay drawn with the red dot; the
								// icon downloader later swaps in the placemark's icon on that
								// overlay.
								UpdatableItemizedOverlay overlay = new UpdatableItemizedOverlay(getRedDot(), mvNoah, placemark.getId());
								overlay.setShowDisclosureExt(true);
								overlay.addOverlay(item);
								mvNoah.getOverlays().add(overlay);
								iconDownloader.displayImage(placemark.getIcon(), new KmlIconBitmapDrawable(ActivityMap.this,
										ImageHelper.drawableToBitmap(getRedDot()), placemark.getIcon()), overlay);
							}
							break;
						}

						case Constants.TASK_SEARCH_LOCATION: {
							final List<Address> addresses = (List<Address>) taskDownload.getMeta();
							// No match shows a toast, one match centres the map, and several open
							// a picker listing the first address line or, when it is missing, the
							// feature name.
							if (addresses == null || addresses.size() == 0) {
								Toast.makeText(context, getString(R.string.map_search_none), Toast.LENGTH_SHORT).show();
							} else if (addresses.size() == 1) {
								// Search results are shown without a marker.
								showLocation(addresses.get(0), null);
							} else {
								String[] names = new String[addresses.size()];
								for (int i = 0; i < names.length; i++) {
									names[i] = addresses.get(i).getAddressLine(0) != null ? addresses.get(i).getAddressLine(0)
											: addresses.get(i).getFeatureName();
								}
								new AlertDialog.Builder(context).setTitle(R.string.menu_search_title)
										.setItems(names, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												showLocation(addresses.get(which), null);
											}
										}).show();
							}
							break;
						}

						case Constants.TASK_CURRENT_LOCATION: {
							Address address = (Address) taskDownload.getMeta();
							if (address == null) {
								Toast.makeText(context, getString(R.string.map_location_unknown), Toast.LENGTH_SHORT).show();
							} else {
								showLocation(address, Constants.LAYER_ID_CURRENT_LOCATION);
							}
							break;
						}
					}
				} catch (Exception ex) {
					hasError = true;
					LogHelper.e("Error in processing results.", ex);
				}
			}
			mvNoah.invalidate();
			layerAdapter.notifyDataSetChanged();

			// Offline errors are not reported again because executeTasks already showed the
			// no-internet toast.
			if (hasError && WebHelper.isOnline(context)) {
				Toast.makeText(context, getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(taskDownloads);
		}
	}

	/** Centres the map on an address, marked with an overlay of the given id when there is one. */
	private void showLocation(Address address, String markerId) {
		// The map pans smoothly to the address; with a marker id, the previous marker of that id
		// is removed so only one stays.
		GeoPoint point = Coordinate.toGeoPoint(address.getLatitude(), address.getLongitude());
		mvNoah.getController().animateTo(point);
		if (markerId != null) {
			removeLayerOverlays(markerId);
			SimpleItemizedOverlay overlay = new SimpleItemizedOverlay(getResources().getDrawable(R.drawable.ic_location_map_inverse), mvNoah,
					markerId);
			// The marker's title is the first address line and its snippet the locality.
			overlay.addOverlay(new OverlayItem(point, address.getAddressLine(0), address.getLocality()));
			mvNoah.getOverlays().add(overlay);
		}
		mvNoah.invalidate();
	}
}
