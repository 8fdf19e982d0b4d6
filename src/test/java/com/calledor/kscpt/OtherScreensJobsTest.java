/*
 * Launches module screens directly, with the extras a module tile sends: event 1, the module id
 * and the module's server record as JSON. It then checks what they show and where their taps lead.
 * Each test calls home first, so a stored login and a started app are in place. It calls
 * selectEvent where the screen reads the chosen event from preferences. Records a test needs are
 * added to server.data() before home, so they are there on the first request.
 */
package com.calledor.kscpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.calledor.kscpt.atv.module.AtvModuleEventInfoNew;
import com.calledor.kscpt.atv.module.AtvModuleLink;
import com.calledor.kscpt.atv.module.attendance.AtvAttendanceDetail;
import com.calledor.kscpt.atv.module.attendance.AtvAttendanceRowLevel;
import com.calledor.kscpt.atv.module.booth.AtvBoothCategory;
import com.calledor.kscpt.atv.module.map.AtvMap;
import com.calledor.kscpt.atv.module.notice.AtvNoticeDetail;
import com.calledor.kscpt.atv.module.notice.AtvNoticeRowLevel;
import com.calledor.kscpt.atv.module.speaker.AtvSpeakerInfo;
import com.calledor.kscpt.atv.module.speaker.AtvSpeakerStarList;
import com.calledor.kscpt.util.SPUtil;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Screens the sources hold but the live flow never starts, opened with the extras their callers send (issues 12-15). */
public class OtherScreensJobsTest extends JobTest {

	@Test
	public void overviewLinkAndBoothCategoryScreensShowTheirData() throws Exception {
		// A link for module 101 on top of the seed's links; the overview must show its name and
		// href.
		server.data().getJSONArray("links").put(new JSONObject().put("id", 590).put("module_id", 101).put("name", "초록 접수").put("href", "abstract.kscpt.example"));
		home("member@members.example");
		// Module 101's overview, with module 106 handed on as EXTRAS_MODULE_ID_MAP.
		host.launch(screen(AtvModuleEventInfoNew.class, 101).putExtra("EXTRAS_MODULE_ID_MAP", 106));
		// The contents arrive after launch, so the test waits for them before taking the full text
		// list.
		untilText("초록 접수");
		untilText("임상약학 춘계 학술대회입니다.");
		assertTrue(host.describe(), host.texts().containsAll(Arrays.asList("행사개요", "2026 춘계 학술대회", "2026-05-20 09:00:00 ~ 05-21 18:00:00",
			"서울 코엑스 3층", "02-555-0100", "학회 홈페이지", "abstract.kscpt.example")));
		// A tap on the place must open AtvMap, which shows the venue's coordinates.
		click(host.current(), R.id.basePlace);
		host.until(AtvMap.class);
		untilText("lat/lng: (37.5116,127.0594)");

		Activity link = host.launch(new Intent(app(), AtvModuleLink.class).putExtra("EXTRAS_TITLE", "나의 일정"));
		assertTrue(host.describe(), host.texts().containsAll(Arrays.asList("나의 일정", "20년 장기근속", "30년 장기근속")));
		click(link, R.id.btnContact2);
		// btnContact2 hands off to a browser with an ACTION_VIEW intent rather than a screen of
		// the app, so the intent is read from the application's started-activity queue.
		Intent web = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://tour.example/event30#cateSeq_14", web.getDataString());

		Activity picker = host.launch(new Intent(app(), AtvBoothCategory.class).putExtra("EXTRAS_JSON_STRING", server.data().getJSONArray("exhibitors").toString()));
		untilText("부스 B-3");
		// The picker must list booth A-1 above B-3.
		assertTrue(host.texts().indexOf("부스 A-1") < host.texts().indexOf("부스 B-3"));
		tap("부스 B-3");
		// Picking finishes the picker with RESULT_OK and the chosen name in category_name.
		host.until(picker::isFinishing, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("부스 B-3", shadowOf(picker).getResultIntent().getStringExtra("category_name"));
	}

	@Test
	public void noticeChildrenListOpensTheChildNotice() throws Exception {
		// A child of notice 601 in module 110; org.json accepts the unquoted keys and single
		// quotes.
		server.data().getJSONArray("notices").put(new JSONObject("{id:604, module_id:110, parent_notice:601, title:'현장등록자 안내', summary:'등록비 카드 결제',"
			+ " contents:'현장 등록비는 카드로 결제합니다.', created_at:'2026-05-04 10:00:00'}"));
		home("member@members.example");
		selectEvent(1);
		JSONArray children = new JSONArray();
		// Collects 601's children as a parent notice would; optInt gives 0 for notices without
		// parent_notice, so top-level notices are left out.
		for (int i = 0; i < server.data().getJSONArray("notices").length(); i++) {
			JSONObject n = server.data().getJSONArray("notices").getJSONObject(i);
			if (n.optInt("parent_notice") == 601) children.put(n);
		}
		host.launch(new Intent(app(), AtvNoticeRowLevel.class).putExtra("JSON_ARRAY", children.toString()).putExtra("EXTRAS_EVENT_ID", 1)
			.putExtra("EXTRAS_MODULE_ID", 110).putExtra("title", "등록 안내"));
		untilText("현장등록자 안내");
		assertTrue(host.describe(), host.texts().containsAll(Arrays.asList("등록 안내", "사전등록자 안내", "명찰 수령", "등록비 카드 결제")));
		// A notice that isn't a child of 601 must not appear.
		assertTrue(!host.texts().contains("주차 안내"));
		tap("현장등록자 안내");
		host.until(AtvNoticeDetail.class);
		untilText("현장 등록비는 카드로 결제합니다.");
	}

	@Test
	public void attendanceSubSessionsListOpensTheSession() throws Exception {
		// Two sub-sessions of attendance 1001 with a window wide enough to be open whenever the
		// test runs, without link, password or GPS check.
		server.data().getJSONArray("attendances").put(new JSONObject("{id:1011, module_id:111, parent_id:1001, title:'오전 세션', title_2:'09:00-12:00',"
			+ " begin_at:'2020-01-01 00:00:00', end_at:'2099-12-31 23:59:59', contents:'오전 세션 출석입니다.', link:'', password:'', gps:'0'}"))
			.put(new JSONObject("{id:1012, module_id:111, parent_id:1001, title:'오후 세션', title_2:'13:00-17:00',"
			+ " begin_at:'2020-01-01 00:00:00', end_at:'2099-12-31 23:59:59', contents:'오후 세션 출석입니다.', link:'', password:'', gps:'0'}"));
		home("member@members.example");
		selectEvent(1);
		// parent_id goes as a String extra.
		host.launch(screen(AtvAttendanceRowLevel.class, 111).putExtra("parent_id", "1001").putExtra("title", "1일차 출석").putExtra("phone", ""));
		untilText("오후 세션");
		assertTrue(host.describe(), host.texts().containsAll(Arrays.asList("출석체크", "오전 세션", "09:00-12:00", "13:00-17:00")));
		// Only children of 1001 are listed, not the other top-level attendance.
		assertTrue(!host.texts().contains("2일차 출석"));
		tap("오전 세션");
		host.until(AtvAttendanceDetail.class);
		untilText("오전 세션 출석입니다.");
	}

	@Test
	public void starredSpeakersListStarsAndOpensTheSpeaker() throws Exception {
		home("member@members.example");
		selectEvent(1);
		AtvSpeakerStarList list = (AtvSpeakerStarList) host.launch(screen(AtvSpeakerStarList.class, 104).putExtra("EXTRAS_TYPE", 100));
		untilText("최약사");
		assertTrue(host.describe(), host.texts().containsAll(Arrays.asList("연자", "박교수", "서울대학교", "교수", "한국병원", "약제부장")));
		// Stars speaker 302 from its row; the request completes off the main thread, so the test
		// waits on the server's record rather than the screen.
		rowOf("최약사").findViewById(R.id.btnStarred).performClick();
		host.until(() -> user("member@members.example").optJSONArray("marked_speakers").toString().contains("302"), 20000);
		// The row must still be shown after the star's reload.
		untilText("최약사");
		tap("박교수");
		host.until(AtvSpeakerInfo.class);
		untilText("임상약학 전공");
	}

	// ---- harmless mistakes the code checks for -----------------------------------------------------------

	@Test
	public void attendanceWithoutSubSessionsSaysThereAreNone() throws Exception {
		home("member@members.example");
		selectEvent(1);
		// Attendance 1002 has no sub-sessions in the seed, so the list shows its empty message.
		host.launch(screen(AtvAttendanceRowLevel.class, 111).putExtra("parent_id", "1002").putExtra("title", "2일차 출석").putExtra("phone", ""));
		untilText("등록된 공지사항이 없습니다.");
	}

	@Test
	public void anEmptyStarredSpeakerSearchAsksForAWord() throws Exception {
		home("member@members.example");
		selectEvent(1);
		AtvSpeakerStarList list = (AtvSpeakerStarList) host.launch(screen(AtvSpeakerStarList.class, 104).putExtra("EXTRAS_TYPE", 100));
		untilText("최약사");
		// The search field is left empty, so the search asks for a word instead of querying.
		click(list, R.id.btnSearch);
		untilText("검색어를 입력하세요");
	}

	// ---- helpers --------------------------------------------------------------------------------

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The module screen with what a module tile hands on: event 1, the module id and the module's record. */
	private Intent screen(Class<? extends Activity> cls, int moduleId) throws Exception {
		// The module record must exist, or toString on null fails before the launch.
		return new Intent(app(), cls).putExtra("EXTRAS_EVENT_ID", 1).putExtra("EXTRAS_MODULE_ID", moduleId)
			.putExtra("EXTRAS_JSON_STRING", record("modules", moduleId).toString());
	}

	/** What opening an event's menu leaves on the phone: the event chosen. */
	private void selectEvent(int id) {
		// Screens that read the chosen event from preferences need this before they are launched.
		SPUtil.getInstance().setSelectedEventInfo(app(), record("events", id));
	}
}
