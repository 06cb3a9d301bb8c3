/*
 * Fetches one image whose URL comes from the launching intent, reading it from the cache or the
 * network, and shows it in a zoomable WebView as an inline base64 image fitted to the screen
 * width, with an optional legend overlay. onCreate builds the URL and starts TaskLoader.
 * TaskLoader downloads the bytes in the background into the shared data field while a progress
 * dialog shows, then hands them to displayImage, which also picks the legend. The menu offers
 * refresh, which skips the cache, plus share and a legend toggle. A preference listener flags
 * theme and legend-side changes, and onResume applies them.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import ph.gov.ralsalor.noah.android.models.DBCache;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;
import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.utils.UIHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;

public class ActivityNoahImageDetails extends SherlockActivity { 
	private static int preferenceTHEME;
	/**
	 * Static: raised by the listener, consumed by onResume, and seen by whichever instance resumes
	 * next.
	 */
	private static boolean restart = false;	
	private SharedPreferences preferences;
	private OnSharedPreferenceChangeListener settingsListener;
	
	/**
	 * Set when the legend-side preference changes; onResume then reapplies the layout rule.
	 */
	private static boolean changeLegendPosition = false;	
	private static String preferenceMapLegendPosition;
	
	/**
	 * url and id are static and shared across instances; onCreate resets id to null each time, but
	 * url is only reassigned when the intent carries an image id.
	 */
	private static String url;
	private static String id;
	/**
	 * isOnline is sampled in onCreate and on each refresh, not tracked; useCache starts true and
	 * the first refresh turns it off for as long as the class stays loaded.
	 */
	private static boolean isOnline = false;
	private static boolean useCache = true;
	
	private Context context;
	private WebView wvNoahImageContent;
	private ImageView ivNoahImageLegend;
	/**
	 * Static, so a legend the user hid stays hidden after a theme restart and in later instances.
	 */
	private static boolean showLegend = true;
	private ProgressDialog progressDialog;	
	private MenuItem menuRefresh;
	private MenuItem menuLegend;
	/**
	 * Written by doInBackground and read by onPostExecute; null when no URL was set or the
	 * download returned nothing.
	 */
	private byte[] data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		preferences = getSharedPreferences(
				"NOAHSettings",
				Context.MODE_MULTI_PROCESS);
		if (preferences.getString(getString(R.string.preferences_key_theme),
				"light").equals("light")) {
			preferenceTHEME = R.style.Theme_Sherlock_Light;
		} else {
			preferenceTHEME = R.style.Theme_Sherlock;
		}
		setTheme(preferenceTHEME);
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature must precede setContentView; the indeterminate spinner then stays
		// hidden until TaskLoader starts.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_noah_image_details);
		setSupportProgressBarIndeterminateVisibility(false);
		// The action bar's themed context is used for dialogs, toasts and the helper calls, so the
		// dialogs match the chosen theme.
		context = getSupportActionBar().getThemedContext();
		
		wvNoahImageContent = (WebView) findViewById(R.id.wvNoahImageContent);
		wvNoahImageContent.getSettings().setJavaScriptEnabled(true);		
        wvNoahImageContent.getSettings().setBuiltInZoomControls(true);
        //Added below lines for resizing wvNoahImageContent. Enabling LoadWithOverviewMode will get the image width to that of the device.
        wvNoahImageContent.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport and overview mode work with the initial scale set in displayImage to fit
        // the image to the screen width.
        wvNoahImageContent.getSettings().setUseWideViewPort(true);
		wvNoahImageContent.setAnimationCacheEnabled(true);
		ivNoahImageLegend = (ImageView) findViewById(R.id.ivNoahImageLegend);
		// Hidden until displayImage finds a legend drawable for the id.
		ivNoahImageLegend.setVisibility(View.GONE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		
		WebHelper.initializeImageCache(context);
		Intent intent = getIntent();
		id = null;
		if (intent.hasExtra("intent_noah_image_id")) {
			id = intent.getStringExtra("intent_noah_image_id");
			LogHelper.d("id: " + id);
			getSupportActionBar().setTitle(intent.getStringExtra("intent_noah_image_name"));
			getSupportActionBar().setSubtitle(intent.getStringExtra("intent_noah_image_subtitle"));
				  

			url = intent.getStringExtra("intent_noah_image_url");
			// A relative path gets the service host prepended; anything starting with "http",
			// including https, is used as given.
			if (!url.startsWith("http")) {
				url = "http://noah.ralsalor.gov.ph" + "" + url;
			}
			// Doppler ids ignore the passed URL: the first three letters of the display name,
			// upper-cased, fill {CODE}, e.g. a name starting "tag" gives TAG. The name needs at
			// least three characters.
			if (id.startsWith("doppler")) {
				String code = intent.getStringExtra("intent_noah_image_name").substring(0, 3).toUpperCase();
				url = "http://climatex.ralsalor.gov.ph/radar/latest_{CODE}_overlay.png".replace("{CODE}",
						code);
			}
			// Connectivity is checked once here; TaskLoader uses it both for the offline toast and
			// for the cache choice.
			isOnline = WebHelper.isOnline(context);			
			new TaskLoader().execute();			
		}
		// Defaults to left and is applied before any image loads, so the legend is already on the
		// right side when it first appears.
		preferenceMapLegendPosition = preferences.getString(getString(R.string.preferences_key_map_legend_position), "left");
		applyLegendPosition();
		// region onSharedPreferences changed
				settingsListener = new OnSharedPreferenceChangeListener(){
					public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
						LogHelper.d("ActivityStationItemDetails: onSharedPreferences changed " + key);
						if ( key.equals(getString(R.string.preferences_key_theme))) {
							preferenceTHEME = preferences.getString(getString(R.string.preferences_key_theme), "light").equals("light") ? R.style.Theme_Sherlock_Light : R.style.Theme_Sherlock_Light_DarkActionBar;
							restart = true;
						} else if ( key.equals(getString(R.string.preferences_key_map_legend_position))) {
							preferenceMapLegendPosition = preferences.getString(getString(R.string.preferences_key_map_legend_position), "left");
							changeLegendPosition = true;
						}
						
					}};
				preferences.registerOnSharedPreferenceChangeListener(settingsListener);
				// endregion onSharedPreferences changed
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( restart ) {
			restart = false;
			new Handler().post(new Runnable() {
			    @Override
			    public void run() {
			    	//Restart activity without animation
			        Intent intent = getIntent();
			        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			        overridePendingTransition(0, 0);
			        finish();
			        overridePendingTransition(0, 0);
			        startActivity(intent);
			    }
			});
	    } 
		// Runs even when a restart was just posted, in which case it adjusts the finishing
		// instance; the relaunched one reads the preference in onCreate.
		if ( changeLegendPosition ) {
			changeLegendPosition = false;
	    	applyLegendPosition();
	    }
	}
	
	@Override
	protected void onDestroy() {
		try {
			preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
		} catch (Exception e){
			LogHelper.e("Error unregistering settingsListener", e);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isLight = (preferenceTHEME == R.style.Theme_Sherlock_Light);
		MenuInflater menuInflater = getSupportMenuInflater();
		if (isLight) {
			menuInflater.inflate(R.menu.action_bar_light, menu);
		} else {
			menuInflater.inflate(R.menu.action_bar_dark, menu);
		}
		// Menu items are fetched by position, so Constants.MENU_LEGEND and MENU_REFRESH must match
		// the item order in both menu resources.
		menuLegend = menu.getItem(Constants.MENU_LEGEND);
		
		// The legend item is shown only for overview ids that are not mtsat; elsewhere it keeps
		// whatever visibility the menu resource declares.
		if (id != null && id.startsWith("overview") && !id.contains("mtsat")) {
			menuLegend.setVisible(true);
			handleMenuLegend();
		} 
		// Refresh stays hidden until onPostExecute reveals it after the first load.
		menuRefresh = menu.getItem(Constants.MENU_REFRESH);
        menuRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menuRefresh.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Runs each time the menu is prepared, so the legend title follows the toggle; it relies
		// on menuLegend having been set in onCreateOptionsMenu.
		handleMenuLegend();
		return super.onPrepareOptionsMenu(menu);
	}
    @SuppressWarnings("deprecation")
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId())
        {
	        case android.R.id.home:
	            finish();
	            break;
        	case R.id.menuRefresh:
        		// Refresh samples connectivity again and stops cache preference before reloading.
        		isOnline = WebHelper.isOnline(context);
				useCache = false;
				new TaskLoader().execute();
	        	break;
	        case R.id.menuShare:
				String filename = "share_image_details.png";
				String title = getString(R.string.app_name) + " - " +  getSupportActionBar().getTitle();
				UIHelper.takeScreenshot(ActivityNoahImageDetails.this, null,
						filename, true, title);
	        	break;
	        case R.id.menuLegend:
	        	// The toggle only changes visibility; the drawable chosen by displayLegend stays,
	        	// and the item's title updates the next time the menu is prepared.
	        	showLegend = !showLegend;
				if (showLegend) {
					showLegend();
				} else {
					hideLegend();
				}
				break;
        }
    	return super.onMenuItemSelected(featureId, item);
    }
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
		case Constants.PROGRESS_DIALOG:
			// The progress dialog is built once and reused by later showDialog calls;
			// onPostExecute dismisses it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context); 
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				progressDialog.setMessage(getString(R.string.loading));
				
			}
			return progressDialog;
		case Constants.SUCCESS_DIALOG:
			builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			// The success and failure dialogs both close the activity when OK is pressed.
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							ActivityNoahImageDetails.this.finish();
						}
					});
			return builder.create();
		case Constants.FAILURE_DIALOG:
			builder = new AlertDialog.Builder(context);
			builder.setNeutralButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							ActivityNoahImageDetails.this.finish();
						}
					});
			builder.setTitle("Error");
			return builder.create();
		}
		return null;
	}
	/**
	 * The callbacks run in order: UI preparation on the main thread, the download off it, then
	 * display back on the main thread. A result of 0 means bytes were fetched or no URL was set;
	 * -1 means the download returned null.
	 */
	private class TaskLoader extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			if (menuRefresh != null) {
				menuRefresh.setVisible(false);
			}
			setSupportProgressBarIndeterminateVisibility(true);
			// Being offline only triggers a warning; the load still runs so that cached bytes can
			// be shown.
			if (!isOnline) {
				Toast.makeText(context, getString(R.string.no_internet),
						Toast.LENGTH_SHORT).show();
			}
			showDialog(Constants.PROGRESS_DIALOG);
		}
		@Override
		protected Integer doInBackground(Void... params) {			
			data = null;
			if (url != null) {
				// get image
				DBCache cache = DBCacheHelper.getDBCacheByUrl(context, url);
				// Both flags are passed true only when a cached entry younger than
				// CACHE_IMG_LAYERS exists, the device is offline and the cache is allowed.
				// Otherwise the second flag is true only when offline, e.g. false when online.
				if (cache != null && DBCacheHelper.getCurrentTimeDiff(cache) < Constants.CACHE_IMG_LAYERS && !isOnline && useCache) {
					data = WebHelper.downloadImageBytes(url, true, true);
				} else {
					data = WebHelper.downloadImageBytes(url, !isOnline, true);
				}
				if (data == null) {
					return -1;
				} else {
					LogHelper.d("downloaded noah url: " + url);
				}
			}
			// A null url also returns 0, so displayImage receives null data and shows nothing.
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}		
			
			if (menuRefresh != null) {
				menuRefresh.setVisible(true);
			}
			setSupportProgressBarIndeterminateVisibility(false);
			if (result == 0) {
				displayImage(data);
			} else {
				// The error toast appears only when online, since offline users already got the
				// no-internet toast in onPreExecute.
				if (isOnline) {
					Toast.makeText(context,
							getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	@SuppressWarnings("deprecation")
	private void displayImage(byte[] res) {
		try {
				if (res != null) {
					Bitmap bm = BitmapFactory.decodeByteArray(res, 0, res.length);
					Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					// The scale is screen width over image width as a percentage, e.g. a 720 px
					// screen and a 1440 px image give 50, so the page opens showing the full
					// width. If decoding yields no bitmap, the exception is caught below, logged
					// and reported in a toast.
					Double scaleInPercent = (Double.valueOf(display.getWidth()) / Double.valueOf(bm.getWidth())) * 100.0;
					String strImgBase64 = Base64.encodeToString(res,
							Base64.DEFAULT);
					// The MIME subtype is the text after the URL's last dot, e.g. "png" for a .png
					// URL.
					String ext = url.substring(url.lastIndexOf(".") + 1);
					wvNoahImageContent.setInitialScale(scaleInPercent.intValue());
					String content = "<img src=\"data:image/" + ext
							+ ";base64," + strImgBase64 + "\" />";

					content = "<!DOCTYPE HTML><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Project NOAH</title></head><body>"
											+ content
											+ ""										
										+ "</body></html>";

					// No base URL is needed because the image is embedded in the page as base64.
					wvNoahImageContent.loadData(content, "text/html", "utf-8");
					try {
						// The bitmap was decoded only to measure its width, so it is recycled at
						// once; the WebView uses the base64 copy.
						bm.recycle();
					} catch (Exception e1) {
						LogHelper.e("Error in disposing bitmap", e1);
					}
					displayLegend(id);
				}
		} catch (Exception e) {
			LogHelper.e("Error in displaying image.", e);
			Toast.makeText(context, getString(R.string.loading_error),
					Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * The title names the action the item will take: "hide" while the legend is shown.
	 */
	private void handleMenuLegend() {
		if (showLegend) {
			menuLegend.setTitle(R.string.menu_legend_hide_title);				
		} else {
			menuLegend.setTitle(R.string.menu_legend_show_title);
		}
	}
	
	/**
	 * Checks the toggle, so displayLegend cannot reveal a legend the user chose to hide.
	 */
	private void showLegend() {
		if (showLegend) {
			ivNoahImageLegend.setVisibility(View.VISIBLE);
		} else {
			hideLegend();
		}
	}
	
	private void hideLegend() {
		ivNoahImageLegend.setVisibility(View.GONE);
	}
		
	private void displayLegend(String id) {
		int legend = getLegendResource(id);
		// 0 means the id has no legend, so the overlay is hidden.
		if (legend != 0) {
			ivNoahImageLegend.setImageResource(legend);
			showLegend();
		} else {
			hideLegend();
		}
	}

	/** The legend drawable of an overview id, or 0 when it has none; the map shows the same legends. */
	static int getLegendResource(String id) {
		// The checks run in order and the first match wins, e.g. an id containing both
		// "rainfall_contour" and "temperature" gets the rain scale.
		if (id != null && id.startsWith("overview")) {
			if (id.contains("rainfall_contour")) {
				return R.drawable.pagasa_rain_scale;
			} else if (id.contains("temperature")) {
				return R.drawable.temp_scale;
			} else if (id.contains("pressure")) {
				return R.drawable.pres_scale_bak;
			} else if (id.contains("humidity")) {
				return R.drawable.humi_scale;
			} else if (id.contains("3-hour_rainfall")) {
				return R.drawable.accumulated_rain_scale_3;
			} else if (id.contains("6-hour_rainfall")) {
				return R.drawable.accumulated_rain_scale_6;
			} else if (id.contains("12-hour_rainfall")) {
				return R.drawable.accumulated_rain_scale_12;
			} else if (id.contains("24-hour_rainfall")) {
				return R.drawable.accumulated_rain_scale_24;
			} else if (id.contains("chance_of_rain")) {
				return R.drawable.chance_of_rain_scale;
			}
		}
		return 0;
	}
	private void applyLegendPosition() {
		applyLegendPosition(ivNoahImageLegend, preferenceMapLegendPosition);
	}

	/**
	 * Any value other than "right" means left; exactly one alignment rule is set and the opposite
	 * one is cleared (0 removes it), so the previous side does not linger, and setLayoutParams
	 * triggers a new layout.
	 */
	static void applyLegendPosition(ImageView ivNoahImageLegend, String preferenceMapLegendPosition) {
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) ivNoahImageLegend.getLayoutParams();
		if (preferenceMapLegendPosition.equals("right")) {			
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		} else {
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		} 
		ivNoahImageLegend.setLayoutParams(rlp);
		ivNoahImageLegend.invalidate();
	}
}
