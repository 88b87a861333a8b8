/*
 * Thin wrappers over android.util.Log; makeLogTag returns its argument unchanged as the tag.
 */
package com.zenrarel.travelcamera.util;

import android.util.Log;

public class LogUtils {
	public static String makeLogTag(String str) {
		return str;
	}

	public static void LOGE(String tag, String message) {
		Log.e(tag, message);
	}

	public static void LOGI(String tag, String message) {
		Log.i(tag, message);
	}
}
