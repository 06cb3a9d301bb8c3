package ph.gov.ralsalor.noah.android.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/* ContentProvider */

public class NOAHProvider extends ContentProvider {
	// Database
	private static final String DATABASE_NAME = "noah.db";
	private static final int DATABASE_VERSION = 1;
	public static final String AUTHORITY = "ph.gov.ralsalor.noah.provider.data";

	// Matcher (mapping URI with content)
	private static final int CACHE = 1;
	private static final int CACHE_ID = 2;

	// URIs
	public static final Uri URI_CONTENT_CACHE = Uri.parse("content://"
			+ AUTHORITY + "/cache");

	// Columns for cache table
	public static final String KEY_CACHE_ID = "_id";
	public static final String KEY_CACHE_NAME = "name";
	public static final String KEY_CACHE_URL = "url";
	public static final String KEY_CACHE_CONTENT_TYPE = "content_type";
	public static final String KEY_CACHE_CONTENT_BODY = "content_body";
	public static final String KEY_CACHE_TIMESTAMP_ADDED = "date_added";
	public static final String KEY_CACHE_TIMESTAMP_UPDATED = "date_updated";

	// Constants used for accessing Cursor columns
	public static final int COLUMN_CACHE_ID = 0;
	public static final int COLUMN_CACHE_NAME = 1;
	public static final int COLUMN_CACHE_URL = 2;
	public static final int COLUMN_CACHE_CONTENT_TYPE = 3;
	public static final int COLUMN_CACHE_CONTENT_BODY = 4;
	public static final int COLUMN_CACHE_TIMESTAMP_ADDED = 5;
	public static final int COLUMN_CACHE_TIMESTAMP_UPDATED = 6;

	// Tables
	public static final String TABLE_CACHE = "cache";

	// URI UriMatcher
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, TABLE_CACHE, CACHE);
		uriMatcher.addURI(AUTHORITY, TABLE_CACHE + "/#", CACHE_ID);
	}

	private SQLiteDatabase noahDB;

	private static class NOAHDatabaseHelper extends SQLiteOpenHelper {
		// Create statements for tables (cache)
		private static final String TABLE_CACHE_CREATE_SQL = ""
				+ "CREATE TABLE " + TABLE_CACHE + " (" + KEY_CACHE_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_CACHE_NAME
				+ " TEXT, " + KEY_CACHE_URL + " TEXT, "
				+ KEY_CACHE_CONTENT_TYPE + " TEXT, " + KEY_CACHE_CONTENT_BODY
				+ " TEXT, " + KEY_CACHE_TIMESTAMP_ADDED
				+ " INTEGER DEFAULT 0, " + KEY_CACHE_TIMESTAMP_UPDATED
				+ " INTEGER DEFAULT 0);";

		public NOAHDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create tables
			db.execSQL(TABLE_CACHE_CREATE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		String rowID;

		switch (uriMatcher.match(uri)) {
		case CACHE:
			// Delete multiple records (multiple URIs in the form
			// .../table_name)
			count = noahDB.delete(TABLE_CACHE, where, whereArgs);
			break;
		case CACHE_ID:
			// Extract the row ID
			rowID = uri.getPathSegments().get(1);
			// Delete the selected record
			count = noahDB
					.delete(TABLE_CACHE, KEY_CACHE_ID
							+ "="
							+ rowID
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Notify the content resolver of the change
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String mimeType;
		switch (uriMatcher.match(uri)) {
		case CACHE:
			mimeType = "vnd.android.cursor.dir/vnd.ph.gov.dost.noah.provider.data.cache";
			break;
		case CACHE_ID:
			mimeType = "vnd.android.cursor.item/vnd.ph.gov.dost.noah.provider.data.cache";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		long rowID;

		switch (uriMatcher.match(uri)) {
		case CACHE:
			rowID = noahDB.insert(TABLE_CACHE, TABLE_CACHE, initialValues);
			if (rowID > 0) {
				// Return a URI to the newly inserted row on success
				Uri uriNewLocationEntry = ContentUris.withAppendedId(
						URI_CONTENT_CACHE, rowID);
				getContext().getContentResolver().notifyChange(uri, null);
				return uriNewLocationEntry;
			}
			break;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		NOAHDatabaseHelper dbHelper = new NOAHDatabaseHelper(context,
				DATABASE_NAME, null, DATABASE_VERSION);

		noahDB = dbHelper.getWritableDatabase();
		return (noahDB != null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case CACHE:
			// If querying all records, set table to cache table
		case CACHE_ID:
			// If querying a single record, set table to cache table
			sqlBuilder.setTables(TABLE_CACHE);
		default:
			break;
		}

		// If querying a single record, add the given ID to the WHERE clause
		switch (uriMatcher.match(uri)) {
		case CACHE_ID:
			sqlBuilder.appendWhere(KEY_CACHE_ID + "="
					+ uri.getPathSegments().get(1));
			break;
		default:
			break;
		}

		// If no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			switch (uriMatcher.match(uri)) {
			case CACHE:
			case CACHE_ID:
				orderBy = KEY_CACHE_TIMESTAMP_ADDED;
				break;
			default:
				orderBy = "";
				break;
			}
		} else {
			orderBy = sortOrder;
		}

		// Apply the query to the underlying database
		Cursor c = sqlBuilder.query(noahDB, projection, selection,
				selectionArgs, null, null, orderBy);

		// Register the content resolver to be notified if the cursor result set
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		// Return the result Cursor
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int count;
		String rowID;

		switch (uriMatcher.match(uri)) {
		case CACHE:
			// Update multiple records
			count = noahDB.update(TABLE_CACHE, values, where, whereArgs);
			break;
		case CACHE_ID:
			// Extract the row ID
			rowID = uri.getPathSegments().get(1);
			// Update the selected record(s)
			count = noahDB
					.update(TABLE_CACHE, values, KEY_CACHE_ID
							+ "="
							+ rowID
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
