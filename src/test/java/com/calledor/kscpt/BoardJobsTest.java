/*
 * Drives notices, talk posts, comments, photo likes and direct messages through the app's screens,
 * then checks both what the screens show and what the test server's JSON collections hold. Each
 * test signs in with one of two accounts, moves between screens by tapping visible text or
 * clicking view ids, and reads `server.data()` back to confirm every write. Three helpers support
 * the tests: `likes` counts like records, `newest` takes the last record of a collection as the
 * one just written, and `pickPhoto` answers a photo slot's gallery request so any write screen can
 * attach an image. Record counts asserted after deletes depend on the seeded data.
 */
package com.calledor.kscpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.calledor.kscpt.atv.AtvShowPhotoLike;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.atv.module.notice.AtvNormalWebView;
import com.calledor.kscpt.atv.module.notice.AtvNotice;
import com.calledor.kscpt.atv.module.notice.AtvNoticeDetail;
import com.calledor.kscpt.atv.module.notice.AtvNoticeWrite;
import com.calledor.kscpt.atv.module.photo.AtvPhotoMain;
import com.calledor.kscpt.atv.module.schedule.AtvMySchedule;
import com.calledor.kscpt.atv.module.schedule.AtvSchedule;
import com.calledor.kscpt.atv.module.schedule.AtvScheduleDetail;
import com.calledor.kscpt.atv.module.talk.AtvMySessionTalk;
import com.calledor.kscpt.atv.module.talk.AtvTalkDetail;
import com.calledor.kscpt.atv.module.talk.AtvTalkList;
import com.calledor.kscpt.atv.module.talk.AtvTalkWrite;
import com.calledor.kscpt.atv.message.AtvMessage;
import com.calledor.kscpt.atv.message.AtvMessageTalk;
import com.calledor.kscpt.atv.user.AtvUserProfile;
import java.io.File;
import java.io.FileOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BoardJobsTest extends JobTest {
	@Test
	public void noticesNestUnderTheirParentAndTheDetailOpensItsDocument() throws Exception {
		// Before sign-in, notice 602 gets two links. The first has an address on a bare IP host,
		// and the second is on another host. The viewer URL asserted below shows that only the
		// first is rewritten: its path `/files/docs/book.pdf` is kept but moved under a different
		// file host. The second is passed through unchanged.
		notice(602).put("links", new JSONArray().put(new JSONObject().put("name", "자료집").put("href", "http://203.0.113.10/files/docs/book.pdf"))
			.put(new JSONObject().put("name", "학회 규정").put("href", "https://society.example.org/rules.pdf")));
		home("member@members.example");
		tap("공지사항");
		host.until(AtvNotice.class);
		// The member sees the top-level parking notice, but not the child notice nor the write
		// button, which the organiser test below relies on.
		untilText("주차 안내");
		assertFalse(host.texts().contains("사전등록자 안내"));
		assertFalse(host.texts().contains("새 글쓰기"));
		// Tapping the parent notice unfolds its children, so the child title appears only after
		// this tap.
		tap("등록 안내");
		untilText("사전등록자 안내");
		tap("사전등록자 안내");
		host.until(AtvNoticeDetail.class);
		untilText("사전등록자는 명찰을 수령하세요.");
		// `host.describe()` is the failure message, so a failed check prints the current screen's
		// state.
		assertTrue(host.describe(), host.texts().contains("명찰 수령"));
		tap("자료집");
		AtvNormalWebView web = host.until(AtvNormalWebView.class);
		// The link opens inside the app's own web view through a viewer page, with the document
		// address given as its `file` parameter.
		assertEquals("http://203.0.113.20/pdfViewer?file=http://guide.example/files/docs/book.pdf",
			shadowOf((WebView) web.findViewById(R.id.wvMain)).getLastLoadedUrl());
		// Finishing the viewer returns to the detail screen so the second link can be tapped.
		web.finish();
		host.until(AtvNoticeDetail.class);
		tap("학회 규정"); // a document kept on another host is shown as it is
		// `web` is finished but can still be found, so the wait demands a different web view
		// instance and does not return at once on the old one.
		host.until(() -> host.current() != web && host.current() instanceof AtvNormalWebView, 20000);
		assertEquals("http://203.0.113.20/pdfViewer?file=https://society.example.org/rules.pdf",
			shadowOf((WebView) host.current().findViewById(R.id.wvMain)).getLastLoadedUrl());
	}

	@Test
	public void organiserWritesEditsAndDeletesANoticeWithAPhoto() throws Exception {
		// The organiser account sees the write button that the member test checks is absent.
		home("manager@company.example");
		tap("공지사항");
		AtvNotice list = host.until(AtvNotice.class);
		untilText("주차 안내");
		tap("새 글쓰기");
		AtvNoticeWrite write = host.until(AtvNoticeWrite.class);
		// `edtContent1` is stored as the title, `edtContent2` as the summary (checked against
		// `summary` below), and `edtContent` as the body.
		type(write, R.id.edtContent1, "셔틀버스 안내");
		type(write, R.id.edtContent2, "역에서 10분 간격");
		type(write, R.id.edtContent, "셔틀버스는 역 2번 출구에서 출발합니다.");
		pickPhoto(write, R.id.imgPhoto1);
		click(write, R.id.btnWrite);
		// The write screen must close back onto the same list instance, which then shows the new
		// title.
		returned(write, list);
		untilText("셔틀버스 안내");
		JSONObject added = newest("notices");
		assertEquals("역에서 10분 간격", added.getString("summary"));
		// The PNG picked by `pickPhoto` is stored under a `.jpg` name, so the upload path
		// re-encodes the image.
		assertTrue(added.getString("photo_1").endsWith(".jpg"));

		tap("셔틀버스 안내");
		AtvNoticeDetail detail = host.until(AtvNoticeDetail.class);
		untilText("셔틀버스는 역 2번 출구에서 출발합니다.");
		// Edit reuses the write screen. Only the title is changed, and saving returns to the
		// detail screen rather than the list.
		click(detail, R.id.btnEdit);
		write = host.until(AtvNoticeWrite.class);
		type(write, R.id.edtContent1, "셔틀버스 시간 변경");
		click(write, R.id.btnWrite);
		returned(write, detail);
		untilText("셔틀버스 시간 변경");
		click(detail, R.id.btnDelete);
		// Delete asks for confirmation first, and the positive button carries it out.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		returned(detail, list);
		untilText("주차 안내");
		assertFalse(host.describe(), host.texts().contains("셔틀버스 시간 변경"));
		// The notice added in this test was deleted, so three records remain.
		assertEquals(3, server.data().getJSONArray("notices").length());
	}

	@Test
	public void talkPostWithAPhotoIsReadCommentedAndTheCommentDeleted() throws Exception {
		home("member@members.example");
		tap("토크");
		AtvTalkList list = host.until(AtvTalkList.class);
		untilText("기조강연 자료는 어디서 받나요?");
		tap("새 글쓰기");
		AtvTalkWrite write = host.until(AtvTalkWrite.class);
		type(write, R.id.edtContent, "포스터 세션은 몇 시인가요?");
		pickPhoto(write, R.id.imgPhoto1);
		click(write, R.id.btnWrite);
		returned(write, list);
		untilText("포스터 세션은 몇 시인가요?");
		// `user_id` 2 is the signed-in member, the same id the history link in the home tests
		// carries.
		JSONObject post = newest("documents");
		assertEquals(2, post.getInt("user_id"));
		assertEquals(107, post.getInt("module_id"));
		assertTrue(post.getString("photo_1").endsWith(".jpg"));

		tap("포스터 세션은 몇 시인가요?");
		AtvTalkDetail detail = host.until(AtvTalkDetail.class);
		// The view counter reads 1 once the detail screen has opened the post.
		untilText("조회 1");
		type(detail, R.id.edtInput, "저도 궁금합니다");
		click(detail, R.id.btnSend);
		// The comment is confirmed by an alert, which must be dismissed before the list can be
		// checked.
		untilText("댓글이 등록되었습니다.");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		ListView comments = (ListView) detail.findViewById(R.id.list);
		// The list may not render the new comment until it is scrolled into view, so each poll
		// scrolls to the last row before looking for its text.
		host.until(() -> {
			comments.setSelection(comments.getCount() - 1);
			return host.texts().contains("저도 궁금합니다");
		}, 20000);
		assertTrue(host.describe(), host.texts().contains("댓글 1"));
		// Each comment row has its own delete button, and `rowOf` finds the row that holds the
		// comment text.
		assertTrue(rowOf("저도 궁금합니다").findViewById(R.id.btnDelete).performClick());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		untilText("댓글이 삭제되었습니다.");
		assertEquals(3, server.data().getJSONArray("comments").length());
	}

	@Test
	public void myPostIsEditedListedUnderMyPostsAndDeleted() throws Exception {
		home("member@members.example");
		tap("토크");
		AtvTalkList list = host.until(AtvTalkList.class);
		untilText("기조강연 자료는 어디서 받나요?");
		// The member's other post is missing from this list but appears later under "my posts", so
		// that screen gathers posts beyond this module.
		assertFalse(host.texts().contains("부스 이벤트는 언제인가요?"));
		tap("기조강연 자료는 어디서 받나요?");
		AtvTalkDetail detail = host.until(AtvTalkDetail.class);
		untilText("연자 페이지에서 받으실 수 있습니다.");
		// Tapping a reply's avatar opens its author's profile. Id 1 is the author of the seeded
		// reply.
		assertTrue(rowOf("연자 페이지에서 받으실 수 있습니다.").findViewById(R.id.imgProfile).performClick());
		AtvUserProfile profile = host.until(AtvUserProfile.class);
		assertEquals(1, profile.getIntent().getIntExtra("EXTRAS_ID", 0));
		profile.finish();
		host.until(AtvTalkDetail.class);

		click(detail, R.id.btnEdit);
		AtvTalkWrite write = host.until(AtvTalkWrite.class);
		// The edit screen is pre-filled with the post's current contents.
		assertEquals("기조강연 자료는 어디서 받나요?", ((TextView) write.findViewById(R.id.edtContent)).getText().toString());
		type(write, R.id.edtContent, "기조강연 자료를 찾았습니다.");
		click(write, R.id.btnWrite);
		returned(write, detail);
		untilText("기조강연 자료를 찾았습니다.");
		assertEquals("기조강연 자료를 찾았습니다.", record("documents", 701).getString("contents"));

		// The test backs out to the home screen, because "my posts" is reached through the
		// personal schedule screen.
		detail.finish();
		host.until(AtvTalkList.class);
		list.finish();
		host.until(AtvModuleMainNew.class);
		tap("내 일정");
		host.until(AtvMySchedule.class);
		tap("내글보기");
		host.until(AtvMySessionTalk.class);
		untilText("기조강연 자료를 찾았습니다.");
		assertTrue(host.describe(), host.texts().contains("부스 이벤트는 언제인가요?"));
		assertTrue(rowOf("기조강연 자료를 찾았습니다.").findViewById(R.id.btnDelete).performClick());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The row is removed from the screen, and record 701 is gone from the server (`record`
		// then returns null).
		host.until(() -> !host.texts().contains("기조강연 자료를 찾았습니다."), 20000);
		assertEquals(null, record("documents", 701));
	}

	@Test
	public void sessionTalkTakesAPostUnderItsSession() throws Exception {
		home("member@members.example");
		tap("프로그램");
		host.until(AtvSchedule.class);
		untilText("임상세션 I");
		tap("임상세션 I");
		host.until(AtvScheduleDetail.class);
		untilText("세션 토크");
		tap("세션 토크");
		AtvTalkList talk = host.until(AtvTalkList.class);
		untilText("새 글쓰기");
		tap("새 글쓰기");
		AtvTalkWrite write = host.until(AtvTalkWrite.class);
		type(write, R.id.edtContent, "발표 자료 공유 부탁드립니다");
		click(write, R.id.btnWrite);
		returned(write, talk);
		untilText("발표 자료 공유 부탁드립니다");
		JSONObject post = newest("documents");
		// A post written from a session's talk list is tied to that session through
		// `component_type` `schedule` and `component_id` 203.
		assertEquals("schedule", post.getString("component_type"));
		assertEquals(203, post.getInt("component_id"));
	}

	@Test
	public void anEmptyPostIsNotSent() throws Exception {
		home("member@members.example");
		tap("토크");
		host.until(AtvTalkList.class);
		untilText("기조강연 자료는 어디서 받나요?");
		tap("새 글쓰기");
		AtvTalkWrite write = host.until(AtvTalkWrite.class);
		click(write, R.id.btnWrite);
		untilText("내용을 입력해주세요.");
		// `settle` lets any delayed navigation or request run, so the checks below prove that
		// nothing was sent rather than that it was sent late.
		host.settle(300, 3000);
		assertEquals(write, host.current());
		assertEquals(3, server.data().getJSONArray("documents").length());
	}

	@Test
	public void photoGridOpensThePhotoFullScreenWhereAMemberLikesIt() throws Exception {
		home("member@members.example");
		tap("포토");
		AtvPhotoMain grid = host.until(AtvPhotoMain.class);
		// The grid builds its image views after loading, so `img0` may be null at first, and the
		// wait checks it for null before `isShown`.
		host.until(() -> grid.findViewById(R.id.img0) != null && grid.findViewById(R.id.img0).isShown(), 20000);
		// `baseBtn` holds the upload control, and it stays hidden for a member.
		assertFalse(grid.findViewById(R.id.baseBtn).isShown());
		assertTrue(grid.findViewById(R.id.img0).performClick());
		AtvTalkDetail detail = host.until(AtvTalkDetail.class);
		untilText("개회식 사진");
		click(detail, R.id.imgContent);
		AtvShowPhotoLike photo = host.until(AtvShowPhotoLike.class);
		// The full-screen viewer receives the photo paths as a string-list extra, and the first
		// entry is document 702's photo.
		assertEquals("/files/photos/702.png", photo.getIntent().getStringArrayListExtra("EXTRAS_DATA").get(0));
		untilText("사진(1/1)");
		host.settle(300, 3000);
		// The member already likes photo 702 in the seed data, so the first tap offers to cancel.
		// After confirming, the like count drops to 0, and a second tap likes it again, bringing
		// it to 1. Each `settle` lets the previous request finish before the next tap.
		click(photo, R.id.btnLike);
		untilText("좋아요를 취소하시겠습니까?");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		host.until(() -> likes(702) == 0, 20000);
		host.settle(300, 3000);
		click(photo, R.id.btnLike);
		untilText("이 사진을 좋아요 하시겠습니까?");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		host.until(() -> likes(702) == 1, 20000);
	}

	@Test
	public void organiserUploadsAPhotoWhichNeedsOne() throws Exception {
		home("manager@company.example");
		tap("포토");
		AtvPhotoMain grid = host.until(AtvPhotoMain.class);
		// For the organiser the upload control is shown once the grid has loaded.
		host.until(() -> grid.findViewById(R.id.baseBtn).isShown(), 20000);
		click(grid, R.id.baseAdd);
		AtvTalkWrite write = host.until(AtvTalkWrite.class);
		// Sending with no photo is refused with a message, and the alert must be dismissed before
		// a photo is picked.
		click(write, R.id.btnWrite);
		untilText("사진을 선택해주세요.");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		pickPhoto(write, R.id.imgPhoto1);
		click(write, R.id.btnWrite);
		returned(write, grid);
		// After upload the grid gains a second cell, `img1`.
		host.until(() -> grid.findViewById(R.id.img1) != null && grid.findViewById(R.id.img1).isShown(), 20000);
		JSONObject photo = newest("documents");
		assertEquals(108, photo.getInt("module_id"));
		// A photo-only post is stored with a single period as its contents.
		assertEquals(".", photo.getString("contents"));
		assertTrue(photo.getString("photo_1").endsWith(".jpg"));
	}

	@Test
	public void conversationIsReadAnsweredWithAPhotoAndReachesTheOtherWhoDeletesIt() throws Exception {
		home("member@members.example");
		AtvModuleMainNew main = host.until(AtvModuleMainNew.class);
		// The unread badge is shown only after the count request returns, so the test waits for it
		// before reading it.
		host.until(() -> main.findViewById(R.id.txtTopLeftMessageCount).isShown(), 20000);
		assertEquals("1", ((TextView) main.findViewById(R.id.txtTopLeftMessageCount)).getText().toString());
		click(main, R.id.imgTopLeftMessage);
		host.until(AtvMessage.class);
		untilText("김운영");
		View row = rowOf("김운영");
		assertEquals("감사합니다!", ((TextView) row.findViewById(R.id.txtContent)).getText().toString());
		// The inbox row shows the conversation's last message and its own unread count.
		assertEquals("1", ((TextView) row.findViewById(R.id.txtMessageCount)).getText().toString());
		tap("김운영");
		AtvMessageTalk talk = host.until(AtvMessageTalk.class);
		untilText("학술대회에 오신 것을 환영합니다.");
		// Opening the conversation marks seeded message 901 as read on the server, which happens
		// asynchronously.
		host.until(() -> record("messages", 901).optInt("receiver_read") == 1, 20000);
		type(talk, R.id.edtInput, "내일 뵙겠습니다");
		pickPhoto(talk, R.id.imgPhoto1);
		click(talk, R.id.btnSend);
		untilText("내일 뵙겠습니다");
		JSONObject sent = newest("messages");
		assertEquals(1, sent.getInt("receiver_id"));
		assertTrue(sent.getString("photo_1").endsWith(".jpg"));

		// The test signs in again as the organiser, who is the receiver (id 1) of the reply just
		// sent.
		home("manager@company.example");
		click(host.current(), R.id.imgTopLeftMessage);
		AtvMessage inbox = host.until(AtvMessage.class);
		untilText("이회원");
		assertEquals("내일 뵙겠습니다", ((TextView) rowOf("이회원").findViewById(R.id.txtContent)).getText().toString());
		assertTrue(rowOf("이회원").findViewById(R.id.btnDelete).performClick());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		host.until(() -> !host.texts().contains("이회원"), 20000);
		JSONArray left = server.data().getJSONArray("messages");
		// Every remaining message must list user 1 in `deleted_by`. The check is a substring test
		// on the array's JSON text, so any id containing the digit 1 also passes.
		for (int i = 0; i < left.length(); i++) assertTrue(left.getJSONObject(i).toString(), left.getJSONObject(i).getJSONArray("deleted_by").toString().contains("1"));
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		home("member@members.example");
		click(host.current(), R.id.imgTopLeftMessage);
		host.until(AtvMessage.class);
		untilText("김운영");
		tap("김운영");
		AtvMessageTalk talk = host.until(AtvMessageTalk.class);
		untilText("학술대회에 오신 것을 환영합니다.");
		// The send button stays enabled when the input is empty. The empty check happens on click,
		// shows a toast, and leaves the message count at 2.
		assertTrue(talk.findViewById(R.id.btnSend).isEnabled());
		click(talk, R.id.btnSend);
		untilToast("메시지를 입력해 주세요.");
		assertEquals(2, server.data().getJSONArray("messages").length());
	}

	// ---- helpers ----------------------------------------------------------------------------------------

	private int likes(int documentId) {
		int n = 0;
		JSONArray a = server.data().optJSONArray("comments");
		for (int i = 0; i < a.length(); i++) {
			JSONObject c = a.optJSONObject(i);
			if ("document".equals(c.optString("component_type")) && c.optInt("component_id") == documentId && "like".equals(c.optString("contents"))) n++;
		}
		return n;
	}

	private JSONObject notice(int id) throws Exception {
		return record("notices", id);
	}

	/**
	 * The last element is taken as the most recent write, which holds while the server appends new
	 * records. On an empty collection `getJSONObject(-1)` throws.
	 */
	private JSONObject newest(String coll) throws Exception {
		JSONArray a = server.data().getJSONArray(coll);
		return a.getJSONObject(a.length() - 1);
	}

	/** Taps the photo slot, chooses the album and hands back a small PNG as the gallery would. */
	private void pickPhoto(Activity a, int slot) throws Exception {
		click(a, slot);
		// Clicking the slot must open a list dialog. Item 1 of that list starts the gallery pick,
		// and `settle` lets that start happen before the result is delivered.
		AlertDialog choose = (AlertDialog) host.dialog();
		assertNotNull(host.describe(), choose);
		shadowOf(choose.getListView()).performItemClick(1);
		host.settle(200, 3000);
		File png = new File(a.getCacheDir(), "picked.png");
		// An 8 by 8 opaque bitmap keeps the file small while still being a valid image for the
		// upload path.
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent pick = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// Robolectric delivers the result only to a pending request whose intent matches the one
		// the activity started, so the action, data URI and type here must equal the app's own
		// pick request.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}
}
