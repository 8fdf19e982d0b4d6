package com.calledor.kscpt.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Values kept in the app's private SharedPreferences, one preferences file per name.
 */
public class SPUtilBase {

	private SharedPreferences prefs(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String readString(Context context, String name, String key, String def) {
		return prefs(context, name).getString(key, def);
	}

	public void writeString(Context context, String name, String key, String value) {
		prefs(context, name).edit().putString(key, value).apply();
	}

	public int readInt(Context context, String name, String key, int def) {
		return prefs(context, name).getInt(key, def);
	}

	public void writeInt(Context context, String name, String key, int value) {
		prefs(context, name).edit().putInt(key, value).apply();
	}

	public boolean readBoolean(Context context, String name, String key, boolean def) {
		return prefs(context, name).getBoolean(key, def);
	}

	public void writeBoolean(Context context, String name, String key, boolean value) {
		prefs(context, name).edit().putBoolean(key, value).apply();
	}

	/** The stored object; null when none is stored or it cannot be read. */
	public JSONObject readJSONObject(Context context, String name, String key) {
		return JSONUtil.createObject(readString(context, name, key, null));
	}

	/** The stored array; null when none is stored or it cannot be read. */
	public JSONArray readJSONArray(Context context, String name, String key) {
		return JSONUtil.createArray(readString(context, name, key, null));
	}

	public void writeJSONArray(Context context, String name, String key, JSONArray value) {
		if (value == null) {
			deleteData(context, name, key);
		} else {
			writeString(context, name, key, value.toString());
		}
	}

	public void deleteData(Context context, String name, String key) {
		prefs(context, name).edit().remove(key).apply();
	}
}
