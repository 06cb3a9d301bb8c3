/*
 * Checks the slide menu on each main screen: choosing the current screen's own entry only closes
 * the menu, and the next entry starts that screen. Entry i must be the screen at SCREENS[i].
 * choose opens the menu, clicks the entry, checks that the menu closed, lets the main looper run
 * and returns the class that was started, or null.
 */
package ph.gov.ralsalor.noah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.slidingmenu.lib.SlidingMenu;

import java.time.Duration;

import org.junit.Test;

public class SlideMenuTest extends AppTest {
	/**
	 * The order must match the menu rows, since a screen's index here is its entry number.
	 */
	private static final Class<?>[] SCREENS = { ActivityMap.class, ActivityListView.class, ActivityNews.class, ActivityHelp.class,
			ActivityInfo.class, ActivitySettings.class };

	private static SlidingMenu menuOf(Activity screen) {
		// ActivitySettings is not cast to SlidingActivity; its menu is asked for directly.
		return screen instanceof ActivitySettings ? ((ActivitySettings) screen).getSlidingMenu()
				: ((com.slidingmenu.lib.app.SlidingActivity) screen).getSlidingMenu();
	}

	private static Class<?> choose(Activity screen, int entry) {
		ListView menu = (ListView) screen.findViewById(R.id.lvSlideMenu);
		menuOf(screen).toggle();
		assertTrue(menuOf(screen).isMenuShowing());
		menu.performItemClick(null, entry, entry);
		assertFalse(menuOf(screen).isMenuShowing());
		// Runs the main looper for 100 ms, so a start posted after the menu closes is seen by
		// nextStarted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		android.content.Intent next = nextStarted(screen);
		return next == null ? null : shadowOf(next).getIntentClass();
	}

	@Test
	public void eachEntryOpensItsScreenAndTheCurrentOneOnlyClosesTheMenu() {
		for (int current = 0; current < SCREENS.length; current++) {
			Activity screen = start(SCREENS[current].asSubclass(Activity.class));
			assertNull(SCREENS[current].getSimpleName(), choose(screen, current));
			// Wraps around: for Settings (5) the next entry is 0, the map.
			int other = (current + 1) % SCREENS.length;
			assertEquals(SCREENS[other], choose(screen, other));
		}
	}
}
