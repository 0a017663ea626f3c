/*
 * Reads and writes single string, boolean and int values in one private preferences file. Each
 * setter commits at once and returns whether the write reached storage.
 */
package com.torvato.lib.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper over the SharedPreferences file PreferencesCon.MYDATA_SHARED_PREFERENCES_FILE.
 * A missing string reads as "", so callers may both test it for null and take its length.
 */
public class Preferences {

	/**
	 * Application context kept by init. It is used whenever a caller passes a null context, so
	 * init must run before any such call.
	 */
	private static Context sContext;

	public static void init(Context context) {
		// The application context is stored rather than the one given, so a static field never
		// holds on to an activity.
		sContext = context.getApplicationContext();
	}

	private SharedPreferences get(Context context) {
		Context c = context != null ? context : sContext;
		return c.getSharedPreferences(PreferencesCon.MYDATA_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	public boolean setString(Context context, String key, String value) {
		return get(context).edit().putString(key, value).commit();
	}

	public String getString(Context context, String key) {
		return get(context).getString(key, "");
	}

	public boolean setBoolean(Context context, String key, boolean value) {
		return get(context).edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(Context context, String key) {
		return get(context).getBoolean(key, false);
	}

	public boolean setInt(Context context, String key, int value) {
		return get(context).edit().putInt(key, value).commit();
	}

	/**
	 * Unlike getString and getBoolean, the fallback for a missing key is chosen by the caller.
	 */
	public int getInt(Context context, String key, int defValue) {
		return get(context).getInt(key, defValue);
	}
}
