/*
 * Shows one event's detail screen: the event row loaded from the local database is shown first,
 * then replaced by the event in the module API response, and a second API call fills a list of web
 * links. getBundle reads the ids and module JSON from the launching Intent and loads the stored
 * event. init sizes the header image and starts both requests, and each request's result handler
 * binds its data into the views that findView looked up. The place row opens the map screen with
 * the current event JSON, and the phone row opens the dialer.
 */
package com.calledor.kscpt.atv.module;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.module.map.AtvMap;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.ResizableImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class AtvModuleEventInfo extends AtvBase {
	private GImageView mImgModule = null;
	private TextView mTxtTitle = null;
	private TextView mTxtDate = null;
	private TextView mTxtPlace = null;
	private LinearLayout mBasePlace = null;
	private LinearLayout mBaseTel = null;
	private LinearLayout mBaseLink = null;
	private TextView mTxtTelNumber = null;
	private TextView mTxtEventContent = null;
	/**
	 * Optional second image under the description; it stays hidden unless the event has a photo_4
	 * path and that image loads.
	 */
	private ResizableImageView ivEventContent=null;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Both event and module ids stay 0 when the Intent lacks them, which makes getBundle return
	 * false.
	 */
	private int mEventID = 0;
	private int mModuleID_Info = 0;
	/**
	 * Only forwarded to the map screen; nothing else here reads it.
	 */
	private int mModuleID_Map = 0;
	/**
	 * Starts as the database row for mEventID and is overwritten by the module API response, so
	 * the map and dial handlers use whichever was set last.
	 */
	private JSONObject mJsonEvent = null;
	private JSONObject mJsonModule = null;
	private DBHelper mDbHelper = null;

	/**
	 * Creates the helper on first use and reuses it afterwards.
	 */
	private DBHelper getDBHelper() {
		if (mDbHelper == null) {
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}

	@Override
	protected boolean getBundle() {
		boolean result = true;
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID_Info = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		mModuleID_Map = getIntent().getIntExtra("EXTRAS_MODULE_ID_MAP", 0);
		mJsonModule = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));

		// Only the first element of the returned array is used as the event.
		JSONArray mJsonEventArr = getDBHelper().getEventInfo(mEventID);

		String jsonStr = "";
		try {
			jsonStr = mJsonEventArr.get(0).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mJsonEvent = JSONUtil.createObject(jsonStr);

		// The map module id is not checked; only a missing or non-positive event or info module id
		// rejects the launch.
		if (mEventID < 1 || mModuleID_Info < 1) {
			result = false;
		} else {
			LogUtil.d("mEventID : " + mEventID);
			LogUtil.d("mModuleID : " + mModuleID_Info);
		}

		return result;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_module_event_info);
	}

	@Override
	protected void findView() {
		mImgModule = (GImageView) findViewById(R.id.imgModule);
		mTxtTitle = (TextView) findViewById(R.id.txtTitle);
		mTxtDate = (TextView) findViewById(R.id.txtDate);
		mTxtPlace = (TextView) findViewById(R.id.txtPlace);
		mBasePlace = (LinearLayout) findViewById(R.id.basePlace);
		mBaseTel = (LinearLayout) findViewById(R.id.baseTel);
		mBaseLink = (LinearLayout) findViewById(R.id.baseLink);
		mTxtTelNumber = (TextView) findViewById(R.id.tvTelNumber);
		mTxtEventContent = (TextView) findViewById(R.id.txtEventContent);
		ivEventContent=(ResizableImageView)findViewById(R.id.ivEventContent);
		imageLoader=ImageLoader.getInstance();

		// Shared by every displayImage call here: the view is cleared before loading, results are
		// cached in memory and on disk, and RGB_565 halves the memory per pixel compared with
		// ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	@Override
	protected void init() {
		getDisplaySize();

		JSONUtil.getString(mJsonEvent, "name");


		mTxtTopTitle.setVisibility(View.VISIBLE);


		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);


		int back_button_bg_yn = 1;

		if (back_button_bg_yn == 0) {
			mBtnTopLeftImg.setBackground(null);
		}


		// Keeps the header at a 480:267 width-to-height ratio of mDeviceSize[0]; for example a
		// width of 1080 gives 1080 / 480 * 267 = 600.75, truncated to 600 pixels.
		int height = (int) (((double) mDeviceSize[0] / (double) 480) * 267);
		mImgModule.getLayoutParams().height = height;

		/// api get moudle detail info
		callApi_getModuleInfo();
		// Both requests run on GExecutor independently, so links may appear before or after the
		// event details are bound.
		callApi_viewLink();

	}

	/**
	 * Runs from the module API result handler after mJsonEvent has been replaced, so it binds the
	 * server's event, not the database row.
	 */
	private void initDataBinding() {
		String photo_1_thumb = JSONUtil.getString(mJsonEvent, "photo_1", "", false);

		if (FormatUtil.isNullorEmpty(photo_1_thumb)) {
			mImgModule.setImageResource(R.drawable.img_module_no);
		} else {
			mImgModule.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The relative photo path is appended to the fixed host, and the same path is passed
			// as the second argument.
			mImgModule.setImageURL("http://203.0.113.10" + photo_1_thumb, photo_1_thumb);
		}

		String begin_at = JSONUtil.getString(mJsonEvent, "begin_at", "", false);
		String end_at = JSONUtil.getString(mJsonEvent, "end_at", "", false);
		// drop the leading part the end date shares with the begin date
		if (begin_at.length() >= 5) {
			// Removes every occurrence of the first five characters of begin_at from end_at; for
			// example begin "abcde-01" and end "abcde-09" display as "abcde-01 ~ -09". Shorter
			// begin values leave end_at unchanged.
			end_at = end_at.replace(begin_at.substring(0, 5),"");
		}

		mTxtDate.setText(begin_at + " ~ " + end_at);
		mTxtTitle.setText(JSONUtil.getString(mJsonEvent, "name", ""));
		mTxtPlace.setText(JSONUtil.getString(mJsonEvent, "location", ""));
		mTxtEventContent.setText(JSONUtil.getString(mJsonEvent, "desc", ""));
		mTxtTelNumber.setText(JSONUtil.getString(mJsonEvent, "phone", ""));

		// The bar title comes from the module JSON passed in the Intent, not from the event.
		mTxtTopTitle.setText((JSONUtil.getString(mJsonModule, "name", "")));
		String photo_4_thumb = JSONUtil.getString(mJsonEvent, "photo_4");

		if (FormatUtil.isNullorEmpty(photo_4_thumb) ) {
			ivEventContent.setVisibility(View.GONE);
		} else {
			ivEventContent.setVisibility(View.VISIBLE);
			String photo4_url = "http://203.0.113.10" + photo_4_thumb;
			Log.i("photo4_url", photo4_url);

			imageLoader.displayImage(photo4_url, ivEventContent, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					String message = null;
					switch (failReason.getType()) {
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case DECODING_ERROR:
							message = "Image can't be decoded";
							break;
						case NETWORK_DENIED:
							message = "Downloads are denied";
							break;
						case OUT_OF_MEMORY:
							message = "Out Of Memory error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
					}
					Log.i("이미지로딩결과 message", message);
					// A failed load hides the image view instead of leaving an empty placeholder.
					ivEventContent.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				}
			});
		}

	}

	@Override
	protected void configureListener() {
		initTopButtonConfigureListener();

		mBasePlace.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.i("mJsonEvent",mJsonEvent.toString());
				// The map screen gets the current mJsonEvent as a string plus both ids.
				Intent intent = new Intent(v.getContext(), AtvMap.class);
				intent.putExtra("EXTRAS_EVENT_ID", mEventID);
				intent.putExtra("EXTRAS_MODULE_ID_MAP", mModuleID_Map);
				intent.putExtra("EXTRAS_JSON_STRING", mJsonEvent.toString());
				startActivity(intent);
			}
		});

		mBaseTel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent callIntent = new Intent();
				callIntent.setAction(Intent.ACTION_DIAL);
				// Every non-digit is stripped, so "(02) 123-4567" dials "021234567"; ACTION_DIAL
				// only opens the dialer and does not place the call.
				callIntent.setData(Uri.parse("tel:" + JSONUtil.getString(mJsonEvent, "phone", "").replaceAll("\\D", "")));
				startActivity(callIntent);
			}
		});

	}

	/**
	 * Does nothing for a null or empty array; otherwise adds one container to base and inflates
	 * one row per link into it, all rows sharing the same match-parent width, wrap-content height
	 * params.
	 */
	private void addLinks(final ViewGroup base, final JSONArray linkArray) {

		if (linkArray != null && linkArray.length() > 0) {

			View viewAddLinkBase = InflateUtil.inflate(this, R.layout.item_add_base, null);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			base.addView(viewAddLinkBase, layoutParams);

			for (int i = 0; i < linkArray.length(); i++) {
				JSONObject json = JSONUtil.getJSONObject(linkArray, i);
				View viewAddLink = InflateUtil.inflate(this, R.layout.item_add_link, null);
				((LinearLayout) viewAddLinkBase).addView(viewAddLink, layoutParams);
				final LinearLayout baseRow = (LinearLayout) viewAddLink.findViewById(R.id.baseRow);
				final TextView txtHomePageTitle = (TextView) viewAddLink.findViewById(R.id.txtHomePageTitle);
				final TextView txtHomePage = (TextView) viewAddLink.findViewById(R.id.txtHomePage);

				txtHomePageTitle.setText(JSONUtil.getString(json, "name", ""));

				String href = JSONUtil.getString(json, "href", "");
				// The row shows href as received; only the URL used for the click gets a scheme
				// added.
				txtHomePage.setText(href);
				if (href.startsWith("http://") || href.startsWith("https://")) {
				} else {
					href = "http://" + href;
				}
				final String link_url = href;
				baseRow.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {

						try {
							// Any exception from starting the viewer, such as no app handling the
							// URL, is caught and the tap does nothing.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
							AtvModuleEventInfo.this.startActivity(intent);

						} catch (Exception e) {

						}
					}
				});
			}
		}
	}

	private void callApi_getModuleInfo() {
		GPClient client = new GPClient(this);
		// The module id becomes the last path segment, e.g. module 7 requests /api/v1/module/7.
		client.setUri("http://203.0.113.10" + String.format("/api/v1/module/%s", mModuleID_Info));
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));

		// Every failure, whatever the status, ends by closing this screen, because without module
		// data there is no event to show.
		client.addHandler(new GFailedHandler() {

			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
				AtvModuleEventInfo.this.finish();
			}
		});

		client.addHandler(new GResultHandler() {

			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {

				JSONObject jsonObject = (JSONObject) result;
				JSONObject jsonModule = JSONUtil.getJSONObject(jsonObject, "module");
				JSONObject jsonEvent = JSONUtil.getJSONObject(jsonModule, "event");
				// Preferences receive the event held before this response replaces it, which is
				// the database row on the first call.
				SPUtil.getInstance().setSelectedEventInfo(getContext(), mJsonEvent);
				mJsonEvent = jsonEvent;
				initDataBinding();
				return null;
			}
		});

		GExecutor.getInstance().execute(client);
	}

	private void callApi_viewLink() {

		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/link");

		client.addParameter("_method", "GET");
		// Links are fetched for the info module id, not the event id.
		client.addParameter("module_id", mModuleID_Info);
		client.addProgress();
		client.setDecoder(new GJSONDecoder(2));

		// Unlike the module request, a failure here keeps the screen open; the link area simply
		// stays empty.
		client.addHandler(new GFailedHandler() {

			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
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
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {



				// The decoded result is treated as a JSON array of objects with name and href
				// keys.
				addLinks(mBaseLink, (JSONArray) result);

				return null;
			}
		});

		GExecutor.getInstance().execute(client);
	}
}
