/*
 * Shows a splash layout without an action bar, then uses an AsyncTask to schedule NOAHService
 * updates and wait two seconds off the UI thread. When the task ends it opens ActivityMap and
 * finishes itself, so Back does not return to the splash.
 */
package ph.gov.ralsalor.noah.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import ph.gov.ralsalor.noah.android.services.NOAHService;
import ph.gov.ralsalor.noah.android.utils.LogHelper;

public class ActivitySplash extends SherlockActivity {
	private Loader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		loader = (Loader) new Loader().execute();
	}

	@Override
	protected void onDestroy() {
		loader.cancel(false);
		super.onDestroy();
	}

	// Schedule updates in background, then open the map after a short delay
	private class Loader extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				NOAHService.scheduleUpdates(ActivitySplash.this);
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				LogHelper.e("SplashScreen Error: InterruptedException", e);
			} catch (Exception e) {
				LogHelper.e("SplashScreen Error", e);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// left by Back; a splash destroyed by a rotation cancelled its loader, the new one opens the map
			if (isFinishing())
				return;
			Intent intent = new Intent(ActivitySplash.this, ActivityMap.class);
			ActivitySplash.this.startActivity(intent);
			ActivitySplash.this.finish();
		}
	}
}
