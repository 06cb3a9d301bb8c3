/*
 * Displays one HTML page, named by the intent_html_url extra, in a WebView. The action bar takes
 * its title and subtitle from the two other extras. It reads and applies the stored theme before
 * creating its views. Like the list screens, it relaunches itself from onResume after its
 * preference listener flags a theme change. The up button finishes the activity, which returns to
 * whichever screen started it.
 */
package ph.gov.ralsalor.noah.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import ph.gov.ralsalor.noah.android.utils.LogHelper;
import ph.gov.ralsalor.noah.android.utils.UIHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;

public class ActivityHtmlContents extends SherlockActivity {

	private static boolean restart = false;
	private SharedPreferences preferences;
	private SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
	private static int preferenceTHEME;
	private WebView wvHtmlContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		preferences = getSharedPreferences("NOAHSettings",
				Context.MODE_MULTI_PROCESS);
		if (preferences
				.getString(getString(R.string.preferences_key_theme), "light")
				.equals("light"))
			preferenceTHEME = R.style.Theme_Sherlock_Light;
		else
			preferenceTHEME = R.style.Theme_Sherlock;
		// setTheme runs before super.onCreate and setContentView, so the layout is inflated with
		// the stored theme.
		setTheme(preferenceTHEME);
		super.onCreate(savedInstanceState);
		WebHelper
				.initializeHttpResponseCache(getApplicationContext());
		setContentView(R.layout.activity_html_contents);

		wvHtmlContent = (WebView) findViewById(R.id.wvHtmlContent);
		// Wide viewport with overview mode fits pages laid out for wider screens to the display.
		// Built-in zoom controls let the user enlarge them.
		wvHtmlContent.getSettings().setJavaScriptEnabled(true);
		wvHtmlContent.getSettings().setBuiltInZoomControls(true);
		wvHtmlContent.getSettings().setLoadWithOverviewMode(true);
		wvHtmlContent.getSettings().setUseWideViewPort(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		// Without the URL extra, nothing is loaded and the action bar keeps its default title.
		// Title and subtitle may be null if a caller sends only the URL.
		if (intent.hasExtra("intent_html_url")) {
			getSupportActionBar().setTitle(
					intent.getStringExtra("intent_html_title"));
			getSupportActionBar().setSubtitle(
					intent.getStringExtra("intent_html_subtitle"));
			wvHtmlContent.loadUrl(intent
					.getStringExtra("intent_html_url"));
		}

		settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				LogHelper.d("ActivityStationItemDetails: onSharedPreferences changed "
						+ key);
				// Only the theme key matters. It stores the new style and sets the static restart
				// flag for onResume.
				if (key.equals(getString(R.string.preferences_key_theme))) {
					preferenceTHEME = preferences
							.getString(
									getString(R.string.preferences_key_theme),
									"light").equals("light") ? R.style.Theme_Sherlock_Light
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
			// Posted so the relaunch runs after onResume returns. The same intent carries the page
			// extras to the new instance, so the same page reloads under the new theme.
			new Handler().post(new Runnable() {

				public void run() {
					Intent intent = ActivityHtmlContents.this.getIntent();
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
			preferences
					.unregisterOnSharedPreferenceChangeListener(settingsListener);
		} catch (Exception e) {
			LogHelper.e("Error unregistering settingsListener", e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Light style gets the light menu resource, any other the dark one. This screen does not
		// hide or move any item.
		boolean isLight = preferenceTHEME == R.style.Theme_Sherlock_Light;
		MenuInflater inflater = getSupportMenuInflater();
		if (isLight)
			inflater.inflate(R.menu.action_bar_light, menu);
		else
			inflater.inflate(R.menu.action_bar_dark, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home closes this screen, returning to the one that started it, instead of toggling a
			// menu.
			finish();
			break;
		case R.id.menuShare:
			// The screenshot caption is the app name followed by the page title shown in the
			// action bar.
			UIHelper.takeScreenshot(ActivityHtmlContents.this,
					null, "share_html_contents.png", true,
					getString(R.string.app_name) + " - "
							+ getSupportActionBar().getTitle());
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

}
