package com.calledor.kscpt.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * App version, phone number, keypad and invitation sharing.
 */
public class CommonUtil {

	private static final String PKG_KAKAO = "com.kakao.talk";
	private static final String PKG_MYPEOPLE = "net.daum.android.air";

	/** The app's versionName ("0" when it cannot be read). */
	public static String getCurrentVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return FormatUtil.isNullorEmpty(version) ? "0" : version;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.w(e);
			return "0";
		}
	}

	/** Compares dotted versions part by part as numbers (a missing part counts 0): 1 when a is newer, -1 when older, else 0. */
	public static int compareVersion(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = i < pa.length ? pa[i].replaceAll("\\D", "") : "";
			String sb = i < pb.length ? pb[i].replaceAll("\\D", "") : "";
			long va = sa.isEmpty() ? 0 : Long.parseLong(sa);
			long vb = sb.isEmpty() ? 0 : Long.parseLong(sb);
			if (va != vb) return va > vb ? 1 : -1;
		}
		return 0;
	}

	/** The device's own phone number; "" when unknown or not permitted. */
	public static String getPhoneNumber(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm == null ? null : tm.getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			LogUtil.w(e);
			return "";
		}
	}

	/**
	 * @param hide true hides the soft keypad; false shows it for the field
	 */
	public static void hideKeyPad(EditText edit, boolean hide) {
		InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		if (hide) {
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		} else {
			edit.requestFocus();
			imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** Shares the invitation to the event through KakaoTalk. */
	public static void sendKakao(Context context, String eventName) {
		share(context, PKG_KAKAO, eventName);
	}

	/** Shares the invitation to the event through Daum MyPeople. */
	public static void sendMyPeople(Context context, String eventName) {
		share(context, PKG_MYPEOPLE, eventName);
	}

	/** A plain text share to the messenger's package, or to any app when it is not installed. */
	private static void share(Context context, String pkg, String eventName) {
		String text = String.format("[%s]에서 귀하를 초대합니다.\n어플 다운받기> %s", eventName,
				SPUtil.getInstance().getMarketUrl(context));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setPackage(pkg);
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setPackage(null);
			intent = Intent.createChooser(intent, null);
		}
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
