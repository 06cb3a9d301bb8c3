/*
 * Robolectric tests open the news activity, which shows three feeds as tabs, and check tab memory,
 * row text, both refresh paths, item actions, and offline or failed loads. Feed items live in
 * static lists on the activity, so clearFeeds empties all three before each test to keep items
 * from leaking between tests. Loaded rows are read from each PullToRefreshListView's inner
 * ListView, whose first adapter row is the pull header. Preferences are written before start() so
 * the activity reads them as it opens.
 */
package ph.gov.ralsalor.noah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ph.gov.ralsalor.noah.android.models.DBCache;
import ph.gov.ralsalor.noah.android.models.rss.RssItem;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;
import stubs.DataServer;

public class NewsTest extends AppTest {
	/**
	 * The cache key of the first tab's feed; tests look up its stored row by this URL.
	 */
	private static final String PAGASA_URL = "https://www.facebook.com/feeds/page.php?format=rss20&id=302746419835274";
	private ActivityNews news;

	@Before
	@SuppressWarnings("unchecked")
	public void clearFeeds() throws Exception {
		// The three static item lists are fetched by reflection through getStatic and cleared in
		// place.
		for (String items : new String[] { "itemsDOSTPagasa", "itemsClimateX", "itemsPagasaFFWS" }) {
			((List<RssItem>) getStatic(ActivityNews.class, items)).clear();
		}
	}

	private PullToRefreshListView feed(int id) {
		return (PullToRefreshListView) news.findViewById(id);
	}

	/** The feed's rows once loaded (the list's first row is the pull-to-refresh header). */
	private ListView loaded(int id) throws Exception {
		ListView list = feed(id).getRefreshableView();
		// The list counts as loaded once the adapter has more than two rows (the header plus at
		// least two items) and the list has stopped refreshing.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2 && !feed(id).isRefreshing());
		return list;
	}

	private String text(ListView list, int position, int view) {
		// Builds a fresh row view for the position and reads one TextView's text from it.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(view)).getText().toString();
	}

	/** What a pull does once it passes the threshold: the list calls its refresh listener. */
	@SuppressWarnings("unchecked")
	private static void pull(PullToRefreshListView list) throws Exception {
		// Reads the private listener field by reflection and calls it directly, skipping touch
		// handling.
		java.lang.reflect.Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(list)).onRefresh(list);
	}

	private static void setTab(String tab) {
		// Stores the tab key the activity reads when it starts.
		app().getSharedPreferences("NOAHSettings", Context.MODE_PRIVATE).edit()
				.putString(app().getString(R.string.preferences_key_news_tab), tab).commit();
	}

	@Test
	public void opensTheRememberedTabAndRemembersTheChosenOne() throws Exception {
		setTab("climatex");
		news = start(ActivityNews.class);
		// The stored key climatex selects tab index 1, and only that tab's list is visible.
		assertEquals(1, news.getSupportActionBar().getSelectedTab().getPosition());
		assertEquals(View.VISIBLE, feed(R.id.lvNewsClimateX).getVisibility());
		assertEquals(View.GONE, feed(R.id.lvNewsDOSTPagasa).getVisibility());
		ListView climateX = loaded(R.id.lvNewsClimateX);
		assertEquals("Doppler shows rain bands over Luzon", text(climateX, 1, R.id.textTwitterContent));

		// Selecting tab 2 stores its key, pagasa_ffws, for the next start.
		news.getSupportActionBar().selectTab(news.getSupportActionBar().getTabAt(2));
		loaded(R.id.lvNewsPagasaFFWS);
		assertEquals(View.GONE, feed(R.id.lvNewsClimateX).getVisibility());
		assertEquals("pagasa_ffws", app().getSharedPreferences("NOAHSettings", Context.MODE_PRIVATE)
				.getString(app().getString(R.string.preferences_key_news_tab), null));
	}

	@Test
	public void prefixesAreStrippedRepliesDroppedAndRowsShowUserDateAndText() throws Exception {
		news = start(ActivityNews.class);
		ListView pagasa = loaded(R.id.lvNewsDOSTPagasa);
		// Four rows are the header plus three kept items. Row 1 shows the user, a date and the
		// text with its user prefix stripped.
		assertEquals(4, pagasa.getAdapter().getCount());
		assertEquals("dost_pagasa", text(pagasa, 1, R.id.textTwitterUsername));
		assertFalse(text(pagasa, 1, R.id.textTwitterDate).isEmpty());
		assertEquals("Light to moderate rains over Metro Manila in the next 3 hours.", text(pagasa, 1, R.id.textTwitterContent));
		assertEquals("Gale warning lifted", ((RssItem) pagasa.getAdapter().getItem(2)).getTitle());
	}

	@Test
	public void rowDatesAreReadFromTheFeedWhateverTheDeviceLanguage() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is global to the JVM, so it is restored in finally.
		Locale.setDefault(Locale.FRANCE);
		try {
			news = start(ActivityNews.class);
			assertFalse(text(loaded(R.id.lvNewsDOSTPagasa), 1, R.id.textTwitterDate).isEmpty());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aReloadRefillsTheShownFeedOnlyOnTheUiThread() throws Exception {
		news = start(ActivityNews.class);
		ListView pagasa = loaded(R.id.lvNewsDOSTPagasa);
		Object shown = pagasa.getAdapter().getItem(1);
		// The background executor is held, so the refresh click only queues work. After draining
		// it, row 1 is still the same object, so the list is refilled only once the result is
		// posted to the UI thread.
		ExecutorService background = background();
		news.getSupportActionBar().getCustomView().findViewById(R.id.ibCustomRefresh).performClick();
		drain(background);
		assertSame(shown, pagasa.getAdapter().getItem(1));
		await(() -> !feed(R.id.lvNewsDOSTPagasa).isRefreshing());
		assertNotSame(shown, pagasa.getAdapter().getItem(1));
	}

	@Test
	public void pullAndTheRefreshButtonReloadTheShownFeedAndTipsShowOnce() throws Exception {
		news = start(ActivityNews.class);
		loaded(R.id.lvNewsDOSTPagasa);
		assertTrue(toasted(R.string.tip_news_pull_to_refresh));
		long stored = DBCacheHelper.getDBCacheByUrl(app(), PAGASA_URL).getTimestampUpdated();

		// Each sleep makes the next reload's cache timestamp strictly later, so the pull and then
		// the button are each shown to re-download.
		Thread.sleep(5);
		pull(feed(R.id.lvNewsDOSTPagasa));
		await(() -> DBCacheHelper.getDBCacheByUrl(app(), PAGASA_URL).getTimestampUpdated() > stored);
		long pulled = DBCacheHelper.getDBCacheByUrl(app(), PAGASA_URL).getTimestampUpdated();

		Thread.sleep(5);
		click(news.getSupportActionBar().getCustomView().findViewById(R.id.ibCustomRefresh));
		await(() -> DBCacheHelper.getDBCacheByUrl(app(), PAGASA_URL).getTimestampUpdated() > pulled);

		news.getSupportActionBar().selectTab(news.getSupportActionBar().getTabAt(1));
		loaded(R.id.lvNewsClimateX);
		// Each tip toasts once. The item-menu tip appears on the second tab, and after the toast
		// record is reset, the third tab shows none.
		assertTrue(toasted(R.string.tip_news_item_menu));
		ShadowToast.reset();
		news.getSupportActionBar().selectTab(news.getSupportActionBar().getTabAt(2));
		loaded(R.id.lvNewsPagasaFFWS);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aTapOpensTheLinkAndALongPressSharesOrOpens() throws Exception {
		news = start(ActivityNews.class);
		ListView pagasa = loaded(R.id.lvNewsDOSTPagasa);
		// Row 2 is the second item, and tapping it opens that item's link in a view intent.
		pagasa.performItemClick(null, 2, 2);
		Intent browse = nextStarted(news);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://news.example/dost_pagasa/status/3", browse.getDataString());

		ContextMenuBuilder menu = new ContextMenuBuilder(news);
		// The context menu is built directly for adapter position 1. Item 0 shares the row's text
		// through a chooser, and item 1 opens the row's link.
		news.onCreateContextMenu(menu, feed(R.id.lvNewsDOSTPagasa), new AdapterView.AdapterContextMenuInfo(null, 1, 1));
		assertEquals("Share", menu.getItem(0).getTitle().toString());
		news.onContextItemSelected(new RoboMenuItem(0));
		Intent share = nextStarted(news).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Light to moderate rains over Metro Manila in the next 3 hours.", share.getStringExtra(Intent.EXTRA_TEXT));
		news.onContextItemSelected(new RoboMenuItem(1));
		assertEquals("http://news.example/dost_pagasa/status/1", nextStarted(news).getDataString());
	}

	@Test
	public void offlineTheStoredFeedIsShown() throws Exception {
		DBCache stored = new DBCache();
		stored.setUrl(PAGASA_URL);
		// A minimal RSS body stored under the feed URL. Offline, the activity toasts and shows
		// these items with the user prefix stripped.
		stored.setContentBody("<rss version=\"2.0\"><channel><item><title>dost_pagasa: Stored advisory</title><link>l</link></item>"
				+ "<item><title>dost_pagasa: Stored bulletin</title><link>l</link></item></channel></rss>");
		DBCacheHelper.saveCacheDB(app(), stored);
		setOnline(false);
		news = start(ActivityNews.class);
		assertTrue(toasted(R.string.no_internet));
		ListView pagasa = loaded(R.id.lvNewsDOSTPagasa);
		assertEquals("Stored advisory", ((RssItem) pagasa.getAdapter().getItem(1)).getTitle());
	}

	@Test
	public void aFailedFeedOnlineGivesTheLoadingError() throws Exception {
		// The file served for the third feed is renamed away so its download fails, and it is
		// restored in finally so later tests find it.
		File feed = new File(DataServer.DATA, "wtf.roflcopter.fr/twitter-rss/user/pagasaffws.xml");
		File moved = new File(feed.getPath() + ".moved");
		assertTrue(feed.renameTo(moved));
		try {
			setTab("pagasa_ffws");
			news = start(ActivityNews.class);
			await(() -> toasted(R.string.loading_error));
		} finally {
			moved.renameTo(feed);
		}
	}
}
