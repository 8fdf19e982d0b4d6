/*
 * Shows one level of a tree of attendance entries for a module and lets the user walk down it.
 * getBundle reads the board JSON, the event and module IDs, and the parent id whose children
 * should be listed. init then fetches every entry of the module in one request, keeps the whole
 * array in totalJsonArray, and lists only the entries whose parent_id matches. A row click
 * searches that stored array for the row's own children. If there are any, it opens another
 * instance of this screen one level deeper; otherwise it opens AtvAttendanceDetail for that row.
 */
package com.calledor.kscpt.atv.module.attendance;

import android.content.Intent;
import android.util.Log;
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

/**
 * Each instance shows one level; a deeper level is a new instance on the back stack, so going back
 * returns one level up.
 */
public class AtvAttendanceRowLevel extends AtvBase{
	
	private int mEventID = 0;
	private int mModuleID = 0;
	private JSONObject mJsonEvent = null;
	private JSONObject mJsonBoard = null;
	/**
	 * Holds every entry of the module from the last list response, at all levels. It is assigned
	 * before any row is added, so a row click never finds it unset.
	 */
	private JSONArray totalJsonArray = null;
	private GListView mList = null;
	private LinearLayout mBaseNodata = null;
	private TextView mTxtNoData = null;
	/**
	 * Id of the entry whose children this screen lists; "0" means the top level.
	 */
	private String parent_notice_id = "0";
	/**
	 * Not used on this screen, only forwarded to child screens and to the detail screen.
	 */
	String phone = null;
	String title = "";
	
	@Override
	protected boolean getBundle() {
		boolean ready = false;
		String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());
		// When the JSON is missing or empty, or either ID is below 1, this returns false before
		// parent_id, phone and title are read.
		if( FormatUtil.isNullorEmpty(jsonStr)==true || mEventID < 1 || mModuleID < 1 ) return ready;
		parent_notice_id = getIntent().getStringExtra("parent_id");
		phone= getIntent().getStringExtra("phone");
		// Only child screens send parent_id, so a top-level launch falls back to "0" and lists
		// root entries.
		if(parent_notice_id == null){
			parent_notice_id = "0";
		}
		title= getIntent().getStringExtra("title");
		try{
			mJsonBoard = JSONUtil.createObject(jsonStr);
		} catch(Exception e){
			Log.e("mJsonBoard createObject 에러", e.toString());
		}
		LogUtil.d("mEventID : " + mEventID);
		LogUtil.d("mModuleID : " + mModuleID);
		LogUtil.d("parent_notice_id : " + parent_notice_id);
		ready = true;
		
		return ready;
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
	}

	@Override
	protected void init() {
		findViewById(R.id.baseList);
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		// 뒤로 버튼
		int back_button_bg_yn = 1;
		if( back_button_bg_yn == 0 )
			mBtnTopLeftImg.setBackground(null);
		// The top title always comes from the board's "name", not from the "title" extra, so every
		// level shows the same heading.
		mTxtTopTitle.setText(JSONUtil.getString(mJsonBoard, "name"));
		// The row maker is registered before the request starts, so it is in place when the
		// response handler adds items.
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
	}
	
	private void setData(){
		mList.setViewMaker(R.layout.row_module_notice, new GListView.IMakeView() {
			@Override
			public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
				final JSONObject json = adapter.getItem(position);
				GImageView imgPhoto = (GImageView) convertView.findViewById(R.id.imgPhoto);
				TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle1);
				TextView txtDate = (TextView) convertView.findViewById(R.id.txtTitle2);
				LinearLayout baseTitle = (LinearLayout) convertView.findViewById(R.id.baseTitle);
				
				// These are captured as finals so the click listener below keeps the values of
				// this row even after the view is reused.
				final String notice_id = JSONUtil.getString(json, "id");
				final String module_id = JSONUtil.getString(json, "module_id");
				final String parent_notice = JSONUtil.getString(json, "parent_notice");
				
				txtTitle.setTextSize(16);
				txtTitle.setText(JSONUtil.getString(json, "title"));
				txtDate.setTextSize(12);
				txtDate.setText(JSONUtil.getString(json, "title_2"));
				String img_url = JSONUtil.getString(json, "title");
				imgPhoto.setVisibility(View.GONE);
				
				baseTitle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String title = JSONUtil.getString(json, "title");
						Log.i("리스트 클릭 id", notice_id);
						Log.i("리스트 클릭 parent_notice", parent_notice);
						Log.i("리스트 클릭 intent로 받은 parent_notice_id", parent_notice_id);
						JSONArray jsonArrayTempMove = new JSONArray();
						// The children are found again from the full array on every click, with no
						// new request: any entry whose parent_id equals this row's id counts.
						for(int i = 0; i < totalJsonArray.length(); i++){
							try{
								JSONObject js = (JSONObject) totalJsonArray.get(i);
								String small_parent_notice = JSONUtil.getString(js, "parent_id");
								Log.i("리스트클릭for문안 small_parent_notice", small_parent_notice);
								if(notice_id.equals(small_parent_notice)){
									jsonArrayTempMove.put(js);
								}
							}catch(JSONException e){
								Log.i("공지 넘어갈 array 데이터 에러", e.toString());
							}
						}
						// Example: if row id "12" has two entries with parent_id "12", a new
						// screen opens with parent_id "12" and lists just those two. If no entry
						// points to "12", the row is a leaf and its own JSON goes to the detail
						// screen.
						if(jsonArrayTempMove.length() > 0){
							Log.i("리스트 클릭시 하위 목록이 있는 경우 row의 notice_id ", notice_id);
							Intent intent = new Intent(getApplicationContext(), AtvAttendanceRowLevel.class);
							intent.putExtra("EXTRAS_EVENT_ID",  mEventID);
							intent.putExtra("EXTRAS_MODULE_ID",  mModuleID);
							// The same board JSON is passed on, so the child passes the getBundle
							// check and keeps the same title.
							intent.putExtra("EXTRAS_JSON_STRING", mJsonBoard.toString());
							intent.putExtra("parent_id", notice_id);
							intent.putExtra("title", title);
							intent.putExtra("phone", phone);
							startActivity(intent);
						}else{
							Intent intent = new Intent(v.getContext(), AtvAttendanceDetail.class);
							intent.putExtra("EXTRAS_JSON_STRING", json.toString());
							intent.putExtra("phone", phone);
							startActivity(intent);
						}
								
					}
				});
				
				return convertView;
			}
		});
	}
	
	// 모듈 정보 요청
	private void callApi_getModuleInfo() {
		GPClient client = new GPClient(AtvAttendanceRowLevel.this);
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
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}
	
	// 목록 가져오기
	private void callApi_getNotice() {
		GPClient client = new GPClient(AtvAttendanceRowLevel.this, 200);
		client.setUri("http://203.0.113.10/api/v1/attendance/" + mModuleID);
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				// 401 shows the no-data toast, 400 and 500 are only logged, and any other status
				// shows the generic system alert.
				if( bean.getHttpStatus() == 401 ){
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
				}else if( bean.getHttpStatus() == 400 ){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}else if( bean.getHttpStatus() == 500 ){
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}else{
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONArray jsonArray;
				jsonArray = (JSONArray) bean.get("entity");

				// jsonArray : 어떤 게시판의 모든 리스트
				// parent_notice_id : 위에서 가져온 notice_id
				totalJsonArray = jsonArray;
				LogUtil.i("totalJsonArray: " + totalJsonArray.toString());
				JSONArray jsonArrayTemp = new JSONArray();
				// 현재 parent_notice_id를 부모로 가진 항목만 목록에 표시
				for(int i = 0; i < totalJsonArray.length(); i++){
					try{
						JSONObject js = (JSONObject) totalJsonArray.get(i);
						String row_parent_notice_id = JSONUtil.getString(js, "parent_id");
						LogUtil.i("row_parent_notice_id: " + row_parent_notice_id);
						String title = JSONUtil.getString(js, "title");
						// The ids are compared as strings. On the top screen, parent_notice_id "0"
						// keeps only the entries whose parent_id is "0".
						if(parent_notice_id.equals(row_parent_notice_id)){
							jsonArrayTemp.put(js);
							LogUtil.i("공지 parent id: " + row_parent_notice_id + " 인 데이터 " + title);
						}
						
					}catch(JSONException e){
						Log.i("공지 array 데이터 에러", e.toString());
					}
				}
				mList.addItems(jsonArrayTemp);
				// When no entry matches this level, the list is hidden and the no-data message is
				// shown in its place.
				setNodata(mList.getCountAll()==0);
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Switches between the list and the no-data panel; exactly one of them is visible afterwards.
	 */
	private void setNodata(boolean isNo){
		if( isNo ){
			mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_notice));
			mList.setVisibility(View.GONE);
			mBaseNodata.setVisibility(View.VISIBLE);
		}else{
			mList.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);
		}
	}
	
}
