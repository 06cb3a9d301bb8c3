/*
 * Shows one map placemark's HTML description in a WebView, reading the name, id and description
 * from intent extras when the activity is created and again when a new intent arrives. The theme
 * comes from the "NOAHSettings" preferences and is set before the layout is inflated. A preference
 * listener only records a theme change in static fields, and onResume then relaunches the activity
 * so the new theme takes effect. The same theme value picks the light or dark action bar menu,
 * whose share item captures a screenshot.
 */
package ph.gov.ralsalor.noah.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.utils.UIHelper;

public class ActivityKmlPlacemarkDetails extends SherlockActivity {
	/**
	 * Static, so every instance of this activity shares the theme choice, and it carries over a
	 * relaunch; onCreateOptionsMenu compares it with the light theme to pick a menu.
	 */
	private static int preferenceTHEME;
	/**
	 * Raised by the preference listener and cleared by onResume; because it is static, a flag
	 * raised under one instance is acted on by whichever instance resumes next.
	 */
	private static boolean restart = false;
	private WebView wvKmlPlacemarkContent;
	private SharedPreferences preferences;
	private OnSharedPreferenceChangeListener settingsListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		preferences = getSharedPreferences("NOAHSettings", Context.MODE_MULTI_PROCESS);
		// A missing key counts as "light"; any other stored value selects the dark theme.
		if ( preferences.getString(getString(R.string.preferences_key_theme), "light").equals("light") ) {
			preferenceTHEME = R.style.Theme_Sherlock_Light;
		} else {
			//TODO for now, this will do
			preferenceTHEME = R.style.Theme_Sherlock;
		}
		// setTheme has to run before super.onCreate and setContentView, or the views are inflated
		// with the manifest theme.
		setTheme(preferenceTHEME);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kml_placemark_details);		
		
		wvKmlPlacemarkContent = (WebView)findViewById(R.id.wvKmlPlacemarkContent);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// An intent without a placemark id leaves the WebView empty and keeps the default title.
		loadIntent(getIntent());
		
		// region onSharedPreferences changed
		settingsListener = new OnSharedPreferenceChangeListener(){
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				LogHelper.d("ActivityKmlPlacemarkDetails: onSharedPreferences changed " + key);
				// Only the theme key matters here; the activity is not recreated at once, the
				// restart waits for the next onResume, e.g. on returning from a settings screen.
				if ( key.equals(getString(R.string.preferences_key_theme))) {
					// Here the non-light value is the light theme with a dark action bar, which
					// onCreateOptionsMenu treats as not light and so inflates the dark menu.
					preferenceTHEME = preferences.getString(getString(R.string.preferences_key_theme), "light").equals("light") ? R.style.Theme_Sherlock_Light : R.style.Theme_Sherlock_Light_DarkActionBar;
					restart = true;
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
			// Posting to the main thread runs finish and startActivity after onResume has
			// returned, outside the lifecycle callback.
			new Handler().post(new Runnable() {
			    @Override
			    public void run() {
			    	//Restart activity without animation
			        Intent intent = getIntent();
			        // The same intent, with its placemark extras, relaunches the activity; the
			        // no-animation flag and both overridePendingTransition(0, 0) calls remove the
			        // exit and enter animations so the swap looks like a redraw.
			        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			        overridePendingTransition(0, 0);
			        finish();
			        overridePendingTransition(0, 0);
			        startActivity(intent);
			    }
			});
	    }
	}
	
	@Override
	protected void onDestroy() {
		try {
			// Any failure here is only logged, so super.onDestroy still runs.
			preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
		} catch (Exception e){
			LogHelper.e("Error unregistering settingsListener", e);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent keeps getIntent current, so a theme restart relaunches the placemark shown
		// last rather than the first one.
		setIntent(intent);
		loadIntent(intent);
		super.onNewIntent(intent);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		boolean isLight = (preferenceTHEME == R.style.Theme_Sherlock_Light);
        MenuInflater menuInflater = getSupportMenuInflater();
		if ( isLight ) {
			menuInflater.inflate(R.menu.action_bar_light, menu);
		} else {
			menuInflater.inflate(R.menu.action_bar_dark, menu);
		}		
        return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId())
        {
        	case android.R.id.home:
	            finish();
	            break;
	        case R.id.menuShare:
				String filename = "share_kml_placemark_details.png";
				// The shared image is titled with the app name and the current action bar title,
				// which loadIntent set to the placemark name.
				String title = getString(R.string.app_name) + " - " +  getSupportActionBar().getTitle();
				UIHelper.takeScreenshot(ActivityKmlPlacemarkDetails.this, null,
						filename, true, title);
	        	break;
        }
    	return super.onMenuItemSelected(featureId, item);
    }
	
	private void loadIntent(Intent intent) {
		// The id extra gates the whole load; the name and description extras are read as if they
		// always come with it.
		if ( intent.hasExtra("intent_kml_placemark_id") ) {
			getSupportActionBar().setTitle(intent.getStringExtra("intent_kml_placemark_name"));			
			String content = intent.getStringExtra("intent_kml_placemark_description");
			String id = intent.getStringExtra("intent_kml_placemark_id");
			// Rain-probability outlooks point remote image URLs at bundled files under
			// img/weather/, and every table and td start tag loses its attributes in favour of
			// inline black borders. For example, <td width="50"> becomes <td style='border:1px
			// solid #000000;'>; a tag with a "/" before its ">" is not matched.
			if ( id.startsWith("weather_outlook_probability_of_rain") ) {
				content = content.replace("http://nababaha.appspot.com/static/img/", "img/weather/");
				content = content.replaceAll("<table[^/>]*?>", "<table cellspacing='0' style='border:1px solid #000000; width:100%;'>");
				content = content.replaceAll("<td[^/>]*?>", "<td style='border:1px solid #000000;'>");
			}
			// A fragment without a body tag is wrapped in a minimal UTF-8 HTML page; a full
			// document passes through unchanged.
			if ( content.indexOf("<body") == -1) {
				content = "<!DOCTYPE HTML><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Project NOAH</title></head><body>" 
						+ content + ""										
							+ "</body></html>";	
			}
			// The asset base URL lets relative paths such as img/weather/... resolve to files
			// bundled in the app's assets.
			wvKmlPlacemarkContent.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
		}
	}
	
}
