/*
 * Welcome screen shown after sign-in: it shows the stored user's name and photo, then lets the
 * user go to the profile screen or load their event list straight away. Both paths end in
 * callApi_getMyEventList, which clears the local "my events" table and requests the list from the
 * server. addSortList then sorts the result by begin_at (newest first) and stores it. It records
 * the first event's id on MainApplication, may post a message to that event's app_admin_id, and
 * opens the main module screen, finishing this activity.
 */
package com.calledor.kscpt.atv.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvUserWecome extends AtvBase {

	private GImageView mImgProfile = null ;
	private TextView mTxtName = null ;

	private Button mBtnProfile = null ;
	private Button mBtnService = null ;
	private Button mBtnNext = null ;

	/**
	 * Read once in init from SPUtil; callApi_sendMessage reads the user info again instead of
	 * using this field.
	 */
	private JSONObject mUserInfo = null ;
	private DBHelper mDbHelper = null;
	/**
	 * Created lazily on first use, so the delete and the later insert in one load share one
	 * DBHelper instance.
	 */
	private DBHelper getDBHelper() {
		if ( mDbHelper == null) {
			mDbHelper = new DBHelper( this);
		}
		return mDbHelper;
	}


	@Override
	protected void setView() { setView(R.layout.atv_user_welcome); }
	@Override
	protected void findView() {
		mImgProfile	 = ( GImageView) findViewById(R.id.imgProfile);
		mTxtName	 = ( TextView) findViewById(R.id.txtName);
		mBtnProfile  = ( Button) findViewById(R.id.btnProfile);
		mBtnService  = ( Button) findViewById(R.id.btnService);
		mBtnNext     = ( Button) findViewById(R.id.btnNext);
	}
	@Override
	protected void init() {
		mBtnTopLeftTxt.setVisibility( View.GONE);
		mBtnTopLeftTxt.setText(LangUtil.getStringFromRes( getContext(), R.string.cancel));
		mBtnTopRightTxt.setVisibility( View.GONE);
		mBtnTopRightTxt.setText(LangUtil.getStringFromRes( getContext(), R.string.complte));
		mTxtTopTitle.setVisibility( View.VISIBLE);
		// mLanguageType is inherited from AtvBase; 1 selects the plain string resources, any other
		// value the _en variants.
		if (mLanguageType == 1) {
			mTxtTopTitle.setText(getString( R.string.title_welcome));
			mBtnNext.setText( getString(R.string.next));
		} else {
			mTxtTopTitle.setText(getString( R.string.title_welcome_en));
			mBtnNext.setText( getString(R.string.next_en));
		}

        //유저의 이름과 사진을 가져오기 위함
        mUserInfo = SPUtil.getInstance().getUserInfo(getContext());
        // Missing keys fall back to "", so a user with no stored photo skips the image load below.
        String name = JSONUtil.getString(mUserInfo, "name", "");
        String imgUrl = JSONUtil.getString(mUserInfo, "photo_1", "");

        mTxtName.setText(name);
        if (!FormatUtil.isNullorEmpty(imgUrl)) {
            mImgProfile.setCallback(new GImageView.Callback() {

                @Override
                public void callback(int position, Object tag, Bitmap bitmap) {
                    if (bitmap != null) {
                        mImgProfile.setImageBitmap(bitmap);
                    }
                }

            });
            // photo_1 holds a path that is appended to a fixed host; the callback only replaces
            // the image when a bitmap actually arrives, so a failed download leaves the view
            // unchanged.
            mImgProfile.setImageURL("http://203.0.113.10" + imgUrl, "img");
        }

	}
	@Override
	protected void configureListener() {

		// Opens the profile screen with request code 101 and START set to Y; onActivityResult
		// treats the return from it as the signal to load events.
		mBtnProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent( AtvUserWecome.this.getContext(), AtvUserProfile.class);
				intent.putExtra( "EXTRAS_ID", SPUtil.getInstance().getUserNumber( AtvUserWecome.this.getContext()));
				intent.putExtra( "START", "Y");
				AtvUserWecome.this.startActivityForResult( intent, 101);
			}
		});
		mBtnService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callApi_getMyEventList();
			}
		});

		// Does exactly what btnProfile does, so both buttons lead to the profile screen and then,
		// on return, to the event load.
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent( AtvUserWecome.this.getContext(), AtvUserProfile.class);
				intent.putExtra( "EXTRAS_ID", SPUtil.getInstance().getUserNumber( AtvUserWecome.this.getContext()));
				intent.putExtra( "START", "Y");
				AtvUserWecome.this.startActivityForResult( intent, 101);
			}
		});

	}


//확인버튼 눌렀을때 취소버튼을 눌렀을때
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	        //프로필에서 받은 엑티비티 리절트
	        if ( requestCode == 101) {

	            // RESULT_OK and a cancelled profile screen are handled the same way: either way
	            // the event list is loaded and the app moves on.
	            if (resultCode == Activity.RESULT_OK) {

					callApi_getMyEventList();

                } else {

                    callApi_getMyEventList();
                }
	        }
			else if (resultCode == 101) {
				// Reached when a request other than 101 comes back with resultCode 101; that case
				// also triggers the event load.
				callApi_getMyEventList();
			}
	        else {
	            super.onActivityResult(requestCode, resultCode, data);
	        }

	}

	private void callApi_getMyEventList() {
		// The local table is emptied before the request is sent, so if the call fails it stays
		// empty until a later successful load.
		getDBHelper().deleteEventMy();
		//내가 속한 이벤트 리스트 불러옴
		GPClient client = new GPClient( this);
		client.setUri( "http://203.0.113.10/api/v1/event");
		client.addParameter("_method", "GET");
		client.setDecoder( new GJSONDecoder( 2));
		client.addHandler(new GFailedHandler(){
			@Override
			public void failedExecute( GBean bean) {
				LogUtil.d( "failedExecute bean : " + bean.toString());
				LogUtil.d( "failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if ( bean.getHttpStatus() == 401 ){
					Log.i("마이이벤트 가져오기 실패","401에러");
					//unauthorized 에러발생
				} else if ( bean.getHttpStatus() == 400 ){
					LogUtil.d( "API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if ( bean.getHttpStatus() == 500 ){
					LogUtil.d( "API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Log.i("마이이벤트 가져오기 기타에러","");
				}
			}
		});

		client.addHandler(new IHttpHandler(){
			@Override
			public GBean handle( GBean bean) {
				// The entity is cast to JSONArray, so a response decoded to any other type throws
				// ClassCastException here instead of reaching addSortList.
				JSONArray jsonArray = (JSONArray) bean.get("entity");
				LogUtil.d( "jsonArray : " + jsonArray.toString());
				addSortList(jsonArray);
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute( client);
	}

	private void addSortList(JSONArray jsonArray){
		//내가 속한 이벤트 리스트를 begin_at 내림차순으로 정렬

		JSONArray sortedJsonArray = new JSONArray();
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();

		// An element that is not a JSON object is logged and skipped, so jsonValues can hold fewer
		// items than jsonArray.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				jsonValues.add( jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				Log.e("Json exception", e.toString());
			}

		}

		// Plain string comparison with the arguments swapped gives descending order. For begin_at
		// values "9" and "20", "9" sorts first because '9' > '2', so the values must share a
		// fixed-width format to sort by time. A missing begin_at becomes "" and sorts last.
		Collections.sort( jsonValues, new Comparator<JSONObject>() {
			private static final String KEY_NAME = "begin_at";

			public int compare(JSONObject a, JSONObject b) {
				String valA = new String();
				String valB = new String();

				try {
					valA = JSONUtil.getString(a, KEY_NAME, "");
					valB = JSONUtil.getString(b, KEY_NAME, "");
				} catch (Exception e) {
				}
                return valB.compareTo(valA);
			}
		});

		// Copies the sorted objects into a fresh JSONArray, because only the JSONArray form is
		// passed on to DBHelper and to the next screen.
		for (int i = 0; i < jsonArray.length(); i++) {
			sortedJsonArray.put(jsonValues.get( i));
		}
		getDBHelper().insertEventList_My( sortedJsonArray);

		//begin_at이 가장 늦은 이벤트id를 담았다가 메인화면 요청시 사용
		Log.i("AtvIntro에서 이벤트정보 가져온다음 sortedJsonArray", sortedJsonArray.toString());
		// Index 0 after the descending sort is the event with the greatest begin_at. Its id
		// becomes the main event id that later screens and callApi_sendMessage rely on.
		JSONObject json =  JSONUtil.getJSONObject( sortedJsonArray, 0);
		int id  = JSONUtil.getInteger( json, "id");
		int app_admin_id  = JSONUtil.getInteger( json, "app_admin_id");

		MainApplication myApp = (MainApplication)getApplication();
		// Must happen before callApi_sendMessage, which reads getMainEventId for its event_id
		// parameter.
		myApp.setMainEventId( id);

		if (app_admin_id == 51 ){ // 컨트롤 타워한테 푸시메시지 보낸다.
			callApi_sendMessage(app_admin_id);

		}

		// menu_type is fixed to 1, so the branch that runs opens AtvModuleMainNew with the whole
		// sorted list; each branch that navigates calls finish() so this screen leaves the back
		// stack.
		int menu_type = 1;
		if ( menu_type == 0) {

			try {
				Intent intent = new Intent(getApplicationContext(), AtvEventMyEvent.class);
				//푸쉬메시지를 클릭하여 들어온경우 푸쉬 데이터를 AtvEventMyEvent에 함께 넘김
				if ("ACTION_NOTIFY".equals(getIntent().getAction())) {
					intent.setAction("ACTION_NOTIFY");
					intent.putExtras(getIntent().getExtras());
				}
				startActivity(intent);
				finish();
			} catch (Exception e) {
				finish();
			}

		} else if ( menu_type == 1) {

			try {
				Intent intent = new Intent(AtvUserWecome.this, AtvModuleMainNew.class);
				// The sorted list is passed as its JSON string together with the chosen event id.
				// The menu_type 2 and 3 branches pass only the single first event object instead.
				intent.putExtra("EXTRAS_JSON_STRING", sortedJsonArray.toString());
				intent.putExtra("EXTRAS_ID", id);
				startActivity(intent);
				finish();
			} catch (Exception e) {
				finish();
			}

		} else if ( menu_type == 2) {

			Intent intent = new Intent(AtvUserWecome.this, AtvModuleMain.class);
			intent.putExtra("EXTRAS_JSON_STRING", json.toString());
			intent.putExtra("EXTRAS_ID", id);
			startActivity(intent);
			finish();

		} else if ( menu_type == 3) {

			Intent intent = new Intent( AtvUserWecome.this, AtvModuleMainGrid.class);
			intent.putExtra("EXTRAS_JSON_STRING", json.toString());
			intent.putExtra("EXTRAS_ID", id);
			startActivity(intent);
			finish();

		} else {

			finish();
		}


	}

	//컨트롤타워에게 푸시메시지(메시지를 보낸다)
	private void callApi_sendMessage(int app_admin_id) {
		//닉네임 불러옴
		JSONObject jsonObject = SPUtil.getInstance().getUserInfo(this);
		String nickname = JSONUtil.getString(jsonObject, "name", "");
		Log.i("베이징모듈 수신자 닉네임 nickname",nickname);
		// The message text is built from the stored name; an empty name still produces a message,
		// only without the name in front.
		String message = nickname + "님이 가입신청 승인요청을 하였습니다.";

		MainApplication myApp = (MainApplication)getApplication();
		GPClient client = new GPClient( this);
		client.setUri( "http://203.0.113.10/api/v1/message");
		client.addProgress();
		client.addParameter("_method", "POST");

		// The message is tied to the event id stored by addSortList and sent to the admin id taken
		// from that same first event.
		client.addParameter("event_id", myApp.getMainEventId());
		client.addParameter("receiver_id", app_admin_id);
		client.addParameter("contents", message);
		client.setDecoder( new GJSONDecoder( 1));
		client.addHandler(new GFailedHandler(){
			@Override
			public void failedExecute( GBean bean) {
				LogUtil.d( "failedExecute bean : " + bean.toString());
				LogUtil.d( "failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if ( bean.getHttpStatus() == 401 ){
					//unauthorized 에러발생
				} else if ( bean.getHttpStatus() == 400 ){
					LogUtil.d( "API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if ( bean.getHttpStatus() == 500 ){
					LogUtil.d( "API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}
			}
		});



		client.addHandler(new IHttpHandler(){
			@Override
			public GBean handle( GBean bean) {

				// The entity is cast to JSONObject here, unlike the array expected by the
				// event-list call; the result is only logged and nothing else depends on it.
				JSONObject jsonObject = (JSONObject) bean.get("entity");
				Log.i("푸쉬결과",jsonObject.toString());

				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute( client);
	}



}
