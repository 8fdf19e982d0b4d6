package com.calledor.kscpt.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe access to org.json values: a missing object, key or JSON null gives the default.
 * Numbers and booleans are also read from their text forms ("12", "1"/"0", "true").
 */
public class JSONUtil {

	/** Parses an object; null when the text is empty or not a JSON object. */
	public static JSONObject createObject(String text) {
		if (FormatUtil.isNullorEmpty(text)) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			LogUtil.w(e);
			return null;
		}
	}

	/** Parses an array; null when the text is empty or not a JSON array. */
	public static JSONArray createArray(String text) {
		if (FormatUtil.isNullorEmpty(text)) {
			return null;
		}
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			LogUtil.w(e);
			return null;
		}
	}

	private static Object value(JSONObject json, String key) {
		if (json == null || key == null) {
			return null;
		}
		Object v = json.opt(key);
		return v == JSONObject.NULL ? null : v;
	}

	/** The value as text, "" when absent. The key is taken as given. */
	public static String getString(JSONObject json, String key) {
		return getString(json, key, "", false);
	}

	/** The value as text in the display language (key + "_en" in English when present). */
	public static String getString(JSONObject json, String key, String def) {
		return getString(json, key, def, true);
	}

	/**
	 * @param lang true: read the key of the display language (LangUtil.getJsonKey);
	 *             false: read the key as given
	 */
	public static String getString(JSONObject json, String key, String def, boolean lang) {
		Object v = value(json, lang ? LangUtil.getJsonKey(json, key) : key);
		return v == null ? def : v.toString();
	}

	public static String getString(JSONArray array, int index) {
		Object v = array == null ? null : array.opt(index);
		return v == null || v == JSONObject.NULL ? "" : v.toString();
	}

	public static int getInteger(JSONObject json, String key) {
		return getInteger(json, key, 0);
	}

	public static int getInteger(JSONObject json, String key, int def) {
		Object v = value(json, key);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof String) {
			try {
				return (int) Double.parseDouble(((String) v).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public static double getDouble(JSONObject json, String key, double def) {
		Object v = value(json, key);
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		if (v instanceof String) {
			try {
				return Double.parseDouble(((String) v).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public static boolean getBoolean(JSONObject json, String key) {
		return getBoolean(json, key, false);
	}

	/** true for true, a non-zero number, "true", "1", "y"; false for their opposites. */
	public static boolean getBoolean(JSONObject json, String key, boolean def) {
		Object v = value(json, key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		if (v instanceof String) {
			String s = ((String) v).trim().toLowerCase();
			if (s.equals("true") || s.equals("y")) {
				return true;
			}
			if (s.equals("false") || s.equals("n")) {
				return false;
			}
			try {
				return Double.parseDouble(s) != 0;
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	/** The object at the key (also parsed from text); null when absent. */
	public static JSONObject getJSONObject(JSONObject json, String key) {
		Object v = value(json, key);
		if (v instanceof JSONObject) {
			return (JSONObject) v;
		}
		return v instanceof String ? createObject((String) v) : null;
	}

	/** The object at the index; null when absent or not an object. */
	public static JSONObject getJSONObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	/** The array at the key (also parsed from text); an empty array when absent. */
	public static JSONArray getJSONArray(JSONObject json, String key) {
		Object v = value(json, key);
		JSONArray array = null;
		if (v instanceof JSONArray) {
			array = (JSONArray) v;
		} else if (v instanceof String) {
			array = createArray((String) v);
		}
		return array == null ? new JSONArray() : array;
	}

	/** Puts the value (a null json gets a new object) and returns the object. */
	public static JSONObject put(JSONObject json, String key, Object value) {
		if (json == null) {
			json = new JSONObject();
		}
		try {
			json.put(key, value);
		} catch (JSONException e) {
			LogUtil.w(e);
		}
		return json;
	}
}
