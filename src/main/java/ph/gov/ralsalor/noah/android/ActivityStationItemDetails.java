/*
 * Shows one station's readings in a WebView, either as a single chart or, for ids starting with
 * "sensor_aws", as action-bar tabs whose contents each come from their own sub-URL. onCreate works
 * out the station's base and "latest" URLs from the launching intent and builds the tabs.
 * Selecting a tab or pressing refresh starts a TaskLoader, which reads a local DB cache or the
 * network and hands the text to displayChart or displaySummary. Loaded data, the current station
 * id and the tab index live in static fields, so a recreated activity for the same station can
 * redraw without fetching again. A theme change seen by the preference listener sets a flag that
 * makes onResume relaunch the activity with its own intent.
 */
package ph.gov.ralsalor.noah.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.github.droidfu.http.CachedHttpResponse;

import org.apache.http.HttpStatus;
import org.json.simple.JSONValue;

import java.util.ArrayList;
import java.util.List;

import ph.gov.ralsalor.noah.android.models.DBCache;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;
import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.utils.UIHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;

/**
 * The activity is its own tab listener; a tab's position indexes tabs, tabDataUrls and tabData in
 * parallel.
 */
public class ActivityStationItemDetails extends SherlockActivity implements ActionBar.TabListener {
    private Context context;
    private WebView wvStationContent;
    private ProgressDialog progressDialog;
    private MenuItem menuRefresh;
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener settingsListener;

    /**
     * True until the first onTabSelected call, which happens while tabs are still being added in
     * onCreate.
     */
    private boolean firstLoad = true;
    /**
     * Limits the chart tip toast to once per activity instance.
     */
    private boolean showTip = true;
    /**
     * Stays false during the tab loop so the automatic selection of the first added tab does not
     * overwrite currentTabIndex.
     */
    private boolean tabCreated = false;

    /**
     * The static fields outlive the activity instance and carry the last station's state into the
     * next onCreate.
     */
    private static boolean restart = false;
    private static int preferenceTHEME;
    private static String preferenceStationItemTab;
    private static int currentTabIndex = -1;
    /**
     * Compared with the intent's id to decide whether held data belongs to this station; it starts
     * empty, so the first id is treated as new.
     */
    private static String currentId = "";
    private static String dataUrl;
    private static String dataLatestUrl;
    private static String url;
    private static String[] tabs;
    private static String[] tabDataUrls;
    /**
     * Last successful download, whichever tab or station it was for.
     */
    private static String data;
    /**
     * One slot per tab, null until that tab's data has loaded.
     */
    private static List<String> tabData;

    private static boolean isOnline = false;
    /**
     * Set false only by the refresh item and set back to true after each load finishes, so a
     * refresh skips the DB cache for one load.
     */
    private static boolean useCache = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With MODE_MULTI_PROCESS the file on disk is checked for changes even if it was already
        // loaded, so a theme saved elsewhere is seen.
        preferences = getSharedPreferences("NOAHSettings", MODE_MULTI_PROCESS);
        String theme = preferences.getString(getString(R.string.preferences_key_theme), "light");

        if (theme.equals("light"))
            preferenceTHEME = R.style.Theme_Sherlock_Light;
        else {
            preferenceTHEME = R.style.Theme_Sherlock;
        }
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(preferenceTHEME);

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; this enables the spinner
        // toggled around each load.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_station_item_details);

        setSupportProgressBarIndeterminateVisibility(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Context carrying the action bar's theme, used for toasts, connectivity checks and cache
        // access.
        context = getSupportActionBar().getThemedContext();

        WebHelper.initializeHttpResponseCache(context);

        wvStationContent = (WebView) findViewById(R.id.wvStationContent);
        wvStationContent.getSettings().setJavaScriptEnabled(true);

        Intent intent = getIntent();

        // Without this extra nothing is loaded and the WebView stays empty.
        if (intent.hasExtra("intent_sensor_item_id")) {
            String id = intent.getStringExtra("intent_sensor_item_id");
            boolean isNew = !currentId.equals(id);

            // A different station drops the shared single-chart data; tabData is reset further
            // down for weather stations.
            if (isNew) {
                currentId = id;
                data = null;
                dataUrl = null;
            }

            getSupportActionBar().setTitle(intent.getStringExtra("intent_sensor_item_name"));
            getSupportActionBar().setSubtitle(intent.getStringExtra("intent_sensor_item_snippet"));

            dataUrl = intent.getStringExtra("intent_sensor_item_url");
            dataLatestUrl = dataUrl.replaceFirst("^(https?://[^/]+)?", "$1/latest");

            // Relative paths get the fixed data host prefixed to both URLs.
            if (!dataUrl.startsWith("http")) {
                dataUrl = "http://data.example" + dataUrl;
                dataLatestUrl = "http://data.example" + dataLatestUrl;
            }

            isOnline = WebHelper.isOnline(context);

            if (id.startsWith("sensor_aws")) {
                preferenceStationItemTab = preferences.getString(getString(R.string.preferences_key_station_item_tab),
                        "latest");

                LogHelper.d("preferenceStationItemTab: " + preferenceStationItemTab);

                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

                tabs = getResources().getStringArray(R.array.tabs_weather_station);
                tabDataUrls = getResources().getStringArray(R.array.tabs_weather_station_suburl);

                // Rebuilt for a new station or when the tab count no longer matches, so
                // tabData.get(position) stays in range in onTabSelected.
                if (isNew || tabData == null || tabData.size() != tabs.length) {
                    tabData = new ArrayList<String>();

                    currentTabIndex = 0;

                    for (int i = 0; i < tabs.length; i++)
                        tabData.add(null);
                }

                // The first addTab makes that tab selected and calls onTabSelected at once, during
                // this loop and with firstLoad still true.
                for (int i = 0; i < tabs.length; i++) {
                    ActionBar.Tab tab = getSupportActionBar().newTab();

                    tab.setTag(tabs[i].toLowerCase().replace(" ", "_"));
                    tab.setText(tabs[i]);
                    tab.setTabListener(this);

                    getSupportActionBar().addTab(tab);

                    // The stored preference is matched against the lowercase tab label, so
                    // "Latest" matches "latest" and picks the tab to open on.
                    if (tabs[i].toLowerCase().equals(preferenceStationItemTab))
                        currentTabIndex = i;
                }

                tabCreated = true;

                // Selecting a tab other than the already selected one runs onTabSelected with
                // firstLoad now false, which loads it; re-selecting the current tab goes to
                // onTabReselected, which does nothing.
                if (currentTabIndex != -1)
                    getSupportActionBar().selectTab(getSupportActionBar().getTabAt(currentTabIndex));
            } else {
                url = dataUrl;

                // Same station with data already held: redraw without a request.
                if (!isNew && data != null)
                    displayChart(data);
                else
                    new TaskLoader().execute();
            }
        }

        // Only theme changes matter here; the new theme takes effect through the restart in
        // onResume, where onCreate reads the preference again.
        settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                LogHelper.d("ActivityStationItemDetails: onSharedPreferences changed " + key);

                if (key.equals(getString(R.string.preferences_key_theme))) {
                    String theme = preferences.getString(getString(R.string.preferences_key_theme), "light");

                    preferenceTHEME = (theme.equals("light") ? R.style.Theme_Sherlock_Light
                            : R.style.Theme_Sherlock_Light_DarkActionBar);

                    restart = true;
                }
            }
        };

        preferences.registerOnSharedPreferenceChangeListener(settingsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is static, so it stays set until the next resume of any instance.
        if (restart) {
            restart = false;

            // Posting defers the relaunch until onResume has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = getIntent();
                    // The flag and the zero transitions suppress animations, so the restart looks
                    // like an in-place redraw.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    overridePendingTransition(0, 0);

                    finish();

                    overridePendingTransition(0, 0);

                    // Reusing the same intent keeps the station id, so the static data is reused
                    // rather than fetched.
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the listener from being called for this destroyed activity; a failure is only
        // logged.
        try {
            preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
        } catch (Exception e) {
            LogHelper.e("Error unregistering settingsListener", e);
        }

        super.onDestroy();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (tabCreated)
            currentTabIndex = tab.getPosition();

        // A blank page goes in first so the previous tab's content is not left showing while the
        // new one loads.
        wvStationContent.loadDataWithBaseURL("file:///android_asset/", "<html></html>", "text/html", "utf-8", null);

        // On the automatic first-tab selection during onCreate, a load happens only if the stored
        // tab is "latest"; otherwise it waits for the selectTab after the tab loop.
        if (!firstLoad || (tab.getPosition() == 0 && preferenceStationItemTab.equals("latest"))) {
            // The "latest" tab uses the derived latest URL; any other tab appends its sub-URL,
            // e.g. dataUrl plus tabDataUrls[2] for the third tab.
            if (tab.getTag().toString().equals("latest"))
                url = dataLatestUrl;
            else
                url = dataUrl + tabDataUrls[tab.getPosition()];

            isOnline = WebHelper.isOnline(context);

            // Each tab is fetched once per station unless refreshed; data already held is redrawn
            // directly.
            if (tabData.get(tab.getPosition()) == null)
                new TaskLoader().execute();
            else {
                if (tab.getTag().toString().equals("latest"))
                    displaySummary(tabData.get(tab.getPosition()));
                else
                    displayChart(tabData.get(tab.getPosition()));
            }
        }

        // Saved only for real selections, so the automatic first-tab selection leaves the stored
        // choice alone; commit writes synchronously.
        if (!firstLoad) {
            preferenceStationItemTab = tab.getTag().toString();

            SharedPreferences.Editor saveEditor = preferences.edit();

            saveEditor.putString(getString(R.string.preferences_key_station_item_tab), preferenceStationItemTab);
            saveEditor.commit();
        }

        firstLoad = false;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only PROGRESS_DIALOG is shown in this class, by TaskLoader; the other two ids build
        // dialogs whose OK button closes the activity.
        switch (id) {
            case Constants.PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));

                return progressDialog;

            case Constants.SUCCESS_DIALOG:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                dialogBuilder.setCancelable(true);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });

                return dialogBuilder.create();

            case Constants.FAILURE_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });

                builder.setTitle("Error");

                return builder.create();
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The light theme gets the light menu; any other theme gets the dark one.
        boolean isLight = (preferenceTHEME == R.style.Theme_Sherlock_Light);

        MenuInflater inflater = getSupportMenuInflater();

        if (isLight)
            inflater.inflate(R.menu.action_bar_light, menu);
        else
            inflater.inflate(R.menu.action_bar_dark, menu);

        // getItem takes a position, so Constants.MENU_REFRESH has to be the refresh item's index
        // in both menu resources.
        menuRefresh = menu.getItem(Constants.MENU_REFRESH);

        menuRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuRefresh.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                break;

            case R.id.menuShare:
                String fileName = "share_station_item_details.png";
                String subject = getString(R.string.app_name) + " - " + getSupportActionBar().getTitle();

                UIHelper.takeScreenshot(this, null, fileName, true, subject);

                break;

            // Refetches the current url, skipping the DB cache for this one load.
            case R.id.menuRefresh:
                isOnline = WebHelper.isOnline(context);
                useCache = false;

                new TaskLoader().execute();

                break;

            default:
                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * The refresh item is shown again at the end even when data is null.
     */
    private void displayChart(String data) {
        if (data != null) {
            // The body is parsed and re-serialized with json-simple, then embedded as a JavaScript
            // variable the page script reads.
            data = "var data = " + JSONValue.toJSONString(JSONValue.parse(data)) + ";";

            // The asset base URL lets the relative script paths resolve to the app's assets
            // folder; draw_charts runs once the document is ready.
            wvStationContent
                    .loadDataWithBaseURL(
                            "file:///android_asset/",
                            "<!DOCTYPE HTML><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Highcharts</title><script type=\"text/javascript\" src=\"js/jquery.min.js\"></script><script type=\"text/javascript\" src=\"js/charts.js\"></script><script type=\"text/javascript\">"
                                    + data
                                    + "$(function () { $(document).ready(function() { draw_charts(data); }); });</script></head><body><script src=\"highcharts/js/highcharts.js\"></script><div id=\"chart\" style=\"width:100%; height: 90%; margin: 0 auto\"></div></body></html>",
                            "text/html", "utf-8", null);

            if (showTip) {
                showTip = false;
                Toast.makeText(context, getString(R.string.tip_station_item_chart), Toast.LENGTH_LONG).show();
            }
        }

        if (menuRefresh != null)
            menuRefresh.setVisible(true);
    }

    /**
     * Same pattern as displayChart, but renders the latest-readings page, which loadSummary from
     * station.js fills in.
     */
    private void displaySummary(String data) {
        if (data != null) {
            data = "var data = " + JSONValue.toJSONString(JSONValue.parse(data)) + ";";

            wvStationContent
                    .loadDataWithBaseURL(
                            "file:///android_asset/",
                            "<!DOCTYPE HTML><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Weather Station - Summary</title><link media=\"screen\" type=\"text/css\" href=\"styles/station.css\" rel=\"stylesheet\" /><script type=\"text/javascript\" src=\"js/jquery.min.js\"></script><script type=\"text/javascript\" src=\"js/station.js\"></script><script type=\"text/javascript\">"
                                    + data
                                    + "$(document).ready(function() { loadSummary(data); });</script></head><body><div id=\"container\"><div id=\"header\"><h1 id=\"location_name\"></h1><h2 id=\"last_update\"></h2></div><div id=\"content\"><div class=\"content-info\"><div class=\"left-content\"><div class=\"temperature\"><span><span id=\"temperature\"></span><sup id=\"temperature_unit\">&#176;C</sup></span></div></div><div class=\"right-content\"><div class=\"summary\"><span class=\"summary-label\">Rainfall:</span><span id=\"rainfall\" class=\"summary-value\"></span></div><div class=\"summary\"><span class=\"summary-label\">Humidity:</span><span id=\"humidity\" class=\"summary-value\"></span></div><div class=\"summary\"><span class=\"summary-label\">Pressure:</span><span id=\"pressure\" class=\"summary-value\"></span></div></div><div class=\"clear\"></div></div><div class=\"content-img\"><img id=\"location_map\" /></div><div class=\"clear\"></div></div>\t\t\t</div><div id=\"footer\">\t</div></body></html>",
                            "text/html", "utf-8", null);
        }

        if (menuRefresh != null)
            menuRefresh.setVisible(true);
    }

    /**
     * Runs a load for the url and tab current when it was created; UI changes happen in
     * onPreExecute and onPostExecute, the blocking fetch in doInBackground.
     */
    private class TaskLoader extends AsyncTask<Void, Void, Integer> {
        // the url and tab this load was started for, kept apart from a later tab's load
        private final String url = ActivityStationItemDetails.url;
        private final int tabIndex = currentTabIndex;
        /**
         * This task's result only; it shadows the activity's static data until copied across on
         * success.
         */
        private String data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (menuRefresh != null)
                menuRefresh.setVisible(false);

            setSupportProgressBarIndeterminateVisibility(true);

            // Offline is announced up front; the load still runs and may return cached data.
            if (!isOnline)
                Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();

            showDialog(Constants.PROGRESS_DIALOG);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            data = null;

            if (url != null) {
                DBCache dbCache = DBCacheHelper.getDBCacheByUrl(context, url);

                // The DB cache is used only when the entry is younger than CACHE_STATION_DETAILS,
                // the device is offline and no refresh asked to skip it; otherwise a web request
                // is made with the offline state passed along.
                if (dbCache != null && DBCacheHelper.getCurrentTimeDiff(dbCache) < Constants.CACHE_STATION_DETAILS && !isOnline && useCache)
                    data = dbCache.getContentBody();
                else {
                    CachedHttpResponse.ResponseData responseData = WebHelper.requestWebData(url, !isOnline);

                    // Any status other than 200 leaves data null, which gives result -1.
                    if (responseData.getStatusCode() == HttpStatus.SC_OK)
                        data = new String(responseData.getResponseBody());
                }
            }

            return (data == null ? -1 : 0);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (menuRefresh != null)
                menuRefresh.setVisible(true);

            setSupportProgressBarIndeterminateVisibility(false);

            // Clears the refresh override for the next load whether this one succeeded or failed.
            useCache = true;

            if (result == 0) {
                ActivityStationItemDetails.data = data;

                // Stored in the slot of the tab the load started for, guarded against a tab list
                // rebuilt with fewer entries.
                if (tabData != null && tabIndex != -1)
                    if (tabIndex < tabData.size())
                        tabData.set(tabIndex, data);

                // If another tab has been selected since, the data is kept but not drawn over that
                // tab's page.
                if (!url.equals(ActivityStationItemDetails.url))
                    return;

                // The latest URL draws the summary page and any other URL draws the chart.
                if (url.equals(dataLatestUrl))
                    displaySummary(data);
                else
                    displayChart(data);
            } else {
                // The failure toast shows only when online; the offline case was already announced
                // in onPreExecute.
                if (isOnline)
                    Toast.makeText(context, getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
