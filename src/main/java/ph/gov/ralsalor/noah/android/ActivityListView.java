/*
 * Shows an expandable list of data groups, such as overview images, doppler images, four kinds of
 * sensor stations and rain-probability placemarks, beside a sliding side menu. Group headers come
 * from two string arrays, and a group's children are loaded the first time it is clicked. A
 * background TaskLoader fetches JSON or KML, or reads the database cache when offline and the copy
 * is still fresh, and fills the static NOAH_LIST model. It returns a map from group index to new
 * children, which onPostExecute puts into the groups on the UI thread. Clicking a child opens a
 * detail activity for the model item at the same position. Static fields keep the groups and model
 * across activity re-creation, and a theme change sets a flag that restarts the activity in
 * onResume.
 */
package ph.gov.ralsalor.noah.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.github.droidfu.http.CachedHttpResponse;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ph.gov.ralsalor.noah.android.adapters.ExpandListAdapter;
import ph.gov.ralsalor.noah.android.adapters.SlideMenuItemAdapter;
import ph.gov.ralsalor.noah.android.models.DBCache;
import ph.gov.ralsalor.noah.android.models.DopplerItem;
import ph.gov.ralsalor.noah.android.models.ExpandListChild;
import ph.gov.ralsalor.noah.android.models.ExpandListGroup;
import ph.gov.ralsalor.noah.android.models.NoahList;
import ph.gov.ralsalor.noah.android.models.OverviewItem;
import ph.gov.ralsalor.noah.android.models.SensorItem;
import ph.gov.ralsalor.noah.android.models.SlideMenuItem;
import ph.gov.ralsalor.noah.android.models.StationItem;
import ph.gov.ralsalor.noah.android.models.TaskDownload;
import ph.gov.ralsalor.noah.android.models.WeatherOutlookItem;
import ph.gov.ralsalor.noah.android.models.kml.Document;
import ph.gov.ralsalor.noah.android.models.kml.Placemark;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;
import ph.gov.ralsalor.noah.android.utils.KmlHelper;
import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.utils.UIHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;

public class ActivityListView extends SlidingActivity {
	/**
	 * Resource id of the Sherlock theme in use; onCreateOptionsMenu also reads it to pick the
	 * light or dark menu.
	 */
	private static int preferenceTHEME;
	/**
	 * Set by the preference listener when the theme key changes, and cleared by onResume once it
	 * has scheduled the restart.
	 */
	private static boolean restart = false;
	/**
	 * Static, so the groups and any children already loaded survive when the activity is finished
	 * and started again; initList only fills it while it is empty.
	 */
	private static ArrayList<ExpandListGroup> noahListItems = new ArrayList<>();
	/**
	 * Model shared by doInBackground, which replaces its lists, and onChildClick, which reads them
	 * by child position.
	 */
	private static final NoahList NOAH_LIST = new NoahList();
	/**
	 * Written by refreshList and refreshListView before a TaskLoader starts; doInBackground reads
	 * it to decide between the network and the database cache.
	 */
	private static boolean isOnline = false;

	private SharedPreferences preferences;
	private ProgressDialog progressDialog;
	private Context context;
	private ListView lvSlidingMenu;
	private ExpandableListView lvNoahList;
	private ExpandListAdapter noahListAdapter;
	private ImageButton ibCustomRefresh;
	private OnSharedPreferenceChangeListener settingsListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be known before super.onCreate, so the preference is read first; any
		// value other than "light" selects the dark theme.
		preferences = getSharedPreferences("NOAHSettings", MODE_MULTI_PROCESS);
		if (preferences.getString(getString(R.string.preferences_key_theme), "light").equals("light")) {
			preferenceTHEME = R.style.Theme_Sherlock_Light;
		} else {
			preferenceTHEME = R.style.Theme_Sherlock;
		}
		setTheme(preferenceTHEME);
		super.onCreate(savedInstanceState);
		// the long overload is the ActionBarSherlock one
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		// The action bar slides together with the content when the side menu opens.
		setSlidingActionBarEnabled(true);
		setContentView(R.layout.activity_listview);
		setBehindContentView(R.layout.layout_slide_menu);
		// The progress spinner stays hidden until a TaskLoader starts.
		setSupportProgressBarIndeterminateVisibility(false);

		boolean isLight = preferenceTHEME == R.style.Theme_Sherlock_Light;

		View customNav = LayoutInflater.from(this).inflate(
				isLight ? R.layout.custom_view_common_top_light : R.layout.custom_view_common_top_dark, null);
		getSupportActionBar().setCustomView(customNav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setTitle("");

		((TextView) customNav.findViewById(R.id.tvCustomTitle)).setText(getString(R.string.activity_list_title));

		ibCustomRefresh = (ImageButton) customNav.findViewById(R.id.ibCustomRefresh);
		ibCustomRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshListView();
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The themed context is used for adapters, dialogs, toasts and the detail intents, so they
		// match the action bar theme.
		context = getSupportActionBar().getThemedContext();

		final ArrayList<SlideMenuItem> listSlideMenu = UIHelper.getSlideMenuItems(isLight);
		SlideMenuItemAdapter adapterSlideMenu = new SlideMenuItemAdapter(context, R.layout.list_item_slide_menu, listSlideMenu);
		lvSlidingMenu = (ListView) findViewById(R.id.lvSlideMenu);
		lvSlidingMenu.setAdapter(adapterSlideMenu);

		lvSlidingMenu.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
				// Closes the side menu first; the selected item is handled 100 ms later, after the
				// menu has begun to close.
				toggle();

				// The entry for this list screen only closes the menu, because that screen is
				// already showing.
				if (listSlideMenu.get(position).getId() != Constants.MENU_LIST) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							UIHelper.slideMenuItemSelected(ActivityListView.this, listSlideMenu.get(position));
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

		lvNoahList = (ExpandableListView) findViewById(R.id.lvNoahList);
		noahListAdapter = new ExpandListAdapter(getSupportActionBar().getThemedContext(), noahListItems);
		lvNoahList.setAdapter(noahListAdapter);

		// A group with no children loads its data on first click; otherwise the adapter is only
		// refreshed. For example, the first click on "doppler" starts a TaskLoader for the doppler
		// URL with caching on, and later clicks do not fetch again.
		lvNoahList.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				ExpandListGroup selectedGroup = noahListItems.get(groupPosition);
				if (selectedGroup.getId().equals("overview")) {
					if (selectedGroup.getItems().size() == 0) {
						refreshList(Constants.TASK_LAYERS, Constants.LIST_MODE_OVERVIEW, "http://noah.ralsalor.gov.ph/mtsat/", true);
					} else {
						displayListData();
					}
				} else if (selectedGroup.getId().equals("doppler")) {
					if (selectedGroup.getItems().size() == 0) {
						refreshList(Constants.TASK_LAYERS, Constants.LIST_MODE_DOPPLER, "http://noah.ralsalor.gov.ph/doppler/", true);
					} else {
						displayListData();
					}
				} else if (selectedGroup.getId().equals("sensor_aws")) {
					if (selectedGroup.getItems().size() == 0) {
						refreshList(Constants.TASK_LAYERS, Constants.LIST_MODE_WEATHER_STATION, "http://sensors.example/sensors/", true);
					} else {
						displayListData();
					}
				} else if (selectedGroup.getId().equals("sensor_asg")) {
					if (selectedGroup.getItems().size() == 0) {
						refreshList(Constants.TASK_LAYERS, Constants.LIST_MODE_STREAM_GAUGE, "http://sensors.example/sensors/", true);
					} else {
						displayListData();
					}
				} else if (selectedGroup.getId().equals("sensor_arg")) {
					if (selectedGroup.getItems().size() == 0) {
						refreshList(Constants.TASK_LAYERS, Constants.LIST_MODE_RAIN_GAUGE, "http://sensors.example/sensors/", true);
					} else {
						displayListData();
					}
				} else if (selectedGroup.getId().equals("sensor_td")) {
					if (selectedGroup.getItems().size() == 0) {
						refreshList(Constants.TASK_LAYERS, Constants.LIST_MODE_TIDE_LEVEL, "http://sensors.example/sensors/", true);
					} else {
						displayListData();
					}
				} else if (selectedGroup.getId().equals("weather_outlook_probability_of_rain")) {
					if (selectedGroup.getItems().size() == 0) {
						// The rain-probability task passes no URL, because doInBackground takes it
						// from the first weather outlook item in NOAH_LIST.
						refreshList(Constants.TASK_KML, Constants.LIST_MODE_RAIN_PROBABILITY, null, false);
					} else {
						displayListData();
					}
				}
				// Returning false lets the list expand or collapse the group as usual.
				return false;
			}
		});

		lvNoahList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The model item is found by childPosition, so each group's children must be in
				// the same order as its model list; doInBackground builds them in matching order.
				ExpandListChild selectedChild = noahListItems.get(groupPosition).getItems().get(childPosition);

				if (selectedChild.getId().startsWith("overview")) {
					OverviewItem overview = null;
					try {
						// An index missing from the model is caught and logged, and nothing is
						// opened.
						overview = NOAH_LIST.getOverviewItems().get(childPosition);
					} catch (Exception ex) {
						LogHelper.e("Error in getting overview item.", ex);
					}

					if (overview != null) {
						Intent intent = new Intent(context, ActivityNoahImageDetails.class);
						intent.putExtra("intent_noah_image_id", overview.getId());
						intent.putExtra("intent_noah_image_name", overview.getVerboseName());
						intent.putExtra("intent_noah_image_subtitle",
								noahListItems.get(groupPosition).getName().replaceFirst("s$", ""));
						intent.putExtra("intent_noah_image_url", overview.getImageUrl());
						context.startActivity(intent);
					}
				}

				if (selectedChild.getId().startsWith("doppler")) {
					DopplerItem doppler = null;

					try {
						doppler = NOAH_LIST.getDopplerItems().get(childPosition);
					} catch (Exception ex) {
						LogHelper.e("Error in getting doppler item.", ex);
					}

					if (doppler != null) {
						Intent intent = new Intent(context, ActivityNoahImageDetails.class);
						intent.putExtra("intent_noah_image_id", doppler.getId());
						intent.putExtra("intent_noah_image_name", doppler.getVerboseName());
						intent.putExtra("intent_noah_image_subtitle",
								noahListItems.get(groupPosition).getName().replaceFirst("s$", ""));
						intent.putExtra("intent_noah_image_url", doppler.getImageUrl());
						context.startActivity(intent);
					}
				} else if (selectedChild.getId().startsWith("sensor")) {
					// The prefix picks a position in NOAH_LIST's sensor list, in the fixed order
					// aws, asg, arg, td; any other sensor prefix opens nothing.
					int sensorIndex = -1;
					if (selectedChild.getId().startsWith("sensor_aws")) {
						sensorIndex = 0;
					} else if (selectedChild.getId().startsWith("sensor_asg")) {
						sensorIndex = 1;
					} else if (selectedChild.getId().startsWith("sensor_arg")) {
						sensorIndex = 2;
					} else if (selectedChild.getId().startsWith("sensor_td")) {
						sensorIndex = 3;
					}

					if (sensorIndex > -1) {
						StationItem station = null;
						try {
							// This works because doInBackground sorts both the station items and
							// the children by name, case-insensitively, so child position equals
							// station position.
							station = NOAH_LIST.getSensorItems().get(sensorIndex).getStationItems().get(childPosition);
						} catch (Exception ex) {
							LogHelper.e("Error in getting station item.", ex);
						}

						if (station != null) {
							Intent intent = new Intent(context, ActivityStationItemDetails.class);
							intent.putExtra("intent_sensor_item_id", station.getId());
							intent.putExtra("intent_sensor_item_stationid", station.getStationId());
							intent.putExtra("intent_sensor_item_name", station.getVerboseName());
							intent.putExtra("intent_sensor_item_url", station.getDataUrl());
							intent.putExtra("intent_sensor_item_snippet",
									NOAH_LIST.getSensorItems().get(sensorIndex).getVerboseName().replaceFirst("s$", ""));
							context.startActivity(intent);
						}
					}
				} else if (selectedChild.getId().startsWith("weather_outlook_probability_of_rain")) {
					Placemark placemark = null;
					try {
						// Placemarks come from the first KML document of the first weather outlook
						// item, which is where doInBackground stores the downloaded
						// rain-probability document.
						placemark = NOAH_LIST.getWeatherOutlookItems().get(0).getKmlDocuments().get(0).getPlacemarks().get(childPosition);
					} catch (Exception ex) {
						LogHelper.e("Error in getting placemark item.", ex);
					}

					if (placemark != null) {
						Intent intent = new Intent(context, ActivityKmlPlacemarkDetails.class);
						intent.putExtra("intent_kml_placemark_id", placemark.getId());
						intent.putExtra("intent_kml_placemark_name", placemark.getName());
						intent.putExtra("intent_kml_placemark_description", placemark.getDescription());
						context.startActivity(intent);
					}
				}
				return false;
			}
		});

		// Shows the group headers right away; children appear only after a group has been loaded.
		displayListData();

		settingsListener = new OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				LogHelper.d("ActivityListView: onSharedPreferences changed " + key);
				// Only the theme key matters here; the new theme takes effect after the restart in
				// onResume, where onCreate reads the preference again.
				if (key.equals(getString(R.string.preferences_key_theme))) {
					preferenceTHEME = preferences.getString(getString(R.string.preferences_key_theme), "light").equals("light") ? R.style.Theme_Sherlock_Light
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

		if (restart) {
			restart = false;

			// restart the activity so the new theme is applied
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Intent intent = getIntent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					overridePendingTransition(0, 0);
					ActivityListView.this.finish();
					overridePendingTransition(0, 0);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Pairs with the registration at the end of onCreate; a failure is only logged so that
			// super.onDestroy still runs.
			preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
		} catch (Exception ex) {
			LogHelper.e("Error unregistering settingsListener", ex);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isLight = preferenceTHEME == R.style.Theme_Sherlock_Light;

		MenuInflater inflater = getSupportMenuInflater();
		if (isLight) {
			inflater.inflate(R.menu.action_bar_light, menu);
		} else {
			inflater.inflate(R.menu.action_bar_dark, menu);
		}

		// Keeps the share item in the overflow menu instead of on the action bar.
		menu.getItem(Constants.MENU_SHARE).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuShare: {
				// Saves a screenshot of the list as share_list_view.png, with the app name and
				// screen title joined by " - " as its text.
				UIHelper.takeScreenshot(this, null, "share_list_view.png", true, getString(R.string.app_name) + " - "
					+ getString(R.string.activity_list_title));
				break;
			}

			case android.R.id.home: {
				// The home button opens or closes the side menu rather than going up.
				toggle();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case Constants.PROGRESS_DIALOG: {
				// One progress dialog is created and kept, so later showDialog calls reuse it and
				// onPostExecute can dismiss it.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.loading));
				}
				dialog = progressDialog;
				break;
			}

			case Constants.SUCCESS_DIALOG: {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				dialogBuilder.setCancelable(true);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Pressing OK on this dialog closes the whole activity.
						finish();
					}
				});
				dialog = dialogBuilder.create();
				break;
			}

			case Constants.FAILURE_DIALOG: {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// As with the success dialog, pressing OK closes the activity.
						finish();
					}
				});
				builder.setTitle("Error");
				dialog = builder.create();
				break;
			}
		}

		return dialog;
	}

	private void initList() {
		// Runs only while the static list is empty, so groups are built once per process and
		// loaded children are kept.
		if (noahListItems.size() == 0) {
			String[] noahListId = getResources().getStringArray(R.array.noah_list_id);
			String[] noahListTitle = getResources().getStringArray(R.array.noah_list_title);

			// Ids and titles are paired by position and the loop stops at the shorter array; with
			// 7 ids and 6 titles, 6 groups are made. Each group's index is its position, which
			// Constants.LIST_INDEX_* and the children map keys refer to.
			for (int i = 0; i < noahListId.length && i < noahListTitle.length; i++) {
				ExpandListGroup group = new ExpandListGroup();
				group.setIndex(i);
				group.setId(noahListId[i]);
				group.setName(noahListTitle[i]);

				noahListItems.add(group);
			}
		}
	}

	private void displayListData() {
		// Makes sure the groups exist before the adapter is told the data changed.
		initList();

		try {
			// The adapter holds the same static list, so a notify is enough to show new children.
			noahListAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			LogHelper.e("Error in displayListData", ex);
		}
	}

	private void refreshList(int task, int mode, String url, boolean useCache) {
		TaskDownload taskDownload = new TaskDownload(task, url, useCache);
		taskDownload.setMode(mode);
		// Refreshes the shared online flag that the TaskLoader reads.
		isOnline = WebHelper.isOnline(context);

		if (!isOnline) {
			// When offline the HTTP response cache is forced on, and a short toast says there is
			// no connection; the download is still attempted.
			taskDownload.setUseCache(true);
			Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
		}
		new TaskLoader().execute(taskDownload);
	}

	private void refreshListView() {
		// Reloads every group that already has children and skips empty ones, with the HTTP cache
		// turned off; if nothing has been loaded yet, no task starts.
		List<TaskDownload> taskDownloads = new ArrayList<TaskDownload>();
		int totalListItems = noahListItems.size();
		boolean sensorTaskAdded = false;

		for (int i = 0; i < totalListItems; i++) {
			ExpandListGroup group = noahListItems.get(i);
			TaskDownload taskDownload = new TaskDownload();
			taskDownload.setUseCache(false);

			if (group.getId().equals("overview")) {
				if (group.getItems().size() > 0) {
					taskDownload.setId(Constants.TASK_LAYERS);
					taskDownload.setMode(Constants.LIST_MODE_OVERVIEW);
					taskDownload.setUrl("http://noah.ralsalor.gov.ph/mtsat/");
					taskDownloads.add(taskDownload);
				}
			} else if (group.getId().equals("doppler")) {
				if (group.getItems().size() > 0) {
					taskDownload.setId(Constants.TASK_LAYERS);
					taskDownload.setMode(Constants.LIST_MODE_DOPPLER);
					taskDownload.setUrl("http://noah.ralsalor.gov.ph/doppler/");
					taskDownloads.add(taskDownload);
				}
			} else if (group.getId().equals("sensor_aws") || group.getId().equals("sensor_asg") || group.getId().equals("sensor_arg")
					|| group.getId().equals("sensor_td")) {
				// all sensor groups are served by one request
				if (!sensorTaskAdded) {
					if (group.getItems().size() > 0) {
						taskDownload.setId(Constants.TASK_LAYERS);
						taskDownload.setMode(Constants.LIST_MODE_WEATHER_STATION);
						taskDownload.setUrl("http://sensors.example/sensors/");
						taskDownloads.add(taskDownload);
						sensorTaskAdded = true;
					}
				}
			} else if (group.getId().equals("weather_outlook_probability_of_rain")) {
				if (group.getItems().size() > 0) {
					taskDownload.setId(Constants.TASK_KML);
					taskDownload.setMode(Constants.LIST_MODE_RAIN_PROBABILITY);
					// No URL is set; doInBackground reads it from NOAH_LIST.
					taskDownloads.add(taskDownload);
				}
			}
		}

		if (taskDownloads.size() > 0) {
			isOnline = WebHelper.isOnline(context);
			// Unlike refreshList, the tasks keep useCache false when offline; only the toast is
			// shown.
			if (!isOnline) {
				Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			}
			// All queued tasks run one after another in a single TaskLoader, so there is one
			// progress dialog for the whole refresh.
			new TaskLoader().execute(taskDownloads.toArray(new TaskDownload[taskDownloads.size()]));
		}
	}

	/**
	 * Orders stations by verbose name, ignoring case, in the same way the children are ordered, so
	 * both lists keep the same positions.
	 */
	private class StationItemComparator implements Comparator<StationItem> {
		@Override
		public int compare(StationItem lhs, StationItem rhs) {
			return lhs.getVerboseName().compareToIgnoreCase(rhs.getVerboseName());
		}
	}

	/**
	 * Orders list children by display name, ignoring case.
	 */
	private class ExpandListChildComparator implements Comparator<ExpandListChild> {
		@Override
		public int compare(ExpandListChild lhs, ExpandListChild rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	}

	/**
	 * Downloads and parses each TaskDownload off the UI thread and stores the parsed items in
	 * NOAH_LIST. It returns the tasks, each carrying a map of group index to new children for
	 * onPostExecute to apply.
	 */
	private class TaskLoader extends AsyncTask<TaskDownload, Void, List<TaskDownload>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The refresh button is hidden while loading, so a second refresh cannot start from it
			// until onPostExecute shows it again.
			ibCustomRefresh.setVisibility(View.GONE);
			setSupportProgressBarIndeterminateVisibility(true);
			showDialog(Constants.PROGRESS_DIALOG);
		}

		@Override
		protected List<TaskDownload> doInBackground(TaskDownload... taskDownloads) {
			List<TaskDownload> downloads = new ArrayList<TaskDownload>();

			if (taskDownloads != null && taskDownloads.length > 0) {
				for (int x = 0; x < taskDownloads.length; x++) {
					TaskDownload taskDownload = taskDownloads[x];
					String url = taskDownload.getUrl();
					CachedHttpResponse.ResponseData responseData;
					// the groups' new children, handed to the list on the UI thread in onPostExecute
					HashMap<Integer, ArrayList<ExpandListChild>> children = new HashMap<Integer, ArrayList<ExpandListChild>>();
					taskDownload.setItem(children);

					LogHelper.d("TaskLoader taskDownload.id: " + taskDownload.getId());

					if (taskDownload.getId() == Constants.TASK_LAYERS) {
						// A layers task with no URL produces nothing and is returned unchanged.
						if (url != null) {
							JSONArray array = null;
							String responseBody = null;

							// the cached copy is only used while offline and still fresh
							DBCache cache = DBCacheHelper.getDBCacheByUrl(context, url);
							// The network is used when there is no cached copy, when the copy is
							// at least CACHE_LIST_LAYERS old, or when the device is online; the
							// cached body is used only when offline and fresh.
							if (cache == null || (DBCacheHelper.getCurrentTimeDiff(cache) >= Constants.CACHE_LIST_LAYERS)
									|| isOnline) {
								responseData = WebHelper.requestWebData(url, taskDownload.useCache());

								if (responseData != null) {
									// Only an HTTP 200 body is kept; any other status leaves the
									// body null, and the task is marked as an error below.
									if (responseData.getStatusCode() == HttpURLConnection.HTTP_OK) {
										responseBody = new String(responseData.getResponseBody());
									}
								}
							} else {
								responseBody = cache.getContentBody();
							}

							if (responseBody != null) {
								JSONParser parser = new JSONParser();

								try {
									array = (JSONArray) parser.parse(responseBody);
								} catch (Exception ex) {
									LogHelper.e("Error in JSON parsing", ex);
									// If parsing fails, array stays null, so the mode branch below
									// throws inside its own try, logs it, and stores an empty item
									// list.
									taskDownload.setResultCode(TaskDownload.RESULT_ERROR);
								}

								switch (taskDownload.getMode()) {
									case Constants.LIST_MODE_OVERVIEW: {
										ArrayList<OverviewItem> overviews = new ArrayList<OverviewItem>();
										// The group's child list is made before parsing, so a
										// failed parse still replaces the group's children with an
										// empty list.
										children.put(Constants.LIST_INDEX_OVERVIEW, new ArrayList<ExpandListChild>());

										try {
											int total = array.size();
											for (int i = 0; i < total; i++) {
												OverviewItem overview = new OverviewItem();

												// A missing key throws at its toString call, which
												// ends the loop; items parsed before that point are
												// kept.
												JSONObject element = (JSONObject) array.get(i);
												overview.setLat1(Double.parseDouble(element.get("lat1").toString()));
												overview.setLng1(Double.parseDouble(element.get("lng1").toString()));
												overview.setLat2(Double.parseDouble(element.get("lat2").toString()));
												overview.setLng2(Double.parseDouble(element.get("lng2").toString()));
												overview.setImageUrl(element.get("image_url").toString());

												overview.setVerboseName(element.get("verbose_name").toString());
												overview.setIndex(i);
												// The id is the trimmed, lowercased name with spaces
												// changed to underscores, so "Sample Layer A"
												// becomes "overview_sample_layer_a"; onChildClick
												// tells overview children apart by this prefix.
												overview.setId("overview_"
														+ overview.getVerboseName().trim().toLowerCase().replace(" ", "_"));

												overviews.add(overview);

												ExpandListChild child = new ExpandListChild();
												child.setIndex(i);
												child.setId(overview.getId());
												child.setName(overview.getVerboseName());

												children.get(Constants.LIST_INDEX_OVERVIEW).add(child);
											}
										} catch (Exception ex) {
											LogHelper.e("Error in parsing responseData of " + url, ex);
										}

										// The model list is built in the same order as the
										// children, so a child's position is its overview's index.
										NOAH_LIST.setOverviewItems(overviews);
										break;
									}

									case Constants.LIST_MODE_DOPPLER: {
										ArrayList<DopplerItem> dopplers = new ArrayList<DopplerItem>();
										children.put(Constants.LIST_INDEX_DOPPLER, new ArrayList<ExpandListChild>());

										try {
											int total = array.size();
											for (int i = 0; i < total; i++) {
												DopplerItem doppler = new DopplerItem();

												JSONObject element = (JSONObject) array.get(i);
												doppler.setLat1(Double.parseDouble(element.get("lat1").toString()));
												doppler.setLng1(Double.parseDouble(element.get("lng1").toString()));
												doppler.setLat2(Double.parseDouble(element.get("lat2").toString()));
												doppler.setLng2(Double.parseDouble(element.get("lng2").toString()));
												doppler.setImageUrl(element.get("image_url").toString());

												doppler.setVerboseName(element.get("verbose_name").toString());
												doppler.setIndex(i);
												doppler.setId("doppler_"
														+ doppler.getVerboseName().trim().toLowerCase().replace(" ", "_"));

												dopplers.add(doppler);

												ExpandListChild child = new ExpandListChild();
												child.setIndex(i);
												child.setId(doppler.getId());
												child.setName(doppler.getVerboseName());

												children.get(Constants.LIST_INDEX_DOPPLER).add(child);
											}
										} catch (Exception ex) {
											LogHelper.e("Error in parsing responseData of " + url, ex);
										}

										NOAH_LIST.setDopplerItems(dopplers);
										break;
									}

									case Constants.LIST_MODE_WEATHER_STATION:
									case Constants.LIST_MODE_STREAM_GAUGE:
									case Constants.LIST_MODE_RAIN_GAUGE:
									// All four sensor modes parse the same response, which lists
									// every sensor type with its stations.
									case Constants.LIST_MODE_TIDE_LEVEL: {
										ArrayList<SensorItem> sensors = new ArrayList<SensorItem>();

										try {
											int total = array.size();
											for (int i = 0; i < total; i++) {
												SensorItem sensor = new SensorItem();

												JSONObject element = (JSONObject) array.get(i);
												sensor.setColor(element.get("color").toString());
												sensor.setType(element.get("type").toString());
												sensor.setIconUrl(element.get("icon").toString());

												sensor.setVerboseName(element.get("verbose_name").toString());
												sensor.setIndex(i);
												// The id comes from the type field, so type "Rain
												// Gauge" gives "sensor_rain_gauge".
												sensor.setId("sensor_" + sensor.getType().trim().toLowerCase().replace(" ", "_"));

												JSONArray stationsArray = (JSONArray) element.get("stations");
												int stationsCount = stationsArray.size();

												// map the sensor position to its group in the list
												int listIndex = -1;
												// The sensor's position in the response, not its
												// type, decides its group: positions 0 to 3 map to
												// weather station, stream gauge, rain gauge and tide
												// level, and a fifth or later sensor is parsed but
												// shown in no group.
												switch (i) {
													case 0: {
														listIndex = Constants.LIST_INDEX_WEATHER_STATION;
														break;
													}

													case 1: {
														listIndex = Constants.LIST_INDEX_STREAM_GAUGE;
														break;
													}

													case 2: {
														listIndex = Constants.LIST_INDEX_RAIN_GAUGE;
														break;
													}

													case 3: {
														listIndex = Constants.LIST_INDEX_TIDE_LEVEL;
														break;
													}
												}

												if (listIndex > -1) {
													// A list is made only when that group exists, so a
													// short group array cannot cause an index error when
													// onPostExecute applies the map.
													if (noahListItems.size() > listIndex) {
														children.put(listIndex, new ArrayList<ExpandListChild>());
													}
												}

												for (int j = 0; j < stationsCount; j++) {
													StationItem station = new StationItem();

													JSONObject subElement = (JSONObject) stationsArray.get(j);
													station.setLat(Double.parseDouble(subElement.get("lat").toString()));
													station.setLng(Double.parseDouble(subElement.get("lng").toString()));
													station.setDataUrl(subElement.get("url").toString());
													station.setVerboseName(subElement.get("verbose_name").toString());
													station.setStationId(subElement.get("station_id").toString());
													station.setIndex(j);
													// Station ids join the sensor id and station id, so
													// sensor "sensor_rain_gauge" with station "12" gives
													// "sensor_rain_gauge_12".
													station.setId(sensor.getId() + "_" + station.getStationId());

													sensor.getStationItems().add(station);

													ExpandListChild child = new ExpandListChild();
													child.setIndex(j);
													child.setId(station.getId());
													child.setName(station.getVerboseName());

													if (listIndex > -1) {
														if (noahListItems.size() > listIndex) {
															children.get(listIndex).add(child);
														}
													}
												}

												try {
													// Sorting both lists by the same name keeps the
													// station at each position matched with the child
													// there, which onChildClick relies on.
													Collections.sort(sensor.getStationItems(), new StationItemComparator());
												} catch (Exception ex) {
													LogHelper.e("Error sorting Station items", ex);
												}

												if (listIndex > -1) {
													if (noahListItems.size() > listIndex) {
														try {
															Collections.sort(children.get(listIndex),
																	new ExpandListChildComparator());
														} catch (Exception ex) {
															LogHelper.e("Error sorting ExpandListChild items", ex);
														}
													}
												}

												sensors.add(sensor);
											}
										} catch (Exception ex) {
											LogHelper.e("Error in parsing responseData of " + url, ex);
										}

										// Replaces the whole sensor list even when parsing stopped
										// early, so a failure can leave fewer sensors than before.
										NOAH_LIST.setSensorItems(sensors);
										break;
									}
								}
							} else {
								taskDownload.setResultCode(TaskDownload.RESULT_ERROR);
							}
						}
					} else if (taskDownload.getId() == Constants.TASK_KML) {
						int weatherOutlookIndex = -1;
						int listIndex = -1;

						// Only rain probability is handled; any other KML mode leaves both indexes
						// at -1, and the task returns with no children.
						switch (taskDownload.getMode()) {
							case Constants.LIST_MODE_RAIN_PROBABILITY: {
								weatherOutlookIndex = 0;
								listIndex = Constants.LIST_INDEX_RAIN_PROBABILITY;
								break;
							}
						}

						if (weatherOutlookIndex > -1) {
							// The URL is the first KML URL of that weather outlook item in
							// NOAH_LIST, not the task's own URL.
							url = NOAH_LIST.getWeatherOutlookItems().get(weatherOutlookIndex).getKmlUrls().get(0);

							if (url != null) {
								Document kmlDocument;

								DBCache cache = DBCacheHelper.getDBCacheByUrl(context, url);
								// Same rule as for layers, but with CACHE_KML_LAYERS as the age
								// limit: the cached body is parsed only when offline and the copy
								// is fresh.
								if (cache == null || (DBCacheHelper.getCurrentTimeDiff(cache) >= Constants.CACHE_KML_LAYERS)
										|| isOnline) {
									kmlDocument = KmlHelper.getDocument(url, 0, taskDownload.useCache());
								} else {
									kmlDocument = KmlHelper.getDocument(new ByteArrayInputStream(cache.getContentBody().getBytes()), 0);
								}

								if (kmlDocument != null) {
									LogHelper.d("downloaded kml document index: "
											+ NOAH_LIST.getWeatherOutlookItems().get(weatherOutlookIndex).getIndex());

									// The new document replaces slot 0, which is where
									// onChildClick reads placemarks from.
									NOAH_LIST.getWeatherOutlookItems().get(weatherOutlookIndex).getKmlDocuments().set(0, kmlDocument);
									if (listIndex > -1) {
										int totalPlaceMarks = kmlDocument.getPlacemarks().size();
										children.put(listIndex, new ArrayList<ExpandListChild>());

										for (int i = 0; i < totalPlaceMarks; i++) {
											// Each placemark gets the outlook id plus its
											// position, so an outlook id P gives P_0, P_1 and so
											// on; children are added in the same order.
											kmlDocument.getPlacemarks().get(i)
													.setId(NOAH_LIST.getWeatherOutlookItems().get(weatherOutlookIndex).getId() + "_" + i);

											ExpandListChild child = new ExpandListChild();
											child.setIndex(i);
											child.setId(kmlDocument.getPlacemarks().get(i).getId());
											child.setName(kmlDocument.getPlacemarks().get(i).getName());

											children.get(listIndex).add(child);
										}
									}
								} else {
									taskDownload.setResultCode(TaskDownload.RESULT_ERROR);
								}
							}
						}
					}
					downloads.add(taskDownload);
				}
			}
			return downloads;
		}

		@Override
		protected void onPostExecute(List<TaskDownload> taskDownloads) {
			boolean hasError = false;

			// The dialog is dismissed only if it was created and is showing.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			ibCustomRefresh.setVisibility(View.VISIBLE);
			setSupportProgressBarIndeterminateVisibility(false);

			// Each task is checked on its own, and hasError is reset for each, so a failed task
			// shows its own toast even when another task succeeded.
			for (int x = 0; x < taskDownloads.size(); x++) {
				TaskDownload taskDownload = taskDownloads.get(x);
				if (taskDownload != null) {
					// A task counts as failed when its result code is anything other than
					// RESULT_SUCCESS. Its children map is still applied, so a failed task can
					// still clear a group.
					if (taskDownload.getResultCode() != TaskDownload.RESULT_SUCCESS) {
						hasError = true;
					} else {
						hasError = false;
					}
					try {
						for (Map.Entry<Integer, ArrayList<ExpandListChild>> group : ((HashMap<Integer, ArrayList<ExpandListChild>>) taskDownload.getItem()).entrySet()) {
							// Keys are group indexes into the static list, and each replaces that
							// group's whole child list.
							noahListItems.get(group.getKey()).setItems(group.getValue());
						}
						switch (taskDownload.getId()) {
							case Constants.TASK_LAYERS: {
								displayListData();
								break;
							}

							case Constants.TASK_KML: {
								switch (taskDownload.getMode()) {
									case Constants.LIST_MODE_RAIN_PROBABILITY: {
										displayListData();
										break;
									}
								}
								break;
							}
						}

					} catch (Exception ex) {
						hasError = true;
						LogHelper.e("Error in processing results.", ex);
					}
				} else {
					hasError = true;
				}

				if (hasError) {
					// The error toast appears only while online; when offline, the no-connection
					// toast has already been shown.
					if (WebHelper.isOnline(context)) {
						Toast.makeText(context, getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
			super.onPostExecute(taskDownloads);
		}
	}
}
