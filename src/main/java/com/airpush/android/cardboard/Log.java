/*
 * Forwards debug, info, warning and error messages to android.util.Log. All of them use the one
 * tag "cardboard", so this package's output can be filtered by that tag.
 */
package com.airpush.android.cardboard;

final class Log {

	private static final String TAG = "cardboard";

	static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	static void d(String msg, Throwable tr) {
		android.util.Log.d(TAG, msg, tr);
	}

	static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}

	static void w(String msg, Throwable tr) {
		android.util.Log.w(TAG, msg, tr);
	}

	static void e(String msg, Throwable tr) {
		android.util.Log.e(TAG, msg, tr);
	}
}
