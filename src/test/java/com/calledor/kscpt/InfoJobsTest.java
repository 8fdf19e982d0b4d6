/*
 * Covers information tiles: event overview with map, floor maps, booths with search and category
 * filter, sponsors, videos, the contact screen, link tiles and the question tiles, plus cases
 * where data is empty or missing. Tests add or change server records first, then sign in and open
 * the tile, or launch the screen directly with its extras. Screens of other apps are never opened;
 * `opened` instead drains the intents Robolectric records until one with the wanted action
 * appears. Later tests check that blank coordinates, addresses or lists produce a fixed message or
 * default rather than a failure.
 */
package com.calledor.kscpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import com.calledor.kscpt.adapter.MyFragmentPagerAdapter;
import com.calledor.kscpt.adapter.PhotoViewPagerAdapter;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.atv.AtvWebView;
import com.calledor.kscpt.atv.message.AtvMessageTalk;
import com.calledor.kscpt.atv.module.AtvModuleEventInfo;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.atv.module.AtvModuleOffice;
import com.calledor.kscpt.atv.module.AtvModuleSearchUser;
import com.calledor.kscpt.atv.module.booth.AtvBooth;
import com.calledor.kscpt.atv.module.booth.AtvBoothInfo;
import com.calledor.kscpt.atv.module.booth.AtvBoothSectionCategory;
import com.calledor.kscpt.atv.module.map.AtvMap;
import com.calledor.kscpt.atv.module.map.AtvSketchMap;
import com.calledor.kscpt.atv.module.media.AtvMediaMain;
import com.calledor.kscpt.atv.module.sponsor.AtvModuleSponsor;
import com.calledor.kscpt.atv.module.sponsor.AtvModuleSponsorInfo;
import com.calledor.kscpt.atv.module.talk.AtvTalkList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Event overview, floor maps, booths, sponsors, media, contact and link tiles (jobs J7, J10-J12, J16, J17). */
public class InfoJobsTest extends JobTest {

	@Test
	public void overviewShowsTheEventAndItsPlaceOnTheMap() throws Exception {
		// The event gets a description and coordinates as strings, and module 101 gets a link
		// whose address has no scheme.
		record("events", 1).put("desc", "올해 주제는 정밀의료입니다.").put("latitude", "37.5000").put("longitude", "127.0300");
		server.data().getJSONArray("links").put(new JSONObject().put("id", 590).put("module_id", 101).put("name", "초록 접수").put("href", "abstract.kscpt.example"));
		home("member@members.example");
		tap("행사개요");
		host.until(AtvModuleEventInfo.class);
		untilText("올해 주제는 정밀의료입니다.");
		untilText("초록 접수");
		assertTrue(host.texts().contains("02-555-0100"));
		assertTrue(host.texts().contains("서울 코엑스 3층"));
		click(host.current(), R.id.baseTel);
		// The dial intent strips the dashes from the shown number, `02-555-0100` becoming
		// `025550100`.
		assertEquals("tel:025550100", opened(Intent.ACTION_DIAL).getDataString());
		click(host.current(), R.id.basePlace);
		host.until(AtvMap.class);
		// The coordinate strings are parsed as doubles, so trailing zeros go: `37.5000` shows as
		// 37.5 and `127.0300` as 127.03.
		untilText("lat/lng: (37.5,127.03)");
	}

	@Test
	public void floorMapsShowOneTabPerMapAndOpenTheImage() throws Exception {
		// A third map is added so the pager has three tabs, one per map record in module 106.
		server.data().getJSONArray("maps").put(new JSONObject().put("id", 460).put("module_id", 106).put("name", "C홀").put("photo_1", "/files/maps/hall_c.png"));
		home("member@members.example");
		tap("배치도");
		AtvSketchMap maps = host.until(AtvSketchMap.class);
		untilText("C홀");
		ViewPager pager = (ViewPager) maps.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		tap("B홀");
		assertEquals(1, pager.getCurrentItem());
		// The fragment's view is taken from the adapter's item at position 1, the tab just
		// selected.
		View page = ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
		// The image loads asynchronously, and clicking before a drawable is set would have nothing
		// to open.
		host.until(() -> ((ImageView) page.findViewById(R.id.ivImage)).getDrawable() != null, 20000);
		page.findViewById(R.id.ivImage).performClick();
		AtvShowPhoto photo = host.until(AtvShowPhoto.class);
		untilText("사진(1/1)");
		assertEquals("/files/maps/hall_b.png", ((PhotoViewPagerAdapter) ((ViewPager) photo.findViewById(R.id.pager)).getAdapter()).getItemUrl(0));
		photo.finish();
		FragmentActivity turned = (FragmentActivity) rotate(host.until(AtvSketchMap.class));
		// After rotation the activity is recreated. `FragmentPagerAdapter` restores its fragments
		// under tags of the form `android:switcher:<pager id>:<position>`, so the tab is found by
		// tag. This checks that the restored page still opens its own map.
		turned.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView().findViewById(R.id.ivImage).performClick();
		photo = host.until(AtvShowPhoto.class);
		assertEquals("/files/maps/hall_b.png", ((PhotoViewPagerAdapter) ((ViewPager) photo.findViewById(R.id.pager)).getAdapter()).getItemUrl(0));
	}

	@Test
	public void boothsListSearchFilterAndShowTheDetailWithChatAndUsers() throws Exception {
		// A third booth is added with a link that has no scheme, a talk post tied to it through
		// `component_type` `exhibitor`, and a user whose institution names the booth.
		server.data().getJSONArray("exhibitors").put(new JSONObject("{id:403, module_id:105, name:'바이오랩', name_en:'Bio Lab', summary:'부스 A-5',"
			+ " category_1:'제약', category_2:'B홀', location:'A-5', desc:'바이오시밀러 전시', photo_1:'/files/booths/403.png',"
			+ " links:[{name:'제품 안내서', href:'www.biolab.example/guide.pdf'}]}"));
		server.data().getJSONArray("documents").put(new JSONObject("{id:790, module_id:105, user_id:1, component_type:'exhibitor', component_id:403,"
			+ " contents:'샘플은 부스에서 받으세요.', view:0, created_at:'2026-05-20 15:00:00'}"));
		server.data().getJSONArray("users").put(new JSONObject("{id:3, email:'staff@biolab.example', password:'x', name:'한직원', institution:'바이오랩 부스 A-5', admin_level:50, events:[1]}"));
		home("member@members.example");
		tap("전시부스");
		AtvBooth booths = host.until(AtvBooth.class);
		untilText("바이오랩");
		List<String> rows = host.texts();
		// The new booth must appear between the two seeded booths in the list order.
		assertTrue(rows.toString(), rows.indexOf("에이제약") < rows.indexOf("바이오랩") && rows.indexOf("바이오랩") < rows.indexOf("메디기기"));

		type(booths, R.id.edtSearch, "바이오");
		// The search filters as the text is typed, without the search button.
		host.until(() -> !host.texts().contains("에이제약") && host.texts().contains("바이오랩"), 20000);
		tap("바이오랩");
		AtvBoothInfo info = host.until(AtvBoothInfo.class);
		untilText("제품 안내서");
		assertTrue(host.texts().containsAll(Arrays.asList("부스 정보", "바이오랩", "부스 A-5", "A-5", "바이오시밀러 전시")));
		tap("제품 안내서");
		// The link opens in the app's web view, which is closed at once to return to the detail.
		host.until(AtvWebView.class).finish();
		click(info, R.id.baseBooothTalk);
		host.until(AtvTalkList.class);
		untilText("샘플은 부스에서 받으세요.");
		host.current().finish();
		click(host.until(AtvBoothInfo.class), R.id.baseBooothUser);
		host.until(AtvModuleSearchUser.class);
		untilText("한직원");
		host.current().finish();
		// Two finishes close the people search and the booth detail, returning to the list.
		host.current().finish();

		host.until(AtvBooth.class);
		type(booths, R.id.edtSearch, "");
		// With an empty query the search button opens the category picker instead of searching.
		click(booths, R.id.btnSearch);
		AtvBoothSectionCategory picker = host.until(AtvBoothSectionCategory.class);
		untilText("의료기기");
		tap("A홀");
		returned(picker, booths);
		// Choosing hall A returns to the list and keeps only booths in that hall.
		host.until(() -> host.texts().contains("에이제약") && !host.texts().contains("바이오랩") && !host.texts().contains("메디기기"), 20000);
	}

	/** Runs the app until it starts a screen of another app with the action (a browser, the dialer), and returns that intent. */
	private Intent opened(String action) {
		// Polls for up to 20 seconds. Each started intent is consumed, and any with another action
		// is dropped and the queue checked again. When none is pending, the main looper advances
		// 100 ms and the thread sleeps 15 ms so background work can post its result.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && action.equals(next.getAction())) return next;
			if (next == null) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					// An interrupt becomes a test failure rather than a checked exception, keeping
					// the helper's signature free of throws.
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no " + action + " from " + host.describe());
	}

	@Test
	public void sponsorsShowTheListWithBannersAndTheDetail() throws Exception {
		server.data().getJSONArray("sponsors").put(new JSONObject("{id:1202, module_id:115, name:'씨바이오', summary:'골드 후원사', desc:'진단키트 전문 기업',"
			+ " links:[{name:'회사 소개', href:'www.c-bio.example'}]}"));
		// The sponsor screen is launched directly with event id, module 115 and that module's JSON
		// as extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtvModuleSponsor.class).putExtra("EXTRAS_EVENT_ID", 1)
			.putExtra("EXTRAS_MODULE_ID", 115).putExtra("EXTRAS_JSON_STRING", record("modules", 115).toString());
		AtvModuleSponsor list = (AtvModuleSponsor) host.launch(intent);
		untilText("씨바이오");
		assertTrue(host.texts().containsAll(Arrays.asList("에이제약", "메인 후원사", "골드 후원사")));
		// The banner pager fills after its own request, so the test waits for two banners.
		host.until(() -> ((ViewPager) list.findViewById(R.id.pagerBanner)).getAdapter().getCount() == 2, 20000);
		tap("씨바이오");
		host.until(AtvModuleSponsorInfo.class);
		untilText("회사 소개");
		assertTrue(host.texts().containsAll(Arrays.asList("상세정보", "씨바이오", "골드 후원사", "진단키트 전문 기업")));
	}

	@Test
	public void mediaListsTheVideosAndATapCountsTheViewAndOpensIt() throws Exception {
		server.data().getJSONArray("links").put(new JSONObject("{id:590, module_id:114, name:'폐회식', href:'https://www.youtube.com/watch?v=ccccccccccc', view:41}"));
		home("member@members.example");
		tap("동영상");
		host.until(AtvMediaMain.class);
		untilText("폐회식");
		assertTrue(host.texts().containsAll(Arrays.asList("기조강연 다시보기", "조회수 3", "조회수 41")));
		tap("폐회식");
		// Tapping a video opens its address in another app and increments its view count on the
		// server. The stored count goes from 41 to 42, and the list then shows 42.
		assertEquals("https://www.youtube.com/watch?v=ccccccccccc", opened(Intent.ACTION_VIEW).getDataString());
		assertEquals(42, record("links", 590).getInt("view"));
		untilText("조회수 42");
	}

	@Test
	public void contactLinkBasicAndQuestionTilesDoTheirWork() throws Exception {
		// The contact module's properties get a description, which the screen shows above its
		// link.
		record("modules", 112).getJSONObject("properties").put("desc", "사무국 운영시간 9시-18시");
		home("member@members.example");
		tap("사무국");
		host.until(AtvModuleOffice.class);
		untilText("사무국 운영시간 9시-18시");
		untilText("사무국 안내");
		tap("사무국 안내");
		assertEquals("http://www.kscpt.example/office", opened(Intent.ACTION_VIEW).getDataString());
		host.current().finish();

		host.until(AtvModuleMainNew.class);
		tap("홈페이지");
		assertEquals("http://www.kscpt.example", opened(Intent.ACTION_VIEW).getDataString());

		// The question is appended to `messages`, so its index equals the length measured before
		// the tap.
		int before = server.data().getJSONArray("messages").length();
		tap("발언신청");
		untilText("질문이 전송되었습니다.");
		JSONObject sent = server.data().getJSONArray("messages").getJSONObject(before);
		assertEquals(1, sent.getInt("receiver_id"));
		// The tile sends a fixed request text to user 1, naming the member.
		assertEquals("이회원님이 발언권을 신청했습니다.", sent.getString("contents"));
		clickDialog(AlertDialog.BUTTON_POSITIVE);

		tap("질문하기");
		host.until(AtvMessageTalk.class);
		untilText("학술대회에 오신 것을 환영합니다.");
	}

	// ---- harmless mistakes the code checks for -----------------------------------------------------------

	@Test
	public void eventWithoutCoordinatesIsShownAtTheDefaultPoint() throws Exception {
		// Blank coordinate strings make the map fall back to fixed default coordinates instead of
		// failing to parse.
		record("events", 1).put("latitude", "").put("longitude", "");
		home("member@members.example");
		tap("행사개요");
		untilText("서울 코엑스 3층");
		click(host.until(AtvModuleEventInfo.class), R.id.basePlace);
		host.until(AtvMap.class);
		untilText("lat/lng: (37.566535,126.977969)");
	}

	@Test
	public void floorMapModuleWithoutMapsSaysSo() throws Exception {
		// An empty maps array leaves module 106 with no tabs, and the screen shows its no-maps
		// text.
		server.data().put("maps", new org.json.JSONArray());
		home("member@members.example");
		tap("배치도");
		host.until(AtvSketchMap.class);
		untilText("등록된 지도가 없습니다.");
	}

	@Test
	public void boothSearchWithoutMatchSaysSoAndKeepsTheList() {
		home("member@members.example");
		tap("전시부스");
		AtvBooth booths = host.until(AtvBooth.class);
		untilText("메디기기");
		type(booths, R.id.edtSearch, "없는부스");
		// A search with no match shows a toast and leaves the previous rows in place.
		untilToast("검색 결과가 없습니다.");
		assertTrue(host.texts().contains("메디기기"));
	}

	@Test
	public void sponsorModuleWithoutSponsorsSaysSo() throws Exception {
		server.data().put("sponsors", new org.json.JSONArray());
		host.launch(new Intent(RuntimeEnvironment.getApplication(), AtvModuleSponsor.class).putExtra("EXTRAS_EVENT_ID", 1)
			.putExtra("EXTRAS_MODULE_ID", 115).putExtra("EXTRAS_JSON_STRING", record("modules", 115).toString()));
		untilText("등록된 후원사가 없습니다.");
	}

	@Test
	public void videoWithoutAddressIsNotCountedOrOpened() throws Exception {
		server.data().getJSONArray("links").put(new JSONObject("{id:591, module_id:114, name:'준비 중', href:'', view:0}"));
		home("member@members.example");
		tap("동영상");
		host.until(AtvMediaMain.class);
		untilText("준비 중");
		tap("준비 중");
		host.settle(500, 3000);
		// A blank address is neither counted nor opened, and the media screen stays in front.
		assertEquals(0, record("links", 591).getInt("view"));
		assertEquals(AtvMediaMain.class, host.current().getClass());
	}

	@Test
	public void linkTileWithoutAddressSaysThereIsNone() throws Exception {
		// Module 116's properties are emptied, so the link tile has no address and shows its
		// message.
		record("modules", 116).put("properties", new JSONObject());
		home("member@members.example");
		tap("홈페이지");
		untilText("연결된 주소가 없습니다.");
	}
}
