package ph.gov.ralsalor.noah.android.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ph.gov.ralsalor.noah.android.data.NOAHProvider;
import ph.gov.ralsalor.noah.android.models.DBCache;

/**
 * Class that handles content cache on database
 */
public class DBCacheHelper {
	private static ContentResolver cr;

	/**
	 * Save/Update DBCache to database
	 * 
	 * @param context
	 * @param cache
	 * @return
	 */
	public static Uri saveCacheDB(Context context, DBCache cache) {
		Uri result = null;
		ContentValues values = new ContentValues();

		if (cr == null) cr = context.getContentResolver();
		
		values.put("name", cache.getName());
		values.put("url", cache.getUrl());
		values.put("content_type", cache.getContentType());
		values.put("content_body", cache.getContentBody());

		/* get existing cache details */
		String whereClause = "url = ?";
		String[] selectionArgs = new String[] { cache.getUrl() };
		try {
			Cursor c = cr.query(NOAHProvider.URI_CONTENT_CACHE, null,
					whereClause, selectionArgs, null);

			int dbCount = c.getCount();

			/* insert scenario */
			if (dbCount == 0) {
				cache.setTimestampAdded(System.currentTimeMillis());
				cache.setTimestampUpdated(System.currentTimeMillis());
				values.put("date_added", cache.getTimestampAdded());
				values.put("date_updated", cache.getTimestampUpdated());

				result = cr.insert(NOAHProvider.URI_CONTENT_CACHE, values);

				/* get the id for the newly added one */
				try {
					cache.setId(Long.parseLong(result.getPathSegments().get(1)));
				} catch (Exception e) {
					LogHelper.e("Error in parsing the id of the newly added cache",
							e);
				}
			} /* update scenario */
			else {
				if (c.moveToFirst()) {
					cache.setId(c.getLong(NOAHProvider.COLUMN_CACHE_ID));
					cache.setTimestampAdded(c.getLong(NOAHProvider.COLUMN_CACHE_TIMESTAMP_ADDED));
					cache.setTimestampUpdated(System.currentTimeMillis());
					
					values.put("date_added", cache.getTimestampAdded());
					values.put("date_updated", cache.getTimestampUpdated());
					result = ContentUris.withAppendedId(
							NOAHProvider.URI_CONTENT_CACHE, cache.getId());
					cr.update(result, values, null, null);
				}
			}

			c.close();
		} catch (Exception e) {
			LogHelper.e("Error in inserting/updating cache.", e);
		}
		return result;
	}

	/**
	 * Get multiple caches from provider
	 * 
	 * @param context
	 * @param whereClause
	 * @param selectionArgs
	 * @param sortOrder
	 * @return
	 */
	public static List<DBCache> getMultipleDBCacheFromProvider(Context context,
			String whereClause, String[] selectionArgs, String sortOrder) {
		List<DBCache> cacheItems = new ArrayList<DBCache>();

		if (cr == null) cr = context.getContentResolver();
		
		Cursor c = cr.query(NOAHProvider.URI_CONTENT_CACHE, null, whereClause,
				selectionArgs, sortOrder);
		try {
			if (c.moveToFirst()) {
				do {
					DBCache cache = loadSingleDBCacheFromCursor(c);
					cacheItems.add(cache);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			LogHelper.e("Error in caches iteration.",
					e);
		}
		return cacheItems;
	}

	/**
	 * Get single DBCache item by cache id
	 * 
	 * @param context
	 * @param cache_id
	 * @return
	 */
	public static DBCache getDBCacheById(Context context, long cache_id) {

		String whereClause = "_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(cache_id) };

		return getSingleDBCacheFromProvider(context, whereClause,
				selectionArgs, null);
	}

	/**
	 * Get single DBCache item by cache url
	 * 
	 * @param context
	 * @param cache_url
	 * @return
	 */
	public static DBCache getDBCacheByUrl(Context context, String cache_url) {

		String whereClause = "url = ?";
		String[] selectionArgs = new String[] { cache_url };

		return getSingleDBCacheFromProvider(context, whereClause,
				selectionArgs, null);
	}

	/**
	 * Get single DBCache item from provider
	 * 
	 * @param context
	 * @param whereClause
	 * @param selectionArgs
	 * @param sortOrder
	 * @return
	 */
	public static DBCache getSingleDBCacheFromProvider(Context context,
			String whereClause, String[] selectionArgs, String sortOrder) {
		DBCache cache = null;
		
		if (cr == null) cr = context.getContentResolver();
		
		try {
			Cursor c = cr.query(NOAHProvider.URI_CONTENT_CACHE, null,
					whereClause, selectionArgs, sortOrder);
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					cache = loadSingleDBCacheFromCursor(c);
				}
			}
			c.close();
		} catch (Exception e) {
			LogHelper.e("Error in getting single cache",
					e);
		}
		return cache;
	}

	/**
	 * Load single DBCache item from cursor object
	 * 
	 * @param c
	 * @return
	 */
	public static DBCache loadSingleDBCacheFromCursor(Cursor c) {
		DBCache cache = new DBCache();
		cache.setId(c.getLong(NOAHProvider.COLUMN_CACHE_ID));
		cache.setName(c.getString(NOAHProvider.COLUMN_CACHE_NAME));
		cache.setUrl(c.getString(NOAHProvider.COLUMN_CACHE_URL));
		cache.setContentType(c.getString(NOAHProvider.COLUMN_CACHE_CONTENT_TYPE));
		cache.setContentBody(c.getString(NOAHProvider.COLUMN_CACHE_CONTENT_BODY));
		cache.setTimestampAdded(c.getLong(NOAHProvider.COLUMN_CACHE_TIMESTAMP_ADDED));
		cache.setTimestampUpdated(c.getLong(NOAHProvider.COLUMN_CACHE_TIMESTAMP_UPDATED));
		return cache;
	}

	/**
	 * Delete multiple DBCache from provider
	 * 
	 * @param context
	 * @param whereClause
	 * @param selectionArgs
	 * @return
	 */
	public static int deleteMultipleDBCache(Context context, String whereClause,
			String[] selectionArgs) {
		
		if (cr == null) cr = context.getContentResolver();
		
		return cr.delete(NOAHProvider.URI_CONTENT_CACHE, whereClause,
				selectionArgs);
	}
	
	/**
	 * Get the time difference between current time and cache updated time
	 * @param cache
	 * @return
	 */
	public static long getCurrentTimeDiff(DBCache cache) {
		if (cache != null) {
			return System.currentTimeMillis() - cache.getTimestampUpdated();
		} else {
			return 0;
		}
	}
}
