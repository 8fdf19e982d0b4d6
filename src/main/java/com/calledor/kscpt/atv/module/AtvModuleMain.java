/*
 * Shows one event's home screen and routes the user into that event's feature modules. getBundle
 * parses the event JSON from the launching intent into mJson. init lays out a header image
 * carousel, the title, date and place, and a banner strip, which all depend on findView having run
 * first. Every onResume starts a request chain: the module list builds a three-per-row grid, then
 * the banner list fills the banner pager, then the app info is stored in SPUtil. A tap on a grid
 * cell goes through goModule, which may first ask for a module password and then opens the screen
 * that matches the module type. The two carousels auto-advance through Handler callbacks that are
 * posted in onStart, removed in onStop and re-posted by their page listeners.
 */
package com.calledor.kscpt.atv.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.ImageViewPagerAdapter;
import com.calledor.kscpt.adapter.ImageViewPagerAdapter.IReLoadJsonListener;
import com.calledor.kscpt.adapter.ImageViewPagerAdapter.IReLoadListener;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.AtvWebViewCust;
import com.calledor.kscpt.atv.event.AtvEventMyEvent;
import com.calledor.kscpt.atv.event.AtvEventSettingMain;
import com.calledor.kscpt.atv.message.AtvMessage;
import com.calledor.kscpt.atv.message.AtvMessageTalk;
import com.calledor.kscpt.atv.module.attendance.AtvAttendance;
import com.calledor.kscpt.atv.module.attendance.AtvAttendanceUserInfo;
import com.calledor.kscpt.atv.module.booth.AtvBooth;
import com.calledor.kscpt.atv.module.map.AtvSketchMap;
import com.calledor.kscpt.atv.module.media.AtvMediaMain;
import com.calledor.kscpt.atv.module.notice.AtvNotice;
import com.calledor.kscpt.atv.module.photo.AtvPhotoMain;
import com.calledor.kscpt.atv.module.schedule.AtvMySchedule;
import com.calledor.kscpt.atv.module.schedule.AtvSchedule;
import com.calledor.kscpt.atv.module.speaker.AtvSpeaker;
import com.calledor.kscpt.atv.module.sponsor.AtvModuleSponsor;
import com.calledor.kscpt.atv.module.talk.AtvTalkDetail;
import com.calledor.kscpt.atv.module.talk.AtvTalkList;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.Alert.OnCloseListener;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GImageView.Callback;
import com.calledor.kscpt.view.MultiTextView;
import com.calledor.kscpt.view.MyViewPager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvModuleMain extends AtvBase {
	private static Thread thread = null;
	private static Runnable runnable = null;
	private static boolean Animation = false;
	private static int mPosition = 1;

	/**
	 * Assigned to the instance being created in setView; nothing in this class clears it again.
	 */
	public static AtvModuleMain moduleMainActivity = null;

	ImageLoader imageLoader;
	DisplayImageOptions options;

	private GImageView mImgModule = null;
	private View mBaseTopInfo = null;
	private TextView mTxtTitle = null;
	private TextView mTxtDate = null;
	private TextView mTxtPlace = null;

	private Button btnAttendance = null; // 출석
	private Button btnshare = null;

	private LinearLayout mBaseModuleBody = null;

	/**
	 * Module list from the server after it is filtered by user level. The grid is built from it,
	 * and goModule scans it to find the event's map module.
	 */
	private JSONArray mModuleArray = null;
	/**
	 * Event JSON taken from the intent. It starts as an empty object, so the lookups below still
	 * run, with no data, when getBundle rejects the extras.
	 */
	private JSONObject mJson = new JSONObject();
	/**
	 * Taken from EXTRAS_ID. It forms the event segment of the module, banner and attendance API
	 * paths.
	 */
	private int mEventID = 0;

	private ViewPager mBannerPager = null;
	private ImageViewPagerAdapter mBannerPagerAdapter = null;

	private MyViewPager vpMainImagePager = null;
	private ImageViewPagerAdapter mainImagePagerAdapter = null;

	private LinearLayout.LayoutParams mImgParam = null;

	private JSONObject mUserInfo = null;
	private JSONArray mUserList = null;
	/**
	 * Holds whichever dialog was shown last, either the share popup or the lock code dialog, so
	 * that each close button dismisses the current one.
	 */
	private AlertDialog mPopupDlg = null;

	private DBHelper mDbHelper = null;

	private String eventName = "";

	AtvEventMyEvent aActivity = AtvEventMyEvent.myeventActivity;

	/**
	 * Creates the helper on first use and reuses the same instance afterwards.
	 */
	private DBHelper getDBHelper() {
		if (mDbHelper == null) {
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}

	@Override
	protected boolean getBundle() {
		String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");
		mEventID = getIntent().getIntExtra("EXTRAS_ID", 0);

		if (FormatUtil.isNullorEmpty(jsonStr) == false && mEventID >= 1) {
			LogUtil.e("AtvModuleMain EXTRAS_JSON_STRING " + jsonStr);
			mJson = JSONUtil.createObject(jsonStr);
			SPUtil.getInstance().setSelectedEventInfo(getContext(), mJson);
			return true;
		}
		return false;
	}

	/**
	 * Filled from href_android and href_iphone in callApi_getAppInfo.
	 */
	String android_store_url = "";
	String iphone_store_url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so a notification launch opens its target screen on top of
		// this one once this screen is created.
		checkPush();
	}

	/**
	 * Only intents with action ACTION_NOTIFY are handled. All extras are copied to the target, so
	 * that screen reads the same push payload. push_type_id "1" and "2" both open AtvTalkDetail,
	 * "3" opens AtvMessageTalk, and any other value opens nothing. CLEAR_TOP removes activities
	 * above an existing instance of the target.
	 */
	private void checkPush() {
		LogUtil.intent("checkPush", getIntent());
		if ("ACTION_NOTIFY".equals(getIntent().getAction())) {
			String push_type_id = getIntent().getStringExtra("push_type_id");
			// 1, 2: 게시판 상세, 3: 메시지 대화
			if ("1".equals(push_type_id)) {
				Intent intent = new Intent();
				intent.setAction("ACTION_NOTIFY");
				intent.putExtras(getIntent().getExtras());
				intent.setClass(this, AtvTalkDetail.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("2".equals(push_type_id)) {
				Intent intent = new Intent();
				intent.setAction("ACTION_NOTIFY");
				intent.putExtras(getIntent().getExtras());
				intent.setClass(this, AtvTalkDetail.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("3".equals(push_type_id)) {
				Intent intent = new Intent();
				intent.setAction("ACTION_NOTIFY");
				intent.putExtras(getIntent().getExtras());
				intent.setClass(this, AtvMessageTalk.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_module_main);

		// Points the static reference at this instance as soon as the layout is set.
		moduleMainActivity = AtvModuleMain.this;
	}

	@Override
	protected void findView() {
		mImgModule = (GImageView) findViewById(R.id.imgModule);
		mBaseTopInfo = (View) findViewById(R.id.baseTopInfo);
		mTxtTitle = (TextView) findViewById(R.id.txtTitle);
		mTxtDate = (TextView) findViewById(R.id.txtDate);
		mTxtPlace = (TextView) findViewById(R.id.txtPlace);
		mBaseModuleBody = (LinearLayout) findViewById(R.id.baseModuleBody);
		mBannerPager = (ViewPager) findViewById(R.id.pagerBanner);
		vpMainImagePager = (MyViewPager) findViewById(R.id.vpMainImagePager);

		btnAttendance = (Button) findViewById(R.id.btnAttendance);
		btnshare = (Button) findViewById(R.id.btnshare);

		btnshare.setVisibility(View.GONE);
		mImgModule.setVisibility(View.GONE);
		handler = new Handler();
		imageLoader = ImageLoader.getInstance();
		// 디스크, 메모리 캐쉬 사용
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheOnDisc(true)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	protected void init() {
		mImgTopTitle.setVisibility(View.GONE);
		mTxtTopTitle.setVisibility(View.VISIBLE);

		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		llTopLeftMessage.setVisibility(View.GONE);
		txtTopLeftMessageCount.setVisibility(View.GONE);
		imgTopLeftMessage.setVisibility(View.VISIBLE);

		// The website button appears only when the event has a non-empty "website". Its background
		// is set in either case.
		if (JSONUtil.getString(mJson, "website", "").length() > 0) {
			mBtnTopRightImg3.setVisibility(View.VISIBLE);
		}

		mBtnTopRightImg3.setBackgroundResource(R.drawable.btn_web);

		int back_button_bg_yn = 1;

		if (back_button_bg_yn == 0) {
			mBtnTopLeftImg.setBackground(null);
		}

		// Fills mDeviceSize, whose index 0 serves as the width below. It must run before the
		// height calculations.
		getDisplaySize();

		mBannerPagerAdapter = new ImageViewPagerAdapter();
		mBannerPager.setAdapter(mBannerPagerAdapter);

		// The banner is 15 percent of the width, so a width of 1080 gives 162 pixels.
		mBannerPager.getLayoutParams().height = (int) ((double) mDeviceSize[0] * 0.15);

		mainImagePagerAdapter = new ImageViewPagerAdapter();
		vpMainImagePager.setAdapter(mainImagePagerAdapter);

		// Keeps a 480:267 aspect ratio. A width of 1080 gives 1080 / 480 * 267 = 600.75, which is
		// truncated to 600. The same height goes to the fallback image, the info overlay and the
		// carousel so that they line up.
		int titleImgHeiget = (int) (mDeviceSize[0] / 480.0 * 267.0);

		mImgModule.getLayoutParams().height = titleImgHeiget;
		mBaseTopInfo.getLayoutParams().height = titleImgHeiget;
		vpMainImagePager.getLayoutParams().height = titleImgHeiget;

		initDataBinding();
	}

	/**
	 * Fills the header from mJson. The fallback image, title, date and place are bound first, and
	 * then up to three photos go into the carousel.
	 */
	private void initDataBinding() {

		String photo_1_thumb = JSONUtil.getString(mJson, "photo_1", "", false);

		LogUtil.d("initDataBinding photo_1_thumb : " + photo_1_thumb + ", mJson " + mJson.toString());

		if (FormatUtil.isNullorEmpty(photo_1_thumb)) {
			mImgModule.setImageResource(R.drawable.img_module_no);
		} else {
			mImgModule.setScaleType(ScaleType.CENTER_CROP);
			// A relative photo path is joined to the server host here. An empty value shows the
			// bundled placeholder instead.
			mImgModule.setImageURL("http://203.0.113.10" + photo_1_thumb, photo_1_thumb);
		}
		String begin_at = JSONUtil.getString(mJson, "begin_at");
		String end_at = JSONUtil.getString(mJson, "end_at");
		// Removes the first five characters of begin_at wherever they appear in end_at, so a
		// shared leading part is shown once. For example, "YYYY.MM.DD" and "YYYY.MM.EE" display as
		// "YYYY.MM.DD ~ MM.EE". begin_at needs at least five characters, or substring throws
		// StringIndexOutOfBoundsException.
		end_at = end_at.replace(begin_at.substring(0, 5), "");

		mTxtDate.setText(begin_at + " ~ " + end_at);

		// A value of 1 selects the plain fields, and any other value selects the "_en" fields. The
		// same choice sets the top bar title and eventName.
		if (mLanguageType == 1) {
			mTxtTitle.setText(JSONUtil.getString(mJson, "name"));
			mTxtPlace.setText(JSONUtil.getString(mJson, "location"));
			eventName = JSONUtil.getString(mJson, "name");
			mTxtTopTitle.setText(JSONUtil.getString(mJson, "name"));
		} else {
			mTxtTitle.setText(JSONUtil.getString(mJson, "name_en"));
			mTxtPlace.setText(JSONUtil.getString(mJson, "location_en"));
			eventName = JSONUtil.getString(mJson, "name_en");
			mTxtTopTitle.setText(JSONUtil.getString(mJson, "name_en"));
		}

		// Checks photo_1 to photo_3. A photo is added only when its value is non-empty, but
		// link_url always gets one entry per index. A single space marks a missing link, and
		// setMainImageView treats it as no link after trim().
		ArrayList<String> photo_url = new ArrayList<String>();
		ArrayList<String> link_url = new ArrayList<String>();
		for (int urli = 1; urli < 4; urli++) {
			String url = JSONUtil.getString(mJson, "photo_" + urli, "");
			if (!"".equals(url) && url != null) {
				photo_url.add(url);
			}
			String link = JSONUtil.getString(mJson, "photo_" + urli + "_link", "");
			if (!"".equals(link) && link != null) {
				link_url.add(link);
			} else {
				link_url.add(" ");
			}
		}
		// With no photos the carousel is hidden, and the single image shows the placeholder.
		if (photo_url.size() > 0) {
			setViewPagerAdapter(this, photo_url, link_url);
		} else {
			vpMainImagePager.setVisibility(View.GONE);
			mImgModule.setVisibility(View.VISIBLE);
			mImgModule.setImageResource(R.drawable.img_module_no);
		}
	}

	private void setDataBanner(JSONArray array) {
		// Cancels any pending auto-advance before the adapter is rebuilt, so an old callback
		// cannot move the pager while it is empty.
		mBannerHandler.removeCallbacks(mBannerRunnable);
		mBannerPager.setOffscreenPageLimit(10);
		// A null or empty banner list hides the strip and leaves the rotation stopped.
		if (array == null || array.length() == 0) {
			mBannerPager.setVisibility(View.GONE);
			return;
		}

		mBannerPagerAdapter.clear();
		// Gets a view and the item's JSON from the adapter, and binds the same image and href
		// click handler that the loop below attaches.
		mBannerPagerAdapter.setOnReLoadJsonListener(new IReLoadJsonListener() {
			@Override
			public void onReLoad(GImageView imageView, final JSONObject json) {
				LogUtil.d("배너 리로딩 : " + json.toString());
				setImageView(imageView, JSONUtil.getString(json, "banner", "", false));
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String href = JSONUtil.getString(json, "href", "", false);

						if (FormatUtil.isNullorEmpty(href) == false) {
							if (href.startsWith("http://") == false && href.startsWith("https://") == false)
								href = "http://" + href;
							// startActivity throws when no app can handle the URI. The exception
							// is caught, so the tap does nothing.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
								startActivity(intent);
							} catch (Exception exception) {
							}
						}
					}
				});
			}
		});

		for (int i = 0; i < array.length(); i++) {
			final JSONObject json = JSONUtil.getJSONObject(array, i);

			final GImageView imageView = new GImageView(this);
			setImageView(imageView, JSONUtil.getString(json, "banner", "", false));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String href = JSONUtil.getString(json, "href", "", false);
					if (FormatUtil.isNullorEmpty(href) == false) {
						if (href.startsWith("http://") == false && href.startsWith("https://") == false)
							href = "http://" + href;

						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
							startActivity(intent);
						} catch (Exception exception) {
						}
					}
				}
			});
			// Each view is registered together with its banner URL and JSON. The page listener
			// later reads the per-item delay from that JSON through getItemJson.
			mBannerPagerAdapter.add(imageView, JSONUtil.getString(json, "banner", "", false), json, "");
		}
		mBannerPager.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The "time" value read first is overwritten below. The delay comes from
				// module.properties.delay in seconds, with a default of 1. For example, delay 3
				// gives 3000 ms until the next advance.
				int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "time", 10 * 1000);
				LogUtil.d("time : " + time);
				JSONObject json = mBannerPagerAdapter.getItemJson(position);
				LogUtil.d("json : " + json.toString());
				json = JSONUtil.getJSONObject(json, "module");
				JSONObject jsonProperties = JSONUtil.getJSONObject(json, "properties");
				time = JSONUtil.getInteger(jsonProperties, "delay", 1) * 1000;
				LogUtil.d("jsonProperties time : " + time);

				mBannerHandler.removeCallbacks(mBannerRunnable);
				mBannerHandler.postDelayed(mBannerRunnable, time);
				LogUtil.d(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any scroll movement cancels the pending advance. A new one is posted only when
				// the page settles at offset 0, so a user drag pauses the rotation until the swipe
				// ends.
				mBannerHandler.removeCallbacks(mBannerRunnable);
				if (positionOffset == 0) {
					int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "time", 1000);
					LogUtil.d("time : " + time);
					JSONObject json = mBannerPagerAdapter.getItemJson(position);
					LogUtil.d("json : " + json.toString());
					json = JSONUtil.getJSONObject(json, "module");
					JSONObject jsonProperties = JSONUtil.getJSONObject(json, "properties");
					time = JSONUtil.getInteger(jsonProperties, "delay", 1) * 1000;
					LogUtil.d("jsonProperties time : " + time);
					mBannerHandler.postDelayed(mBannerRunnable, time);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The first advance uses item 0's top-level "time" in milliseconds, with a default of
		// 10000. A banner without "time" therefore waits 10 seconds before it first moves, and
		// later pages use the module delay.
		int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(0), "time", 10 * 1000);
		mBannerPager.setCurrentItem(0);
		mBannerHandler.removeCallbacks(mBannerRunnable);
		mBannerHandler.postDelayed(mBannerRunnable, time);
	}

	/**
	 * data and link are read by the same index, so link needs at least data.size() entries or get
	 * throws. The rotation interval is a fixed 5000 ms, not a per-item value.
	 */
	public void setViewPagerAdapter(Context context, ArrayList<String> data, ArrayList<String> link) {
		mMainImageHandler.removeCallbacks(mMainImageRunnable);
		vpMainImagePager.setOffscreenPageLimit(10);
		if (data == null || data.size() == 0) {
			vpMainImagePager.setVisibility(View.GONE);
			return;
		}
		mainImagePagerAdapter.clear();
		mainImagePagerAdapter.setOnReLoadListener(new IReLoadListener() {
			@Override
			public void onReLoad(GImageView imageView, String img_url, String link) {
				setMainImageView(imageView, img_url, link);
			}
		});

		for (int i = 0; i < data.size(); i++) {

			String img_url = data.get(i);
			String link_url = link.get(i);

			final GImageView imageView = new GImageView(this);
			// Binds the view before adding it to the adapter. The reload listener calls the same
			// method for views the adapter gives back.
			setMainImageView(imageView, img_url, link_url);
			mainImagePagerAdapter.add(imageView, img_url, link_url);
		}

		vpMainImagePager.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mMainImageHandler.removeCallbacks(mMainImageRunnable);
				mMainImageHandler.postDelayed(mMainImageRunnable, 5000);
				LogUtil.d(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mMainImageHandler.removeCallbacks(mMainImageRunnable);
				if (positionOffset == 0)
					mMainImageHandler.postDelayed(mMainImageRunnable, 5000);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		vpMainImagePager.setCurrentItem(0);
		mMainImageHandler.removeCallbacks(mMainImageRunnable);
		mMainImageHandler.postDelayed(mMainImageRunnable, 5000);

	}

	private void onPauseImageThread() {
		Animation = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	private void onResumeImageThread() {
		Animation = true;
		if (thread == null) {
			thread = new Thread(runnable);
			thread.start();
		}
	}

	/**
	 * Clears the old callback and tag first, so a load still running for a previous URL cannot
	 * bind a stale bitmap or tag to a reused view.
	 */
	private void setMainImageView(final GImageView imageView, final String url, final String link) {
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setCallback(null);
		imageView.setTag(null);

		if (FormatUtil.isNullorEmpty(url) == false) {
			imageView.setCallback(new Callback() {
				@Override
				public void callback(int flag, Object tag, Bitmap bmp) {
					if (bmp != null) {
						imageView.setImageBitmap(bmp);
						imageView.setTag(url);
						// The click listener is attached only after the bitmap arrives, so a tap
						// before loading finishes does nothing. A link of " " trims to empty and
						// also opens nothing.
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (link.trim().length() > 0) {
									Intent intent = new Intent(getContext(), AtvWebViewCust.class);
									intent.putExtra("linkaddr", link);
									startActivity(intent);
								}

							}
						});
					}
				}
			});
			imageView.setImageURL(ImageUtil.wrapImgUrl(url, ""), url);
		} else {
			imageView.setTag(url);
			imageView.setImageResource(R.drawable.banner_quick);
		}
	}

	/**
	 * Banner variant of setMainImageView. FIT_XY stretches the image to the banner's fixed height,
	 * and the click handling comes from the caller, not from the load callback.
	 */
	private void setImageView(final GImageView imageView, final String url) {

		imageView.setScaleType(ScaleType.FIT_XY);
		imageView.setCallback(null);
		imageView.setTag(null);

		if (FormatUtil.isNullorEmpty(url) == false) {
			imageView.setCallback(new Callback() {
				@Override
				public void callback(int flag, Object tag, Bitmap bmp) {
					if (bmp != null) {
						imageView.setImageBitmap(bmp);
						imageView.setTag(url);
					}
				}
			});
			imageView.setImageURL(ImageUtil.wrapImgUrl(url, ""), url);
		} else {
			imageView.setTag(url);
			imageView.setImageResource(R.drawable.banner_quick);
		}
	}

	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 출첵
		btnAttendance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
						if (which == 1) {
							callApi_Attendance();
						}
					}
				});
				alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_attendance), true,
						new String[] { LangUtil.getStringFromRes(getContext(), R.string.confirm),
								LangUtil.getStringFromRes(getContext(), R.string.cancel) });
			}
		});

		// 공유하기
		btnshare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder md = new AlertDialog.Builder(getContext());
				LayoutInflater inflater = LayoutInflater.from(getContext());
				View customView = inflater.inflate(R.layout.dialog_share_popup, null);

				ImageView ivkakao = (ImageView) customView.findViewById(R.id.ivkakao);
				ImageView ivface = (ImageView) customView.findViewById(R.id.ivface);

				MultiTextView btnclose = (MultiTextView) customView.findViewById(R.id.btnClose);

				ivkakao.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String message = "";

						String begin_at = JSONUtil.getString(mJson, "begin_at");
						String end_at = JSONUtil.getString(mJson, "end_at");
						end_at = end_at.replace(begin_at.substring(0, 5), "");

						String date = begin_at + " ~ " + end_at;
						String code_number = JSONUtil.getString(mJson, "code_number");

						String name;
						String location;

						if (mLanguageType == 1) {
							name = JSONUtil.getString(mJson, "name");
							location = JSONUtil.getString(mJson, "location");
						} else {
							name = JSONUtil.getString(mJson, "name_en");
							location = JSONUtil.getString(mJson, "location_en");
						}

						LogUtil.e("name " + name + ", location " + location + ", date " + date);

						if (Constants.LANG_TYPE == 1) {
							message = message + name + "에 초대합니다!!\n\n" + date + location + "에서 " + name
									+ "가 개최됩니다.\n\n여러분의 많은 관심과 참여 있으시길 바랍니다. 감사합니다.\n\n";// 웰컴메시지
							message += "##앱 설치 후 이벤트 코드번호 " + code_number + "를 입력하세요. 이벤트가 즐겨찾기됩니다.##";
						} else {
							message = message + "Invitation to " + name + "\n\n" + name + " will be held from " + date
									+ " at the " + location
									+ "\n\nThank you for your attention to this event.\n\n";// 영문웰컴메시지
							message += "##The event code is " + code_number + "##";
						}

						String image = JSONUtil.getString(mJson, "photo_1", "");

						if (image == null || image.length() == 0) {
							image = "";
						} else {
							if (image.startsWith("http://") == false) {
								image = "http://203.0.113.10" + image;
							}
						}

					}
				});

				ivface.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String message = "";

						String begin_at = JSONUtil.getString(mJson, "begin_at");
						String end_at = JSONUtil.getString(mJson, "end_at");
						// Same prefix trimming as in initDataBinding, so begin_at again needs at
						// least five characters.
						end_at = end_at.replace(begin_at.substring(0, 5), "");

						String date = begin_at + " ~ " + end_at;
						String code_number = JSONUtil.getString(mJson, "code_number");

						String name;
						String location;

						if (mLanguageType == 1) {
							name = JSONUtil.getString(mJson, "name");
							location = JSONUtil.getString(mJson, "location");
						} else {
							name = JSONUtil.getString(mJson, "name_en");
							location = JSONUtil.getString(mJson, "location_en");
						}

						LogUtil.e("name " + name + ", location " + location + ", date " + date);

						String title;
						if (Constants.LANG_TYPE == 1) {
							title = name + "에 초대합니다!!";
							message = message + name + "에 초대합니다!!\n\n" + date + location + "에서 " + name
									+ "가 개최됩니다.\n\n여러분의 많은 관심과 참여 있으시길 바랍니다. 감사합니다.\n\n";// 웰컴메시지
							message += "##앱 설치 후 이벤트 코드번호 " + code_number + "를 입력하세요. 이벤트가 즐겨찾기됩니다.##";
						} else {
							title = "Invitation to " + name;
							message = message + "Invitation to " + name + "\n\n" + name + " will be held from " + date
									+ " at the " + location
									+ "\n\nThank you for your attention to this event.\n\n";// 영문웰컴메시지
							message += "##The event code is " + code_number + "##";
						}

						String image = JSONUtil.getString(mJson, "photo_1", "");

						if (image == null || image.length() == 0) {
							image = "";
						} else {
							if (image.startsWith("http://") == false) {
								image = "http://203.0.113.10" + image;
							}
						}

						// The content URL is fixed. Only the image, title and description change
						// per event. ShareDialog.Mode.AUTOMATIC lets the share SDK choose how the
						// dialog is shown.
						ShareLinkContent ShareLink = new ShareLinkContent.Builder()
								.setContentUrl(
										Uri.parse("http://pf.kakao.com/_channel"))
								.setImageUrl(Uri.parse(image)).setContentTitle(title)
								.setContentDescription(message).build();

						ShareDialog shareDialog = new ShareDialog(getContext());
						shareDialog.show(ShareLink, ShareDialog.Mode.AUTOMATIC);

					}
				});

				btnclose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPopupDlg != null)
							mPopupDlg.dismiss();
					}
				});

				md.setView(customView);
				// show() returns the created dialog, which is stored so the close button above can
				// dismiss it.
				mPopupDlg = md.show();
			}
		});

		// 초대하기
		mBtnTopRightTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String eventName = JSONUtil.getString(mJson, "name");
				String url = "";
				String inviteMsg = String.format("[%s]에서 귀하를 초대합니다.\n구글플레이에서 다운받기>", eventName);

				SPUtil.getInstance().getMarketUrl(AtvModuleMain.this);
				url += SPUtil.getInstance().getMarketUrl(AtvModuleMain.this) + "\n앱스토어에서 다운받기>\n"
						+ SPUtil.getInstance().getMarketUrlIOS(AtvModuleMain.this);

				Intent msg = new Intent(Intent.ACTION_SEND);
				msg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				msg.putExtra(Intent.EXTRA_TEXT, inviteMsg + "\n" + url);
				msg.setType("text/plain");

				startActivity(Intent.createChooser(msg, LangUtil.getStringFromRes(getContext(), R.string.invite)));

			}
		});

		// 왼쪽 상단 마이페이지 버튼
		mBtnTopLeftImg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 환경설정
				Intent intent = new Intent(AtvModuleMain.this, AtvEventSettingMain.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing settings instance and clears what
				// is above it, so repeated taps do not stack copies.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

			}
		});

		// 오른쪽 상단 상단 홈페이지 버튼
		mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 이벤트 홈페이지
				String web_url = JSONUtil.getString(mJson, "website", "");
				// The URL is passed as-is from "website". The button only becomes visible in init
				// when that value is non-empty.
				Intent intent = new Intent(getContext(), AtvWebViewCust.class);
				intent.putExtra("title", LangUtil.getStringFromRes(getContext(), R.string.title_welcome));
				intent.putExtra("linkaddr", web_url);
				startActivity(intent);
			}
		});

		// 메세지 버튼
		imgTopLeftMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AtvModuleMain.this, AtvMessage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

	}

	/**
	 * First step of the chain that runs on every onResume: modules, then banners, then app info.
	 * Only a successful result goes on to callApi_getEventBannerList, so a failure here leaves the
	 * banners and app info unfetched. Status 401 shows a toast, 400 and 500 are only logged, and
	 * any other status shows the system alert.
	 */
	private void callApi_getEventModuleList() {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/event/%s/module", mEventID));
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(2));
		client.addProgress();

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 이벤트가  없습니다.");
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int code, String msg, JSONObject json) {
				// With this decoder the result is treated as a JSONArray of module objects.
				mModuleArray = (JSONArray) result;

				Log.i("모듈 리스트", mModuleArray.toString());

				try {
					// Clears the rows built on an earlier resume, so returning to the screen does
					// not duplicate the grid.
					mBaseModuleBody.removeAllViews();
				} catch (Exception ex) {
					Log.e("mBaseModuleBody remove", ex.toString());
				}

				if (mModuleArray != null && mModuleArray.length() >= 1) {
					// Both filters keep the server's order. They copy the kept entries into a new
					// array that replaces mModuleArray, which goModule later searches.
					if (SPUtil.getInstance().getUserLevel(getBaseContext()) == 40) {
						// 레벨 40 사용자는 basic, question 모듈만 표시
						JSONArray temp_array = new JSONArray();
						ArrayList<JSONObject> originList = new ArrayList<JSONObject>();
						for (int m = 0; m < mModuleArray.length(); m++) {
							JSONObject json_temp = JSONUtil.getJSONObject(mModuleArray, m);
							String type = JSONUtil.getString(json_temp, "type");
							if ("basic".equals(type)) {
								Log.i("basic인 모듈", type);
								JSONObject json_temp_temp = JSONUtil.getJSONObject(mModuleArray, m);
								originList.add(json_temp_temp);
							} else if ("question".equals(type)) {
								Log.i("question인 모듈", type);
								JSONObject json_temp_temp = JSONUtil.getJSONObject(mModuleArray, m);
								originList.add(json_temp_temp);
							} else {
								Log.i("basic아닌 모듈", type);
							}
						}
						for (int m = 0; m < originList.size(); m++) {
							JSONObject module_item = originList.get(m);
							temp_array.put(module_item);
						}
						mModuleArray = null;
						mModuleArray = temp_array;
					} else {
						// All types except "sponsor" are kept. For example, [basic, sponsor, map]
						// becomes [basic, map].
						JSONArray temp_array = new JSONArray();
						ArrayList<JSONObject> originList = new ArrayList<JSONObject>();
						for (int m = 0; m < mModuleArray.length(); m++) {
							JSONObject json_temp = JSONUtil.getJSONObject(mModuleArray, m);
							LogUtil.e("mModuleArray(" + m + ")" + json_temp.toString());
							String type = JSONUtil.getString(json_temp, "type");
							if ("basic".equals(type)) {// sponsor 를 빼고 배열
								Log.i("basic인 모듈", type);
								JSONObject json_temp_temp = JSONUtil.getJSONObject(mModuleArray, m);
								originList.add(json_temp_temp);
							} else if ("sponsor".equals(type)) {// sponsor 를 빼고 배열
								Log.i("sponsor 모듈", type);
							} else {
								Log.i("basic아닌 모듈", type);
								JSONObject json_temp_temp = JSONUtil.getJSONObject(mModuleArray, m);
								originList.add(json_temp_temp);
							}
						}
						for (int m = 0; m < originList.size(); m++) {
							JSONObject module_item = originList.get(m);
							temp_array.put(module_item);
						}
						mModuleArray = null;
						mModuleArray = temp_array;
					}

				}

				// 모듈은 3개씩 가로로 바인딩
				int deviceWidth = mDeviceSize[0];
				LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Each row holds three cells. For 7 modules the rows start at 0, 3 and 6, so the
				// last row asks for indexes 7 and 8. bindingModule shows a null entry as an
				// INVISIBLE cell, which keeps its width so the columns stay aligned.
				for (int row = 0; row < mModuleArray.length(); row += 3) {
					// 행바인딩
					View view = (View) InflateUtil.inflate(getContext(), R.layout.row_module_multi, null);

					LinearLayout baseModule1 = (LinearLayout) view.findViewById(R.id.baseModule1);
					LinearLayout baseModule2 = (LinearLayout) view.findViewById(R.id.baseModule2);
					LinearLayout baseModule3 = (LinearLayout) view.findViewById(R.id.baseModule3);

					bindingModule(JSONUtil.getJSONObject(mModuleArray, row), baseModule1);
					bindingModule(JSONUtil.getJSONObject(mModuleArray, row + 1), baseModule2);
					bindingModule(JSONUtil.getJSONObject(mModuleArray, row + 2), baseModule3);

					mBaseModuleBody.addView(view, params);
				}

				LogUtil.e("jsonArray : " + mModuleArray.length());

				// Banners are requested only after the grid is built.
				callApi_getEventBannerList();
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Second step of the chain. A failure hides the banner strip and stops the chain there. On
	 * success the banners are bound first, and then callApi_getAppInfo runs.
	 */
	private void callApi_getEventBannerList() {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/event/%s/banner", mEventID));
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(2));
		client.addProgress();

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				mBannerPager.setVisibility(View.GONE);
			}
		});
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int code, String msg, JSONObject json) {
				// With this decoder the result is treated as a JSONArray of banner objects.
				// setDataBanner handles null or empty by hiding the strip.
				JSONArray bannerArray = (JSONArray) result;
				setDataBanner(bannerArray);

				callApi_getAppInfo();

				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Fills one grid cell from one module object and attaches a click that goes to goModule. A
	 * null module makes the cell INVISIBLE, so it keeps its space and cannot be tapped.
	 */
	private void bindingModule(final JSONObject json, final LinearLayout baseModule) {
		if (json == null) {
			baseModule.setVisibility(View.INVISIBLE);
		} else {
			String icon = JSONUtil.getString(json, "icon");

			final String name = JSONUtil.getString(json, "name");
			final int id = JSONUtil.getInteger(json, "id");
			final int event_id = JSONUtil.getInteger(json, "event_id");
			final String type = JSONUtil.getString(json, "type");
			final String name_en = JSONUtil.getString(json, "name_en");
			final GImageView iv = (GImageView) baseModule.findViewById(R.id.imgModule);

			final ImageView ivNew = (ImageView) baseModule.findViewById(R.id.ivNew);
			final TextView txtModule = (TextView) baseModule.findViewById(R.id.txtModule);

			// Records this module's id as the event's schedule module in SPUtil. If there are
			// several schedule modules, the last one bound wins.
			if ("schedule".equalsIgnoreCase(type)) {
				SPUtil.getInstance().setEventScheduleID(getContext(), id);
			}

			// 모듈이름 한국어/영어
			if (mLanguageType == 1) {
				txtModule.setText(name);
			} else {// 영어일때
				txtModule.setText(name_en);
			}

			if (FormatUtil.isNullorEmpty(icon) == false && icon.contains("http://203.0.113.10") == false) {
				if (icon.contains("http://") == false) {
					icon = "http://203.0.113.10" + icon;
				}
				Log.i("icon url", icon);
			} else {
				Log.i("icon url", "icon url 없음");
			}
			Log.i("아이콘 url 추출 결과", FileUtil.getFileName(icon));
			iv.setImageURL(icon);

			String last_id = SPUtil.getInstance().readString(this, "spu.sys", "module_id:" + id + "-last_id", "0");
			String prev_last_id = SPUtil.getInstance().readString(this, "spu.sys",
					"module_id:" + id + "-prev_last_id", "0");

			int i_last_id = Integer.parseInt(last_id);
			int i_prev_last_id = Integer.parseInt(prev_last_id);

			if (i_last_id > i_prev_last_id) {
				ivNew.setVisibility(View.GONE);
			} else {
				ivNew.setVisibility(View.GONE);
			}

			baseModule.setVisibility(View.VISIBLE);

			baseModule.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The name is chosen at tap time from mLanguageType. goModule passes it on as
					// a screen title.
					String name_src = name;
					if (mLanguageType != 1) {// 영어일때
						name_src = name_en;
					}

					goModule(event_id, id, type, name_src, json);
				}
			});

		}
	}

	private void goModule(final int eventID, final int moduleID, final String type, final String name_en,
			final JSONObject json) {
		String last_id = SPUtil.getInstance().readString(this, "spu.sys", "module_id:" + moduleID + "-last_id", "0");
		String prev_last_id = SPUtil.getInstance().readString(this, "spu.sys", "module_id:" + moduleID + "-prev_last_id",
				"0");

		// Both values are parsed outside the try block below, so a stored value that is not a
		// number throws NumberFormatException here.
		int i_last_id = Integer.parseInt(last_id);
		int i_prev_last_id = Integer.parseInt(prev_last_id);

		// Moves prev_last_id up to last_id. For example, last "12" and prev "10" store prev as
		// "12", and later taps compare equal.
		if (i_last_id > i_prev_last_id) {
			SPUtil.getInstance().writeString(this, "spu.sys", "module_id:" + moduleID + "-prev_last_id", last_id);
		}

		// 락이 걸린 채로 저장된 password 값과 현재 password 값이 일치하지 않는 경우에 코드 입력 창이 나타나야 합니다.
		try {
			// "properties" is stored as a JSON string inside the module object and is parsed here.
			// Any exception in this block ends the lock check, and the module opens normally
			// below.
			JSONObject properties = JSONUtil.createObject(JSONUtil.getString(json, "properties"));

			String lock = JSONUtil.getString(properties, "lock", "0");
			final String password = JSONUtil.getString(properties, "password", "");
			String savedpass = SPUtil.getInstance().readString(getContext(), "spu.sys",
					"module_id:" + moduleID + "-saved_pass", "");

			// The dialog appears only when lock is "1" and the saved code differs from the current
			// one. After a correct entry is saved, later taps pass straight through until the
			// server's password changes.
			if (lock.equals("1") && !savedpass.equals(password)) {
				AlertDialog.Builder md = new AlertDialog.Builder(getContext());
				LayoutInflater inflater = LayoutInflater.from(getContext());
				View customView = inflater.inflate(R.layout.customdialog, null);
				TextView tvmain = (TextView) customView.findViewById(R.id.tvmain);
				final EditText etcode = (EditText) customView.findViewById(R.id.etcode);
				Button btnok = (Button) customView.findViewById(R.id.btnok);
				Button btnclose = (Button) customView.findViewById(R.id.btnclose);

				tvmain.setText(LangUtil.getStringFromRes(getContext(), R.string.insert_code));
				etcode.setHint("");
				btnok.setText(LangUtil.getStringFromRes(getContext(), R.string.confirm));
				btnclose.setText(LangUtil.getStringFromRes(getContext(), R.string.cancel));

				btnok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Input is trimmed, and an empty entry is ignored, so the dialog stays
						// open. A wrong code shows a toast. Either way the dialog is dismissed
						// below.
						String insert_pass = etcode.getText().toString().trim();
						if (insert_pass.length() > 0) {
							if (password.equals(insert_pass)) {
								// save
								SPUtil.getInstance().writeString(getContext(), "spu.sys",
										"module_id:" + moduleID + "-saved_pass", password);

								// 코드가 일치하므로 이동
								Intent intent = null;
								// Schedule, speaker and scratch types are opened directly. Every
								// other type calls goModule again, which now passes the lock check
								// because saved_pass equals password, so the recursion stops after
								// one level.
								if ("schedule".equalsIgnoreCase(type)) {
									intent = new Intent(getApplicationContext(), AtvSchedule.class);
									intent.putExtra("EXTRAS_EVENT_ID", eventID);
									intent.putExtra("EXTRAS_MODULE_ID", moduleID);
									intent.putExtra("EXTRAS_JSON_STRING", json.toString());
									startActivity(intent);

								} else if ("speaker".equalsIgnoreCase(type)) {
									intent = new Intent(getApplicationContext(), AtvSpeaker.class);
									intent.putExtra("EXTRAS_TYPE", AtvSpeaker.TYPE_SPEAKER);
									intent.putExtra("EXTRAS_EVENT_ID", eventID);
									intent.putExtra("EXTRAS_MODULE_ID", moduleID);
									intent.putExtra("EXTRAS_JSON_STRING", json.toString());
									startActivity(intent);
								} else if ("scratchbok".equalsIgnoreCase(type)) {
									// 긁는 복권 웹뷰
									String url = "http://203.0.113.10/scratchbok_start";
									// The web view receives the user number and module id as query
									// parameters.
									url += "?user_id=" + SPUtil.getInstance().getUserNumber(getContext()) + "&module_id="
											+ moduleID;

									intent = new Intent(getContext(), AtvWebViewCust.class);
									intent.putExtra("linkaddr", url);
									intent.putExtra("title", name_en);
									startActivity(intent);
								} else {
									goModule(eventID, moduleID, type, name_en, json);
								}

							} else {
								Toast.makeText(getContext(),
										LangUtil.getStringFromRes(getContext(), R.string.error_code), Toast.LENGTH_SHORT)
										.show();
							}
							if (mPopupDlg != null)
								mPopupDlg.dismiss();
						}
					}
				});

				btnclose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPopupDlg != null)
							mPopupDlg.dismiss();
					}
				});

				md.setView(customView);
				mPopupDlg = md.show();
				// The dialog is the only action for now, and navigation happens from its OK
				// button.
				return;
			}

		} catch (Exception e) {
		}

		Intent intent = null;
		// The first group of types is matched with equalsIgnoreCase. From "finding" onward the
		// match is exact and case-sensitive.
		if ("outline".equalsIgnoreCase(type)) {// 행사개요
			intent = new Intent(getApplicationContext(), AtvModuleEventInfo.class);

			// 지도 모듈 정보를 같이 보내기위한 처리입니다.
			JSONObject tempJson = null;
			String tempType = "";
			// Attaches the id of the first "map" module in the filtered list, or -1 if that module
			// has no id. If there is no map module, the extra is left off.
			for (int i = 0; i < mModuleArray.length(); i++) {
				tempJson = JSONUtil.getJSONObject(mModuleArray, i);
				tempType = JSONUtil.getString(tempJson, "type");
				if ("map".equalsIgnoreCase(tempType)) {
					intent.putExtra("EXTRAS_MODULE_ID_MAP", JSONUtil.getInteger(tempJson, "id", -1));
					break;
				}
			}

		} else if ("schedule".equalsIgnoreCase(type)) {
			intent = new Intent(getApplicationContext(), AtvSchedule.class);
		} else if ("speaker".equalsIgnoreCase(type)) {
			intent = new Intent(getApplicationContext(), AtvSpeaker.class);
			intent.putExtra("EXTRAS_TYPE", AtvSpeaker.TYPE_SPEAKER);
		} else if ("exhibitor".equalsIgnoreCase(type)) {
			intent = new Intent(getApplicationContext(), AtvBooth.class);

			// 지도 모듈 정보를 같이 보내기위한 처리입니다.
			JSONObject tempJson = null;
			String tempType = "";
			for (int i = 0; i < mModuleArray.length(); i++) {
				tempJson = JSONUtil.getJSONObject(mModuleArray, i);
				tempType = JSONUtil.getString(tempJson, "type");
				if ("map".equalsIgnoreCase(tempType)) {
					intent.putExtra("EXTRAS_MODULE_ID_MAP", JSONUtil.getInteger(tempJson, "id", -1));
					break;
				}
			}
		} else if ("map".equalsIgnoreCase(type)) {
			intent = new Intent(getApplicationContext(), AtvSketchMap.class);
		} else if ("user_schedule".equalsIgnoreCase(type)) {
			intent = new Intent(getApplicationContext(), AtvMySchedule.class);
		} else if ("board".equalsIgnoreCase(type)) {
			// 토크or photo
			JSONObject jsonProperties = JSONUtil
					.createObject(JSONUtil.getString(json, "properties", "", false));
			// properties.type 0 opens the talk list with the module name as title, and 1 opens the
			// photo screen. Any other value only logs the module, leaves intent null, and opens
			// nothing.
			int boardType = JSONUtil.getInteger(jsonProperties, "type", -1);

			if (boardType == 0) {
				intent = new Intent(getApplicationContext(), AtvTalkList.class);
				intent.putExtra("EXTRAS_TITLE", JSONUtil.getString(json, "name", ""));
			} else if (boardType == 1) {
				intent = new Intent(getApplicationContext(), AtvPhotoMain.class);
			} else {
				LogUtil.json(json);
			}
		} else if ("finding".equals(type)) {
			intent = new Intent(getApplicationContext(), AtvModuleSearchUser.class);
		} else if ("notice".equals(type)) {
			intent = new Intent(getApplicationContext(), AtvNotice.class);
		} else if ("contact".equals(type)) {
			intent = new Intent(getApplicationContext(), AtvModuleOffice.class);
		} else if ("poll".equals(type)) {
			intent = new Intent(getApplicationContext(), AtvModuleSurvey.class);
		} else if ("video".equals(type)) {
			intent = new Intent(getApplicationContext(), AtvMediaMain.class);
		} else if ("sponsor".equals(type)) {
			intent = new Intent(getApplicationContext(), AtvModuleSponsor.class);
		} else if ("attendance".equals(type)) {
			// A true result from SPUtil for this event and user number opens AtvAttendance.
			// Otherwise the user info form opens with the whole event JSON.
			if (SPUtil.getInstance().getAttendanceEventID(getContext(), eventID,
					SPUtil.getInstance().getUserNumber(getContext()))) {
				intent = new Intent(getApplicationContext(), AtvAttendance.class);
				intent.putExtra("phone", "");
			} else {
				intent = new Intent(getApplicationContext(), AtvAttendanceUserInfo.class);
				intent.putExtra("EXTRAS_DATA", mJson.toString());
			}

		} else if ("link".equals(type)) {
			JSONObject jsonProperties = JSONUtil.createObject(JSONUtil.getString(json, "properties", "", false));
			// Unlike the banners, no scheme is added here; the href is only trimmed before
			// ACTION_VIEW. An empty href shows the no-URL alert instead.
			String href = JSONUtil.getString(jsonProperties, "href", "", false);

			if (FormatUtil.isNullorEmpty(href) == false) {
				try {
					Intent intentHref = new Intent(Intent.ACTION_VIEW, Uri.parse(href.trim()));
					startActivity(intentHref);
				} catch (Exception exception) {
				}
			} else {
				new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_url));
			}
			// Link, question and basic types return early and skip the shared extras at the end.
			// The question and basic types continue in an API callback.
			return;
		} else if ("question".equals(type)) {
			callApi_getMainSpeakerInfo(moduleID);
			return;
		} else if("scratchbok".equals(type)){
			String url = "http://203.0.113.10/scratchbok_start";
			url += "?user_id=" + SPUtil.getInstance().getUserNumber(getContext()) + "&module_id="
					+ moduleID;
			// When unlocked, this target falls through to the block below, which also attaches the
			// event id, module id and module JSON.
			intent = new Intent(getContext(), AtvWebViewCust.class);
			intent.putExtra("linkaddr", url);
			intent.putExtra("title", name_en);
		} else if("basic".equals(type)){
			callApi_getBasicModuleInfo(moduleID);
			return;
		}

		// An unmatched type leaves intent null, so the tap does nothing.
		if (intent != null) {
			intent.putExtra("EXTRAS_EVENT_ID", eventID);
			intent.putExtra("EXTRAS_MODULE_ID", moduleID);
			intent.putExtra("EXTRAS_JSON_STRING", json.toString());
			startActivity(intent);
		}
	}

	// api/v1/basic/{module_id}/getbasic
	// basic_code 가 link 로 시작하면 링크 화면, call 로 시작하면 "call"과 ":" 를 지운 번호로 전화걸기
	private void callApi_getBasicModuleInfo(int moduleID) {
		// Only the basic_code prefix is checked. Text that starts with neither "link" nor "call"
		// causes no action.
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/basic/%s/getbasic", moduleID));
		client.addParameter("_method", "GET");

		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if (bean.getHttpStatus() == 401) {

				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONObject mModuleInfo = (JSONObject) bean.get("entity");
				LogUtil.e("mModuleInfo : " + mModuleInfo.toString());

				String getbasic = JSONUtil.getString(mModuleInfo, "basic_code", "");// getbasic = link:[url]
				Log.i("리턴리스트 0번째값 getbasic ", getbasic);
				boolean b = getbasic.startsWith("link");
				if (b) {
					// CLEAR_TOP reuses an existing AtvModuleLink instance instead of stacking
					// another. The title extra is a fixed string.
					Intent intentLink = new Intent(getContext(), AtvModuleLink.class);
					intentLink.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentLink.putExtra("EXTRAS_TITLE", "나의 일정");
					startActivity(intentLink);
				} else {
					boolean b1 = getbasic.startsWith("call");
					if (b1) {
						// replace removes every "call" and every ":" in the text, not only the
						// prefix, so "call:NNN" becomes "NNN". ACTION_DIAL opens the dialer with
						// the number filled in and does not place the call.
						String call_numbber = getbasic.replace("call","");
						call_numbber = call_numbber.replace(":", "");
						try {
							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + call_numbber));
							startActivity(callIntent);
						} catch (Exception e2) {
							Log.e("에러", e2.toString());
						}
					}
				}
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	private void callApi_getModuleInfo(int moduleID) {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/module/%s", moduleID));
		client.addParameter("_method", "GET");

		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int code, String msg, JSONObject json) {
				return null;
			}
		});

		GExecutor.getInstance().execute(client);
	}

	private void callApi_sendMessage(String app_admin_id) {

		String nickname = JSONUtil.getString(SPUtil.getInstance().getUserInfo(this), "name", "");// nickname
		Log.i("베이직모듈 수신자 닉네임 nickname", nickname);
		String message = nickname + "님이 발언권을 신청했습니다.";

		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/message");
		client.addProgress();

		client.addParameter("_method", "POST");
		client.addParameter("event_id", mEventID);
		client.addParameter("receiver_id", app_admin_id);
		client.addParameter("contents", message);

		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if (bean.getHttpStatus() == 401) {

				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}
				final Alert alert = new Alert();
				alert.setOnCloseListener(new OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
					}
				});
				alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.req_speak_send_ok));

			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONObject result = (JSONObject) bean.get("entity");
				Log.i("푸쉬결과", result.toString());

				final Alert alert = new Alert();
				alert.setOnCloseListener(new OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
					}
				});
				alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.req_speak_send_ok));

				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);

	}

	/** 베이직모듈 발언신청 */
	private void callApi_getMainSpeakerInfo(final int moduleID) {

		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/question/%s/getspeaker", moduleID));
		client.addParameter("_method", "GET");

		client.addProgress();
		client.setDecoder(new GJSONDecoder(2));

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "회원정보가 없습니다.");
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}

			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				// With this decoder the entity is treated as a JSONArray of users. Only the first
				// user is used.
				mUserList = (JSONArray) bean.get("entity");
				LogUtil.e("mUserList : " + mUserList.toString());
				Log.i("유저정보",mUserList.toString());

				if (mUserList.length() > 0) {
					JSONObject json = JSONUtil.getJSONObject(mUserList, 0);

					String name = JSONUtil.getString(json, "name", "");
					String id = JSONUtil.getString(json, "id", "");
					
					Log.i("유저리스트 0번째값 name ", name);
					Log.i("유저리스트 0번째값 id ", id);
					
						// Opens the chat screen with that first user. EXTRAS_TYPE "module_main"
						// and user_id tell the screen who the speaking request goes to. An empty
						// list opens nothing.
						Intent message = new Intent(AtvModuleMain.this, AtvMessageTalk.class);
						message.putExtra("EXTRAS_JSON_STRING", json.toString());
						message.putExtra("EXTRAS_TYPE", "module_main");// 발언권 신청할때
						message.putExtra("user_id", id);// 유저아이디 값
						startActivity(message);
				}
					return null;	
				}
		});

		GExecutor.getInstance().cancelAndExecute(client);

	}

	private void initInfo() {
		String name = JSONUtil.getString(mUserInfo, "name", "");
		String greeting = JSONUtil.getString(mUserInfo, "greeting", "");
		String country = JSONUtil.getString(mUserInfo, "country", "");
		String institution = JSONUtil.getString(mUserInfo, "institution", "");
		String position = JSONUtil.getString(mUserInfo, "position", "");
		String email = JSONUtil.getString(mUserInfo, "email", "");
		String mobile = JSONUtil.getString(mUserInfo, "", "");
		String introduction = JSONUtil.getString(mUserInfo, "", "");
		introduction = JSONUtil.getString(mUserInfo, "introduction", "");

		int email_at_pos = email.indexOf("@");
		int email_id_length = email.indexOf("@", 0);

		Log.i("이메일 @ 위치", Integer.toString(email_at_pos));
		Log.i("이메일 아이디 길이", Integer.toString(email_id_length));

		if (email_id_length > 2) {
			String email_id_str = "**" + email.substring(3);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mBannerHandler != null) {
			mBannerHandler.post(mBannerRunnable);
		}
		if (mMainImageHandler != null) {
			mMainImageHandler.post(mMainImageRunnable);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mBannerHandler != null) {
			mBannerHandler.removeCallbacks(mBannerRunnable);
		}
		if (mMainImageHandler != null) {
			mMainImageHandler.removeCallbacks(mMainImageRunnable);
		}
	}

	/**
	 * 앱 정보 조회 (api/v1/app/{app_id}, app_id = 2)
	 */
	private void callApi_getAppInfo() {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/app/%s", 2));
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(1));

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {}
		});

		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				// Third and last step of the chain. The entity is treated as one JSONObject.
				JSONObject json = (JSONObject) bean.get("entity");

				linkaddr = JSONUtil.getString(json, "my_history_link");

				String version_android = JSONUtil.getString(json, "version_android");
				String href_android = JSONUtil.getString(json, "href_android");
				
				LogUtil.d("version_android : " + version_android);				
				String version = CommonUtil.getCurrentVersion(getContext());
				
				// Dots are removed before parsing, so "1.2.3" becomes 123. These parses run before
				// the market URL and admin id are stored, so a version string with any other
				// non-digit character throws here and skips the steps below.
				version_android = version_android.replace(".", "");
				LogUtil.d("version_android : " + version_android);
				LogUtil.d("version : " + version);//버전코드
				
				int server_version_code = Integer.parseInt(version_android);
				int version_code= Integer.parseInt(version.replace(".", ""));
				
				// The stored market URL is replaced only when the server sends a non-empty value,
				// so an empty field keeps the previous one.
				if(FormatUtil.isNullorEmpty(href_android) == false){
					SPUtil.getInstance().setMarketUrl(getContext(), href_android);
				}
				
				int app_admin_id =  JSONUtil.getInteger(json, "app_admin_id", 0);
				// A missing app_admin_id is stored as 0.
				SPUtil.getInstance().setAppAdminNumber(getBaseContext(),app_admin_id);

				String contact_phone = JSONUtil.getString(json, "contact_phone");
				String contact_email = JSONUtil.getString(json, "contact_email");
				String contact_website = JSONUtil.getString(json, "contact_website");
				
				android_store_url = JSONUtil.getString(json, "href_android");
				iphone_store_url = JSONUtil.getString(json, "href_iphone");

				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	protected Handler handler = null;

	/**
	 * Filled from "my_history_link" in the app info response.
	 */
	String linkaddr = "";

	@Override
	protected void onResume() {
		super.onResume();
		onResumeImageThread();
		// The module list is fetched again on every resume, so the grid, banners and app info are
		// all refreshed each time the user comes back.
		callApi_getEventModuleList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		onPauseImageThread();
	}

	/**
	 * Created during construction, so it posts to the thread that built the activity, which is the
	 * main thread.
	 */
	private Handler mBannerHandler = new Handler();
	/**
	 * Moves the banner one page forward and does not post itself again. The new page's listener
	 * posts the next advance after that item's delay. From the last page it jumps to 0 without
	 * animation. For example, with 3 banners, index 2 goes to 0 and index 0 slides to 1.
	 */
	private Runnable mBannerRunnable = new Runnable() {
		@Override
		public void run() {
			int currnetIdx = mBannerPager.getCurrentItem();
			int countAll = mBannerPagerAdapter.getCount();
			// An empty adapter leaves the pager where it is.
			if (countAll != 0) {
				LogUtil.e(currnetIdx + 1);
				if (currnetIdx + 1 >= countAll) {
					mBannerPager.setCurrentItem(0, false);
				} else {
					mBannerPager.setCurrentItem((currnetIdx + 1), true);
				}
			}
		}
	};

	private Handler mMainImageHandler = new Handler();
	/**
	 * Works like the banner runnable, except that the jump from the last image back to the first
	 * is animated.
	 */
	private Runnable mMainImageRunnable = new Runnable() {
		@Override
		public void run() {
			int currnetIdx = vpMainImagePager.getCurrentItem();
			int countAll = mainImagePagerAdapter.getCount();
			if (countAll != 0) {
				LogUtil.e(currnetIdx + 1);
				if (currnetIdx + 1 >= countAll) {
					vpMainImagePager.setCurrentItem(0, true);
				} else {
					vpMainImagePager.setCurrentItem((currnetIdx + 1), true);
				}
			}
		}
	};

	/** 메세지 다시 읽어오기 */
	private void callApi_getMessageInfo() {
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/message");
		client.addParameter("_method", "GET");

		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONArray jsonArray = (JSONArray) bean.get("entity");
				int counts = getDBHelper().insertMessageList(jsonArray);
				LogUtil.d("counts : " + counts);
				int unreadCount = getDBHelper().getMessageUnreadCount();
				txtTopLeftMessageCount.setText(String.valueOf(unreadCount));
				txtTopLeftMessageCount.setVisibility(View.GONE);
				if (unreadCount > 0)
					txtTopLeftMessageCount.setVisibility(View.VISIBLE);

				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Reports the result only through dialogs: a failure shows the attendance-failed alert, and a
	 * success shows the confirmation. The response entity is only logged.
	 */
	private void callApi_Attendance() {
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/event/" + mEventID + "/attendance");
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(1));

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				final Alert alert = new Alert();
				alert.setOnCloseListener(new OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
					}
				});
				alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_attendance_fail),
						true, new String[] { LangUtil.getStringFromRes(getContext(), R.string.confirm) });

			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONObject json_result = (JSONObject) bean.get("entity");
				LogUtil.d("출석체크 결과 : " + json_result);

				final Alert alert = new Alert();
				alert.setOnCloseListener(new OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
					}
				});
				alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_attendance_ok), true,
						new String[] { LangUtil.getStringFromRes(getContext(), R.string.confirm) });
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

}
