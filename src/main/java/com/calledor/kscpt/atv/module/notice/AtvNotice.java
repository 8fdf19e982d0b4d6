/*
 * Lists one module's notices as a tree. It fetches every notice of the module in one call and
 * keeps the full array. It shows only the rows whose parent_notice equals the parent_notice_id
 * this screen was opened with, "0" meaning the top level. Tapping a row opens another AtvNotice
 * for that row's id when some notice names it as parent, or AtvNoticeDetail when none does.
 * Level-20 users get a write button to AtvNoticeWrite, and a RESULT_OK from either child screen
 * clears and reloads the list.
 */
package com.calledor.kscpt.atv.module.notice;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvNotice extends AtvBase {
	private int         mEventID    = 0;
	private int         mModuleID   = 0;
	private JSONObject  mJsonEvent  = null;
	private JSONObject  mJsonBoard  = null;
	/**
	 * Every notice of the module from the last response, unfiltered; row clicks scan it for
	 * children, and rows only exist after it has been filled.
	 */
	private JSONArray totalJsonArray = null;
	private GListView       mList        = null;
	private LinearLayout mBaseNodata = null;
	private TextView mTxtNoData   = null;

	/**
	 * Id of the notice whose children this screen lists; "0", the top level, is used when the
	 * extra is absent.
	 */
	private String parent_notice_id = "0";
	/**
	 * Read from the extra, but the top bar shows the board's "name" instead.
	 */
	String title = "";

	@Override
	protected void setView() {
		setView(R.layout.atv_list);
	}

	@Override
	protected boolean getBundle() {
		boolean ok = false;
		String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());

		// The screen is accepted only when the board JSON is non-empty and both ids are at least
		// 1; otherwise getBundle returns false.
		if (!FormatUtil.isNullorEmpty(jsonStr) && mEventID >= 1 && mModuleID >= 1) {
			parent_notice_id = getIntent().getStringExtra("parent_notice_id");
			if (parent_notice_id == null) {
				parent_notice_id = "0";
			}
			title = getIntent().getStringExtra("title");
			// A malformed board JSON is only logged; mJsonBoard then stays null and getBundle
			// still returns true.
			try {
				mJsonBoard = JSONUtil.createObject(jsonStr);
			} catch (Exception e) {
				Log.e("mJsonBoard createObject 에러", e.toString());
			}
			LogUtil.d("mEventID : " + mEventID);
			LogUtil.d("mModuleID : " + mModuleID);
			LogUtil.d("parent_notice_id : " + parent_notice_id);
			ok = true;
		}

		return ok;
	}

	@Override
	protected void findView() {
		mList = (GListView) findViewById(R.id.list);
		mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
		mTxtNoData = (TextView) findViewById(R.id.txtNoData);

	}

	@Override
	protected void init() {
		findViewById(R.id.baseList).setBackgroundColor(Color.WHITE);
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		int back_button_bg_yn = 1;
		if(back_button_bg_yn==0){
			mBtnTopLeftImg.setBackground(null); // 백그라운드 없애기
		}
		mTxtTopTitle.setText(JSONUtil.getString(mJsonBoard, "name"));
		// Organisers write new notices here (AtvNoticeWrite without a notice); the list reloads on RESULT_OK.
		mBtnTopRightTxt.setText(LangUtil.getStringFromRes(getContext(), R.string.booth_new_write));
		// Only user level 20 sees the write button; every other level gets it hidden with GONE.
		mBtnTopRightTxt.setVisibility(SPUtil.getInstance().getUserLevel(getContext()) == 20 ? View.VISIBLE : View.GONE);
		// The row view maker is installed before the first request, so rows added by the response
		// are built with it.
		setData();
		callApi_getNotice();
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
		mBtnTopRightTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), AtvNoticeWrite.class);
				intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
				// Request code 1004 is also used for the detail screen; onActivityResult ignores
				// the code and reloads on any RESULT_OK.
				startActivityForResult(intent, 1004);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// The list is cleared first because the response handler appends with addItems;
			// without this a reload would duplicate every row.
			mList.removeAll();
			callApi_getNotice();
		}
	}

	private void setData() {
		mList.setViewMaker(R.layout.row_module_notice, new GListView.IMakeView() {

			@Override
			public View makeView(GListView.GListAdapter adapter, final int position, View convertView, ViewGroup parent) {
				final JSONObject 	json 			= adapter.getItem(position);
				LogUtil.e("json " + json.toString());
				GImageView imgPhoto = (GImageView) convertView.findViewById(R.id.imgPhoto);
				TextView   txtTitle = (TextView) convertView.findViewById(R.id.txtTitle1);
				TextView   txtDate  = (TextView) convertView.findViewById(R.id.txtTitle2);
				LinearLayout baseTitle = (LinearLayout) convertView.findViewById(R.id.baseTitle);


				String title = JSONUtil.getString(json, "title");
				String subtitle = JSONUtil.getString(json, "summary");
				// LANG_TYPE 2 switches both lines to the English fields, so an empty summary_en
				// hides the second line even when summary has text.
				if (Constants.LANG_TYPE == 2) {
					title = JSONUtil.getString(json, "title_en");
					subtitle = JSONUtil.getString(json, "summary_en");
				}

				txtTitle.setTextSize(16);
				txtTitle.setText(title);
				txtTitle.setTextColor(Color.BLACK);

				txtDate.setTextSize(12);
				txtDate.setText(subtitle);

				if (subtitle.trim().length() == 0) {
					txtDate.setVisibility(View.GONE);
				} else {
					txtDate.setVisibility(View.VISIBLE);
				}

				String tilte = JSONUtil.getString(json, "title");
				imgPhoto.setVisibility(View.GONE);

				final String notice_id = JSONUtil.getString(json, "id");
				final String board_id = JSONUtil.getString(json, "module_id");

				final String parent_notice = JSONUtil.getString(json, "parent_notice");

				// The listener captures this row's json and ids, so it is set again on every bind
				// to match a reused convertView.
				baseTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String title = JSONUtil.getString(json, "title");
						Log.i("리스트 클릭 id", notice_id);
						Log.i("리스트 클릭 parent_notice", parent_notice);
						Log.i("리스트 클릭 intent로 받은 parent_notice_id", parent_notice_id);
						// Collect the children of the clicked notice
						JSONArray jsonArrayTempMove = new JSONArray();
						// Children are found by a linear scan of the whole module array: clicking
						// notice "12" collects every entry whose parent_notice is "12", wherever
						// it sits in the array.
						for (int i = 0; i < totalJsonArray.length(); i++) {
							try {
								JSONObject js = (JSONObject) totalJsonArray.get(i);
								final String small_parent_notice = JSONUtil.getString(js, "parent_notice");
								Log.i("리스트클릭for문안 small_parent_notice", small_parent_notice);
								if (notice_id.equals(small_parent_notice)) {
									jsonArrayTempMove.put(js);
								}
							}catch (JSONException e){
								Log.i("공지 넘어갈 array 데이터 에러", e.toString());
							}
						}
						// A row with any child acts as a folder. A new AtvNotice gets the same
						// event id, module id and board JSON with parent_notice_id set to this
						// row's id, so it re-fetches and filters one level down. A childless row
						// opens the detail screen with its own JSON.
						if(jsonArrayTempMove.length() >0){
							Log.i("리스트 클릭시 하위 목록이 있는 경우 row의 notice_id ", notice_id);

							Intent intent = new Intent(getApplicationContext(), AtvNotice.class);
							intent.putExtra("EXTRAS_EVENT_ID", mEventID);
							intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
							intent.putExtra("EXTRAS_JSON_STRING", mJsonBoard.toString());
							intent.putExtra("parent_notice_id",notice_id);
							intent.putExtra("title",title);
							startActivity(intent);
						}else{
							Intent intent = new Intent(v.getContext(), AtvNoticeDetail.class);
							intent.putExtra("EXTRAS_JSON_STRING", json.toString());
							startActivityForResult(intent, 1004);
						}
					}
				});

				return convertView;
			}
		});
	}

	private void callApi_getModuleInfo() {
		GPClient client = new GPClient(this);
		// The module id is formatted into the path; the result handler returns null without
		// reading the response.
		client.setUri("http://203.0.113.20" + String.format("/api/v1/module/%s", mModuleID));
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {

			}
		});

		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}

	private void callApi_getNotice() {
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.20/api/v1/notice");
		client.addParameter("_method", "GET");
		client.addParameter("module_id", mModuleID);
		client.addProgress();
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				// Only 401 and unlisted statuses show a toast; 400 and 500 are logged only.
				if (bean.getHttpStatus() == 401) {
					//Access Token 인증 실패
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
				} else if (bean.getHttpStatus() == 400) {
					//API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + bean.getHttpStatus());
				} else if (bean.getHttpStatus() == 500) {
					//API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + bean.getHttpStatus());
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				final JSONArray jsonArray = (JSONArray) bean.get("entity");
				// The unfiltered array is stored before filtering so that row clicks can look for
				// children that this level does not display.
				totalJsonArray = jsonArray;
				// Show only the notices under the current parent
				JSONArray jsonArrayTemp = new JSONArray();
				for (int i = 0; i < totalJsonArray.length(); i++) {
					try {
						JSONObject js = (JSONObject) totalJsonArray.get(i);
						final String row_parent_notice_id = JSONUtil.getString(js, "parent_notice");
						final String title = JSONUtil.getString(js, "title");
						// With parent_notice_id "0", a row whose parent_notice is "0" is shown,
						// while one with "12" is kept only in totalJsonArray for a child screen.
						// The strings must match exactly.
						if(parent_notice_id.equals(row_parent_notice_id)) {
							jsonArrayTemp.put(js);
							Log.i("공지 parent id"+row_parent_notice_id+ " 인 데이터", title);
						}
					}catch (JSONException e){
						Log.i("공지 array 데이터 에러", e.toString());
					}
				}
				mList.addItems(jsonArrayTemp);
				// The total count after appending decides whether the list or the empty-notice
				// panel is shown.
				setNodata(mList.getCountAll() == 0);
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Keeps exactly one of the list and the empty panel visible, setting the empty text each time
	 * the panel is shown.
	 */
	private void setNodata(boolean isNo) {
		if (isNo) {
			mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_notice));
			mList.setVisibility(View.GONE);
			mBaseNodata.setVisibility(View.VISIBLE);
		} else {
			mList.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);
		}
	}
}
