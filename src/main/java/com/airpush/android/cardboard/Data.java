/*
 * Gathers the app's package name, the device model and the SDK level into a new map under the keys
 * "packageName", "model" and "sdk".
 */
package com.airpush.android.cardboard;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

final class Data {

	static HashMap<String, Object> setValues(Context context) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("packageName", context.getPackageName());
		values.put("model", Build.MODEL);
		values.put("sdk", Build.VERSION.SDK_INT);
		return values;
	}
}
