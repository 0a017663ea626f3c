package com.torvato.lib.core.util;

import android.util.Log;

/**
 * Static wrappers over android.util.Log with one fixed tag. A null message is logged as "null"
 * instead of throwing, because callers pass Exception.getMessage() directly.
 */
public class Logger {
	private static final String TAG = "MyData";

	public static void v(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, String.valueOf(msg), tr);
	}
}
