package ph.gov.ralsalor.noah.android.utils;

import android.util.Log;

import ph.gov.ralsalor.noah.android.Constants;

/**
 * Writes to the Android log under Constants.TAG; debug and info lines only when Constants.DEBUG is on
 */
public class LogHelper {

	public static void d(String msg) {
		if (Constants.DEBUG) Log.d(Constants.TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		i(Constants.TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (Constants.DEBUG) Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(Constants.TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable tr) {
		e(Constants.TAG, msg, tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
