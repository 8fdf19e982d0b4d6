/*
 * Robolectric tests that drive the attendance, survey and API test screens end to end against the
 * server data in server.data(). Each test seeds that data, moves through the screens as a member
 * would, waits for texts, toasts or activities, and then asserts on the records the server holds.
 * The helpers at the top wrap repeated steps: waiting for the detail to load, confirming a
 * check-in, and reading a session's log. Tests that need location or Bluetooth grant permissions
 * and prime the shadow services before opening any screen.
 */
package com.calledor.kscpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calledor.kscpt.atv.AtvApiTest;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.atv.module.AtvModuleSurvey;
import com.calledor.kscpt.atv.module.attendance.AtvAttendance;
import com.calledor.kscpt.atv.module.attendance.AtvAttendanceDetail;
import com.calledor.kscpt.atv.module.attendance.AtvAttendanceUserInfo;
import com.calledor.kscpt.atv.module.attendance.UserLocationService;
import com.calledor.kscpt.util.SPUtil;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AttendanceJobsTest extends JobTest {

	/** Waits, as a user does, until the detail shows the server's state of the session: 입실 or 퇴실 no longer takes a tap. */
	private void untilStateShown() {
		host.until(() -> !host.current().findViewById(R.id.btnIn).isClickable() || !host.current().findViewById(R.id.btnOut).isClickable(), 20000);
	}

	/** Taps check-in or check-out, confirms, and gives the session password. */
	private void checkByPassword(int button, String password) {
		untilStateShown();
		// The order matters: confirm the dialog first, wait for the password prompt before typing,
		// then confirm again.
		click(host.current(), button);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		host.until(() -> host.texts().contains("비밀번호를 입력해주세요."), 5000);
		((TextView) host.dialog().findViewById(R.id.etInput)).setText(password);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	/** The member's attendance log of a session, as the server keeps it. */
	private JSONObject log(int attendanceId) {
		JSONArray logs = server.data().optJSONArray("attendance_logs");
		for (int i = 0; i < logs.length(); i++) {
			if (logs.optJSONObject(i).optInt("attendance_id") == attendanceId) return logs.optJSONObject(i);
		}
		// Returns an empty object when the member has no log for the session, so optString on it
		// gives an empty string; the refusal test relies on that.
		return new JSONObject();
	}

	@Test
	public void checkInAndOutByPasswordFromTheTile() throws Exception {
		// A session under another parent, which the list must not show.
		server.data().getJSONArray("attendances").put(new JSONObject("{id:1009, module_id:111, parent_id:5, title:'다른 공지의 출석',"
			+ " begin_at:'2020-01-01 00:00:00', end_at:'2099-12-31 23:59:59'}"));
		home("member@members.example");
		tap("출석체크");
		AtvAttendanceUserInfo info = host.until(AtvAttendanceUserInfo.class);
		type(info, R.id.edtPhone, "010-3333-4444");
		click(info, R.id.baseNext);
		AtvAttendance list = host.until(AtvAttendance.class);
		untilText("2일차 출석");
		// Waiting over two redraws checks that the filter holds across refreshes and not only on
		// the first draw.
		host.settle(2000, 2000); // the list is drawn again each second, still with this notice's entries only
		assertFalse(host.texts().contains("다른 공지의 출석"));
		// The phone typed on the info screen is stored on the second user record.
		assertEquals("010-3333-4444", server.data().getJSONArray("users").getJSONObject(1).getString("phone"));

		tap("1일차 출석");
		AtvAttendanceDetail detail = host.until(AtvAttendanceDetail.class);
		untilText("출석 비밀번호는 등록 데스크(0000)에 문의하세요.");
		checkByPassword(R.id.btnIn, "1234");
		untilToast("출석이 완료 되었습니다.");
		host.until(AtvAttendance.class);
		returned(detail, list);
		// The list is expected to show the check-in time exactly as the server recorded it.
		String in = log(1001).getString("set_attendance_time_in");
		untilText(in);

		tap("1일차 출석");
		detail = host.until(AtvAttendanceDetail.class);
		untilText(in);
		checkByPassword(R.id.btnOut, "1234");
		untilToast("출석이 완료 되었습니다.");
		host.until(AtvAttendance.class);
		returned(detail, list);
		String out = log(1001).getString("set_attendance_time_out");
		untilText(out);
		// Check-out follows check-in within the same test, so the stay reads zero hours, zero
		// minutes and some seconds.
		assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.matches("0시간 0분 \\d+초")));
	}

	/** The member has filled the attendance form of event 1 before, and is at the home. */
	private void homeAfterTheForm() {
		SPUtil.getInstance().setAttendanceEventID(RuntimeEnvironment.getApplication(), 1, 2, true);
		home("member@members.example");
	}

	private static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private void checkIn() {
		untilStateShown();
		click(host.current(), R.id.btnIn);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void checkInByLocationAndTheServiceReportsUntilTheSessionEnds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(37.5120, 127.0590));
		// The session ends 45 s from now, so the test can see the service report while the session
		// is open and stop after it closes.
		long end = System.currentTimeMillis() + 45000;
		server.data().getJSONArray("attendances").getJSONObject(1).put("end_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(end)));
		homeAfterTheForm();
		tap("출석체크");
		host.until(AtvAttendance.class);
		untilText("2일차 출석");
		tap("2일차 출석");
		host.until(AtvAttendanceDetail.class);
		untilText("행사장 500m 안에서 출석하세요.");
		checkIn();
		untilToast("출석이 완료 되었습니다.");
		assertTrue(log(1002).getString("set_attendance_time_in").length() > 0);

		// The check-in is expected to start UserLocationService. The service is then run by hand,
		// since Robolectric does not run started services on its own.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UserLocationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(UserLocationService.class, started).create().startCommand(0, 1);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(37.5130, 127.0600));
		// Advancing the main looper by 30 s lets delayed main-thread work in the service run and
		// send the new fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		host.until(() -> log(1002).optString("latitude").startsWith("37.513"), 10000);

		// Sleeps in real time until one second past the session end, because the end was set from
		// System.currentTimeMillis.
		Thread.sleep(Math.max(0, end - System.currentTimeMillis() + 1000));
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(37.5140, 127.0610));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		host.settle(1000, 5000);
		// The third fix must not reach the server: the log still has the second fix's latitude, so
		// reporting stopped once the session ended.
		assertTrue(log(1002).optString("latitude").startsWith("37.513"));
	}

	@Test
	public void checkInByBeacon() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// A session with no password and gps "0" whose link field lists two names; the device
		// below is given one of those names.
		server.data().getJSONArray("attendances").put(new JSONObject().put("id", 1003).put("module_id", 111).put("parent_id", 0)
				.put("title", "3일차 출석").put("begin_at", "2020-01-01 00:00:00").put("end_at", "2099-12-31 23:59:59")
				.put("contents", "등록 데스크 앞에서 출석하세요.").put("link", "KSCPT-A,KSCPT-B").put("password", "").put("gps", "0"));
		BluetoothDevice beacon = adapter.getRemoteDevice("AC:23:3F:00:00:02");
		shadowOf(beacon).setName("KSCPT-B");
		// An advert from that device with a signal strength of -60.
		ScanResult advert = new ScanResult(beacon, null, -60, 0);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert);
		homeAfterTheForm();
		tap("출석체크");
		host.until(AtvAttendance.class);
		untilText("3일차 출석");
		tap("3일차 출석");
		host.until(AtvAttendanceDetail.class);
		untilText("등록 데스크 앞에서 출석하세요.");
		// Delivered by hand to every callback registered with the scanner by now, before check-in
		// is tapped.
		for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
		checkIn();
		untilToast("출석이 완료 되었습니다.");
		assertTrue(log(1003).getString("set_attendance_time_in").length() > 0);
	}

	@Test
	public void aWrongPasswordAFarPlaceOrAClosedSessionIsRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The last known fix is placed far away, so the location rule of the second session
		// refuses the check-in.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(35.1690, 129.1360));
		// A session whose time window lies in the future, so tapping it is refused before the
		// detail opens.
		server.data().getJSONArray("attendances").put(new JSONObject().put("id", 1004).put("module_id", 111).put("parent_id", 0)
				.put("title", "폐회 출석").put("begin_at", "2099-01-01 09:00:00").put("end_at", "2099-01-01 18:00:00").put("password", "5678"));
		homeAfterTheForm();
		tap("출석체크");
		host.until(AtvAttendance.class);
		untilText("폐회 출석");
		tap("폐회 출석");
		untilText("출석체크하실수 없습니다.");
		clickDialog(AlertDialog.BUTTON_POSITIVE);

		tap("1일차 출석");
		host.until(AtvAttendanceDetail.class);
		untilText("1일차 출석");
		checkByPassword(R.id.btnIn, "4321");
		untilText("비밀번호가 일치하지 않습니다.");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// Leaves the detail by its top-left button and goes back to the list.
		click(host.current(), R.id.btnTopLeftImg);
		host.until(AtvAttendance.class);

		tap("2일차 출석");
		host.until(AtvAttendanceDetail.class);
		untilText("행사장 500m 안에서 출석하세요.");
		checkIn();
		untilText("출석 가능한 위치가 아닙니다.");
		// Joining both check-in times and expecting an empty string asserts that neither session
		// was checked in.
		assertEquals("", log(1001).optString("set_attendance_time_in") + log(1002).optString("set_attendance_time_in"));
	}

	/** Answers the seed's three questions: a rating of 4, the choice "임상세션", a remark. */
	private void answerTheSurvey() {
		AtvModuleSurvey survey = host.until(AtvModuleSurvey.class);
		untilText("학술대회 만족도 조사입니다.");
		ViewGroup questions = (ViewGroup) survey.findViewById(R.id.baseSurvey);
		ViewGroup rating = (ViewGroup) questions.getChildAt(0).findViewById(R.id.baseContent);
		// The fifth rating choice must end within the row, so all five fit; the fourth choice,
		// child 3, is then tapped, and the server records it as "4".
		assertTrue(rating.getChildAt(4).getRight() <= rating.getWidth());
		((ViewGroup) questions.getChildAt(0).findViewById(R.id.baseContent)).getChildAt(3).performClick();
		tap("임상세션");
		((TextView) questions.getChildAt(2).findViewById(R.id.edtContent)).setText("휴식 시간을 늘려 주세요.");
		click(survey, R.id.btnSend);
	}

	@Test
	public void surveyAnsweredFromTheTileIsKeptByTheServer() throws Exception {
		home("member@members.example");
		tap("설문조사");
		answerTheSurvey();
		untilText("설문이 제출되었습니다. 감사합니다.");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		host.until(AtvModuleMainNew.class);
		JSONObject answer = server.data().getJSONArray("poll_answers").getJSONObject(0);
		assertEquals(2, answer.getInt("user_id"));
		// Answers are kept in question order, all as strings, the rating included.
		assertEquals("[\"4\",\"임상세션\",\"휴식 시간을 늘려 주세요.\"]", answer.getJSONArray("answers").toString());
	}

	@Test
	public void aSecondSurveyAnswerIsRefused() throws Exception {
		// Seeds an earlier answer by the same user for the survey module, so the new answer must
		// be refused and not added.
		server.data().getJSONArray("poll_answers").put(new JSONObject().put("module_id", 113).put("user_id", 2).put("answers", new JSONArray()));
		home("member@members.example");
		tap("설문조사");
		answerTheSurvey();
		untilText("이미 참여한 설문입니다.");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		host.until(AtvModuleMainNew.class);
		// Only the seeded answer remains.
		assertEquals(1, server.data().getJSONArray("poll_answers").length());
	}

	@Test
	public void apiTestScreenButtonsCallTheServer() throws Exception {
		server.data().getJSONArray("modules").put(new JSONObject().put("id", 3).put("event_id", 1).put("type", "board").put("name", "테스트")
				.put("properties", new JSONObject().put("type", 0)));
		server.data().getJSONArray("exhibitors").put(new JSONObject().put("id", 1).put("module_id", 105).put("name", "테스트 부스"));
		server.data().getJSONArray("users").put(new JSONObject().put("id", 4).put("email", "receiver@members.example").put("password", "x")
				.put("admin_level", 50).put("name", "수신자"));
		AtvApiTest screen = (AtvApiTest) host.launch(AtvApiTest.class);
		// Logging in before signing up fails. The second sign-up fails on the duplicate, and
		// logging out twice gives the already-logged-out toast.
		click(screen, R.id.button1);
		untilToast("아이디, 패스워드를 확인해 주세요.");
		click(screen, R.id.button4);
		untilToast("회원 가입 되었습니다.");
		click(screen, R.id.button4);
		untilToast("이메일이 중복됩니다.");
		click(screen, R.id.button1);
		untilToast("로그인 되었습니다.");
		click(screen, R.id.button3);
		click(screen, R.id.button5);
		// The result of these calls is checked in the server data rather than on screen.
		host.until(() -> server.data().toString().contains("홍길동017"), 10000);
		click(screen, R.id.button6);
		untilToast("호호호호");
		click(screen, R.id.button7);
		untilToast("123123");
		click(screen, R.id.button2);
		untilToast("로그 아웃 되었습니다.");
		click(screen, R.id.button2);
		untilToast("이미 로그아웃 되었습니다.");
	}
}
