/*
 * Checks the cache helper's round trip through the provider: saving by url, updating the same url
 * in place, looking up by url and by id, listing all rows and deleting by a selection. Saves are
 * keyed on the url, so the second save of the first url must update its row rather than add a new
 * one.
 */
package ph.gov.ralsalor.noah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ph.gov.ralsalor.noah.android.models.DBCache;
import ph.gov.ralsalor.noah.android.utils.DBCacheHelper;

public class DBCacheTest extends AppTest {

	private static DBCache page(String url, String body) {
		DBCache cache = new DBCache();
		cache.setUrl(url);
		cache.setContentType("application/json");
		cache.setContentBody(body);
		return cache;
	}

	@Test
	public void storesUpdatesFindsAndDeletesPagesByUrl() throws Exception {
		DBCacheHelper.saveCacheDB(app(), page("http://a.example/1", "[1]"));
		DBCacheHelper.saveCacheDB(app(), page("http://a.example/2", "[2]"));
		DBCache first = DBCacheHelper.getDBCacheByUrl(app(), "http://a.example/1");
		assertEquals("[1]", first.getContentBody());
		assertEquals("application/json", first.getContentType());

		// The short sleep lets the clock move, so the re-save's updated time is strictly larger.
		Thread.sleep(5);
		DBCacheHelper.saveCacheDB(app(), page("http://a.example/1", "[1, 1]"));
		DBCache updated = DBCacheHelper.getDBCacheByUrl(app(), "http://a.example/1");
		assertEquals(first.getId(), updated.getId());
		assertEquals("[1, 1]", updated.getContentBody());
		// An update keeps the row id and the original added time.
		assertEquals(first.getTimestampAdded(), updated.getTimestampAdded());
		assertTrue(updated.getTimestampUpdated() > first.getTimestampUpdated());
		assertEquals(updated.getUrl(), DBCacheHelper.getDBCacheById(app(), updated.getId()).getUrl());
		// Three saves of two distinct urls leave two rows, which shows the re-save did not insert.
		assertEquals(2, DBCacheHelper.getMultipleDBCacheFromProvider(app(), null, null, null).size());

		// The delete returns the number of rows removed, here one.
		assertEquals(1, DBCacheHelper.deleteMultipleDBCache(app(), "url = ?", new String[] { "http://a.example/2" }));
		assertNull(DBCacheHelper.getDBCacheByUrl(app(), "http://a.example/2"));
		assertEquals(1, DBCacheHelper.getMultipleDBCacheFromProvider(app(), null, null, null).size());
	}
}
