/*
 * Drives the program, my-schedule and speaker screens end to end against the stub server. Each
 * test opens the home as the member account, then taps through by visible text. It checks what the
 * server then stores, which alarms the shadow AlarmManager holds and which extras the next screen
 * receives. Tests that need alarms first call moveEventToComingDays so that session times lie
 * ahead; the other tests keep the seed dates, and for those they expect no alarm. Server data is
 * edited in place before home() so the app loads the changed records.
 */
package com.calledor.kscpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import com.calledor.kscpt.atv.AtvIntro;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.atv.AtvWebViewCust;
import com.calledor.kscpt.atv.module.schedule.AtvImageView;
import com.calledor.kscpt.atv.module.schedule.AtvMySchedule;
import com.calledor.kscpt.atv.module.schedule.AtvSchedule;
import com.calledor.kscpt.atv.module.schedule.AtvScheduleDetail;
import com.calledor.kscpt.atv.module.schedule.AtvScheduleSub;
import com.calledor.kscpt.atv.module.schedule.PDFViewListActivity;
import com.calledor.kscpt.atv.module.speaker.AtvSpeaker;
import com.calledor.kscpt.atv.module.speaker.AtvSpeakerInfo;
import com.calledor.kscpt.atv.module.talk.AtvTalkList;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class ScheduleJobsTest extends JobTest {
	@Test
	public void scheduleTileShowsTheSessionsOfEachDateAndOpensTheDetail() {
		home("member@members.example");
		tap("프로그램");
		host.until(AtvSchedule.class);
		untilText("임상세션 I");
		// Recreating the screen must bring back the same list, so the wait for the session text is
		// repeated after rotate.
		rotate(host.current());
		untilText("임상세션 I");
		tap("개회식 및 기조강연");
		host.until(() -> host.texts().contains("기조강연: 임상약학의 미래"), 20000);
		tap("기조강연: 임상약학의 미래");
		host.until(AtvScheduleDetail.class);
		untilText("기조강연");
		// The test expects two finishes to put the schedule back on top, which the wait below
		// checks.
		host.current().finish();
		host.current().finish();
		host.until(AtvSchedule.class);
		tap("임상세션 I");
		host.until(AtvScheduleDetail.class);
		untilText("항암요법 최신 지견");
		// The detail is expected to show the room, the date with its time range, and the add label
		// while the session is not yet in my schedule.
		assertTrue(host.describe(), host.texts().containsAll(Arrays.asList("301호", "2026-05-20,13:00 ~ 15:00", "내 일정에 추가")));
		host.current().finish();
		tap("전체 일정");
		AtvImageView images = host.until(AtvImageView.class);
		// The timetable button hands both image paths to the image screen under the pdflist extra.
		assertEquals(Arrays.asList("/files/schedule/timetable1.png", "/files/schedule/timetable2.png"), images.getIntent().getStringArrayListExtra("pdflist"));
		// After a rotation the first image still opens the photo viewer, which gets only that one
		// path.
		rotate(images).findViewById(R.id.ivImage).performClick();
		assertEquals(Arrays.asList("/files/schedule/timetable1.png"), host.until(AtvShowPhoto.class).getIntent().getStringArrayListExtra("EXTRAS_DATA"));
	}

	@Test
	public void aSessionThatIsNotOpenTakesNoTap() {
		home("member@members.example");
		tap("프로그램");
		AtvSchedule schedule = host.until(AtvSchedule.class);
		untilText("임상세션 I");
		// Switches to the day tab whose label starts with the prefix. Tapping the lunch row there
		// must leave the same schedule instance on top after the settle.
		tap(text -> text.startsWith("05. 21"));
		untilText("점심");
		tap("점심");
		host.settle(500, 5000);
		assertTrue(host.current() == schedule);
	}

	@Test
	public void detailAddsTheSessionToMyScheduleWithAnAlarmAndRemovesIt() throws Exception {
		// Moves the event to tomorrow so that the start of session 203 lies ahead and an alarm
		// gets set.
		String day = moveEventToComingDays();
		home("member@members.example");
		tap("프로그램");
		host.until(AtvSchedule.class);
		untilText("임상세션 I");
		tap("임상세션 I");
		host.until(AtvScheduleDetail.class);
		untilText("내 일정에 추가");
		// Counting toasts before and after the tap proves each tap shows exactly one toast.
		int toasts = ShadowToast.shownToastCount();
		tap("내 일정에 추가");
		untilText("내 일정에서 삭제");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(mySchedules().contains(203));
		ScheduledAlarm alarm = alarmFor(203);
		// Milliseconds are dropped before comparing because at() parses only to the minute. For
		// example, 1,234,567 ms becomes 1,234,000.
		assertEquals(at(day + " 13:00"), alarm.triggerAtTime / 1000 * 1000);
		// The detail links to the speaker list and to the session talk list; each is finished to
		// return to the detail.
		tap("연자");
		host.until(AtvSpeaker.class);
		untilText("최약사");
		host.current().finish();
		host.until(AtvScheduleDetail.class);
		tap("세션 토크");
		host.until(AtvTalkList.class);
		host.current().finish();
		host.until(AtvScheduleDetail.class);
		toasts = ShadowToast.shownToastCount();
		tap("내 일정에서 삭제");
		untilText("내 일정에 추가");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// Removal must clear both the server entry and the alarm for session 203.
		assertFalse(mySchedules().contains(203));
		assertEquals(null, alarmFor(203));
	}

	@Test
	public void aSessionAlreadyPastIsAddedWithoutAnAlarm() throws Exception {
		// The seed dates are not moved here, so the test expects the add to reach the server but
		// no alarm to be set.
		home("member@members.example");
		tap("프로그램");
		host.until(AtvSchedule.class);
		untilText("임상세션 I");
		tap("임상세션 I");
		host.until(AtvScheduleDetail.class);
		untilText("내 일정에 추가");
		tap("내 일정에 추가");
		untilText("내 일정에서 삭제");
		assertTrue(mySchedules().contains(203));
		assertEquals(null, alarmFor(203));
	}

	@Test
	public void myScheduleListsMySessionsAndItsAlarmRingsAndIsRearmedAtStart() throws Exception {
		String day = moveEventToComingDays();
		home("member@members.example");
		tap("내 일정");
		host.until(AtvMySchedule.class);
		untilText("개회식 및 기조강연");
		// A long tap opens the lead-time chooser. The third choice (index 2) is expected to mean
		// 15 minutes, so the 09:00 session gets an alarm at 08:45.
		longTap("개회식 및 기조강연");
		untilText("알람시간을 설정하세요.");
		ListView choices = ((AlertDialog) host.dialog()).getListView();
		choices.performItemClick(choices.getChildAt(2), 2, 2);
		untilText("알람설정 시간 : 15분전");
		assertEquals(at(day + " 08:45"), alarmFor(201).triggerAtTime / 1000 * 1000);
		longTap("개회식 및 기조강연"); // another lead time replaces the alarm
		untilText("알람시간을 설정하세요.");
		choices = ((AlertDialog) host.dialog()).getListView();
		// Index 3 is expected to mean 30 minutes: 09:00 minus 30 minutes gives 08:30.
		choices.performItemClick(choices.getChildAt(3), 3, 3);
		untilText("알람설정 시간 : 30분전");
		ScheduledAlarm alarm = alarmFor(201);
		assertEquals(at(day + " 08:30"), alarm.triggerAtTime / 1000 * 1000);
		// Firing the alarm should show a toast prefixed with the alarm tag and id, and post a
		// notification carrying the same text.
		alarms().fireAlarm(alarm);
		untilToast("알람 201-알림:개회식 및 기조강연이 그랜드볼룸에서 09:00에 시작합니다.");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("알림:개회식 및 기조강연이 그랜드볼룸에서 09:00에 시작합니다.", shadowOf(shown).getContentText().toString());
		// Launching the notification's saved intent must reach the intro screen with the
		// ACTION_NOTIFY action.
		host.launch(shadowOf(shown.contentIntent).getSavedIntent());
		host.until(() -> host.current() instanceof AtvIntro && "ACTION_NOTIFY".equals(host.current().getIntent().getAction()), 20000);
		// Every alarm is cancelled first. A fresh start must then set alarm 201 again, at the
		// 30-minute lead chosen above.
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) alarm().cancel(a.operation);
		host.launch(AtvIntro.class);
		host.until(() -> alarmFor(201) != null, 20000);
		assertEquals(at(day + " 08:30"), alarmFor(201).triggerAtTime / 1000 * 1000);
	}

	@Test
	public void aPastSessionGetsNoAlarm() {
		home("member@members.example");
		tap("내 일정");
		host.until(AtvMySchedule.class);
		untilText("개회식 및 기조강연");
		longTap("개회식 및 기조강연");
		// With the seed dates the session counts as past: a toast is shown and no chooser dialog
		// opens.
		untilToast("이미 지난 일정입니다.");
		assertEquals(null, host.dialog());
	}

	@Test
	public void speakerListStarsAndUnstars() throws Exception {
		home("member@members.example");
		tap("연자");
		host.until(AtvSpeaker.class);
		untilText("최약사");
		assertTrue(host.describe(), host.texts().containsAll(Arrays.asList("박교수", "서울대학교", "한국병원")));
		// Starring 302 must add it on the server, and unstarring 301 must remove it, so 301 starts
		// out marked. The server checks are polled with until rather than asserted at once.
		clickIn(rowOf("최약사"), R.id.btnStarred);
		untilToast("즐겨찾기에 추가 되었습니다.");
		host.until(() -> markedSpeakers().contains(302), 20000);
		untilText("최약사");
		clickIn(rowOf("박교수"), R.id.btnStarred);
		untilToast("즐겨찾기가 해제 되었습니다.");
		host.until(() -> !markedSpeakers().contains(301), 20000);
		// The favourites filter must show the starred speaker and hide the unstarred one.
		tap("즐겨찾기");
		host.until(() -> host.texts().contains("최약사") && !host.texts().contains("박교수"), 20000);
	}

	@Test
	public void speakerDetailShowsBioSessionsPdfAndPhoto() throws Exception {
		// The first speaker gets two links before home() loads the data: one with a file and one
		// with an empty file.
		JSONObject park = server.data().getJSONArray("speakers").getJSONObject(0);
		park.put("links", new JSONArray().put(new JSONObject().put("name", "강의자료").put("href", "http://203.0.113.10/files/docs/speaker301.pdf").put("file", "/files/docs/speaker301.pdf"))
			.put(new JSONObject().put("name", "사진").put("href", "http://203.0.113.10/files/speakers/301-talk.png").put("file", "")));
		home("member@members.example");
		tap("연자");
		host.until(AtvSpeaker.class);
		untilText("박교수");
		tap("박교수");
		host.until(AtvSpeakerInfo.class);
		untilText("기조강연: 임상약학의 미래");
		assertTrue(host.describe(), host.texts().containsAll(Arrays.asList("임상약학 전공", "개회식 및 기조강연", "강의자료")));
		tap("강의자료");
		AtvWebViewCust pdf = host.until(AtvWebViewCust.class);
		// A link with a file opens the web view through the show_pdf endpoint, with that file path
		// as its parameter.
		assertTrue(pdf.getIntent().getStringExtra("linkaddr").endsWith("/api/v1/speaker/show_pdf?file=/files/docs/speaker301.pdf"));
		pdf.finish();
		host.until(AtvSpeakerInfo.class);
		// A link with an empty file opens the photo viewer with the path taken from its href.
		tap("사진");
		AtvShowPhoto photo = host.until(AtvShowPhoto.class);
		assertEquals(Arrays.asList("/files/speakers/301-talk.png"), photo.getIntent().getStringArrayListExtra("EXTRAS_DATA"));
		photo.finish();
		host.until(AtvSpeakerInfo.class);
		// Tapping the speaker's session opens its detail, and its room text confirms it is the
		// right session.
		tap("개회식 및 기조강연");
		host.until(AtvScheduleDetail.class);
		untilText("그랜드볼룸");
	}

	@Test
	public void anEmptySpeakerSearchAsksForAWord() {
		home("member@members.example");
		tap("연자");
		AtvSpeaker speakers = host.until(AtvSpeaker.class);
		untilText("최약사");
		// Searching with an empty box gives a prompt instead of a search.
		click(speakers, R.id.btnSearch);
		untilText("검색어를 입력하세요");
	}

	@Test
	public void subScheduleAndFileListOpenWithTheirExtras() throws Exception {
		home("member@members.example");
		tap("행사개요");
		host.settle(1000, 10000);
		// The sub-schedule is started directly with the second module's JSON, the event id and the
		// module id, as a caller would start it.
		Intent sub = new Intent(RuntimeEnvironment.getApplication(), AtvScheduleSub.class);
		sub.putExtra("EXTRAS_JSON_STRING", server.data().getJSONArray("modules").getJSONObject(1).toString());
		sub.putExtra("EXTRAS_EVENT_ID", 1).putExtra("EXTRAS_MODULE_ID", 102);
		ViewPager days = (ViewPager) host.launch(sub).findViewById(R.id.pager);
		untilText("임상세션 I");
		assertEquals(2, days.getAdapter().getCount()); // a page for each day of the event
		// The second page must show the second day's session and its room.
		days.setCurrentItem(1);
		untilText("워크숍");
		assertTrue(host.describe(), host.texts().contains("302호"));
		// The file list is expected to show each path it is given as text.
		Intent files = new Intent(RuntimeEnvironment.getApplication(), PDFViewListActivity.class);
		files.putStringArrayListExtra("pdflist", new ArrayList<String>(Arrays.asList("/files/schedule/timetable1.png", "/files/schedule/timetable2.png")));
		host.launch(files);
		untilText("/files/schedule/timetable2.png");
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** Moves event 1 and its sessions so that the event starts tomorrow; returns that day (yyyy-MM-dd). */
	private String moveEventToComingDays() throws Exception {
		// Example: run on day D, first is D+1 and second is D+2. The event then runs from 09:00 on
		// first to 18:00 on second.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String first = f.format(c.getTime());
		c.add(Calendar.DATE, 1);
		String second = f.format(c.getTime());
		JSONObject event = server.data().getJSONArray("events").getJSONObject(0);
		event.put("begin_at", first + " 09:00:00").put("end_at", second + " 18:00:00");
		JSONArray sessions = server.data().getJSONArray("schedules");
		for (int i = 0; i < sessions.length(); i++) {
			JSONObject s = sessions.getJSONObject(i);
			// Sessions on the seed's first day move to first and every other session moves to
			// second, so a seed spanning more days would fold into two.
			s.put("date", "2026-05-20".equals(s.optString("date")) ? first : second);
		}
		return first;
	}

	private static long at(String dateTime) throws Exception {
		// Parses in the default time zone, the same one Calendar uses in moveEventToComingDays, so
		// both agree on local times.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(dateTime).getTime();
	}

	private static AlarmManager alarm() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf(alarm());
	}

	/** The alarm the app set for the session, or null. */
	private static ScheduledAlarm alarmFor(int scheduleId) {
		// Matches an alarm when its saved intent has type "alarm" and the same schedule_id extra;
		// a missing id reads as 0.
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if ("alarm".equals(i.getStringExtra("type")) && i.getIntExtra("schedule_id", 0) == scheduleId) return a;
		}
		return null;
	}

	/** The ids the server keeps under the field of the member's account. */
	private List<Integer> ids(String field) {
		// Reads the account with id 2, the member account these tests log in as. A missing field
		// gives an empty list.
		JSONArray a = record("users", 2).optJSONArray(field);
		List<Integer> out = new ArrayList<Integer>();
		for (int j = 0; a != null && j < a.length(); j++) out.add(a.optInt(j));
		return out;
	}

	private List<Integer> mySchedules() {
		return ids("my_schedules");
	}

	private List<Integer> markedSpeakers() {
		return ids("marked_speakers");
	}

	private void longTap(String text) {
		View v = find(text);
		while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		assertTrue("nothing takes a long tap on " + text, v.performLongClick());
	}

	private static void clickIn(View row, int id) {
		// Looks the button up inside the given row, so rows that share the same button id are told
		// apart.
		assertTrue(row.findViewById(id).performClick());
	}
}
