package com.calledor.kscpt.util;

import android.content.Context;

import com.calledor.kscpt.common.Constants;

import org.json.JSONObject;

public class LangUtil {

	public static final String TAG = "LangUtil";


	/**
	 * json 변수명 가져오기
	 * @param jsonValue
	 * @param key
	 * @return
	 */
	public static String getJsonKey(JSONObject jsonValue, String key) {

		// Korean, or a null object, keeps the key unchanged; English asks for key + "_en" and
		// falls back to the plain key when that name is absent.
		String resultKey = key;
		// 언어 타입 1 : 한국어, 2 : 영어
		if(Constants.LANG_TYPE != 1) {
			if(jsonValue != null) {

				// 영어일 때는 키 뒤에 _en을 붙여서 처리한다
				if(Constants.LANG_TYPE == 2) {
					resultKey += "_en";
				}

				try {

					// Only the suffixed key is checked; the plain key is returned even if it is
					// absent too.
					if(!jsonValue.has(resultKey)) {

						resultKey = key;
					}
				} catch (Exception e) {

					resultKey = key;
				}
			}
		}

		return resultKey;
	}


	/**
	 * 스트링 값 가져오기
	 * @param context
	 * @param resId
	 * @return
	 */
	public static String getStringFromRes(Context context, int resId) {

		final String TAG = "LangUtil getStringFromRes";
		// Stays empty if every lookup throws, so callers may get "" rather than an exception.
		String result = "";
		String entryName = "";
		if (Constants.LANG_TYPE == 1) {
			// 한국어
			try {

				result = context.getResources().getString(resId);
			} catch (Exception e) {

				LogUtil.w(e);
			}
			LogUtil.d(TAG,"한국어 result : " + result);
		} else {
			// 한국어 이외의 언어
			try {

				// 현재 선택된 언어에 맞는 string을 가져온다
				entryName = context.getResources().getResourceEntryName(resId);
				LogUtil.d(TAG, "다른언어 entryName0 : " + entryName);

				// For any other non-Korean type the entry name gets no suffix, so the base string
				// is looked up again.
				if (Constants.LANG_TYPE == 2) {
					entryName += "_en";
				}

				LogUtil.d(TAG, "다른언어 entryName1 : " + entryName);

				int returnResId = context.getResources().getIdentifier(entryName, "string", context.getPackageName());

				LogUtil.d(TAG, "다른언어 returnResId : " + returnResId);

				// 예외처리를위한 한번더 확인
				if(returnResId > 0) {

					try {

						result = context.getResources().getString(returnResId);
						LogUtil.d(TAG, "다른언어 result : " + result);
					} catch (Exception e) {

						LogUtil.w(e);
					}

					// 거기서도 스트링을 못구했다면 기본 리소스값을 내보낸다.
					if(FormatUtil.isNullorEmpty(result)) {

						result = context.getResources().getString(resId);
						LogUtil.d(TAG, "다른언어 디폴트 result : " + result);
					}
				} else {
					result = context.getResources().getString(resId);
					LogUtil.d(TAG, "다른언어 디폴트 result : " + result);
				}

			} catch (Exception e) {

				LogUtil.w(e);
			}
		}

		LogUtil.e(TAG,"최종 result : " + result);
		return result;
	}
}
