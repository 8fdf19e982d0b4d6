/*
 * Checks rules of shared helpers directly: date formatting per language, JSONUtil defaults for
 * absent values. It also checks the survey screen's request path, using the server and host of
 * JobTest. The survey test calls no home, so no account is stored.
 */
package com.calledor.kscpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import com.calledor.kscpt.atv.module.AtvModuleSurvey;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends JobTest {

	/** A schedule day tab (AtvSchedule.setData) and message dates (AtvMessage, AtvMessageTalk). */
	@Test
	public void scheduleAndMessageDates() {
		// LANG_TYPE is a static shared by the whole app, so it is saved here and restored in
		// finally for later tests.
		int lang = Constants.LANG_TYPE;
		try {
			// With 1 the weekday comes out in Korean; with 2 the month and weekday come out in
			// English, as the asserts below show.
			Constants.LANG_TYPE = 1;
			// A pattern shorter than the input parses only the date part; the time of day is
			// dropped.
			Calendar day = FormatUtil.FormatStringGetCalendar("2026-05-20 09:00:00", "yyyy-MM-dd");
			assertEquals("2026-05-20", FormatUtil.FormatCalendarGetString(day, "yyyy-MM-dd"));
			assertEquals("05. 20\n수", FormatUtil.FormatCalendarGetString(day, "MM. dd") + "\n" + FormatUtil.FormatCalendarGetDayOfWeek(day));
			// One day later turns the Korean Wednesday into Thursday for the English check.
			day.add(Calendar.DATE, 1);
			Constants.LANG_TYPE = 2;
			assertEquals("May. 21\nThu", FormatUtil.FormatCalendarGetString(day, "MMM. dd") + "\n" + FormatUtil.FormatCalendarGetDayOfWeek(day));

			assertEquals("25.10.15", FormatUtil.FormatDateConvertString("2025-10-15 09:05:00", "yy.MM.dd"));
			// Empty input gives an empty string rather than a parse failure.
			assertEquals("", FormatUtil.FormatDateConvertString("", "yy.MM.dd"));
			// A date other than today shows as yyyy.MM.dd; a time today shows as HH:mm, which
			// substring(11, 16) cuts from yyyy-MM-dd HH:mm:ss.
			assertEquals("2025.10.15", FormatUtil.convertTodayDisplyDate("2025-10-15 09:05:00"));
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			assertEquals(now.substring(11, 16), FormatUtil.convertTodayDisplyDate(now));
		} finally {
			Constants.LANG_TYPE = lang;
		}
	}

	/** JSONUtil gives the default for a missing key, a JSON null or a missing object. */
	@Test
	public void jsonDefaultsOnMissingKeys() throws Exception {
		// admin_level is a JSON string and photo_1 a JSON null; the asserts show the numeric
		// string read as 50 and the null read as an empty string.
		JSONObject json = new JSONObject("{\"name\":\"이회원\",\"admin_level\":\"50\",\"photo_1\":null}");
		assertEquals("", JSONUtil.getString(json, "phone"));
		assertEquals("", JSONUtil.getString(json, "photo_1"));
		assertEquals("없음", JSONUtil.getString(json, "position", "없음"));
		assertEquals(50, JSONUtil.getInteger(json, "admin_level"));
		assertEquals(0, JSONUtil.getInteger(json, "id"));
		assertEquals(-1, JSONUtil.getInteger(json, "type", -1));
		assertFalse(JSONUtil.getBoolean(json, "push"));
		assertEquals(0, JSONUtil.getJSONArray(json, "question").length());
		assertNull(JSONUtil.getJSONObject(json, "module"));
		assertEquals("", JSONUtil.getString((JSONObject) null, "name"));
	}

	/**
	 * The survey screen's handlers get the decoded module entity only when the main looper runs,
	 * and its submit, without a login, gets the 401 in failedExecute (the toast of that status).
	 */
	@Test
	public void handlersRunOnTheMainThreadWithTheEntityAndA401ReachesFailedExecute() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtvModuleSurvey.class)
				.putExtra("EXTRAS_EVENT_ID", 1).putExtra("EXTRAS_MODULE_ID", 113).putExtra("EXTRAS_JSON_STRING", "{}");
		AtvModuleSurvey survey;
		synchronized (server) { // the server answers one request at a time, under this lock: held, the screen opens before any answer
			// The screen's request from onCreate can't be answered while this block holds the
			// lock.
			survey = (AtvModuleSurvey) host.launch(intent);
		}
		ViewGroup questions = (ViewGroup) survey.findViewById(R.id.baseSurvey);
		// After 1.5 s the answer has come back off the main thread, but its handler waits in the
		// main looper's queue, so no question views exist yet.
		Thread.sleep(1500);
		assertFalse("the answer waits for the main thread", shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals(0, questions.getChildCount());
		// Waiting lets the looper run, and the handler adds the three questions.
		untilText("전체 만족도");
		assertEquals(3, questions.getChildCount());
		assertTrue(host.texts().contains("학술대회 만족도 조사입니다."));

		// With no stored login the server answers 401, so the only outcome is the status toast and
		// no poll answer is stored.
		click(survey, R.id.btnSend);
		untilToast("등록된 정보가 없습니다.");
		assertEquals(0, server.data().getJSONArray("poll_answers").length());
	}
}
