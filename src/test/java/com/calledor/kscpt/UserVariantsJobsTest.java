/*
 * Starts sign-up and login screens directly with the extras their callers pass, and types into
 * their fields. It then checks the validation messages, the accounts the stub server holds
 * afterwards and the login state SPUtil stores. Most flows try invalid input before valid input,
 * so one test covers both the rejection and the success path. Where a screen was opened for a
 * result, returned() hands that result back by hand.
 */
package com.calledor.kscpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import com.calledor.kscpt.atv.AtvGuide;
import com.calledor.kscpt.atv.AtvIntro;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.atv.user.AtvUserJoin;
import com.calledor.kscpt.atv.user.AtvUserJoin1;
import com.calledor.kscpt.atv.user.AtvUserJoin2;
import com.calledor.kscpt.atv.user.AtvUserJoinFacebook;
import com.calledor.kscpt.atv.user.AtvUserJoinMedicon;
import com.calledor.kscpt.atv.user.AtvUserJoinNew;
import com.calledor.kscpt.atv.user.AtvUserLogin;
import com.calledor.kscpt.atv.user.AtvUserLoginGate;
import com.calledor.kscpt.atv.user.AtvUserLoginGateBefore;
import com.calledor.kscpt.atv.user.AtvUserPW2;
import com.calledor.kscpt.atv.user.AtvUserPWFind;
import com.calledor.kscpt.atv.user.AtvUserProfile;
import com.calledor.kscpt.atv.user.AtvUserWecome;
import com.calledor.kscpt.util.SPUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The sign-up and login variants the live flow does not reach, started as their callers start them. */
public class UserVariantsJobsTest extends JobTest {
	/**
	 * The application context, shared by the SPUtil reads and the string lookups.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void twoStepJoinWelcomesAndOpensTheHome() throws Exception {
		host.launch(AtvIntro.class);
		host.until(AtvUserLoginGate.class);
		Activity step1 = host.launch(AtvUserJoin1.class);
		type(step1, R.id.edtName, "박"); // no photo chosen: the name is checked all the same
		click(step1, R.id.baseNext);
		untilText("이름을 2자 이상 입력해주세요.");
		// The positive button closes the short-name dialog before the name is corrected.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		type(step1, R.id.edtName, "박가입");
		click(step1, R.id.baseNext);
		AtvUserJoin2 step2 = host.until(AtvUserJoin2.class);
		// The email is split over two fields; the account is later found under the two parts
		// joined by @.
		type(step2, R.id.edtEmail0, "two.step");
		type(step2, R.id.edtEmail1, "members.example");
		type(step2, R.id.edtPW0, "step1234");
		type(step2, R.id.edtPW1, "step1234");
		click(step2, R.id.btnFinish);
		AtvUserWecome welcome = host.until(AtvUserWecome.class);
		assertEquals("박가입", ((TextView) welcome.findViewById(R.id.txtName)).getText().toString());
		JSONObject made = user("two.step@members.example");
		// Even without a chosen photo, the new account is expected to get a photo path.
		assertTrue(made.optString("photo_1").startsWith("/"));
		assertEquals(made.optInt("id"), SPUtil.getInstance().getUserNumber(app));
		assertTrue(SPUtil.getInstance().getIsLogin(app));
		click(welcome, R.id.btnProfile);
		AtvUserProfile profile = host.until(AtvUserProfile.class);
		assertEquals(made.optInt("id"), profile.getIntent().getIntExtra("EXTRAS_ID", 0));
		// The profile is expected to show the joined name in this field once it has loaded.
		host.until(() -> "박가입".equals(((TextView) profile.findViewById(R.id.edtdepartment)).getText().toString()), 10000);
		// Back must not close the profile before it is filled in.
		profile.onBackPressed();
		assertFalse(profile.isFinishing());
		type(profile, R.id.edtinterest, "12-3456");
		type(profile, R.id.edtphone, "010-3000-1234");
		click(profile, R.id.tvnext);
		// Submitting shows a confirm dialog, and its positive button closes the profile with
		// result code 101. returned() delivers that result to the welcome screen, which is then
		// expected to open the home.
		host.until(() -> host.dialog() != null, 10000);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		returned(profile, welcome);
		assertEquals(101, shadowOf(profile).getResultCode());
		host.until(AtvModuleMainNew.class);
		untilText("2026 춘계 학술대회");
		// The server must also record a join-request message naming the new member.
		host.until(() -> server.data().optJSONArray("messages").toString().contains("박가입님이 가입신청 승인요청을 하였습니다."), 20000);
	}

	@Test
	public void joinWithSpecialtyMakesTheAccountAndLogsIn() throws Exception {
		Activity join = host.launch(AtvUserJoin.class);
		type(join, R.id.edtinterest, "병원");
		// The search button is clicked only while no dialog is up, so each poll opens the chooser
		// at most once.
		host.until(() -> { // the search answers once the specialty list has come
			if (host.dialog() == null) click(join, R.id.ivinterestsearch);
			return host.texts().contains("병원약사");
		}, 20000);
		tap("병원약사");
		type(join, R.id.edtName, "최전문");
		type(join, R.id.edtSosok, "서울병원");
		type(join, R.id.edtdepartment, "약제부");
		type(join, R.id.edtphone, "010-5555-0303");
		type(join, R.id.edtEmail0, "member");
		type(join, R.id.edtEmail1, "members.example");
		type(join, R.id.edtPW0, "full1234");
		// The fields are checked in order. An empty phone gives a dialog, mismatched passwords
		// give a toast, and the existing member email gives a duplicate toast; each is fixed
		// before the next try.
		type(join, R.id.edtPW1, "full9999");
		type(join, R.id.edtphone, "");
		click(join, R.id.baseNext); // no photo is chosen: the fields are checked all the same
		untilText(app.getString(R.string.input_phone));
		host.dialog().dismiss();
		type(join, R.id.edtphone, "010-5555-0303");
		click(join, R.id.baseNext);
		untilToast(app.getString(R.string.confirm_pw));
		type(join, R.id.edtPW1, "full1234");
		click(join, R.id.baseNext);
		untilToast(app.getString(R.string.error_duplicate_email));
		type(join, R.id.edtEmail0, "full.join");
		click(join, R.id.baseNext);
		// Success is expected to close the screen with RESULT_OK.
		host.until(join::isFinishing, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
		JSONObject made = user("full.join@members.example");
		// The chosen specialty is stored by its id, here 1.
		assertEquals(1, made.optInt("specialty_id"));
		assertEquals("서울병원", made.optString("institution"));
		assertEquals("full1234", made.optString("password"));
		assertTrue(SPUtil.getInstance().getIsLogin(app));
		assertEquals(made.optInt("id"), SPUtil.getInstance().getUserNumber(app));
	}

	@Test
	public void choiceScreenLeadsToLoginOrToJoinWithTheEventCode() throws Exception {
		// The choice screen receives an event code and a phone number. The code is expected on the
		// login screen and the phone on the join screen.
		Intent start = new Intent(app, AtvUserJoinMedicon.class).putExtra("code", "2222").putExtra("phone", "051-555-0200");
		Activity choice = host.launch(start);
		click(choice, R.id.btnLogin);
		AtvUserLoginGateBefore login = host.until(AtvUserLoginGateBefore.class);
		assertEquals("2222", login.getIntent().getStringExtra("code"));
		login.finish();
		click(choice, R.id.btnJoin);
		AtvUserJoinNew join = host.until(AtvUserJoinNew.class);
		assertTrue(host.texts().contains("051-555-0200"));
		type(join, R.id.edtEmail0, "choice.join");
		type(join, R.id.edtEmail1, "members.example");
		type(join, R.id.edtPW0, "join1234");
		type(join, R.id.edtPW1, "join1234");
		type(join, R.id.edtName, "정선택");
		type(join, R.id.edtLicense, "L-40004");
		click(join, R.id.btnFinish);
		host.until(AtvModuleMainNew.class);
		untilText("2025 추계 학술대회");
		// Finishing the join must also close the choice screen and open the home.
		assertTrue(choice.isFinishing());
		// The new account is expected to be joined to event 2 only.
		assertEquals("[2]", user("choice.join@members.example").getJSONArray("events").toString());
	}

	@Test
	public void guideStartMakesAGuestAndLogsIn() throws Exception {
		Activity guide = host.launch(AtvGuide.class);
		// The start button is waited for, since it may not be in the layout at once.
		host.until(() -> guide.findViewById(R.id.btnStart) != null, 20000);
		click(guide, R.id.btnStart);
		host.until(guide::isFinishing, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
		String email = SPUtil.getInstance().getUserID(app);
		// A guest email with six digits under the guest domain is expected. The account gets admin
		// level 51 and a photo path.
		assertTrue(email, email.matches("guest\\d{6}@guest-app\\.example"));
		JSONObject guest = user(email);
		assertEquals(51, guest.optInt("admin_level"));
		assertTrue(guest.optString("photo_1").startsWith("/"));
		assertEquals(guest.optInt("id"), SPUtil.getInstance().getUserNumber(app));
		assertTrue(SPUtil.getInstance().getIsLogin(app));
	}

	@Test
	public void classicLoginLeadsToFindPasswordAndLogsIn() throws Exception {
		Activity login = host.launch(AtvUserLogin.class);
		assertTrue(host.texts().contains(app.getString(R.string.title_find_pw)));
		click(login, R.id.txtPWFind);
		// The find-password link opens that screen, which is finished at once so the login can go
		// on.
		host.until(AtvUserPW2.class).finish();
		type(login, R.id.edtEmail0, "member");
		type(login, R.id.edtEmail1, "members.example");
		type(login, R.id.edtPW0, "member1234");
		click(login, R.id.btnFinish);
		host.until(login::isFinishing, 20000);
		assertTrue(SPUtil.getInstance().getIsLogin(app));
		// The member account has id 2 on the server.
		assertEquals(2, SPUtil.getInstance().getUserNumber(app));
	}

	@Test
	public void passwordPageAndFacebookJoinOpen() throws Exception {
		Activity find = host.launch(AtvUserPWFind.class);
		assertTrue(host.texts().contains(app.getString(R.string.title_find_pw)));
		// The password page must load the reminder page, with the app id, into its web view.
		assertEquals("http://203.0.113.10/auth/reminder?app_id=2", shadowOf((WebView) find.findViewById(R.id.webView)).getLastLoadedUrl());
		Intent start = new Intent(app, AtvUserJoinFacebook.class).putExtra("EXTRAS_ID", "1000123").putExtra("EXTRAS_USER_NAME", "Kim Face")
				.putExtra("EXTRAS_USER_EMAIL", "kim.face@members.example");
		Activity fb = host.launch(start);
		// The Facebook join waits until no dialog shows. It must then stay open with the name
		// filled in from the extras.
		host.until(() -> host.dialog() == null, 20000);
		assertFalse(fb.isFinishing());
		assertEquals("Kim Face", ((TextView) fb.findViewById(R.id.edtName)).getText().toString());
	}
}
