/*
 * Drives the app's start, login, sign-up, event-code and password screens end to end, launching
 * activities through the inherited host and waiting for the screen each user action should bring
 * up. Each test checks what is on screen against the state read back from SPUtil and from the
 * server's data, so a pass means the UI and the stored account agree. Server-side session checks
 * go through status(), which sends its own HTTP request carrying a session cookie. The tests share
 * only the application context; accounts and server state come from inherited helpers such as
 * storeAccount, home and user.
 */
package com.calledor.kscpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.calledor.kscpt.atv.AtvIntro;
import com.calledor.kscpt.atv.MainApplication;
import com.calledor.kscpt.atv.event.AtvEventSettingMain;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.atv.user.AtvEnterCode;
import com.calledor.kscpt.atv.user.AtvUserEmail;
import com.calledor.kscpt.atv.user.AtvUserJoinNew;
import com.calledor.kscpt.atv.user.AtvUserLogin;
import com.calledor.kscpt.atv.user.AtvUserLoginGate;
import com.calledor.kscpt.atv.user.AtvUserLoginGateBefore;
import com.calledor.kscpt.atv.user.AtvUserPW2;
import com.calledor.kscpt.atv.user.AtvUserPWEdit;
import com.calledor.kscpt.start.StartActivity;
import com.calledor.kscpt.util.SPUtil;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class StartJobsTest extends JobTest {
	/**
	 * The same Context is passed to every SPUtil and getString call, so the assertions read the
	 * values the screens stored.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void newInstallStartsAtTheGate() throws Exception {
		host.launch(AtvIntro.class);
		// With nothing stored, the intro must end on the gate; host.until fails the test if
		// another screen stays on top.
		host.until(AtvUserLoginGate.class);
	}

	@Test
	public void guestJoinOpensTheHomeWithTheServersEvents() throws Exception {
		host.launch(AtvIntro.class);
		AtvUserLoginGate gate = host.until(AtvUserLoginGate.class);
		click(gate, R.id.btnJoin);
		host.until(AtvModuleMainNew.class);
		// Waits until no new screen has opened for 1.5 s of real time, capped at 20 s, so the
		// home's texts are read only after it has stopped changing.
		host.settle(1500, 20000);
		assertTrue(host.describe(), host.texts().size() > 0);
		JSONObject guest = user(SPUtil.getInstance().getUserID(app));
		assertTrue(guest.optString("email").matches("guest\\d{6}@members\\.example"));
		assertEquals(1, SPUtil.getInstance().getLanguageType(app));
		untilText("2026 춘계 학술대회");
	}

	@Test
	public void storedAccountLogsInToTheHomeWithMyEvents() throws Exception {
		storeAccount("member@members.example", "member1234");
		host.launch(AtvIntro.class);
		host.until(AtvModuleMainNew.class);
		untilText("2026 춘계 학술대회");
		// Logging in from the stored account must also apply the event's main colour and store the
		// member's user number, 2.
		assertEquals("#1E4D8C", ((MainApplication) app).getMainColor());
		assertEquals(2, SPUtil.getInstance().getUserNumber(app));
	}

	@Test
	public void wrongStoredPasswordGoesToTheGateAndIsForgotten() throws Exception {
		storeAccount("member@members.example", "old-password");
		host.launch(AtvIntro.class);
		host.until(AtvUserLoginGate.class);
		// A refused stored password must not survive: the user ID is cleared to "" and the login
		// flag to false.
		assertEquals("", SPUtil.getInstance().getUserID(app));
		assertFalse(SPUtil.getInstance().getIsLogin(app));
	}

	@Test
	public void newerVersionShowsTheUpdateDialog() throws Exception {
		server.data().getJSONObject("app").put("version_android", "0.9.9"); // older than the app's 1.0
		host.launch(AtvIntro.class);
		host.until(AtvUserLoginGate.class);
		// Raising the server's version above the app's makes the second launch raise the update
		// alert; its negative button lets the start carry on to the gate.
		server.data().getJSONObject("app").put("version_android", "1.1");
		host.launch(AtvIntro.class);
		untilText(app.getString(R.string.alert_app_update));
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		host.until(AtvUserLoginGate.class);
	}

	@Test
	public void alarmLogsInAgainEveryFiftyMinutes() throws Exception {
		home("member@members.example");
		// The session cookie before the alarm fires; the relogin must replace it with a new value.
		String before = SPUtil.getInstance().getCookie(app)[0].getValue();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm relogin = alarms.getNextScheduledAlarm();
		// 50 * 60 * 1000 = 3,000,000 ms is the repeat interval the home must give its relogin
		// alarm.
		assertEquals(50 * 60 * 1000L, relogin.interval);
		try {
			// Sending the alarm's PendingIntent by hand runs what the alarm would run when due; a
			// failure to send is rethrown as an AssertionError.
			relogin.operation.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Waits up to 20 s of real time for a new cookie value, then checks that the server
		// accepts the new session.
		host.until(() -> !before.equals(SPUtil.getInstance().getCookie(app)[0].getValue()), 20000);
		assertEquals(200, status("/api/v1/event", SPUtil.getInstance().getCookie(app)[0].getValue()));
	}

	@Test
	public void deepLinkBringsTheAppUpAtItsStart() throws Exception {
		// The deep link is sent to StartActivity, which must hand it on to AtvIntro with the data
		// string unchanged.
		host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kscpt://start/event/1"), app, StartActivity.class));
		AtvIntro intro = host.until(AtvIntro.class);
		assertEquals("kscpt://start/event/1", intro.getIntent().getDataString());
		host.until(AtvUserLoginGate.class);
	}

	@Test
	public void logoutEndsTheSessionAndOpensTheCodeScreen() throws Exception {
		AtvModuleMainNew home = home("member@members.example");
		String session = SPUtil.getInstance().getCookie(app)[0].getValue();
		click(home, R.id.btnLogout);
		// Confirming the logout dialog must open the code screen, clear the stored ID and login
		// flag, and end the old session so the server answers it with 401.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		host.until(AtvEnterCode.class);
		assertEquals("", SPUtil.getInstance().getUserID(app));
		assertFalse(SPUtil.getInstance().getIsLogin(app));
		assertEquals(401, status("/api/v1/event", session));
	}

	@Test
	public void knownEventCodeOpensItsLoginScreen() throws Exception {
		AtvUserLoginGateBefore login = enterCode("2222");
		// Code 2222 must carry its event's contact phone into the login screen as the "phone"
		// extra.
		assertEquals("051-555-0200", login.getIntent().getStringExtra("phone"));
	}

	@Test
	public void unknownEventCodeSaysSo() throws Exception {
		AtvEnterCode enter = (AtvEnterCode) host.launch(AtvEnterCode.class);
		type(enter, R.id.edtCode, "9999");
		click(enter, R.id.btnStart);
		untilToast("코드를 찾을 수가 없습니다");
		// An unknown code only shows a toast: the code screen must still be the top screen that is
		// not finishing.
		assertEquals(AtvEnterCode.class, host.current().getClass());
	}

	@Test
	public void loginWithEventCodeOpensTheHomeOfThatEvent() throws Exception {
		AtvUserLoginGateBefore login = enterCode("2222");
		typeEmail(login, "member", "members.example");
		type(login, R.id.etInputPw, "member1234");
		click(login, R.id.btnAccess);
		host.until(AtvModuleMainNew.class);
		untilText("2025 추계 학술대회");
		// Logging in through code 2222 must add that event to the member's events on the server.
		assertTrue(user("member@members.example").getJSONArray("events").toString().contains("2"));
		assertEquals(200, status("/api/v1/event", SPUtil.getInstance().getCookie(app)[0].getValue()));
	}

	@Test
	public void wrongPasswordAtLoginSaysSo() throws Exception {
		Activity login = host.launch(AtvUserLogin.class);
		typeEmail(login, "member", "members.example");
		type(login, R.id.edtPW0, "wrong-one");
		click(login, R.id.btnFinish);
		untilToast("아이디, 패스워드를 확인해 주세요.");
		assertFalse(SPUtil.getInstance().getIsLogin(app));
	}

	@Test
	public void signUpWithEventCodeMakesTheAccountAndOpensTheHome() throws Exception {
		AtvUserLoginGateBefore login = enterCode("2222");
		// baseNext on the code's login screen leads to the sign-up screen.
		click(login, R.id.baseNext);
		AtvUserJoinNew join = host.until(AtvUserJoinNew.class);
		fillJoin(join, "new.member", "L-30003");
		click(join, R.id.btnFinish);
		host.until(AtvModuleMainNew.class);
		untilText("2025 추계 학술대회");
		JSONObject made = user("new.member@members.example");
		assertEquals("신회원", made.optString("name"));
		// The new account must belong to exactly the one event of code 2222.
		assertEquals("[2]", made.getJSONArray("events").toString());
		// The stored user number must be the id the server gave the new account.
		assertEquals(made.optInt("id"), SPUtil.getInstance().getUserNumber(app));
	}

	@Test
	public void signUpWithAJoinedEmailSaysToCallTheEvent() throws Exception {
		AtvUserLoginGateBefore login = enterCode("1111");
		click(login, R.id.baseNext);
		AtvUserJoinNew join = host.until(AtvUserJoinNew.class);
		fillJoin(join, "member", "L-30003");
		click(join, R.id.btnFinish);
		untilText("이미 회원가입이 되어있습니다.\n자세한 내용은 02-555-0100 으로 문의해주세요.");
		// The server must still hold 3 users, so the refused sign-up made no account.
		assertEquals(3, server.data().getJSONArray("users").length());
	}

	@Test
	public void findEmailByNameAndLicence() throws Exception {
		AtvUserLoginGateBefore login = enterCode("1111");
		click(login, R.id.txtEmailFind);
		AtvUserEmail find = host.until(AtvUserEmail.class);
		type(find, R.id.edtName, "이회원");
		type(find, R.id.edtInsti, "L-20002");
		click(find, R.id.btnSend);
		untilText("member@members.example");
	}

	@Test
	public void findEmailWithoutANameSaysWhatToType() throws Exception {
		Activity find = host.launch(AtvUserEmail.class);
		type(find, R.id.edtInsti, "L-20002");
		click(find, R.id.btnSend);
		// Without a name the search is refused with this toast before any lookup result is shown.
		untilToast("면허번호와 이름을 입력하세요.");
	}

	@Test
	public void resetPasswordWithTheMailedCodeThenLogIn() throws Exception {
		AtvUserLoginGateBefore login = enterCode("1111");
		click(login, R.id.txtPWFind);
		AtvUserPW2 reset = host.until(AtvUserPW2.class);
		type(reset, R.id.edtEmail, "member@members.example");
		click(reset, R.id.btnSend);
		untilToast("인증코드가 메일로 전송되었습니다.");
		// The reset code is read from the member's passw_code in the server data, so no mail is
		// needed.
		type(reset, R.id.edtcode, user("member@members.example").getString("passw_code"));
		type(reset, R.id.edtPW1, "fresh5678");
		type(reset, R.id.edtPW2, "fresh5678");
		click(reset, R.id.btnEdit);
		untilToast("변경되었습니다.");
		// After the change the reset screen closes back to the same login screen, which the
		// following steps keep using through login.
		host.until(AtvUserLoginGateBefore.class);
		assertEquals("fresh5678", user("member@members.example").getString("password"));
		typeEmail(login, "member", "members.example");
		type(login, R.id.etInputPw, "member1234");
		click(login, R.id.btnAccess);
		// The old password must now be refused with this toast; the new one then logs in to the
		// home.
		untilToast("존재하지 않는 이메일");
		type(login, R.id.etInputPw, "fresh5678");
		click(login, R.id.btnAccess);
		host.until(AtvModuleMainNew.class);
	}

	@Test
	public void resetPasswordOfAnUnknownEmailSaysSo() throws Exception {
		Activity reset = host.launch(AtvUserPW2.class);
		type(reset, R.id.edtEmail, "nobody@members.example");
		click(reset, R.id.btnSend);
		untilToast("가입되지 않은 메일주소입니다.");
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		AtvModuleMainNew home = home("member@members.example");
		click(home, R.id.btnTopRightImg3);
		AtvEventSettingMain settings = host.until(AtvEventSettingMain.class);
		click(settings, R.id.basePWEdit);
		AtvUserPWEdit edit = host.until(AtvUserPWEdit.class);
		type(edit, R.id.edtPW0, "member1234");
		type(edit, R.id.edtPW1, "newer9999");
		type(edit, R.id.edtPW2, "newer9999");
		click(edit, R.id.btnEdit);
		untilText(app.getString(R.string.edit_ok1));
		assertEquals("newer9999", user("member@members.example").getString("password"));
		// The new password must be written to the server and to SPUtil, so a later stored login
		// uses it.
		assertEquals("newer9999", SPUtil.getInstance().getUserPW(app));
	}

	@Test
	public void changePasswordWithAWrongCurrentOneSaysSo() throws Exception {
		storeAccount("member@members.example", "member1234");
		// The account and user number are stored directly so the edit screen can be launched
		// without logging in first.
		SPUtil.getInstance().setUserNumber(app, 2);
		Activity edit = host.launch(AtvUserPWEdit.class);
		type(edit, R.id.edtPW0, "guess");
		type(edit, R.id.edtPW1, "newer9999");
		type(edit, R.id.edtPW2, "newer9999");
		click(edit, R.id.btnEdit);
		untilText(app.getString(R.string.pw_now_wrong));
		assertEquals("member1234", user("member@members.example").getString("password"));
	}

	// ---- helpers ----

	private AtvUserLoginGateBefore enterCode(String code) {
		// Launches the code screen, types the code and waits up to 20 s for the login screen the
		// code leads to.
		AtvEnterCode enter = (AtvEnterCode) host.launch(AtvEnterCode.class);
		type(enter, R.id.edtCode, code);
		click(enter, R.id.btnStart);
		return host.until(AtvUserLoginGateBefore.class);
	}

	/**
	 * The email is typed in two fields, local part and domain.
	 */
	private static void typeEmail(Activity a, String local, String domain) {
		type(a, R.id.edtEmail0, local);
		type(a, R.id.edtEmail1, domain);
	}

	/**
	 * Always uses password join1234 in both fields and name 신회원, so callers choose only the
	 * email's local part and the licence.
	 */
	private static void fillJoin(Activity join, String local, String licence) {
		typeEmail(join, local, "members.example");
		type(join, R.id.edtPW0, "join1234");
		type(join, R.id.edtPW1, "join1234");
		type(join, R.id.edtName, "신회원");
		type(join, R.id.edtLicense, licence);
	}

	/** The status the server gives a request with this session cookie. */
	private int status(String path, String session) {
		try {
			// If the kscpt.server property is unset, the URL text starts with "null" and the URL
			// constructor throws MalformedURLException, which becomes an AssertionError below.
			HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("kscpt.server") + path).openConnection();
			// The session goes out as the laravel_session cookie, so the server judges exactly
			// that session.
			con.setRequestProperty("Cookie", "laravel_session=" + session);
			// getResponseCode returns error statuses such as 401 without throwing; only reading
			// the body of such an answer would throw.
			int code = con.getResponseCode();
			con.disconnect();
			return code;
		} catch (Exception e) {
			// Any connection failure fails the test as an AssertionError instead of being declared
			// by the method.
			throw new AssertionError(e);
		}
	}
}
