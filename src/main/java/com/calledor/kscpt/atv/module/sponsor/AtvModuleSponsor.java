/*
 * Shows one module's sponsors as a list under an image banner that rotates on its own. The
 * launching intent supplies the sponsor JSON, an event ID and a module ID. getBundle turns the
 * launch down when any of these is missing. init then sets the title, sizes the banner pager,
 * installs the row builder and requests the sponsor list. The banner list is requested only after
 * the sponsor list succeeds. Rotation is a single Runnable on a shared Handler, rescheduled by the
 * pager's page listener with a delay taken from each banner's order field, and cancelled in
 * onStop.
 */
package com.calledor.kscpt.atv.module.sponsor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.ImageViewPagerAdapter;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvModuleSponsor extends AtvBase {

	private GListView mList = null;
	private LinearLayout mBaseNodata = null;
	private TextView mTxtNoData = null;

	private ViewPager mBannerPager = null;
	private ImageViewPagerAdapter mBannerPagerAdapter = null;

	/**
	 * Both IDs must be at least 1 for getBundle to accept the launch, and a missing extra reads as
	 * 0, so it fails that check.
	 */
	private int mEventID = 0, mModuleID = 0;

	/**
	 * Sponsor object passed in by the caller; init reads the screen title from its name or name_en
	 * field.
	 */
	private JSONObject mJsonSponsor = null;

	@Override
	protected boolean getBundle() {

		String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);

		// Returns false when the extras are unusable; the JSON string is parsed only after all
		// three checks pass.
		if (FormatUtil.isNullorEmpty(jsonStr) || mEventID < 1 || mModuleID < 1)
			return false;
		mJsonSponsor = JSONUtil.createObject(jsonStr);
		LogUtil.d("mEventID : " + mEventID);
		LogUtil.d("mModuleID : " + mModuleID);
		return true;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_list);
	}

	@Override
	protected void findView() {

		mList = (GListView) findViewById(R.id.list);
		mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
		mTxtNoData = (TextView) findViewById(R.id.txtNoData);
		mBannerPager = (ViewPager) findViewById(R.id.pagerBanner);

	}

	@Override
	protected void init() {

		String eventName = JSONUtil.getString(mJsonSponsor, "name", "");
		// Language type 2 switches the title to name_en, and an absent field gives an empty title
		// rather than falling back to name.
		if (mLanguageType == 2) {
			// 타이틀 (언어별로 출력)
			eventName = JSONUtil.getString(mJsonSponsor, "name_en", "");
		}

		mTxtTopTitle.setText(eventName);
		mTxtTopTitle.setVisibility(View.VISIBLE);

		// 좌측메뉴 노출 (이전btn)
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		// 좌측메뉴 백그라운드 노출 여부
		int back_button_bg_yn = 1;
		if (back_button_bg_yn == 0)
			mBtnTopLeftImg.setBackground(null);

		// getDisplaySize is called before mDeviceSize is read below.
		getDisplaySize();
		mBannerPagerAdapter = new ImageViewPagerAdapter();
		mBannerPager.setAdapter(mBannerPagerAdapter);
		// The banner height is 15% of the first device dimension, truncated; for example, 1080
		// gives (int) 162.0 = 162 pixels.
		mBannerPager.getLayoutParams().height = (int) (mDeviceSize[0] * 0.15);

		/** 리스트 셋팅 **/
		setData();

		/** 스폰서 정보 조회 **/
		callApi_getSponsorInfo();

		callApi_getModuleInfo();
	}

	@Override
	protected void configureListener() {

		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 메 서 드 명 : setData() </br>
	 * 
	 * 한 줄 설 명 : 리스트 세팅 </br>
	 *
	 * @Method 설 명 : void
	 */
	public void setData() {

		// 리스트 셋팅
		mList.setViewMaker(R.layout.row_module_sponsor, new GListView.IMakeView() {

			@Override
			public View makeView(final GListView.GListAdapter adapter, final int position, View row, ViewGroup parent) {
	
				// json is final, so this row's click listener opens the detail screen for the
				// sponsor at this position.
				final JSONObject json = adapter.getItem(position);

				TextView txtName = (TextView) row.findViewById(R.id.txtTitle1);
				TextView txtSummary = (TextView) row.findViewById(R.id.txtTitle2);
				LinearLayout baseTitle = (LinearLayout) row.findViewById(R.id.baseTitle);

				// 이름
				String name = JSONUtil.getString(json, "name", "");
				txtName.setText(name);

				// 요약 설명
				txtSummary.setText(JSONUtil.getString(json, "summary", ""));

				baseTitle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 스폰서 상세정보
						Intent intent = new Intent(v.getContext(), AtvModuleSponsorInfo.class);
						// The detail screen receives the whole sponsor object as a string plus the
						// module ID, but not the event ID.
						intent.putExtra("EXTRAS_JSON_STRING", json.toString());
						intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
						startActivity(intent);
					}
				});
				
				return row;
			}
		});
	}

	/**
	 * 메 서 드 명 : callApi_getSponsorInfo() </br>
	 * 
	 * 한 줄 설 명 : 스폰서 조회 </br>
	 *
	 * @Method 설 명 : void
	 */
	private void callApi_getSponsorInfo() {

		GPClient client = new GPClient(this, 200);
		// The sponsor list is filtered by module_id, which is sent as a parameter together with
		// _method set to GET.
		client.setUri("http://203.0.113.10" + "/api/v1/sponsor");
		client.addParameter("_method", "GET");
		client.addParameter("module_id", mModuleID);
		client.addProgress();
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {

				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				// A 401 shows a toast, 400 and 500 are only logged, and any other status shows the
				// generic system alert; in every case the activity then finishes, so a failed
				// sponsor call closes the screen.
				if (bean.getHttpStatus() == 401) {
					// 등록된 모듈이 없습니다.
					Alert.toastLong(AtvModuleSponsor.this.getContext(), "등록된 모듈이  없습니다.");
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + 400);
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + 500);
				} else {
					Alert.toastLong(AtvModuleSponsor.this.getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
				finish();
			}
		});

		client.addHandler(new IHttpHandler() {

			@Override
			public GBean handle(GBean bean) {
				// 정상
				JSONArray jsonArray = (JSONArray)bean.get("entity");
				LogUtil.d(jsonArray.toString());

				/** 데이터 세팅하는 곳 **/
				mList.addItems(jsonArray);
				// The empty state is chosen from the list's total count after the new items are
				// added, so an empty entity array shows the no-sponsor message.
				setNodata(mList.getCountAll() == 0);

				// Banners are requested only from this success path, so they load only after the
				// sponsor list has arrived.
				callApi_getEventBannerList();
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Requests the module record whose ID is in the path, decoded with GJSONDecoder(1) instead of
	 * the 2 used by the list calls, and sent with execute rather than cancelAndExecute.
	 */
	private void callApi_getModuleInfo() {

		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/module/%s", mModuleID));
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {

			}
		});

		client.addHandler(new GResultHandler() {

			@Override
			public GBean result(GBean bean, Object value, int resultCode, String resultMessage, JSONObject jsonRoot) {
				

				return null;
			}
		});

		GExecutor.getInstance().execute(client);
	}

	/**
	 * True hides the list and shows the localized no-sponsor text, and false does the reverse, so
	 * exactly one of the two views is visible.
	 */
	private void setNodata(boolean isNo) {

		if (isNo) {
			mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_sponsor));
			mList.setVisibility(View.GONE);
			mBaseNodata.setVisibility(View.VISIBLE);
		} else {
			mList.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);
		}
	}

	private void callApi_getEventBannerList() {

		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10" + "/api/v1/banner"); // 배너 api는 ver1
		client.addParameter("_method", "GET");
		client.addParameter("module_id", mModuleID);
		client.setDecoder(new GJSONDecoder(2));
		client.addProgress();
		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {
				// A failed banner call only hides the pager; the sponsor list stays on screen.
				mBannerPager.setVisibility(View.GONE);
			}
		});

		client.addHandler(new GResultHandler() {

			@Override
			public GBean result(GBean bean, Object value, int resultCode, String resultMessage, JSONObject jsonRoot) {

				// 정상
				JSONArray bannerArray = (JSONArray) value;
				// value is cast to JSONArray, and setDataBanner hides the pager when it is null or
				// empty.
				setDataBanner(bannerArray);
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/** 배너 이미지 **/
	private Handler mBannerHandler = new Handler();

	/**
	 * Moves to the next page with animation, or jumps back to page 0 without animation after the
	 * last one; with 3 banners, for example, index 2 goes to 0. It returns at once when the
	 * adapter is empty and never reposts itself, because the page listener schedules the next run.
	 */
	private Runnable mBannerRunnable = new Runnable() {

		@Override
		public void run() {
			int currnetIdx = mBannerPager.getCurrentItem();
			int countAll = mBannerPagerAdapter.getCount();
			if (countAll == 0)
				return;
			
			LogUtil.e(currnetIdx + 1);
			if (currnetIdx + 1 >= countAll) {
				mBannerPager.setCurrentItem(0, false);
			} else {
				mBannerPager.setCurrentItem(currnetIdx + 1, true);
			}
		}
	};

	/**
	 * 메 서 드 명 : setDataBanner() </br>
	 * 
	 * 한 줄 설 명 : 배너 셋팅 </br>
	 *
	 * @param array
	 * @Method 설 명 : void
	 */
	private void setDataBanner(JSONArray array) {

		// Any pending advance is cancelled first, so an earlier countdown cannot fire against the
		// pages being rebuilt.
		mBannerHandler.removeCallbacks(mBannerRunnable);

		// Keeps up to 10 pages on each side of the current one alive, so built banner views stay
		// attached while rotating.
		mBannerPager.setOffscreenPageLimit(10);

		if (array == null || array.length() == 0) {
			mBannerPager.setVisibility(View.GONE);
			return;
		}

		// ViewPager - Banner
		mBannerPager.setVisibility(View.VISIBLE);

		mBannerPagerAdapter.clear();
		// The reload listener rebinds an image view handed back by the adapter, using the same
		// image and link rules as the pages built below.
		mBannerPagerAdapter.setOnReLoadJsonListener(new ImageViewPagerAdapter.IReLoadJsonListener() {

			@Override
			public void onReLoad(final GImageView imageView, final JSONObject json) {
				LogUtil.d("배너 리로딩 : " + json.toString());
				String bannerImage = JSONUtil.getString(json, "banner", "", false);
				setImageView(imageView, bannerImage);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String href = JSONUtil.getString(json, "href", "", false);

						if (!FormatUtil.isNullorEmpty(href)) {

							if(!href.startsWith("http://") && !href.startsWith("https://")){
								href = "http://" + href;
							}

							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
							} catch (Exception e) {
							}
						}
					}
				});
			}
		});

		for (int i = 0; i < array.length(); i++) {
			// json is final per iteration, so each page's click listener reads the href of its own
			// banner.
			final JSONObject json = JSONUtil.getJSONObject(array, i);
			GImageView imageView = new GImageView(this);
			String bannerImage = JSONUtil.getString(json, "banner", "", false);
			setImageView(imageView, bannerImage);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String href = JSONUtil.getString(json, "href", "", false);

					if (!FormatUtil.isNullorEmpty(href)) {

						if(!href.startsWith("http://") && !href.startsWith("https://")){
							href = "http://" + href;
						}

						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
						} catch (Exception e) {
						}
					}
				}
			});
			// Each page is stored with its view, image URL and JSON, which lets getItemJson later
			// return that banner's order field for timing.
			mBannerPagerAdapter.add(imageView, bannerImage, json, " ");
		}

		mBannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The display time is the page's order value in seconds, defaulting to 10; for
				// example, order 5 waits 5000 ms before the next advance.
				int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "order", 10) * 1000;
				LogUtil.d("time : " + time);
				mBannerHandler.removeCallbacks(mBannerRunnable);
				mBannerHandler.postDelayed(mBannerRunnable, time);
				LogUtil.d(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any scroll movement cancels the countdown, which is reposted only when the
				// offset is back at 0 (the page has settled), so a user swipe restarts the timer
				// for the page it lands on.
				mBannerHandler.removeCallbacks(mBannerRunnable);
				if (positionOffset == 0) {
					int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "order", 10) * 1000;
					LogUtil.d("time : " + time);
					mBannerHandler.postDelayed(mBannerRunnable, time);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		// The first countdown is posted here using banner 0's order, instead of waiting for a page
		// event.
		mBannerPager.setCurrentItem(0);
		int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(0), "order", 10) * 1000;
		mBannerHandler.removeCallbacks(mBannerRunnable);
		mBannerHandler.postDelayed(mBannerRunnable, time);
	}

	/**
	 * 메 서 드 명 : setImageView() </br>
	 * 
	 * 한 줄 설 명 : 이미지 셋팅(코드 중복 줄임) </br>
	 *
	 * @param imageView
	 * @param url
	 * @Method 설 명 : void
	 */
	private void setImageView(final GImageView imageView, final String url) {

		// Callback and tag are reset first, so a reused view drops any earlier load's callback and
		// URL.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setCallback(null);
		imageView.setTag(null);

		if (!FormatUtil.isNullorEmpty(url)) {
			imageView.setCallback(new GImageView.Callback() {
				@Override
				public void callback(int flag, Object tag, Bitmap bmp) {
					// The tag is set to the URL only when a bitmap arrives, so a failed load
					// leaves the tag null.
					if (bmp != null) {
						imageView.setImageBitmap(bmp);
						imageView.setTag(url);
					}
				}
			});
			// 이미지 로딩
			imageView.setImageURL(ImageUtil.wrapImgUrl(url, ""), url);
		} else {
			// With no URL the view shows the bundled banner_quick image and is tagged with the
			// empty or null url.
			imageView.setTag(url);
			imageView.setImageResource(R.drawable.banner_quick);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Returning to the foreground runs the Runnable once right away, which advances a page
		// when banners exist and returns early when there are none.
		if (mBannerHandler != null) mBannerHandler.post(mBannerRunnable);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Removing the pending advance stops the pager from rotating while the activity is not
		// visible.
		if (mBannerHandler != null) mBannerHandler.removeCallbacks(mBannerRunnable);
	}
}
