package com.calnetia.zhuoyi.util;

import android.util.Log;

/**
 * Every level logs under the tag "CalneTia", and a null message is written as the text "null".
 * DEBUG is a compile-time constant, so setting it false removes the Log calls.
 */
public class LogUtils {
	public static final boolean DEBUG = true;

	public static final String TAG = "CalneTia";

	public static void v(String msg) {
		if (DEBUG) {
			Log.v(TAG, msg == null ? "null" : msg);
		}
	}

	public static void d(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg == null ? "null" : msg);
		}
	}

	public static void i(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg == null ? "null" : msg);
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			Log.e(TAG, msg == null ? "null" : msg);
		}
	}
}
