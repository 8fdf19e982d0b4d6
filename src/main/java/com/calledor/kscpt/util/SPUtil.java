/*
 * Keeps app settings, login state, push keys, user data and session cookies in two named stores,
 * NAME_SYS and NAME_USER, through the read, write and delete helpers of SPUtilBase. Callers get
 * the shared instance from getInstance and pass a Context to every getter and setter, and each of
 * these maps one value to one key. Cookies are the only value also held in memory. setCookie fills
 * the cache and the stored string together, getCookie reads the store only when the cache is
 * empty, and removeCookie and logOut clear both.
 */
package com.calledor.kscpt.util;

import android.content.Context;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPUtil extends SPUtilBase {
	/**
	 * Log tag passed to LogUtil for every cookie save, read and remove message.
	 */
	private static final String TAG = "APPG_SPU";
	/**
	 * Created when the class loads, so getInstance normally returns this object without building a
	 * new one.
	 */
	private static SPUtil helper = new SPUtil();

	/**
	 * Store name for device-wide state such as push keys, login flags, saved ID and password,
	 * language, market URLs and cookies.
	 */
	public static final String NAME_SYS	= "spu.sys";		// 시스템 사용 데이터
	/**
	 * Store name for account data: user info JSON, code lists, the refund pair, email, the
	 * selected event and attendance records.
	 */
	public static final String NAME_USER	= "spu.user";		// 사용자 데이터

	// 저장 키
	private static final String SPU_K_RECO_UUID						= "SPU_K_RECO_UUID	";
	private static final String SPU_K_REGISTKEY						= "SPU_K_REGISTKEY";
	private static final String SPU_K_REGISTFCM						= "SPU_K_REGISTFCM";
	private static final String SPU_K_COOKIE							= "SPU_K_COOKIE";
	private static final String SPU_K_USER_INFO						= "SPU_K_USER_INFO";
	private static final String SPU_K_APP_ADMIN_NUMBER				= "SPU_K_APP_ADMIN_NUMBER";
	private static final String SPU_K_IS_LOGIN						= "SPU_K_IS_LOGIN";
	private static final String SPU_K_IS_LOGIN_AUTO					= "SPU_K_IS_LOGIN_AUTO";
	private static final String SPU_K_LANGUAGE						= "SPU_K_LANGUAGE";
	private static final String SPU_K_MARKET_URL 					= "SPU_K_MARKET_URL";
	private static final String SPU_K_MARKET_URL_IOS 				= "SPU_K_MARKET_URL_IOS";
	private static final String SPU_K_PUSH_TYPE 					= "SPU_K_PUSH_TYPE";
	private static final String SPU_K_IS_SOUND 					= "SPU_K_IS_SOUND";
	private static final String SPU_K_IS_PUSH_ON 					= "SPU_K_IS_PUSH_ON";
	private static final String SPU_K_USER_ID 						= "SPU_K_USER_ID";
	private static final String SPU_K_USER_PW 						= "SPU_K_USER_PW";
	private static final String SPU_K_USER_FBID 					= "SPU_K_USER_FBID";
	private static final String SPU_K_USER_CODE 					= "SPU_K_USER_CODE";
	private static final String SPU_K_USER_NUMBER 					= "SPU_K_USER_NUMBER";
	private static final String SPU_K_USER_LEVEL 					= "SPU_K_USER_LEVEL";
	private static final String SPU_K_USER_CATEGORY_ID 				= "SPU_K_USER_CATEGORY_ID";
	private static final String SPU_K_SELECTED_EVENT_INFO 			= "SPU_K_SELECTED_EVENT_INFO";
	private static final String SPU_K_EVENT_SCHEDULE_ID 			= "SPU_K_EVENT_SCHEDULE_ID";
	private static final String SPU_K_ATTENDANCE_EVENT_ID 			= "SPU_K_ATTENDANCE_EVENT_ID";
	private static final String SPU_K_SERVICE_ATTENDANCE_ID 		= "SPU_K_SERVICE_ATTENDANCE_ID";
	private static final String SPU_K_SERVICE_ATTENDANCE_LIMIT 		= "SPU_K_SERVICE_ATTENDANCE_LIMIT";
	public static final String SPU_K_CODE_LIST_THEME = "SPU_K_CODE_LIST_THEME";
	public static final String SPU_K_CODE_LIST_LOCATION = "SPU_K_CODE_LIST_LOCATION";
	public static final String SPU_K_CODE_LIST_PACKAGE = "SPU_K_CODE_LIST_PACKAGE";
	public static final String SPU_K_CODE_LIST_PROJECT = "SPU_K_CODE_LIST_PROJECT";
	public static final String SPU_K_CODE_LIST_AGE = "SPU_K_CODE_LIST_AGE";

	/**
	 * In-memory copy of the last saved or loaded cookies; null means the store must be read on the
	 * next getCookie call.
	 */
	private Cookie[] cookies = null;

	/**
	 * 객체 얻어오기
	 */
	public static SPUtil getInstance() {
		// This branch runs only if helper has become null, since the field is already set at class
		// load.
		if (helper == null) {
			helper = new SPUtil();
		}
		return helper;
	}

	// Cookie---------------------------------------------------------------------------------------------------------------------------------------------------------------
	// Cookie---------------------------------------------------------------------------------------------------------------------------------------------------------------
	// Cookie---------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * 쿠키를 메모리에 보관하고, JSON 문자열을 "///"로 이어 파일에도 저장.
	 *
	 * @param context
	 * @param cookieStore
	 */
	public void setCookie(Context context, Cookie[] cookieStore) {
		// Each cookie becomes a JSON object with cookieDomain, cookieName, cookiePath and
		// cookieValue, and the objects are joined with "///", so two cookies give "{...}///{...}".
		String strCookie = "";
		LogUtil.d(TAG, "COOKE SAVE============================================================================");
		// The cache is set before serializing, so for the rest of the process getCookie returns
		// this exact array, including any cookie left out of the stored string below.
		cookies = cookieStore;
		// An empty array leaves strCookie as "", so "" is stored. This process keeps returning the
		// empty array from memory, but a fresh process reads nothing and gets null.
		for (int i = 0; i < cookieStore.length; i++) {
			JSONObject job = new JSONObject();
			try {
				job.put("cookieDomain", cookieStore[i].getDomain());
				job.put("cookieName", cookieStore[i].getName());
				job.put("cookiePath", cookieStore[i].getPath());
				job.put("cookieValue", cookieStore[i].getValue());
				LogUtil.d(TAG, "i : " + i);
				LogUtil.d(TAG, "cookieName : " + cookieStore[i].getName());

				// The first object is taken as it is, so the string never begins with the
				// separator.
				if (FormatUtil.isNullorEmpty(strCookie)) {
					strCookie = job.toString();
				} else {
					strCookie = strCookie + "///" + job.toString();
				}

			} catch (JSONException e) {
				// A cookie whose fields cannot be put into JSON is left out of the stored string
				// only, and the loop goes on with the next one.
				e.printStackTrace();
			}
		}
		// The whole list is written as one string under SPU_K_COOKIE and replaces any earlier
		// list.
		writeString(context, NAME_SYS, SPU_K_COOKIE, strCookie);
		LogUtil.d(TAG, "COOKE SAVE============================================================================");
	}

	/**
	 * Returns the cached array when there is one. Otherwise it rebuilds the cookies from the
	 * stored "///"-joined JSON and caches them, or returns null when nothing is stored.
	 */
	public Cookie[] getCookie(Context context) {
		LogUtil.d(TAG, "COOKE READ============================================================================");
		if (cookies == null) {
			String strCookie = readString(context, NAME_SYS, SPU_K_COOKIE, "");

			if (FormatUtil.isNullorEmpty(strCookie)) {
				LogUtil.d(TAG, "COOKE READ 없음=======================================================================");
				return null;
			} else {
				// Splitting "{a}///{b}" gives two JSON strings, so the array holds one Cookie per
				// saved entry, in saved order.
				String[] strCookies = strCookie.split("///");
				Cookie[] newCookies = new Cookie[strCookies.length];

				for (int i = 0; i < strCookies.length; i++) {
					JSONObject job = JSONUtil.createObject(strCookies[i]);
					LogUtil.d(TAG, "i : " + i);
					LogUtil.d(TAG, "cookieName : " + JSONUtil.getString(job, "cookieName"));

					// Only domain, name, path and value are restored; other Cookie attributes keep
					// what the no-argument constructor sets.
					Cookie nCookie = new Cookie();
					nCookie.setDomain(JSONUtil.getString(job, "cookieDomain"));
					nCookie.setName(JSONUtil.getString(job, "cookieName"));
					nCookie.setPath(JSONUtil.getString(job, "cookiePath"));
					nCookie.setValue(JSONUtil.getString(job, "cookieValue"));

					newCookies[i] = nCookie;
				}
				LogUtil.d(TAG, "COOKE READ FILE ======================================================================");
				// With the cache filled, later calls skip the store until removeCookie clears the
				// field.
				cookies = newCookies;
			}
		} else {
			LogUtil.d(TAG, "COOKE READ MEMORY ====================================================================");
		}
		return cookies;
	}

	/**
	 * Clears both the cache and the stored string, so the next getCookie finds nothing and returns
	 * null.
	 */
	public void removeCookie(Context context) {
		LogUtil.d(TAG, "COOKE REMOVE==========================================================================");
		cookies = null;
		deleteData(context, NAME_SYS, SPU_K_COOKIE);
	}

	public String getRegistPushKey(Context context) {
		return readString(context, NAME_SYS, SPU_K_REGISTKEY, "");
	}

	public void setRegistPushKey(Context context, String key) {
		writeString(context, NAME_SYS, SPU_K_REGISTKEY, key);
	}

	public String getRegistPushFCMKey(Context context) {
		return readString(context, NAME_SYS, SPU_K_REGISTFCM, "");
	}

	public void setRegistPushFCMKey(Context context, String key) {
		writeString(context, NAME_SYS, SPU_K_REGISTFCM, key);
	}

	public String getRecoUUID(Context context) {
		return readString(context, NAME_SYS, SPU_K_RECO_UUID, "");
	}

	public void setRecoUUID(Context context, String key) {
		writeString(context, NAME_SYS, SPU_K_RECO_UUID, key);
	}

	/**
	 * The user ID and password are kept in NAME_SYS, so logOut leaves them in place.
	 */
	public String getUserID(Context context) {
		return readString(context, NAME_SYS, SPU_K_USER_ID, "");
	}

	public void setUserID(Context context, String key) {
		writeString(context, NAME_SYS, SPU_K_USER_ID, key);
	}

	public String getUserPW(Context context) {
		return readString(context, NAME_SYS, SPU_K_USER_PW, "");
	}

	public void setUserPW(Context context, String key) {
		writeString(context, NAME_SYS, SPU_K_USER_PW, key);
	}

	public String getUserFBID(Context context) {
		return readString(context, NAME_SYS, SPU_K_USER_FBID, "");
	}

	public void setUserFBID(Context context, String key) {
		writeString(context, NAME_SYS, SPU_K_USER_FBID, key);
	}

	public String getUserCode(Context context) {
		return readString(context, NAME_SYS, SPU_K_USER_CODE, "");
	}

	public void setUserCode(Context context, String key) {
		writeString(context, NAME_SYS, SPU_K_USER_CODE, key);
	}

	/**
	 * The integer getters return 0 when the key was never written, so 0 stands for no value for
	 * user number, level and category.
	 */
	public int getUserNumber(Context context) {
		return readInt(context, NAME_SYS, SPU_K_USER_NUMBER, 0);
	}

	public void setUserNumber(Context context, int key) {
		writeInt(context, NAME_SYS, SPU_K_USER_NUMBER, key);
	}

	public int getUserLevel(Context context) {
		return readInt(context, NAME_SYS, SPU_K_USER_LEVEL, 0);
	}

	public void setUserLevel(Context context, int key) {
		writeInt(context, NAME_SYS, SPU_K_USER_LEVEL, key);
	}

	public int getUserCategoryId(Context context) {
		return readInt(context, NAME_SYS, SPU_K_USER_CATEGORY_ID, 0);
	}

	public void setUserCategoryId(Context context, int key) {
		writeInt(context, NAME_SYS, SPU_K_USER_CATEGORY_ID, key);
	}

	public void setIsLogin(Context context, boolean isLogin) {
		writeBoolean(context, NAME_SYS, SPU_K_IS_LOGIN, isLogin);
	}

	public boolean getIsLogin(Context context) {
		return readBoolean(context, NAME_SYS, SPU_K_IS_LOGIN, false);
	}

	public void setIsAutoLogin(Context context, boolean isAutoLogin) {
		writeBoolean(context, NAME_SYS, SPU_K_IS_LOGIN_AUTO, isAutoLogin);
	}

	/**
	 * Auto-login defaults to true while the login flag defaults to false, so a fresh install
	 * reports auto-login on but not logged in.
	 */
	public boolean getIsAutoLogin(Context context) {
		return readBoolean(context, NAME_SYS, SPU_K_IS_LOGIN_AUTO, true);
	}

	public void setIsOnSound(Context context, boolean isOnSound) {
		writeBoolean(context, NAME_SYS, SPU_K_IS_SOUND, isOnSound);
	}

	/**
	 * Sound and push also default to on until they are set to false.
	 */
	public boolean getIsOnSound(Context context) {
		return readBoolean(context, NAME_SYS, SPU_K_IS_SOUND, true);
	}

	public void setIsOnPush(Context context, boolean isOnSound) {
		writeBoolean(context, NAME_SYS, SPU_K_IS_PUSH_ON, isOnSound);
	}

	public boolean getIsOnPush(Context context) {
		return readBoolean(context, NAME_SYS, SPU_K_IS_PUSH_ON, true);
	}

	/**
	 * Reads the JSON written by setUserInfo; what comes back for a missing or unreadable entry
	 * depends on readJSONObject.
	 */
	public JSONObject getUserInfo(Context context) {
		return readJSONObject(context, NAME_USER, SPU_K_USER_INFO);
	}

	/**
	 * A null argument is ignored and the previous user info stays stored; removeUserInfo is the
	 * way to clear it.
	 */
	public void setUserInfo(Context context, JSONObject json) {
		if (json != null) {
			writeString(context, NAME_USER, SPU_K_USER_INFO, json.toString());
		}
	}

	public void removeUserInfo(Context context) {
		deleteData(context, NAME_USER, SPU_K_USER_INFO);
	}

	public int getAppAdminNumber(Context context) {
		return readInt(context, NAME_SYS, SPU_K_APP_ADMIN_NUMBER, 0);
	}

	public void setAppAdminNumber(Context context, int key) {
		writeInt(context, NAME_SYS, SPU_K_APP_ADMIN_NUMBER, key);
	}
	
	/**
	 * Removes the user info, both cookie copies and the login flag, after which getIsLogin returns
	 * its default false. The saved ID, password, auto-login flag, push keys and other settings
	 * stay as they are.
	 */
	public void logOut(Context context) {
		deleteData(context, NAME_USER, SPU_K_USER_INFO);
		removeCookie(context);
		deleteData(context, NAME_SYS, SPU_K_IS_LOGIN);
	}

	/**
	 * Language falls back to 1 when it was never set; push type below does the same.
	 */
	public int getLanguageType(Context context) {
		return readInt(context, NAME_SYS, SPU_K_LANGUAGE, 1);
	}

	public void setLanguageType(Context context, int key) {
		writeInt(context, NAME_SYS, SPU_K_LANGUAGE, key);
	}

	/**
	 * Falls back to the app's market details link when no URL has been saved.
	 */
	public String getMarketUrl(Context context) {
		return readString(context, NAME_SYS, SPU_K_MARKET_URL, "market://details?id=com.calledor.kscpt");
	}

	public void setMarketUrl(Context context, String url) {
		writeString(context, NAME_SYS, SPU_K_MARKET_URL, url);
	}

	/**
	 * Uses the same market link fallback as getMarketUrl when nothing is saved under the iOS key.
	 */
	public String getMarketUrlIOS(Context context) {
		return readString(context, NAME_SYS, SPU_K_MARKET_URL_IOS, "market://details?id=com.calledor.kscpt");
	}

	public void setMarketUrlIOS(Context context, String url) {
		writeString(context, NAME_SYS, SPU_K_MARKET_URL_IOS, url);
	}

	public int getPushType(Context context) {
		return readInt(context, NAME_SYS, SPU_K_PUSH_TYPE, 1);
	}

	public void setPushType(Context context, int type) {
		writeInt(context, NAME_SYS, SPU_K_PUSH_TYPE, type);
	}

	/**
	 * The caller chooses the key; the public SPU_K_CODE_LIST_* constants are exposed for this, and
	 * each list is kept under its own key in NAME_USER.
	 */
	public JSONArray getCodeList(Context context, String key) {
		return readJSONArray(context, NAME_USER, key);
	}

	public void setCodeList(Context context, JSONArray list, String key) {
		writeJSONArray(context, NAME_USER, key, list);
	}

	/**
	 * The location consent flag uses an inline key and defaults to false, so consent holds only
	 * once it has been saved.
	 */
	public boolean getAgreeLocation(Context context) {
		return readBoolean(context, NAME_SYS, "SPU_K_IS_LOCATION", false);
	}

	public void setAgreeLocation(Context context, boolean isAgree) {
		writeBoolean(context, NAME_SYS, "SPU_K_IS_LOCATION", isAgree);
	}

	/**
	 * Stores both numbers as one string joined by "/", so user "12" and project "34" are saved as
	 * "12/34".
	 */
	public void setReFundNo(Context context, String user_no, String project_no) {
		writeString(context, NAME_USER, "SPU_K_REFUND_NO", user_no + "/" + project_no);
	}

	/**
	 * Returns {"", ""} when nothing is stored; otherwise it returns the parts of the saved
	 * "user/project" string.
	 */
	public String[] getReFundNo(Context context) {
		String result = readString(context, NAME_USER, "SPU_K_REFUND_NO", "");
		if(FormatUtil.isNullorEmpty(result)) {
			return new String[] {"", ""};
		} else {
			// String.split drops trailing empty parts, so "12/" comes back as the one-element
			// array {"12"}, and a "/" inside either number gives more than two parts.
			return result.split("/");
		}
	}

	/**
	 * Deletes the refund pair so that getReFundNo returns {"", ""} again.
	 */
	public void removeReFundNo(Context context) {
		deleteData(context, NAME_USER, "SPU_K_REFUND_NO");
	}

	/**
	 * The email is stored in NAME_USER under an inline key and is not touched by logOut.
	 */
	public void setEmailID(Context context, String email) {
		writeString(context, NAME_USER, "SPU_K_EMAIL", email);
	}

	public String getEmailID(Context context) {
		return readString(context, NAME_USER, "SPU_K_EMAIL", "");
	}

	/**
	 * The same stored-JSON read as getUserInfo, but for the selected event entry.
	 */
	public JSONObject getSelectedEventInfo(Context context) { return readJSONObject(context, NAME_USER, SPU_K_SELECTED_EVENT_INFO); }

	/**
	 * A null argument leaves the earlier selection stored.
	 */
	public void setSelectedEventInfo(Context context, JSONObject json) {
		if (json != null) {
			writeString(context, NAME_USER, SPU_K_SELECTED_EVENT_INFO, json.toString());
		}
	}

	/**
	 * The schedule ID sits in NAME_SYS and reads 0 when unset.
	 */
	public int getEventScheduleID(Context context) { return readInt(context, NAME_SYS, SPU_K_EVENT_SCHEDULE_ID, 0); }

	public void setEventScheduleID(Context context, int type) { writeInt(context, NAME_SYS, SPU_K_EVENT_SCHEDULE_ID, type); }

	/**
	 * Each event and user pair gets its own flag key: event 5 and user 7 give
	 * "SPU_K_ATTENDANCE_EVENT_ID5_USER_ID7", and a pair never written reads false.
	 */
	public boolean getAttendanceEventID(Context context, int event_id, int user_id) {
		return readBoolean(context, NAME_USER, SPU_K_ATTENDANCE_EVENT_ID + event_id + "_USER_ID" + user_id, false);
	}

	/**
	 * Builds the key exactly as getAttendanceEventID does; if the two differ, the flag written
	 * here is not found on read.
	 */
	public void setAttendanceEventID(Context context, int event_id, int user_id, boolean type) {
		writeBoolean(context, NAME_USER, SPU_K_ATTENDANCE_EVENT_ID + event_id + "_USER_ID" + user_id, type);
	}

	/**
	 * The service attendance ID is kept in NAME_USER and reads 0 when unset.
	 */
	public void setServiceAttendanceID(Context context, int id) { writeInt(context, NAME_USER, SPU_K_SERVICE_ATTENDANCE_ID, id); }

	public int getServiceAttendanceID(Context context) {
		return readInt(context, NAME_USER, SPU_K_SERVICE_ATTENDANCE_ID, 0);
	}

	/**
	 * The limit is stored as the caller's string without any parsing and reads "" when unset.
	 */
	public void setServiceAttendanceLimit(Context context, String date) { writeString(context, NAME_USER, SPU_K_SERVICE_ATTENDANCE_LIMIT, date); }

	public String getServiceAttendanceLimit(Context context) {
		return readString(context, NAME_USER, SPU_K_SERVICE_ATTENDANCE_LIMIT, "");
	}

}
