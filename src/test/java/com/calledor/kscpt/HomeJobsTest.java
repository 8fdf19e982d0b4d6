/*
 * Covers the signed-in home screen, its top buttons, the invite screen, settings, profile editing,
 * member search, a booth's people, another user's profile, and the alternative home and event-list
 * screens. Most tests start from `home(...)` with the member account. `settings()` and
 * `findUsers()` add shared starting points, and `back` finishes a screen and lets the app settle
 * before the next click on the screen beneath. Several tests change server records before or
 * during a run, such as a user's events, a module's lock or the regions array, to steer what the
 * screens load. Others launch screens directly with the extras their callers would pass. Checks
 * read view state, intents captured by Robolectric, stored preferences and server records.
 */
package com.calledor.kscpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import com.calledor.kscpt.atv.AtvInvite;
import com.calledor.kscpt.atv.AtvWebViewCust;
import com.calledor.kscpt.atv.event.AtvEventCategory;
import com.calledor.kscpt.atv.event.AtvEventList;
import com.calledor.kscpt.atv.event.AtvEventMyEvent;
import com.calledor.kscpt.atv.event.AtvEventSettingMain;
import com.calledor.kscpt.atv.message.AtvMessage;
import com.calledor.kscpt.atv.message.AtvMessageTalk;
import com.calledor.kscpt.atv.module.AtvModuleMain;
import com.calledor.kscpt.atv.module.AtvModuleMainEvent;
import com.calledor.kscpt.atv.module.AtvModuleMainGrid;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.atv.module.AtvModuleSearchUser;
import com.calledor.kscpt.atv.module.booth.AtvBoothInfo;
import com.calledor.kscpt.atv.module.notice.AtvNotice;
import com.calledor.kscpt.atv.user.AtvUserPWEdit;
import com.calledor.kscpt.atv.user.AtvUserProfile;
import com.calledor.kscpt.util.SPUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeJobsTest extends JobTest {
	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The tile of a module on a home page: its "new" badge shown or not. */
	private static boolean badge(View page, String tile) {
		// `find` locates the tile label whose text equals `tile`, and the loop then climbs parents
		// until it reaches one of the three module containers that hold the badge. The label must
		// sit inside one of them.
		View t = find(page, tile::equals);
		while (t.getId() != R.id.baseModule1 && t.getId() != R.id.baseModule2 && t.getId() != R.id.baseModule3) t = (View) t.getParent();
		return t.findViewById(R.id.ivNew).getVisibility() == View.VISIBLE;
	}

	private void back(Activity a) {
		// Finishing alone leaves the previous screen paused, and `settle` runs the main looper so
		// the screen beneath is resumed before the next click.
		a.finish();
		host.settle(500, 5000);
	}

	@Test
	public void homeShowsMyEventsTilesBadgesBannersAndUnreadCount() throws Exception {
		// Adding event 2 to the member's events gives the home pager a second page, hence the
		// count of 2.
		record("users", 2).getJSONArray("events").put(2);
		AtvModuleMainNew home = home("member@members.example");
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		View page = pager.getChildAt(0);
		List<String> first = texts(page);
		assertTrue(first.toString(), first.containsAll(Arrays.asList("2026 춘계 학술대회", "2026-05-20 09:00:00 ~ 05-21 18:00:00", "서울 코엑스 3층",
				"행사개요", "공지사항", "회원찾기", "발언신청")));
		// The sponsor module is present in the data but its tile is not rendered on the page.
		assertFalse("the sponsor tile is hidden", first.contains("후원사"));
		// The page holds its own image pager (three images) and banner pager (two banners),
		// separate from the event pager.
		assertEquals(3, ((ViewPager) page.findViewById(R.id.vpMainImagePager)).getAdapter().getCount());
		assertEquals(2, ((ViewPager) page.findViewById(R.id.pagerBanner)).getAdapter().getCount());
		assertTrue("notices are new", badge(page, "공지사항"));
		// A tile's "new" badge depends on whether its module has items, so notices show it and the
		// outline does not.
		assertFalse("the outline has no items", badge(page, "행사개요"));
		TextView unread = (TextView) home.findViewById(R.id.txtTopLeftMessageCount);
		assertEquals(View.VISIBLE, unread.getVisibility());
		assertEquals("1", unread.getText().toString());

		pager.setCurrentItem(1);
		// The second page is built lazily, so the test waits until its text, the second event's
		// venue, appears.
		host.until(() -> texts(pager.getChildAt(1)).contains("부산 벡스코"), 20000);
		// `ivLeft` becomes visible once the pager is past the first page.
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivLeft).getVisibility());

		pager.setCurrentItem(0);
		// Returning to the first page and settling puts its tiles on screen, so the text tap can
		// find the notices tile.
		host.settle(300, 3000);
		tap("공지사항");
		host.until(AtvNotice.class);
		untilText("등록 안내");
	}

	@Test
	public void homeTopButtonsOpenSettingsMessagesHistoryAndInvite() throws Exception {
		AtvModuleMainNew home = home("member@members.example");
		click(home, R.id.btnTopRightImg3);
		back(host.until(AtvEventSettingMain.class));
		click(home, R.id.imgTopLeftMessage);
		AtvMessage inbox = host.until(AtvMessage.class);
		untilText("김운영");
		back(inbox);
		click(home, R.id.btnViewMine);
		AtvWebViewCust history = host.until(AtvWebViewCust.class);
		// The history web view gets its address as the `linkaddr` extra, ending with the member's
		// user id 2.
		assertTrue(history.getIntent().getStringExtra("linkaddr").endsWith("/my_history?user_id=2"));
		back(history);
		// The home's invite button is set GONE by the code (AtvModuleMainNew init); its action is checked.
		click(home, R.id.btnTopRightTxt);
		// Sharing goes through a chooser, so the real `ACTION_SEND` intent is read from the
		// chooser's `EXTRA_INTENT`.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The invitation text starts with the event title and contains the store address for the
		// app's package.
		assertTrue(text, text.startsWith("[2026 춘계 학술대회]에서 귀하를 초대합니다.") && text.contains("market://details?id=com.calledor.kscpt"));
	}

	@Test
	public void inviteScreenSharesTheInvitation() throws Exception {
		home("member@members.example");
		tap("행사개요");
		back(host.current());
		AtvInvite invite = (AtvInvite) host.launch(new Intent(app(), AtvInvite.class));
		click(invite, R.id.baseAdr);
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The SMS intent has an empty `smsto:` recipient, so the user picks one, and the
		// invitation goes in `sms_body`.
		assertEquals(Uri.parse("smsto:"), sms.getData());
		assertTrue(sms.getStringExtra("sms_body").startsWith("[2026 춘계 학술대회]에서 귀하를 초대합니다."));
		click(invite, R.id.baseCacao);
		// This button also uses a chooser-wrapped share, with the same invitation text.
		Intent kakao = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent share = kakao.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("[2026 춘계 학술대회]에서 귀하를 초대합니다."));
	}

	private AtvEventSettingMain settings() {
		AtvModuleMainNew home = home("member@members.example");
		click(home, R.id.btnTopRightImg3);
		AtvEventSettingMain settings = host.until(AtvEventSettingMain.class);
		// The version text marks the settings screen as loaded.
		untilText("v 1.0");
		return settings;
	}

	@Test
	public void settingsKeepPushLanguageAndOpenContactNoticesProfileAndPassword() throws Exception {
		AtvEventSettingMain settings = settings();
		host.until(() -> host.texts().containsAll(Arrays.asList("http://www.kscpt.example", "office@kscpt.example", "02-555-0100", "공지사항")), 20000);
		click(settings, R.id.imgONOFF);
		// Turning push off is written to the server (the user at index 1 of `users` gets `push`
		// "0") and to local preferences.
		host.until(() -> "0".equals(server.data().optJSONArray("users").optJSONObject(1).optString("push")), 10000);
		assertFalse(SPUtil.getInstance().getIsOnPush(app()));
		click(settings, R.id.txtEnglish);
		// Switching language shows a toast, retitles the screen in place and stores language type
		// 2. Korean is type 1.
		untilToast("If language doesn't change");
		assertEquals("Settings", ((TextView) settings.findViewById(R.id.txtTopTitle)).getText().toString());
		assertEquals(2, SPUtil.getInstance().getLanguageType(app()));
		click(settings, R.id.txtKorean);
		untilToast("언어변경이 안될 경우");
		assertEquals("설정", ((TextView) settings.findViewById(R.id.txtTopTitle)).getText().toString());
		assertEquals(1, SPUtil.getInstance().getLanguageType(app()));
		click(settings, R.id.txtInfo3);
		// The contact phone opens a `tel:` intent with the number as shown, dashes kept.
		assertEquals(Uri.parse("tel:02-555-0100"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		click(settings, R.id.txtInfo2);
		// Mail goes through a chooser, and the first `EXTRA_EMAIL` entry is the contact address.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("office@kscpt.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tap("공지사항");
		back(host.until(AtvNotice.class));
		click(settings, R.id.baseProfileEdit);
		back(host.until(AtvUserProfile.class));
		click(settings, R.id.basePWEdit);
		host.until(AtvUserPWEdit.class);
	}

	@Test
	public void ownProfileIsEditedWithAPhotoAndSaved() throws Exception {
		AtvEventSettingMain settings = settings();
		click(settings, R.id.baseProfileEdit);
		AtvUserProfile profile = host.until(AtvUserProfile.class);
		// The profile loads asynchronously, and it is ready once `edtdepartment` holds the user's
		// name, which is saved as `name` below.
		host.until(() -> "이회원".equals(((TextView) profile.findViewById(R.id.edtdepartment)).getText().toString()), 10000);
		type(profile, R.id.edtphone, "");
		// Saving with the phone cleared is refused with a required-fields toast, and nothing is
		// written.
		click(profile, R.id.tvnext);
		untilToast("이름, 면허번호, 휴대폰번호를 입력해주세요.");

		type(profile, R.id.edtdepartment, "이회원2");
		type(profile, R.id.edtinterest, "약제부장");
		type(profile, R.id.edtphone, "010-2000-9999");
		// The test waits for the first photo slot's tag before picking the second slot's photo.
		host.until(() -> profile.findViewById(R.id.imgPhoto1).getTag() != null, 10000);
		click(profile, R.id.imgPhoto2);
		shadowOf((AlertDialog) host.dialog()).clickOnItem(1);
		// The chooser's item 1 starts a pick for a result. That intent is read back so
		// `receiveResult` can match it.
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File png = new File(app().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The decoded bytes become the picked file.
			out.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
		}
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The picked image is kept as the second slot's tag until save.
		assertNotNull(profile.findViewById(R.id.imgPhoto2).getTag());
		click(profile, R.id.tvnext);
		// Save ends in a dialog, and by then the server record holds the new fields and an
		// uploaded photo path.
		host.until(() -> host.dialog() != null, 10000);
		JSONObject me = record("users", 2);
		assertEquals("이회원2", me.getString("name"));
		assertEquals("약제부장", me.getString("position"));
		assertEquals("010-2000-9999", me.getString("phone"));
		assertTrue(me.optString("photo_2").startsWith("/files/up/"));
		// Confirming the dialog closes the profile back to settings.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		host.until(AtvEventSettingMain.class);
	}

	private AtvModuleSearchUser findUsers() {
		home("member@members.example");
		tap("회원찾기");
		AtvModuleSearchUser find = host.until(AtvModuleSearchUser.class);
		untilText("김운영");
		return find;
	}

	@Test
	public void findUsersByNameOrInstitution() throws Exception {
		AtvModuleSearchUser find = findUsers();
		// The list starts with every user and shows name, institution and the member's number.
		assertTrue(host.texts().containsAll(Arrays.asList("김운영", "KSCPT", "사무국", "이회원", "L-20002")));
		type(find, R.id.edtSearch, "kscpt");
		click(find, R.id.btnSearch);
		// The lower-case query `kscpt` keeps the row shown with `KSCPT`, and drops the member,
		// whose row lacks it.
		host.until(() -> !host.texts().contains("이회원"), 10000);
		assertTrue(host.texts().contains("김운영"));
		type(find, R.id.edtSearch, "없는사람");
		click(find, R.id.btnSearch);
		host.until(() -> !host.texts().contains("김운영"), 10000);
		// A query with no match empties the list and shows `baseNodata`.
		assertTrue(host.texts().toString(), find.findViewById(R.id.baseNodata).isShown());
	}

	@Test
	public void boothButtonFindsTheBoothsPeople() throws Exception {
		// User 7 is added with an institution naming booth A-1, so the booth's people search
		// should find that user and no one else.
		server.data().getJSONArray("users").put(new JSONObject().put("id", 7).put("email", "booth@pharma-a.example").put("password", "x")
				.put("admin_level", 50).put("name", "박부스").put("institution", "부스 A-1").put("position", "영업").put("events", new JSONArray().put(1)));
		home("member@members.example");
		// The booth detail as the booth list opens it (the list itself is the booth job's).
		JSONObject row = server.data().getJSONArray("exhibitors").getJSONObject(0);
		// The booth detail needs the event id, module id and the exhibitor's JSON as extras. The
		// first seeded exhibitor is used.
		AtvBoothInfo booth = (AtvBoothInfo) host.launch(new Intent(app(), AtvBoothInfo.class).putExtra("EXTRAS_EVENT_ID", 1)
				.putExtra("EXTRAS_MODULE_ID", 105).putExtra("EXTRAS_JSON_STRING", row.toString()));
		host.settle(500, 10000);
		click(booth, R.id.baseBooothUser);
		host.until(AtvModuleSearchUser.class);
		untilText("박부스");
		assertFalse(host.texts().contains("김운영"));
	}

	@Test
	public void anotherUsersProfileBlocksKeepsAMemoAndSendsAMessage() throws Exception {
		findUsers();
		tap("김운영");
		AtvUserProfile profile = host.until(AtvUserProfile.class);
		untilText("사무국");
		// `tvnext` (save) is hidden when viewing another user.
		assertFalse(profile.findViewById(R.id.tvnext).isShown());
		click(profile, R.id.btnTopRightTxt2);
		// Blocking adds the other user's id to the member's `squelched` list and relabels the
		// button; a second tap empties the list and restores the label.
		untilText("해제");
		assertEquals(1, record("users", 2).getJSONArray("squelched").getInt(0));
		click(profile, R.id.btnTopRightTxt2);
		host.until(() -> record("users", 2).optJSONArray("squelched").length() == 0, 10000);
		untilText("차단");
		type(profile, R.id.edtUserMemo, "부스에서 만남");
		// The memo is kept when leaving with the top-left button, and it is shown again when the
		// same profile is reopened.
		click(profile, R.id.btnTopLeftImg);
		host.until(AtvModuleSearchUser.class);
		tap("김운영");
		AtvUserProfile again = host.until(AtvUserProfile.class);
		untilText("부스에서 만남");
		// This button opens a conversation with the viewed user, whose name then appears on the
		// conversation screen.
		click(again, R.id.btnTopRightTxt);
		host.until(AtvMessageTalk.class);
		host.until(() -> host.texts().contains("김운영"), 20000);
	}

	@Test
	public void otherHomesOpenWithTheirCallersExtrasAndShowTheEvents() throws Exception {
		home("member@members.example");
		JSONObject event = server.data().getJSONArray("events").getJSONObject(0);
		// The grid home is launched directly with an event's JSON and id as extras, the way its
		// callers start it.
		host.launch(new Intent(app(), AtvModuleMainGrid.class).putExtra("EXTRAS_JSON_STRING", event.toString()).putExtra("EXTRAS_ID", 1));
		host.until(() -> host.texts().containsAll(Arrays.asList("2026 춘계 학술대회", "공지사항")), 20000);
		// Locking module 110 with a code makes the notices tile on this home ask for that code
		// before opening.
		record("modules", 110).getJSONObject("properties").put("lock", "1").put("password", "7777");
		host.launch(new Intent(app(), AtvModuleMain.class).putExtra("EXTRAS_JSON_STRING", event.toString()).putExtra("EXTRAS_ID", 1));
		host.until(() -> host.texts().containsAll(Arrays.asList("2026 춘계 학술대회", "공지사항")), 20000);
		tap("공지사항"); // a locked module opens once its code is given
		host.until(() -> host.dialog() != null, 10000);
		((TextView) host.dialog().findViewById(R.id.etcode)).setText("7777");
		host.dialog().findViewById(R.id.btnok).performClick();
		host.until(AtvNotice.class);
		host.launch(new Intent(app(), AtvEventMyEvent.class));
		host.until(() -> host.texts().contains("2026 춘계 학술대회"), 20000);
		host.launch(new Intent(app(), AtvEventList.class));
		host.settle(1000, 10000);
		// The event list shows ended events only after this tab is tapped.
		tap("종료된 행사");
		host.until(() -> host.texts().contains("2025 추계 학술대회"), 20000);
		AtvEventCategory category = (AtvEventCategory) host.launch(new Intent(app(), AtvEventCategory.class));
		host.settle(1000, 10000);
		click(category, R.id.btnSearch);
		// Searching with an empty query shows the `alert_search` toast.
		untilToast(category.getString(R.string.alert_search));
		type(category, R.id.edtSearch, "추계");
		click(category, R.id.btnSearch);
		untilText("2025 추계 학술대회");
		click(category, R.id.btnDelete);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The delete confirmation changes the member's events list, which the wait compares as
		// JSON text with `[1,2]`.
		host.until(() -> record("users", 2).optJSONArray("events").toString().equals("[1,2]"), 10000);
		JSONArray regions = server.data().getJSONArray("regions");
		regions.put(0); // the region request fails: a message, and the page asks again when shown again
		AtvModuleMainEvent main = (AtvModuleMainEvent) host.launch(new Intent(app(), AtvModuleMainEvent.class));
		untilToast(app().getString(R.string.alert_system));
		// The extra element is removed after the failure toast, so the next request can succeed.
		regions.remove(regions.length() - 1);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Flipping to the second page and back shows the first page again, which requests regions
		// again, now successfully.
		pager.setCurrentItem(1);
		host.settle(300, 3000);
		pager.setCurrentItem(0);
		// The region tab label carries its event count in parentheses after a line break.
		host.until(() -> host.texts().contains("All\n(2)"), 20000);
		host.until(() -> host.texts().contains("2026 춘계 학술대회"), 20000);
	}
}
