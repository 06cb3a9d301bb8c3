/*
 * Checks that each row of the help and info lists opens the right thing: a bundled HTML page shown
 * by ActivityHtmlContents, a mail, the website or the store listing. It also checks that the page
 * screen loads its URL and titles, and that a failed share shows an error toast. choose clicks a
 * row and returns the intent that nextStarted reports. assertPage checks the three extras and also
 * reads the asset itself, so a wrong link and a missing or mistitled page both fail.
 */
package ph.gov.ralsalor.noah.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;

public class PagesTest extends AppTest {

	/**
	 * The same value is passed as position and id. The result is whatever nextStarted gives for
	 * the screen, so a row that starts nothing yields null and fails in the caller.
	 */
	private static Intent choose(android.app.Activity screen, int list, int position) {
		((ListView) screen.findViewById(list)).performItemClick(null, position, position);
		return nextStarted(screen);
	}

	private static void assertPage(Intent intent, String page, String title, String subtitle) throws Exception {
		assertEquals(ActivityHtmlContents.class.getName(), intent.getComponent().getClassName());
		assertEquals("file:///android_asset/" + page, intent.getStringExtra("intent_html_url"));
		assertEquals(title, intent.getStringExtra("intent_html_title"));
		// A missing subtitle extra makes toString throw a NullPointerException instead of failing
		// the assertion.
		assertEquals(subtitle, intent.getCharSequenceExtra("intent_html_subtitle").toString());
		try (InputStream asset = app().getAssets().open(page)) {
			// The title must appear verbatim between h2 tags in the page.
			assertTrue(new String(asset.readAllBytes()).contains("<h2>" + title + "</h2>"));
		}
	}

	@Test
	public void helpTopicsOpenTheirBundledPages() throws Exception {
		ActivityHelp help = start(ActivityHelp.class);
		// The order must match R.array.help_items_list, since row i is paired with pages[i] and
		// titles[i].
		String[] pages = { "help-faqs.html", "help-how-to-use-app.html", "help-weather-outlook.html", "help-weather-stations.html",
				"help-overview.html", "help-doppler.html", "help-par.html" };
		String[] titles = help.getResources().getStringArray(R.array.help_items_list);
		// Comparing the row count with the page count means every row is covered and no row lacks
		// a page.
		assertEquals(pages.length, ((ListView) help.findViewById(R.id.lvHelpList)).getAdapter().getCount());
		for (int i = 0; i < pages.length; i++) {
			assertPage(choose(help, R.id.lvHelpList, i), pages[i], titles[i], "Help");
		}
	}

	@Test
	public void infoTopicsOpenPagesMailTheWebsiteAndTheStoreListing() throws Exception {
		ActivityInfo info = start(ActivityInfo.class);
		String[] titles = info.getResources().getStringArray(R.array.info_items_list);
		assertEquals(6, titles.length);
		assertPage(choose(info, R.id.lvInfoList, 0), "info-about-noah.html", titles[0], "Info");
		assertPage(choose(info, R.id.lvInfoList, 1), "info-emergency-hotlines.html", titles[1], "Info");
		// The started intent wraps the send intent in EXTRA_INTENT, so the action and address are
		// read from the inner one.
		Intent mail = choose(info, R.id.lvInfoList, 2).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "info@agency.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("http://agency.example", choose(info, R.id.lvInfoList, 3).getDataString());
		assertPage(choose(info, R.id.lvInfoList, 4), "info-about-app.html", titles[4], "Info");
		assertEquals("market://details?id=ph.gov.ralsalor.noah.android", choose(info, R.id.lvInfoList, 5).getDataString());
	}

	@Test
	public void aPageLoadsWithItsTitlesAndUpGoesBack() {
		// Builds by hand the intent that assertPage checks, so this test covers the receiving side
		// of those extras.
		ActivityHtmlContents page = start(ActivityHtmlContents.class, new Intent(app(), ActivityHtmlContents.class)
				.putExtra("intent_html_url", "file:///android_asset/help-par.html").putExtra("intent_html_title", "PAR")
				.putExtra("intent_html_subtitle", "Help"));
		assertEquals("file:///android_asset/help-par.html", shadowOf((WebView) page.findViewById(R.id.wvHtmlContent)).getLastLoadedUrl());
		assertEquals("PAR", page.getSupportActionBar().getTitle());
		assertEquals("Help", page.getSupportActionBar().getSubtitle());
		// Up finishes the page rather than starting a new screen.
		shadowOf(page).clickMenuItem(android.R.id.home);
		assertTrue(page.isFinishing());
	}

	@Test
	public void aFailedScreenshotSaysSo() throws Exception {
		ActivityHelp help = start(ActivityHelp.class);
		// cache dir + "droidfu/images" is the disk folder of ImageCache, which is named "images".
		// Putting a plain file there keeps that folder from being created, so nothing can be
		// written under it.
		File cache = new File(help.getCacheDir(), "droidfu/images");
		cache.getParentFile().mkdirs();
		// createNewFile returns false if the path already exists, so this also proves the path was
		// free.
		assertTrue(cache.createNewFile());
		shadowOf(help).clickMenuItem(R.id.menuShare);
		assertTrue(toasted(R.string.share_error));
		// After the error, no share intent may be started.
		assertEquals(null, nextStarted(help));
	}
}
