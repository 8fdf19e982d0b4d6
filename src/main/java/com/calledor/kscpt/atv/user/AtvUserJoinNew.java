/*
 * Runs the sign-up screen: it lays out the form, enables the finish button only while the e-mail
 * and password fields pass length checks, and shows the terms text with tappable service and
 * privacy links. Pressing finish posts a new user with the code from the launching intent. Each
 * later request is issued only from the previous one's success handler: registration, then login
 * with the same credentials, then loading the user's event list. The session, user data and
 * password go into SPUtil, the events go into the local database sorted by start time, and the
 * first event's id is set on MainApplication before the main module screen opens.
 */
package com.calledor.kscpt.atv.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.MainApplication;
import com.calledor.kscpt.atv.event.AtvEventMyEvent;
import com.calledor.kscpt.atv.module.AtvModuleMain;
import com.calledor.kscpt.atv.module.AtvModuleMainGrid;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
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

public class AtvUserJoinNew extends AtvBase {

	private EditText	mEdtEmail0 		= null;
	private EditText	mEdtEmail1 		= null;
	private ImageView	mImgEmail 		= null;
	private EditText 	mEdtPW0 			= null;
	private EditText 	mEdtPW1 			= null;
	private EditText	mEdtName 			= null;
	private EditText	mEdtLicense 		= null;
	private LinearLayout	mLlnotice			= null;
	private LinearLayout	llmain				= null;

	private Button 		mBtnFinish 		= null;
	private TextView	mTxtAgree 		= null;
	private TextView	mTxtNotice 		= null;
	
	/**
	 * Refilled each time the domain picker opens, so the index passed to the picker's close
	 * listener matches the array that was actually shown.
	 */
	private String[]	mItems 			= null;
	private String		mImgUrl 			= "";
	private String		mName 			= "";
	/**
	 * Both are read from the launching intent in getBundle; code goes out with the registration
	 * and login requests, and phone appears in the notice view and in the already-registered
	 * alert.
	 */
	String		code				= null;
	String phone = null;
	/**
	 * Picker index that, instead of copying an entry into the domain field, clears it for manual
	 * typing.
	 */
	private int itemNum = 12;
	private DBHelper mDbHelper 			= null;

	/**
	 * Holds whatever the static field of that screen refers to when this activity is constructed;
	 * addSortList closes it with superFinish once the events are loaded.
	 */
	private AtvUserJoinMedicon JoinMedicon = AtvUserJoinMedicon.userJoinMedicon;

	private AtvEnterCode EnterCode = AtvEnterCode.atvEnterCode;

	/**
	 * Created on first use and then shared by the delete in callApi_getMyEventList and the insert
	 * in addSortList.
	 */
	private DBHelper getDBHelper() {
		if (mDbHelper == null) {
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}

	@Override
	protected boolean getBundle() {
		// getStringExtra returns null when the extra is absent, so both fields can be null; the
		// method still returns true.
		code = getIntent().getStringExtra("code");
		phone = getIntent().getStringExtra("phone");
		return true;
	}
	@Override
	protected void setView() {
		setView( R.layout.atv_user_join_new);
	}

	@Override
	protected void findView() {
		// init and configureListener use these views without null checks, so this lookup has to
		// run before them.
		mEdtEmail0			= (EditText)	findViewById( R.id.edtEmail0);
		mEdtEmail1			= (EditText)	findViewById( R.id.edtEmail1);
		mImgEmail			= (ImageView)	findViewById( R.id.imgEmail);
		mEdtPW0				= (EditText)	findViewById( R.id.edtPW0);
		mEdtPW1				= (EditText)	findViewById( R.id.edtPW1);
		mBtnFinish 			= (Button)		findViewById( R.id.btnFinish);
		mTxtAgree			= (TextView) 	findViewById( R.id.txtAgree);
		mEdtName			= (EditText)	findViewById( R.id.edtName);
		mEdtLicense			= (EditText)	findViewById( R.id.edtLicense);
		mLlnotice			= (LinearLayout)findViewById( R.id.llnotice);
		mTxtNotice			= (TextView) 	findViewById( R.id.txtNotice);
		llmain			= (LinearLayout) 	findViewById( R.id.llmain);

	}

	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(this, R.string.join));
		mTxtNotice.setText(phone);
		// Same view as llmain; an alpha of 70 out of 255 leaves the background about 27% opaque.
		LinearLayout parent = (LinearLayout) findViewById(R.id.llmain);
		parent.getBackground().setAlpha(70);
		// Run once here so the button and the terms colour start in the right state before any
		// text watcher fires.
		checkInput();
		initAgree();
	}

	private void initNotice() {
		// If the intent had no phone extra, string concatenation prints "null" in this message.
		String msg = "이미 회원가입이 되어있습니다.\n자세한 내용은 " + phone + " 으로 문의해주세요.";

		Alert alert = new Alert();
		alert.showAlert(getContext(), "알림", msg, true, new String[]{getString(R.string.confirm)});
	}

	private void initAgree() {
		if(Constants.LANG_TYPE == 1) {
			SpannableStringBuilder sp = new SpannableStringBuilder(getString(R.string.alert_agree_complete));
			// The bold and clickable spans cover the same character ranges, 15–19 and 23–31, of
			// the Korean resource text, so editing that text means moving both pairs; flag 18 is
			// Spanned.SPAN_INCLUSIVE_INCLUSIVE.
			sp.setSpan(new StyleSpan(Typeface.BOLD), 15, 19, 18);
			sp.setSpan(new StyleSpan(Typeface.BOLD), 23, 31, 18);
			sp.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					String msg = getString(R.string.agree_service_file);

					Alert alert = new Alert();
					alert.showAlert(getContext(), getString(R.string.agree), msg, true, new String[]{getString(R.string.confirm)});
				}

			}, 15, 19, 18);
			sp.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					String msg = getString(R.string.agree_privacy_file);

					Alert alert = new Alert();
					alert.showAlert(getContext(), getString(R.string.agree_private), msg, true, new String[]{getString(R.string.confirm)});
				}

			}, 23, 31, 18);

			mTxtAgree.setText(sp);
			// Without a LinkMovementMethod the TextView does not pass taps to the ClickableSpans,
			// and the links would do nothing.
			mTxtAgree.setMovementMethod(new LinkMovementMethod());
		} else {
			SpannableStringBuilder sp2 = new SpannableStringBuilder(getString(R.string.alert_agree_complete_en));
			// The English resource uses its own offsets, 24–40 and 45–60, which also have to
			// follow any change to that string.
			sp2.setSpan(new StyleSpan(Typeface.BOLD), 24, 40, 18);
			sp2.setSpan(new StyleSpan(Typeface.BOLD), 45, 60, 18);
			sp2.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					String msg = getString(R.string.agree_service_file_en);

					Alert alert = new Alert();
					alert.showAlert(getContext(), getString(R.string.agree_en), msg, true, new String[]{getString(R.string.confirm_en)});
				}

			}, 24, 40, 18);
			sp2.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					String msg = getString(R.string.agree_privacy_file_en);

					Alert alert = new Alert();
					alert.showAlert(getContext(), getString(R.string.agree_private_en), msg, true, new String[]{getString(R.string.confirm_en)});
				}

			}, 45, 60, 18);

			mTxtAgree.setText(sp2);
			mTxtAgree.setMovementMethod(new LinkMovementMethod());
		}
	}

	private void checkInput() {
		// The address is built the same way as in callApi_insertUser: both parts trimmed and
		// joined with "@".
		String Id = mEdtEmail0.getText().toString().trim()
				+ "@" + mEdtEmail1.getText().toString().trim();
		int IDSize = Id.length();
		int nSize0 = mEdtPW0.getText().toString().length();
		int nSize1 = mEdtPW1.getText().toString().length();
		boolean isOk = true;

		// Only the local part is checked for emptiness; the domain is covered only through the
		// total length.
		isOk &= FormatUtil.isNullorEmpty(mEdtEmail0.getText().toString()) == false;
		isOk &= FormatUtil.isNullorEmpty(mEdtPW0.getText().toString()) == false;
		isOk &= FormatUtil.isNullorEmpty(mEdtPW1.getText().toString()) == false;
		// The "@" counts toward the length: "ab" + "@" + "cd.com" is 9 characters, inside the 7 to
		// 32 range, so the two parts together need 6 to 31 characters.
		isOk &= IDSize >= 7 && IDSize <= 32;
		isOk &= nSize0 >= 4;
		isOk &= nSize1 >= 4;
		// Name and license are not checked, so the button can be enabled while they are empty.
		mBtnFinish.setEnabled(isOk);
		
		if( isOk)
		{
			// The terms text turns dark blue when the form passes and grey when it does not,
			// matching the button state.
			mTxtAgree.setTextColor(Color.rgb(0, 58, 98));
			mTxtAgree.setLinkTextColor(Color.rgb(0, 58, 98));
		}
		else
		{
			mTxtAgree.setTextColor(Color.rgb(128, 128, 129));
			mTxtAgree.setLinkTextColor(Color.rgb(128, 128, 129));
		}
	}
	
	private boolean validateEmail( String email) 
	{
		// Only tests for null or empty text; the address format is not checked.
		if( FormatUtil.isNullorEmpty( email))
		{
			Alert wAlert = new Alert();
			wAlert.showAlert( getContext(), LangUtil.getStringFromRes( getContext(), R.string.input_email));
			return false;
		}
		return true;
	}
	
	private boolean validatePW0() 
	{
		if( mEdtPW0.getText().toString().length() < 4)
		{
			Alert wAlert = new Alert();
			wAlert.showAlert( getContext(), LangUtil.getStringFromRes( getContext(), R.string.pwCount));
			return false;
		}
		return true;
	}

	private boolean validatePW1() 
	{
		// Checks the length first and the match second, so a short confirmation gets the length
		// alert rather than the mismatch toast.
		if( mEdtPW1.getText().toString().length() < 4)
		{
			Alert wAlert = new Alert();
			wAlert.showAlert( getContext(), LangUtil.getStringFromRes( getContext(), R.string.pwCount));
			return false;
		}
		else if( !mEdtPW0.getText().toString().equals( mEdtPW1.getText().toString()))
		{
			Alert.toastShort( getContext(), LangUtil.getStringFromRes( getContext(), R.string.pw_wrong));
			
			// Clearing the fields fires their text watchers, which rerun checkInput and disable
			// the finish button until both are retyped.
			mEdtPW0.setText( "");
			mEdtPW1.setText( "");
			return false;
		}
		return true;
	}

	private void callApi_insertUser() {

		// Values are read when finish is pressed; the e-mail parts are trimmed but the password is
		// not, so spaces count as password characters.
		final String password = mEdtPW0.getText().toString();
		final String email = mEdtEmail0.getText().toString().trim() + "@" + mEdtEmail1.getText().toString().trim();
		final String name = mEdtName.getText().toString();
		final String license = mEdtLicense.getText().toString();

		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/user");
		// Every request in this class passes its HTTP verb as a _method parameter.
		client.addParameter("_method", "POST");
		client.addParameter("app_id", 2);
		client.addParameter("email", email);
		client.addParameter("password", password);
		client.addParameter("name", name);
		// The name and license are each sent in both the plain and _en fields, and the remaining
		// profile fields go out blank.
		client.addParameter("name_en", name);
		client.addParameter("country", "");
		client.addParameter("institution", license);
		client.addParameter("institution_en", license);
		client.addParameter("position", "");
		client.addParameter("position_en", "");
		client.addParameter("greeting", "");
		client.addParameter("greeting_en", "");
		client.addParameter("introduction", "");
		client.addParameter("introduction_en", "");
		client.addParameter("admin_level", "50");
		client.addParameter("code_number", code);
		client.addProgress();
		// A photo file is attached only when mImgUrl is non-empty.
		if (!FormatUtil.isNullorEmpty(mImgUrl)) {
			client.addParameter("photo_1", ImageUtil.toFile(mImgUrl));
		}

		client.setDecoder(new GJSONDecoder( 1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				// 401 and 409 both show the already-registered notice; 400 is only logged, 500
				// does nothing, and any other status shows a system toast.
				if(bean.getHttpStatus() == 401){
					initNotice();
				}else if(bean.getHttpStatus() == 400){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}else if(bean.getHttpStatus() == 409){
					LogUtil.d("면허번호 또는 이메일이 이미 해당 이벤트에 존재하는 경우 : 409");
					initNotice();
				}else if(bean.getHttpStatus() == 500){

				}else{
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}

			}
		});
		client.addHandler( new IHttpHandler()
		{
			@Override
			public GBean handle(GBean bean)
			{
				// The decoder built with 1 leaves a JSONObject under "entity"; if its id is not
				// above 0, nothing happens and the user stays on this screen.
				JSONObject userInfo = (JSONObject) bean.get("entity");

				int userNumber = JSONUtil.getInteger(userInfo, "id");

				if( userNumber > 0)
				{
					SPUtil.getInstance().setUserInfo( getContext(), userInfo);
					SPUtil.getInstance().setUserNumber( getContext(), userNumber);

					Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.join_ok));
					// Login reuses the exact email and password that were just registered.
					callApi_login(password, email);

				}
				
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute( client);
	}
	private void callApi_login(final String password,final String email) {
		// The stored cookie is removed first so the cookies returned by this login replace it
		// rather than mix with it.
		SPUtil.getInstance().removeCookie( getContext());
		GPClient client = new GPClient( this);
		client.setUri( "http://203.0.113.10/api/v1/auth/login");
		client.addParameter("_method", "POST");
		client.addParameter( "email", email);
		client.addParameter( "password", password);
		client.addParameter( "fb_id", "");
		// The stored FCM key and device type go with the login request.
		client.addParameter( "device_key", SPUtil.getInstance().getRegistPushFCMKey(getBaseContext()));//PUSH
		client.addParameter( "device_type", "1");//PUSH
		client.addParameter("app_id", 2);
		client.addParameter("code_number", code);

		client.setDecoder( new GJSONDecoder( 1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
				if(bean.getHttpStatus() == 401){

				}else if(bean.getHttpStatus() == 400){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}else if(bean.getHttpStatus() == 500){
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}

			}
		});
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object resultData, int code, String message, JSONObject resultJson) {
				JSONObject userInfo = (JSONObject)resultData;
				LogUtil.json(userInfo);
				// A null or empty result is ignored, leaving the activity open without storing
				// anything.
				if(userInfo != null && userInfo.length() > 0)	{
					final int userNumber = JSONUtil.getInteger( userInfo, "id");
					LogUtil.d("GResultHandler userNumber : "+userNumber);
					// The cookies taken from the response bean are saved through SPUtil, and the
					// password is saved with the rest of the login data.
					SPUtil.getInstance().setCookie(getContext(), (Cookie[]) bean.get("cookies"));
					SPUtil.getInstance().setIsLogin(getContext(), true);
					SPUtil.getInstance().setUserInfo( getContext(), userInfo);
					SPUtil.getInstance().setUserID( getContext(), email);
					SPUtil.getInstance().setUserFBID( getContext(), "");
					SPUtil.getInstance().setUserPW( getContext(), password);
					SPUtil.getInstance().setUserNumber(getContext(), userNumber);

					// The event fetch is started before finish is requested here; addSortList also
					// calls finish when it navigates.
					callApi_getMyEventList();
					finish();
				}
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute( client);
	}
	private void callApi_getMyEventList() {
		// The local my-event table is emptied before the request, so it stays empty if the request
		// fails.
		getDBHelper().deleteEventMy();

		GPClient client = new GPClient(this);
		client.setUri( "http://203.0.113.10/api/v1/event");
		client.addParameter( "_method", "GET");

		// Built with 2 instead of 1, so the handler below receives a JSONArray under "entity".
		client.setDecoder( new GJSONDecoder( 2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : "+bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
				if(bean.getHttpStatus() == 401){
					Log.i("마이이벤트 가져오기 실패", "401에러");
				}else if(bean.getHttpStatus() == 400){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}else if(bean.getHttpStatus() == 500){
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}else{
					Log.i("마이이벤트 가져오기 기타에러", "");
				}
			}
		});
		client.addHandler( new IHttpHandler()
		{
			@Override
			public GBean handle(GBean bean)
			{
				JSONArray jsonArray = (JSONArray) bean.get("entity");
				LogUtil.d("jsonArray : "+jsonArray.toString());
				addSortList(jsonArray);
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute( client);
	}
	private void addSortList(JSONArray jsonArray) {
		// Copies the objects into a list, sorts the list, rebuilds a JSONArray in that order,
		// stores it and uses its first element for navigation.
		JSONArray sortedJsonArray = new JSONArray();

		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				jsonValues.add(jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				// An element that is not an object is logged and left out of the sorted list.
				Log.e("Json exception", e.toString());
			}
		}
		// newest "begin_at" first
		Collections.sort(jsonValues, new Comparator<JSONObject>() {
			@Override
			public int compare(final JSONObject a, final JSONObject b) {
				// Plain string comparison, so the order is chronological only when every begin_at
				// has the same fixed-width format; a missing value becomes "" and ends up last.
				String indate_a = JSONUtil.getString((JSONObject)a, "begin_at", "");
				String indate_b = JSONUtil.getString((JSONObject)b, "begin_at", "");
				return indate_b.compareTo(indate_a);
			}
		});

		for (int i = 0; i < jsonArray.length(); i++) {
			sortedJsonArray.put(jsonValues.get(i));
		}

		getDBHelper().insertEventList_My(sortedJsonArray);
		Log.i("AtvIntro에서 이벤트정보 가져온다음 sortedJsonArray", sortedJsonArray.toString());

		// After the sort, the first element is the event with the latest begin_at, and its id
		// becomes the main event id.
		JSONObject json = JSONUtil.getJSONObject( sortedJsonArray, 0);
		int id = JSONUtil.getInteger( json, "id");


		MainApplication myApp = (MainApplication)getApplication();
		myApp.setMainEventId(id);

		try {
			// Any exception from closing the two earlier screens is ignored so navigation still
			// goes ahead.
			JoinMedicon.superFinish();
			EnterCode.superFinish();
		} catch(Exception e) {

		}

		// selects which main screen is opened next
		final int menu_type = 1;

		// This branch forwards an ACTION_NOTIFY action and its extras to the next screen.
		if (menu_type == 0) {
			try {
				Intent intent = new Intent( getApplicationContext(), AtvEventMyEvent.class);
				if( "ACTION_NOTIFY".equals( getIntent().getAction()))
				{
					intent.setAction( "ACTION_NOTIFY");
					intent.putExtras( getIntent().getExtras());
				}
				startActivity( intent);
				finish();
			} catch (Exception e) {
				finish();
			}
		} else if (menu_type == 1) {
			try {

				// The INIT_FIRST value in "spu.sys" starts at 0, so dialog is true only on the
				// first pass; it is written as 1 before the screen opens, and later passes send
				// false.
				if ( SPUtil.getInstance().readInt(this, "spu.sys", "INIT_FIRST", 0) < 1 )	{
					SPUtil.getInstance().writeInt(this, "spu.sys", "INIT_FIRST", 1);
					Intent intent = new Intent( this, AtvModuleMainNew.class);
					intent.putExtra("EXTRAS_JSON_STRING", sortedJsonArray.toString());
					intent.putExtra("EXTRAS_ID", id);
					intent.putExtra("dialog", true);
					startActivity( intent);
				} else {
					Intent intent = new Intent( this, AtvModuleMainNew.class);
					intent.putExtra("EXTRAS_JSON_STRING", sortedJsonArray.toString());
					intent.putExtra("EXTRAS_ID", id);
					intent.putExtra("dialog", false);
					startActivity( intent);
				}

				// finish runs after either intent starts; if anything throws, the activity still
				// finishes without opening the next screen.
				finish();

			} catch (Exception e) {
				finish();
			}

		} else if (menu_type ==2) {
			// Branches 2 and 3 pass only the first event's JSON, while branch 1 passes the whole
			// sorted array.
			Intent intent = new Intent( this, AtvModuleMain.class);
			intent.putExtra("EXTRAS_JSON_STRING", json.toString());
			intent.putExtra("EXTRAS_ID", id);
			startActivity( intent);
			finish();
		} else if (menu_type ==3) {
			Intent intent = new Intent( this, AtvModuleMainGrid.class);
			intent.putExtra("EXTRAS_JSON_STRING", json.toString());
			intent.putExtra("EXTRAS_ID", id);
			startActivity( intent);
			finish();
		} else {
			finish();
		}
	}
	private void callApi_loginTemp() {
		// Only forwards to registration; the login itself runs from the registration success
		// handler.
		callApi_insertUser();
	}
	@Override
	protected void configureListener() {

		mImgEmail.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(Constants.LANG_TYPE == 1) {
					mItems = getResources().getStringArray(R.array.email);
				} else {
					mItems = getResources().getStringArray(R.array.email_en);
				}
				Alert wAlert = new Alert();
				wAlert.setOnCloseListener( new Alert.OnCloseListener()
				{
					@Override
					public void onClose(DialogInterface dialog, int which)
					{
						// A negative which leaves the domain unchanged; any other index copies
						// that entry from mItems, except itemNum, which clears the field and moves
						// focus to it.
						if( which >= 0)
						{	// 확인
							if( which == itemNum)
							{
								mEdtEmail1.setText( "");
								mEdtEmail1.requestFocus();
								CommonUtil.hideKeyPad( mEdtEmail1, false);
							}
							else
								mEdtEmail1.setText( mItems[ which]);
						}
					}
				});
				wAlert.showSelet( v.getContext(), null, -1, mItems);
			}
		});
		
		mEdtEmail0.addTextChangedListener( new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
			public void afterTextChanged(Editable s)
			{
				// Every edit to the four watched fields reruns checkInput, so the button state
				// always follows the current text.
				checkInput();
			}
		});

		mEdtEmail1.addTextChangedListener( new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
			public void afterTextChanged(Editable s)
			{
				checkInput();
			}
		});

		mEdtPW0.addTextChangedListener( new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
			public void afterTextChanged(Editable s){ checkInput();}
		});

		mEdtPW1.addTextChangedListener( new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
			public void afterTextChanged(Editable s){ checkInput();}
		});


		mEdtEmail0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Runs when the field loses focus and alerts if it is empty.
					validateEmail(mEdtEmail0.getText().toString());
				}
			}
		});

		mEdtEmail1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateEmail(mEdtEmail1.getText().toString());
				}
			}
		});

		mEdtPW0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// The || stops early: if the local part is non-empty the domain is not
					// checked; if it is empty its alert shows and the domain is then checked, and
					// the password check runs only if one of them has text.
					if (validateEmail(mEdtEmail0.getText().toString().trim())
							|| validateEmail(mEdtEmail1.getText().toString().trim())) {
						validatePW0();
					}
				}
			}
		});

		mEdtPW1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (validateEmail(mEdtEmail0.getText().toString().trim())
							|| validateEmail(mEdtEmail1.getText().toString().trim())) {
						validatePW1();
					}
				}
			}
		});

		
		mBtnFinish.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v)
			{
				// validatePW1 only checks the confirmation's length and whether it matches; the
				// rest depends on checkInput having enabled the button.
				if( validatePW1())
					callApi_loginTemp();
			}
		});
	}
}
