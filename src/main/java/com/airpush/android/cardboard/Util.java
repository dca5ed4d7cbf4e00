/*
 * Builds a browser-style user agent from the device's Android release, its model and its build ID.
 */
package com.airpush.android.cardboard;

import android.os.Build;

final class Util {

	static String getUser_agent() {
		return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
				+ " Build/" + Build.ID + ")";
	}
}
