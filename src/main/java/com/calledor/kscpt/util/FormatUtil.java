package com.calledor.kscpt.util;

import com.calledor.kscpt.common.Constants;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text checks and formats. Server dates are "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd").
 */
public class FormatUtil {

	private static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String SERVER_DATE = "yyyy-MM-dd";
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern MOBILE = Pattern.compile("^01[016789]-?\\d{3,4}-?\\d{4}$");

	/** true for null, "" or blanks only. */
	public static boolean isNullorEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Locale of the display language, for month and weekday names. */
	private static Locale locale() {
		return Constants.LANG_TYPE == 2 ? Locale.ENGLISH : Locale.KOREAN;
	}

	private static Date parse(String date, String format) {
		if (isNullorEmpty(date)) {
			return null;
		}
		try {
			return new SimpleDateFormat(format, Locale.US).parse(date.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** Parses a server date, with or without its time. */
	private static Date parseServerDate(String date) {
		Date d = parse(date, SERVER_DATE_TIME);
		return d != null ? d : parse(date, SERVER_DATE);
	}

	/** The date at the start of the text in the format; today when it cannot be read. */
	public static Calendar FormatStringGetCalendar(String date, String format) {
		Calendar c = Calendar.getInstance();
		Date d = parse(date, format);
		if (d != null) {
			c.setTime(d);
		} else {
			LogUtil.e("FormatStringGetCalendar unreadable date : " + date + " / " + format);
		}
		return c;
	}

	public static String FormatCalendarGetString(Calendar c, String format) {
		return new SimpleDateFormat(format, locale()).format(c.getTime());
	}

	/** Short weekday name in the display language ("월", "Mon"). */
	public static String FormatCalendarGetDayOfWeek(Calendar c) {
		return new SimpleDateFormat("EEE", locale()).format(c.getTime());
	}

	/** A server date (with or without time) in another format; the text itself when unreadable. */
	public static String FormatDateConvertString(String date, String toFormat) {
		Date d = parseServerDate(date);
		return d == null ? (date == null ? "" : date) : new SimpleDateFormat(toFormat, locale()).format(d);
	}

	public static String FormatDateConvertString(String date, String fromFormat, String toFormat) {
		Date d = parse(date, fromFormat);
		return d == null ? (date == null ? "" : date) : new SimpleDateFormat(toFormat, locale()).format(d);
	}

	/** A server date for lists: the time ("HH:mm") when it is today, else the day ("yyyy.MM.dd"). */
	public static String convertTodayDisplyDate(String date) {
		Date d = parseServerDate(date);
		if (d == null) {
			return date == null ? "" : date;
		}
		Calendar c = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		c.setTime(d);
		boolean today = c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		return new SimpleDateFormat(today ? "HH:mm" : "yyyy.MM.dd", Locale.US).format(d);
	}

	/** Today as "yyyy-MM-dd". */
	public static String getCurrentDate() {
		return new SimpleDateFormat(SERVER_DATE, Locale.US).format(new Date());
	}

	/** A number with thousands separators: 12345 gives "12,345". */
	public static String toPriceFormat(double value) {
		return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.KOREA)).format(value);
	}

	/** Length of the text in bytes of the charset; -1 when the charset is unknown. */
	public static int getByteLength(String s, String charset) {
		if (s == null) {
			return 0;
		}
		try {
			return s.getBytes(charset).length;
		} catch (UnsupportedEncodingException e) {
			LogUtil.w(e);
			return -1;
		}
	}

	public static boolean isEmailPattern(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** A Korean mobile number, with or without dashes (010-1234-5678, 0101234567). */
	public static boolean isPhoneNumber(String phone) {
		return phone != null && MOBILE.matcher(phone.trim()).matches();
	}
}
