/*
 * Forwards to android.util.Log at info and error levels, using the tag "MiTu" when the caller
 * gives none.
 */
package com.zalrenia.mitu.utils;

import android.util.Log;

public class MyLog {

	private static final String TAG = "MiTu";

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, Object msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
