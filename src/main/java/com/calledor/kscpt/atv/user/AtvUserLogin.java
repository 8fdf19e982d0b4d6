/*
 * Logs a user in with an email, split into a local part and a domain, and a password, then stores
 * the session and profile locally. The text watchers call checkInput on every edit to gate the
 * submit button. The submit button calls callApi_login, which posts the credentials plus the push
 * device key. On a non-empty response entity it saves the cookies, the user fields and the
 * password through SPUtil, sets RESULT_OK and closes. callApi_getMyEventList and addSortList fetch
 * events, replace the local event table with them sorted newest first, record the first event's id
 * on the application, and open the main module screen.
 */
package com.calledor.kscpt.atv.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.MainApplication;
import com.calledor.kscpt.atv.event.AtvEventMyEvent;
import com.calledor.kscpt.atv.module.AtvModuleMain;
import com.calledor.kscpt.atv.module.AtvModuleMainGrid;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvUserLogin extends AtvBase {

	private EditText mEdtEmail0 = null;
	private EditText mEdtEmail1 = null;
	private ImageView mImgEmail = null;
	private EditText mEdtPW = null;
	private Button mBtnFinish = null;
	private TextView mTxtPWFind = null;
	
	/**
	 * mItems is loaded from the email string array each time the domain picker opens; itemNum is
	 * the picker index that clears the domain field instead of copying an entry.
	 */
	private String[] mItems = null;
	private int itemNum = 13;
	
	private DBHelper mDbHelper = null;
	
	/**
	 * Lazily creates a single DBHelper for this activity on first use, so the delete and insert in
	 * the event flow share one instance.
	 */
	private DBHelper getDBHelper(){
		if(mDbHelper == null){
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}
	
	@Override
	protected void setView() {
		setView(R.layout.atv_user_login);
	}

	@Override
	protected void findView() {
		mEdtEmail0 = (EditText) findViewById(R.id.edtEmail0);
		mEdtEmail1 = (EditText) findViewById(R.id.edtEmail1);
		mImgEmail = (ImageView) findViewById(R.id.imgEmail);
		mEdtPW = (EditText) findViewById(R.id.edtPW0);
		mBtnFinish    = (Button) findViewById(R.id.btnFinish);
		mTxtPWFind = (TextView) findViewById(R.id.txtPWFind); 
	}

	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(),R.string.login));
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		// 뒤로가기 버튼 배경 사용 여부   0: 사용안함 1: 사용함
		int back_button_bg_yn = 1;
		// back_button_bg_yn is fixed at 1, so the back button keeps its background and this branch
		// never runs.
		if (back_button_bg_yn == 0) {
			mBtnTopLeftImg.setBackground(null);

		}

		mEdtPW.setHint(LangUtil.getStringFromRes(this, R.string.hint_password));
		
		// Runs once at start so the submit button begins disabled until the password has at least
		// 4 characters.
		checkInput();
		
		// Underlines the whole of the existing find-password label text without changing its
		// wording.
		SpannableString content = new SpannableString(mTxtPWFind.getText().toString());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		mTxtPWFind.setText(content);
	}

	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mImgEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Reloaded on every tap so the onClose callback indexes the same array that was
				// shown.
				mItems = getResources().getStringArray(R.array.email);

				Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
						// A negative index leaves the domain untouched. Index itemNum empties the
						// field and focuses it for manual typing; any other index copies that
						// entry, e.g. which 0 writes mItems[0].
						if (which >= 0) {
							if (which == itemNum) {
								mEdtEmail1.setText("");
								mEdtEmail1.requestFocus();
								CommonUtil.hideKeyPad(mEdtEmail1, false);
							} else {
								mEdtEmail1.setText(mItems[which]);
							}
						}
					}
				});

				alert.showSelet(v.getContext(), null, -1, mItems);
			}
		});
		
		// All three watchers re-run checkInput after each change, so the button state tracks the
		// current password length.
		mEdtEmail0.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkInput();
			}
		});
		
		mEdtEmail1.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkInput();
			}
		});
		
		mEdtPW.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkInput();
			}
		});
		
		mBtnFinish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callApi_login();
			}
		});
		
		mTxtPWFind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getContext(), AtvUserPW2.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * The enabled state depends only on the password length. For example, "abc" disables the
	 * button and "abcd" enables it; the email text has no effect on the result.
	 */
	private void checkInput(){
		String strPW = mEdtPW.getText().toString();
		
		String strEmail = mEdtEmail0.getText().toString() + "@" + mEdtEmail1.getText().toString();
		
		boolean flag = true;
		
		flag &= strPW.length() >= 4;
		
		mBtnFinish.setEnabled(flag);
	}
	
	/**
	 * The email is built as local + "@" + domain. If either field is empty, the request still
	 * carries the "@", e.g. "user@".
	 */
	private void callApi_login(){
		
		// The saved cookie is cleared before the request. Only a successful handler stores new
		// cookies from the response, so a failed login leaves none saved.
		SPUtil.getInstance().removeCookie(getContext());
		
		final String email = mEdtEmail0.getText().toString() + "@" + mEdtEmail1.getText().toString();
		final String password = mEdtPW.getText().toString();
		
		GPClient client = new GPClient(this);
		
		client.setUri("http://203.0.113.10/api/v1/auth/login");
		client.addProgress();
		client.addParameter("_method", "POST");
		client.addParameter("email", email);
		client.addParameter("password", password);
		client.addParameter("fb_id", "");

		String devicekey = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
		// A null or empty FCM key is replaced with "no_device_key", so device_key is always sent
		// with a non-empty value.
		if ("".equals(devicekey) || devicekey == null) {
			devicekey = "no_device_key";
		}


		client.addParameter("device_key", devicekey);
		client.addParameter("device_type", "1");
		client.addParameter("app_id", 2);

		
		client.setDecoder(new GJSONDecoder(1));
		
		// A 401 shows a toast asking the user to check their ID and password. A 400 only logs, and
		// a 500 logs and prints the response entity. Any other status is ignored, and the screen
		// stays open in every failure case.
		client.addHandler(new GFailedHandler() {
			
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean.getHttpStatus() : "+ bean.getHttpStatus());
				if(bean.getHttpStatus()==401){
					/*
					 * 아이디, 패스워드가 일치하지 않음.
					 */
					Alert.toastLong(getContext(), "아이디, 패스워드를 확인해 주세요.");
				}else if(bean.getHttpStatus()==400){
					/*
					 * 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시
					 */
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
					
				}else if(bean.getHttpStatus()==500){
					/*
					 * 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시
					 */
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
					JSONObject userInfo = (JSONObject) bean.get("entity");
					LogUtil.json(userInfo);
				}
			}
		});
		
		client.addHandler(new IHttpHandler() {
			
			@Override
			public GBean handle(GBean bean) {
			
				JSONObject userInfo = (JSONObject) bean.get("entity");
				LogUtil.json(userInfo);
				
				// A null or empty entity falls through without saving anything or finishing, which
				// leaves the user on the form.
				if(userInfo != null && userInfo.length() > 0){
					// id, admin_level and category_id are read through JSONUtil.getInteger and
					// stored as the user number, level and category.
					int userNumber = JSONUtil.getInteger(userInfo, "id");
					int userLevel = JSONUtil.getInteger(userInfo, "admin_level");
					int userCategoryId = JSONUtil.getInteger(userInfo, "category_id");
					LogUtil.d("GResultHandler userNumber : "+ userNumber);
					LogUtil.d("GResultHandler userCategoryId : "+ userCategoryId);
					
					// The cookies from the response are saved first, followed by the login flag,
					// the full profile JSON and the credentials, before this screen closes.
					SPUtil.getInstance().setCookie(getContext(), (Cookie[]) bean.get("cookies"));
					
					SPUtil.getInstance().setIsLogin(getContext(), true);
                    SPUtil.getInstance().setUserInfo(getContext(), userInfo);
					SPUtil.getInstance().setUserID(getContext(), email);
					SPUtil.getInstance().setUserFBID(getContext(), "");
					SPUtil.getInstance().setUserPW(getContext(), password);
					SPUtil.getInstance().setUserNumber(getContext(), userNumber);
					SPUtil.getInstance().setUserLevel(getBaseContext(), userLevel);
					SPUtil.getInstance().setUserCategoryId(getBaseContext() , userCategoryId);
					
					// RESULT_OK lets the activity that started this screen with a result know that
					// the login succeeded.
					setResult(RESULT_OK);
					finish();
				}
				
				return null;
			}
		});
		
		GExecutor.getInstance().cancelAndExecute(client);
	}
	
	/**
	 * The local event table is cleared before the request is sent, so a failed request leaves it
	 * empty.
	 */
	private void callApi_getMyEventList() {
		getDBHelper().deleteEventMy();
		final GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/event");
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(2));

		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : "+ bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+ bean.getHttpStatus());
				if(bean.getHttpStatus()==401){
					Log.i("마이이벤트 가져오기 실패", "401에러");
				}else if(bean.getHttpStatus()==400){
					/*
					 * 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시
					 */
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");

				}else if(bean.getHttpStatus()==500){
					/*
					 * 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시
					 */
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Log.i("마이이벤트 가져오기 기타에러", "");
				}
			}
		});

		client.addHandler(new IHttpHandler() {

			@Override
			public GBean handle(GBean bean) {

				// The entity is cast to JSONArray, matching the GJSONDecoder(2) set on this
				// client; the login call uses GJSONDecoder(1) and casts to JSONObject.
				JSONArray jsonArray = (JSONArray) bean.get("entity");
				LogUtil.d("jsonArray : "+jsonArray.toString());


				addSortList(jsonArray);

				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Copies the JSONObjects into a list, sorts them, and writes the sorted array to the database.
	 * The first element's id becomes the application's main event id and is passed to the next
	 * screen.
	 */
	private void addSortList(JSONArray array) {
		JSONArray sortedJsonArray = new JSONArray();
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();

		// An element that is not a JSONObject is logged and skipped, so jsonValues can be shorter
		// than array.
		for (int i = 0; i < array.length(); i++) {

			try {
				jsonValues.add(array.getJSONObject(i));
			} catch (JSONException e) {
				Log.e("Json exception", e.toString());
			}
		}

		// sort by begin_at, newest first
		Collections.sort(jsonValues, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				// Arguments are swapped (rhs before lhs) to give descending string order. For
				// example, "B" sorts before "A". A missing begin_at becomes "", which sorts last.
				return JSONUtil.getString(rhs, "begin_at","").compareTo(JSONUtil.getString(lhs, "begin_at",""));
			}
		});

		for (int i = 0; i < array.length(); i++) {
			sortedJsonArray.put(jsonValues.get(i));
		}

		getDBHelper().insertEventList_My(sortedJsonArray);

		Log.i("AtvIntro에서 이벤트정보 가져온다음 sortedJsonArray", sortedJsonArray.toString());
		// This is the first element after sorting, so it is the event with the greatest begin_at
		// string.
		JSONObject json = JSONUtil.getJSONObject(sortedJsonArray, 0);
		int id = JSONUtil.getInteger(json, "id");
		MainApplication myApp = (MainApplication) getApplication();
		myApp.setMainEventId(id);

		// menu_type is fixed at 1, so only the AtvModuleMainNew branch runs; it receives the whole
		// sorted array and the first event's id.
		int menu_type = 1;
		if (menu_type == 0) {
			try {
				Intent i = new Intent(getApplicationContext(), AtvEventMyEvent.class);		
				// 알림에서 실행되었을 경우 데이터를 넘김

				if( "ACTION_NOTIFY".equals(getIntent().getAction())) {
					i.setAction("ACTION_NOTIFY");
					i.putExtras(getIntent().getExtras());
				}
				startActivity(i);	
				finish();
			} catch (Exception e2) {
				finish();
			}
		} else if (menu_type == 1) {//새 풀스크린 그리드 메뉴

			try {
				Intent i = new Intent(this, AtvModuleMainNew.class);
				i.putExtra("EXTRAS_JSON_STRING", sortedJsonArray.toString());
				i.putExtra("EXTRAS_ID", id);
				startActivity(i);
				finish();
			} catch (Exception e2) {
				finish();
			}
		} else if (menu_type == 2) {//하단 메뉴

			Intent i = new Intent(this, AtvModuleMain.class);
			// Branches 2 and 3 pass only the first event's JSON rather than the whole list.
			i.putExtra("EXTRAS_JSON_STRING", json.toString());
			i.putExtra("EXTRAS_ID", id);
			startActivity(i);
			finish();

		} else if (menu_type == 3) {//그리드 메뉴

			Intent i = new Intent(this, AtvModuleMainGrid.class);
			i.putExtra("EXTRAS_JSON_STRING", json.toString());
			i.putExtra("EXTRAS_ID", id);
			startActivity(i);
			finish();

		}else {
			finish();
		}

	}


}
