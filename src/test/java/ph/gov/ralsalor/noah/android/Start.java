package ph.gov.ralsalor.noah.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.DataServer;

/**
 * The host's part of starting the app: launches ActivitySplash, runs its task until the map
 * screen shows, writes a PNG of that screen to target/start.png and prints the showing activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		DataServer.install();
		ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
		final Activity[] map = new Activity[1];
		Waiter.await(() -> (map[0] == null ? null : map[0]) != null || shadowOf(splash.get()).getNextStartedActivity() != null && (map[0] =
				Robolectric.buildActivity(ActivityMap.class).setup().get()) != null);
		View screen = map[0].getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Showing: " + map[0].getClass().getSimpleName() + " (splash finished: " + splash.get().isFinishing() + ")");
	}
}
