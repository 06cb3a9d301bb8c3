package ph.gov.ralsalor.noah.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;
import ph.gov.ralsalor.noah.android.utils.LocationHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;
import stubs.AndroidSAXParserFactory;
import stubs.DataServer;

/** Runs the app under Robolectric against the stand-in data server, with the app's static state of earlier tests cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startApp() throws Exception {
		DataServer.install();
		AndroidSAXParserFactory.install();
		// the app keeps these per process; each test is a new process
		setStatic(DBCacheHelper.class, "cr", null);
		setStatic(LocationHelper.class, "locationManager", null);
		setStatic(LocationHelper.class, "geoCoder", null);
		setStatic(WebHelper.class, "httpResponseCache", null);
		setStatic(WebHelper.class, "imageCache", null);
		for (Class<?> screen : new Class<?>[] { ActivityMap.class, ActivityListView.class, ActivityNews.class, ActivityHelp.class, ActivityInfo.class,
				ActivityHtmlContents.class, ActivityNoahImageDetails.class, ActivityStationItemDetails.class, ActivityKmlPlacemarkDetails.class }) {
			setStatic(screen, "restart", false);
		}
		// the app targets SDK 17, where clearing preferences tells no listener of a null key;
		// Robolectric applies that later change whatever the target, so it is switched off here
		try {
			Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(119147584L)));
		} catch (IllegalStateException alreadySet) {
			// set by an earlier test in this sandbox
		}
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Feeds the app's location and the geocoder's answer for it. */
	static void setLocation(Address address) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(address.getLatitude());
		location.setLongitude(address.getLongitude());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		if (getStatic(LocationHelper.class, "geoCoder") == null) {
			setStatic(LocationHelper.class, "geoCoder", new Geocoder(app(), Locale.getDefault()));
		}
		shadowOf((Geocoder) getStatic(LocationHelper.class, "geoCoder")).setFromLocation(Arrays.asList(address));
	}

	static Address address(String name, double lat, double lng) {
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, name);
		address.setLatitude(lat);
		address.setLongitude(lng);
		return address;
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static NetworkInfo network;

	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(app(), type));
	}

	/** Runs the main looper until the app's background work has done what is awaited. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the background part of the app's AsyncTasks, in order, on one thread of the test's. */
	static ExecutorService background() {
		ExecutorService background = Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		});
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	/** Waits, without running the main looper, until the background thread has done what it was given. */
	static void drain(ExecutorService background) throws Exception {
		background.submit(() -> {}).get(20, TimeUnit.SECONDS);
	}

	/** Holds the background thread, so what is given to it later waits until the latch is counted down. */
	static CountDownLatch hold(ExecutorService background) {
		CountDownLatch latch = new CountDownLatch(1);
		background.submit(() -> {
			latch.await();
			return null;
		});
		return latch;
	}

	static boolean toasted(int resId) {
		return ShadowToast.showedToast(app().getString(resId));
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
