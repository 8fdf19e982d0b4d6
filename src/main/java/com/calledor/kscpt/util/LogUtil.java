package com.calledor.kscpt.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging through android.util.Log under the app's tag, or a given tag.
 */
public class LogUtil {

	private static final String TAG = "KSCPT";

	public static void d(Object msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(Object msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(Object msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(Exception e) {
		Log.w(TAG, e);
	}

	/** Logs an intent and each of its extras. */
	public static void intent(Intent intent) {
		intent(TAG, intent);
	}

	public static void intent(String tag, Intent intent) {
		if (intent == null) {
			Log.d(tag, "intent : null");
			return;
		}
		Log.d(tag, "intent : " + intent);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Log.d(tag, "  extra " + key + " = " + extras.get(key));
			}
		}
	}

	/** Logs a JSON object indented. */
	public static void json(JSONObject json) {
		json(TAG, json);
	}

	public static void json(String tag, JSONObject json) {
		if (json == null) {
			Log.d(tag, "json : null");
			return;
		}
		try {
			Log.d(tag, json.toString(2));
		} catch (JSONException e) {
			Log.d(tag, json.toString());
		}
	}
}
