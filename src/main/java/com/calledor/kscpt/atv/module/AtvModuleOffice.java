/*
 * Shows an office module screen: getBundle reads the module JSON and the event and module IDs from
 * the launching intent, init titles the top bar from that JSON, and then requests are sent for the
 * module. The description response fills mTxtContent and then starts the link request, whose array
 * is turned into tappable rows that open a browser. The contact request's failure handler also
 * starts the link request, so links load whether or not the description arrives. init relies on
 * getBundle and findView having filled mJsonModule and the views first.
 */
package com.calledor.kscpt.atv.module;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvModuleOffice extends AtvBase {

	private TextView mTxtContent = null;
	/**
	 * Parent that addLinks appends the link block to.
	 */
	private LinearLayout mBaseScroll = null;

	/**
	 * Both IDs default to 0 when the intent extra is absent, and getBundle rejects any value below
	 * 1.
	 */
	private int mEventID = 0;
	private int mModuleID = 0;

	/**
	 * Loaded from SPUtil rather than from the intent.
	 */
	private JSONObject mJsonEvent = null;
	private JSONObject mJsonModule = null;

	@Override
	protected boolean getBundle() {
		boolean isOk = false;
		String jsonStr = this.getIntent().getStringExtra("EXTRAS_JSON_STRING");
		mEventID = this.getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = this.getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);

		mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(this.getContext());

		if (!FormatUtil.isNullorEmpty(jsonStr) && mEventID >= 1 && mModuleID >= 1) {
			isOk = true;
			mJsonModule = JSONUtil.createObject(jsonStr);
			LogUtil.d("mEventID : " + mEventID);
			LogUtil.d("mModuleID : " + mModuleID);
		}

		return isOk;
	}

	@Override
	protected void setView() {
		this.setView(R.layout.atv_module_office);
	}

	@Override
	protected void findView() {
		mBaseScroll = (LinearLayout) this.findViewById(R.id.baseScroll);
		mTxtContent = (TextView) this.findViewById(R.id.txtContent);
	}

	@Override
	protected void init() {
		// Get topTitle from jsonModule
		String eventName = JSONUtil.getString(mJsonModule, "name");
		// Only language type 2 switches the title to name_en; any other value keeps name.
		if (mLanguageType == 2) {
			eventName = JSONUtil.getString(mJsonModule, "name_en");
		}

		mTxtTopTitle.setText(eventName);
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		final int back_button_bg_yn = 1;
		if (back_button_bg_yn == 0) {
			mBtnTopLeftImg.setBackground(null); // 백버튼 백그라운드 없애기
		}

		// 기본 정보를 표시하고
		callApi_getContact();
		// This request is sent independently of the contact and link chain.
		callApi_getModuleInfo();
	}

	@Override
	protected void configureListener() {

		// Left Prev Button
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Does nothing for a null or empty array; otherwise it adds one item_add_base container to
	 * base and one item_add_link row per entry, using the same full-width, wrap-height params for
	 * both.
	 */
	private void addLinks(final ViewGroup base, JSONArray linkArray) {
		if (linkArray != null && linkArray.length() > 0) {

			View viewAddLinkBase = InflateUtil.inflate(this, R.layout.item_add_base, null);

			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			base.addView(viewAddLinkBase, layoutParams);

			for (int i = 0; i < linkArray.length(); i++) {
				JSONObject json = JSONUtil.getJSONObject(linkArray, i);

				// 추가된 정보
				View viewAddLink = InflateUtil.inflate(this, R.layout.item_add_link, null);
				((LinearLayout) viewAddLinkBase).addView(viewAddLink, layoutParams);

				LinearLayout baseRow = (LinearLayout) viewAddLink.findViewById(R.id.baseRow);
				final TextView txtHomePageTitle =
						(TextView) viewAddLink.findViewById(R.id.txtHomePageTitle);
				final TextView txtHomePage = (TextView) viewAddLink.findViewById(R.id.txtHomePage);

				// A missing name or href becomes an empty string.
				txtHomePageTitle.setText(JSONUtil.getString(json, "name", ""));
				String href = JSONUtil.getString(json, "href", "");
				txtHomePage.setText(href);
				// 인터넷으로 연결시킨다.
				if (!href.startsWith("http://") && !href.startsWith("https://")) {
					href = "http://" + href;
				}
				// Copied into a final local so the anonymous listener can capture it.
				final String link_url = href;
				baseRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent i =
									new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
							startActivity(i);
						} catch (Exception e) {

						}
					}
				});
			}
		}
	}

	/**
	 * Fetches the module by ID with a progress indicator and shows its description before starting
	 * the link request.
	 */
	private void callApi_getContact() {

		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/module/" + mModuleID);
		client.addParameter("_method", "GET");
		client.addProgress();

		client.setDecoder(new GJSONDecoder(1));

		// A 401 and any status other than 400 or 500 raise a toast, while 400 and 500 are only
		// logged; in every case the link request still runs.
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean data) {
				LogUtil.d("failedExecute bean : " + data.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + data.getHttpStatus());
				if (data.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
				} else if (data.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (data.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(),
							R.string.alert_system));
				}
				// 오류가 발생해도 링크 정보는 불러온다.
				callApi_getLink();
			}
		});

		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {

				// Walks entity, then module, then properties; language type 1 picks desc and any
				// other value picks desc_en, unlike the title, which uses the English field only
				// for type 2.
				JSONObject jsonEntity = (JSONObject) bean.get("entity");
				JSONObject jsonModule = JSONUtil.getJSONObject(jsonEntity, "module");
				JSONObject jsonProperties = JSONUtil.getJSONObject(jsonModule, "properties");
				if (mLanguageType == 1) { // 국문text정보 : 1, 영문text정보 : 2
					mTxtContent.setText(JSONUtil.getString(jsonProperties, "desc"));
				} else {
					mTxtContent.setText(JSONUtil.getString(jsonProperties, "desc_en"));
				}

				// Chaining the link request here puts the link rows after the description has been
				// set.
				callApi_getLink();
				return null;
			}
		});
		// Only this request goes through cancelAndExecute; the other two use execute.
		GExecutor.getInstance().cancelAndExecute(client);
	}

	private void callApi_getLink() {

		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/link");
		client.addParameter("_method", "GET");
		// The server filters links by this module ID.
		client.addParameter("module_id", mModuleID);

		client.setDecoder(new GJSONDecoder(2));

		// Failures here are only reported and nothing is retried, so the screen keeps the
		// description without links.
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean data) {
				LogUtil.d("failedExecute bean : " + data.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + data.getHttpStatus());
				if (data.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
				} else if (data.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (data.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(),
							R.string.alert_system));
				}
			}
		});

		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {

				// This cast expects an array entity, unlike the JSONObject cast in the description
				// handler.
				JSONArray jsonArray = (JSONArray) bean.get("entity");
				addLinks(mBaseScroll, jsonArray);
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}

	private void callApi_getModuleInfo() {

		// Builds the same module path as callApi_getContact, here with String.format, and adds no
		// progress indicator.
		String url = "http://203.0.113.10" + String.format("/api/v1/module/%s", mModuleID);
		GPClient client = new GPClient(this);
		client.setUri(url);
		client.addParameter("_method", "GET");

		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean data) {
			}
		});

		client.addHandler(new GResultHandler(){
			@Override
			public GBean result(GBean data, Object attachment, int returnCode,
					String returnMessage, JSONObject responseData) {
				return null;
			}
		});

		GExecutor.getInstance().execute(client);
	}
}
