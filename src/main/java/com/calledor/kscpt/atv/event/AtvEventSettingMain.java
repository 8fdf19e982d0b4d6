/*
 * Runs the settings screen of an event app: the language switch, the push toggle, account entries,
 * the app version, organizer contact details and a grid of notice modules. init reads stored
 * values through SPUtil, fills the labels, and starts two requests whose handlers later fill the
 * version and contact views and add module rows to mBaseModuleBody. A tap on a module cell goes
 * from bindingModule to goModule, which marks the module's "new" badge as seen and picks the
 * screen to open from the module's "type". Logout and withdraw success handlers clear the stored
 * credentials the same way, close the main module screens held in static fields, and open the
 * login gate.
 */
package com.calledor.kscpt.atv.event;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.module.AtvModuleEventInfo;
import com.calledor.kscpt.atv.module.AtvModuleMain;
import com.calledor.kscpt.atv.module.AtvModuleMainGrid;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.atv.module.AtvModuleOffice;
import com.calledor.kscpt.atv.module.AtvModuleSearchUser;
import com.calledor.kscpt.atv.module.AtvModuleSurvey;
import com.calledor.kscpt.atv.module.attendance.AtvAttendance;
import com.calledor.kscpt.atv.module.booth.AtvBooth;
import com.calledor.kscpt.atv.module.map.AtvSketchMap;
import com.calledor.kscpt.atv.module.media.AtvMediaMain;
import com.calledor.kscpt.atv.module.notice.AtvNotice;
import com.calledor.kscpt.atv.module.photo.AtvPhotoMain;
import com.calledor.kscpt.atv.module.schedule.AtvMySchedule;
import com.calledor.kscpt.atv.module.schedule.AtvSchedule;
import com.calledor.kscpt.atv.module.speaker.AtvSpeaker;
import com.calledor.kscpt.atv.module.sponsor.AtvModuleSponsor;
import com.calledor.kscpt.atv.module.talk.AtvTalkList;
import com.calledor.kscpt.atv.user.AtvUserLoginGate;
import com.calledor.kscpt.atv.user.AtvUserPWEdit;
import com.calledor.kscpt.atv.user.AtvUserProfile;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Overrides the hooks that AtvBase declares; every view field below is assigned in findView, so
 * code that runs before findView must not touch them.
 */
public class AtvEventSettingMain extends AtvBase{
	private TextView mTxtTitle0_0 = null;
	private TextView mTxtTitle1_0 = null;
	private TextView mTxtTitle1_1 = null;
	private TextView mTxtTitle1_2 = null;
	private TextView mTxtTitle1_3 = null;
	private 		  TextView mTxtTitle2 = null;
	private 		  TextView mTxtTitle2_0 = null;
	private          TextView mTxtTitle2_1 = null;
	private          TextView mTxtVersion = null;
	private TextView mTxtKorean 	= null;
	private TextView mTxtEnglish 	= null;
	private TextView mTxtTitle0_1 = null;
	//문의메일을 위한 이벤트주최사 정보
	private TextView mTxtInfo1 = null;
	private TextView mTxtInfo2 = null;
	private TextView mTxtInfo3 = null;
	private ImageView mImgONOFF 	= null;
	private LinearLayout mBaseProfileEdit = null;
	private LinearLayout mBasePWEdit = null;
	private Button mBtnUpdate = null;
	private View view = null;
	private View view2 = null;
	private LinearLayout llmain = null;

	private LinearLayout llSettingInfo = null;

	private JSONArray mModuleArray = null;
	/**
	 * Holds the module list response, then is replaced by the notice-only array that the row loop
	 * walks.
	 */
	private JSONArray mMainModuleArray = null;
	/**
	 * These four are read once, when this activity object is built, from static fields of the
	 * other screens. The logout and withdraw handlers call superFinish on them, each inside its
	 * own try block, so a null or failing one does not stop the others.
	 */
	AtvEventMyEvent myeventActivity = AtvEventMyEvent.myeventActivity;
	AtvModuleMain moduleMainActivity = AtvModuleMain.moduleMainActivity;
	AtvModuleMainNew moduleMainNewActivity = AtvModuleMainNew.moduleMainNewActivity;
	AtvModuleMainGrid moduleMainGridActivity = AtvModuleMainGrid.moduleMainGridActivity;
	private int mEventID = 0;
	private JSONObject mUserInfo = null;
	ImageView ivNew = null;

	private DBHelper mDbHelper = null;
	private LinearLayout mBaseModuleBody = null;
	/**
	 * Creates the helper on the first call and returns that same instance afterwards. There is no
	 * locking, so the check and the assignment are not atomic.
	 */
	private DBHelper getDBHelper() { // DB 헬퍼 한개로 돌려 쓰기
		if(mDbHelper == null) {
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}
	@Override
	protected void setView() {
		setView(R.layout.atv_event_setting_main);
	}

	@Override
	protected void findView() {
		// A view id missing from atv_event_setting_main leaves its field null, and the later
		// setText or setOnClickListener call on it throws.
		mTxtTitle0_0 = (TextView) findViewById(R.id.txtTitle0_0);
		mTxtTitle1_0 = (TextView) findViewById(R.id.txtTitle1_0);
		mTxtTitle1_1 = (TextView) findViewById(R.id.txtTitle1_1);
		mTxtTitle1_2 = (TextView) findViewById(R.id.txtTitle1_2);
		mTxtTitle1_3 = (TextView) findViewById(R.id.txtTitle1_3);
		mTxtTitle2= (TextView) findViewById(R.id.txtTitle2);
		mTxtTitle2_0= (TextView) findViewById(R.id.txtTitle2_0);
		mTxtTitle2_1= (TextView) findViewById(R.id.txtTitle2_1);
		mTxtKorean 	= (TextView) findViewById(R.id.txtKorean);
		mTxtEnglish	= (TextView) findViewById(R.id.txtEnglish);
		mImgONOFF 	= (ImageView) findViewById(R.id.imgONOFF);
		mTxtTitle0_1 = (TextView) findViewById(R.id.txtTitle0_1);
		mTxtInfo1  = (TextView) findViewById(R.id.txtInfo1);
		mTxtInfo2  = (TextView) findViewById(R.id.txtInfo2);
		mTxtInfo3  = (TextView) findViewById(R.id.txtInfo3);

		mBaseProfileEdit = (LinearLayout) findViewById(R.id.baseProfileEdit);
		mBasePWEdit = (LinearLayout) findViewById(R.id.basePWEdit);
		mBtnUpdate = (Button) findViewById(R.id.btnUpdate);
		mTxtVersion = (TextView)findViewById(R.id.txtVersion);
		llSettingInfo = (LinearLayout)findViewById(R.id.llSettingInfo);
		mBaseModuleBody = (LinearLayout) findViewById(R.id.baseModuleBodySetting);
		// This ivNew is the screen-level view. bindingModule looks up a separate ivNew inside each
		// module cell.
		ivNew = (ImageView) findViewById(R.id.ivNew);
		view = (View)findViewById(R.id.view);
		view2 = (View)findViewById(R.id.view2);
		llmain = (LinearLayout)findViewById(R.id.llmain);

	}

	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);

		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		// The flag is fixed at true, so the branch below never runs and the back button keeps its
		// background.
		boolean back_button_bg_yn = true;
		if(!back_button_bg_yn){
			mBtnTopLeftImg.setBackground(null);
		}

		// Defaults to 0 when the caller passed no EXTRAS_ID.
		mEventID	 = getIntent().getIntExtra("EXTRAS_ID", 0);
		SPUtil.getInstance().getIsAutoLogin(getContext() );
		// The stored push preference sets the toggle's starting state. The toggle's click handler
		// keeps this preference and the view in step.
		boolean isPush 		= SPUtil.getInstance().getIsOnPush(getContext() );

		// Stays hidden unless callApi_getAppInfo finds a newer server version.
		mBtnUpdate.setVisibility(View.GONE);
		mImgONOFF.setSelected(isPush);
		// Labels are set before the requests start, so the screen shows text even if both calls
		// fail.
		setText();

		//API
		//환경설정 정보를 얻기 위한 호출
		callApi_getAppInfo();
		// Both requests are asynchronous and can finish in either order. They write to different
		// views (version and contact versus mBaseModuleBody), so the order does not matter.
		callApi_getMainEventModules();

		mUserInfo = SPUtil.getInstance().getUserInfo(getContext());
			String id = SPUtil.getInstance().getUserID(getApplicationContext());
		// For the one account ID compared here, the profile and password entries and their two
		// divider views are hidden.
		if(id.equals("admin-user@mail.example")){
			mBaseProfileEdit.setVisibility(View.GONE);
			mBasePWEdit.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
			view2.setVisibility(View.GONE);
		}
		try {
			JSONUtil.getString(mUserInfo, "email", "");
			JSONUtil.getString(mUserInfo, "name", "");
			JSONUtil.getString(mUserInfo, "name", "");

			// A level of 51 or higher hides llSettingInfo and 50 or lower shows it. For example,
			// 51 hides it and 50 shows it.
			int user_level = SPUtil.getInstance().getUserLevel(getContext());
			mBaseModuleBody.setVisibility(View.VISIBLE);

				if (user_level >= 51) {
					llSettingInfo.setVisibility(View.GONE);
				} else {
					llSettingInfo.setVisibility(View.VISIBLE);
				}

		}catch (Exception e){
			// Any exception thrown in the block above lands here and hides the panel, so a failed
			// read never leaves it half set.
			llSettingInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * Every label goes through LangUtil with the current language. The language click handlers
	 * call this again, so this screen relabels itself at once.
	 */
	private void setText(){
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_config));
		mTxtTitle0_0.setText(LangUtil.getStringFromRes(getContext(), R.string.languege));
		mTxtTitle0_1.setText(LangUtil.getStringFromRes(getContext(), R.string.message_arlam));
		mTxtTitle1_0.setText(LangUtil.getStringFromRes(getContext(), R.string.user_edit));
		mTxtTitle1_1.setText(LangUtil.getStringFromRes(getContext(), R.string.password_edit));
		mTxtTitle1_2.setText(LangUtil.getStringFromRes(getContext(), R.string.auto_login));
    	mTxtTitle1_3.setText(LangUtil.getStringFromRes(getContext(), R.string.logout));
    	mTxtTitle2.setText(LangUtil.getStringFromRes(getContext(), R.string.support));
    	mTxtTitle2_0.setText(LangUtil.getStringFromRes(getContext(), R.string.version));
    	mTxtTitle2_1.setText(LangUtil.getStringFromRes(getContext(), R.string.etc));
		mTxtKorean.setText(LangUtil.getStringFromRes(this, R.string.korean));
		mTxtEnglish.setText(LangUtil.getStringFromRes(this, R.string.english_en));

		// A LANG_TYPE of 1 highlights Korean in white and dims English. Any other value highlights
		// English instead.
		if(Constants.LANG_TYPE == 1){
			mTxtKorean.setTextColor(Color.WHITE);
			mTxtEnglish.setTextColor(Color.parseColor("#6B8DA1"));
		}else{
			mTxtKorean.setTextColor(Color.parseColor("#6B8DA1"));
			mTxtEnglish.setTextColor(Color.WHITE);
		}
	}

	@Override
	protected void configureListener() {
		mImgONOFF.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view and the stored preference change before the server answers. The
				// request's failure handler is empty, so a failed call leaves the local state
				// flipped.
				boolean select = mImgONOFF.isSelected();
				mImgONOFF.setSelected(!select);
				SPUtil.getInstance().setIsOnPush(v.getContext(), !select);

				//푸시설정 API 호출
				callApi_setOnOff(!select);
			}
		});
		mTxtKorean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the global LANG_TYPE and saves it, so screens built after this use Korean.
				// setResult lets the calling screen see that the language changed.
				Constants.LANG_TYPE = 1;
				SPUtil.getInstance().setLanguageType(getContext(), Constants.LANG_TYPE);

				Toast.makeText(getApplicationContext(), "언어변경이 안될 경우, 앱을 다시 실행해주세요.", Toast.LENGTH_LONG).show();
				setResult(99999);
				setText();
			}
		});

		mTxtEnglish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as the Korean handler, with LANG_TYPE 2.
				Constants.LANG_TYPE = 2;
				SPUtil.getInstance().setLanguageType(getContext(), Constants.LANG_TYPE);
				Toast.makeText(getApplicationContext(), "If language doesn't change, please start the app again.", Toast.LENGTH_LONG).show();
				setResult(99999);
				setText();
			}
		});

		// TOP
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//사용자 프로필 수정 시작
		mBaseProfileEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getContext(), AtvUserProfile.class);

				// Passes the stored user number as EXTRAS_ID for the profile screen.
				intent.putExtra("EXTRAS_ID", SPUtil.getInstance().getUserNumber(AtvEventSettingMain.this.getContext()));
				startActivity(intent);
			}
		});
		//사용자 프로필 수정 끝
		//사용자 PW 수정 시작
		mBasePWEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getContext(), AtvUserPWEdit.class);
				startActivity(intent);
			}
		});
		//사용자 PW 수정 끝

		// 업데이트
		mBtnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Uses the store URL that callApi_getAppInfo saved when the server sent a
				// non-empty href_android.
				String url = SPUtil.getInstance().getMarketUrl(AtvEventSettingMain.this.getContext());
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});

		mTxtInfo1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The website text is parsed as a URI as it is, so it opens only if the server
				// sent it with a scheme.
				String url = mTxtInfo1.getText().toString();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});

		mTxtInfo2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// EXTRA_EMAIL takes an array of addresses. The rfc822 type limits the chooser to
				// mail apps.
				String[] mailto = { mTxtInfo2.getText().toString() };
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, mailto);

				startActivity(Intent.createChooser(intent, "Send Email"));
			}
		});

		mTxtInfo3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String phone = mTxtInfo3.getText().toString();
				// Prefixing "tel:" makes ACTION_VIEW open the dialer with the number filled in,
				// without placing a call.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone)));
			}
		});


	}


	/**
	 * Sends the logout request with a progress indicator. The failure handler only logs, so on any
	 * failure, 401 included, the local login data stays as it was.
	 */
	private void callApi_logout(){

		GPClient client = new GPClient(this); // GPClient를 만든다
		client.setUri("http://203.0.113.10/api/v1/auth/logout"); // URI 지정
		client.addParameter("_method", "GET"); // GET 방식으로 지정

		client.addProgress();  // 프로그레스 설정

		// Decoder 지정(Decoder 를 지정해주지 않으면 Handler에서 수신한 정보를 문자열로 받게된다.)
		// GJSONDecoder는 문자열을 JSON으로 변환하여 Handler에 GBean 형태로 넘겨준다.
		client.setDecoder(new GJSONDecoder(3));

		// 중간에 실패(서버 오류, 네트웍 단절, 네트웍 접속 실패 등)했을 경우에 호출된다.
		client.addHandler(new GFailedHandler(){
			@Override public void failedExecute(GBean bean) {

				LogUtil.d("failedExecute bean : "+ bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+ bean.getHttpStatus());

				if(bean.getHttpStatus() == 401){//이미 로그아웃처리
					Log.i("이미 로그아웃처리","");

				}else if(bean.getHttpStatus() == 400){ //getHttpStatus: 400 API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시,
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");

				}else if(bean.getHttpStatus() == 500){ //getHttpStatus: 500 API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시,
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}

			}
		});
		// 정상적으로 수신되었을 때 호출된다.
		client.addHandler(new IHttpHandler() {
			@Override public GBean handle(GBean bean) {

				// Order on success: clear the session in SPUtil, blank the stored ID and password,
				// set the user number to -1, zero INIT_ACCESS_CODE, close the main screens, then
				// start the login gate before finishing this screen.
				SPUtil.getInstance().logOut(AtvEventSettingMain.this.getContext());

				//value Reset
				SPUtil.getInstance().setUserID(AtvEventSettingMain.this.getContext(), "");
				SPUtil.getInstance().setUserPW(AtvEventSettingMain.this.getContext(), "");
				SPUtil.getInstance().setUserNumber(AtvEventSettingMain.this.getContext(), -1);

				//로그인 상태 초기화
				String spFile 		= "spu.sys";
				String spFileKey 	= "INIT_ACCESS_CODE";
				// Writes 0 under INIT_ACCESS_CODE in the spu.sys preference file, the login-state
				// key that the withdraw handler clears the same way.
				SPUtil.getInstance().writeInt(AtvEventSettingMain.this.getContext(), spFile, spFileKey, 0);

				try{
					moduleMainActivity.superFinish();
				}
				catch (Exception e){
					Log.e("moduleMainActivity finish 에러", "" + e.toString() );
				}

				try{
					moduleMainNewActivity.superFinish();
				}
				catch (Exception e){
					Log.e("moduleMainNewActivity finish 에러", "" + e.toString() );
				}

				try{
					moduleMainGridActivity.superFinish();
				}
				catch (Exception e){
					Log.e("moduleMainGridActivity finish 에러", "" + e.toString() );
				}

				////로그아웃, 자동로그인 해제 시작
				Intent intent = new Intent(AtvEventSettingMain.this, AtvUserLoginGate.class);
				startActivity(intent);
				AtvEventSettingMain.this.finish();
				////로그아웃, 자동로그인 해제 끝

				LogUtil.d("IHttpHandler bean : "+ bean.toString());
				return null;
			}
		});
		// Logout, withdraw, app info and push use cancelAndExecute. The module list below uses
		// plain execute.
		GExecutor.getInstance().cancelAndExecute(client);
	}

	//모듈목록 API 사용 시작
	private void callApi_getMainEventModules() {
		GPClient client = new GPClient(this); // GPClient를 만든다
		// String.format with no arguments returns the path unchanged, so this is a plain
		// concatenation.
		client.setUri("http://203.0.113.10" +  String.format("/api/v1/event/get_main_modules")); // URI 지정
		client.addParameter("_method", "GET"); // GET 방식으로 지정

		// Decoder 지정(Decoder 를 지정해주지 않으면 Handler에서 수신한 정보를 문자열로 받게된다.)
		// GJSONDecoder는 문자열을 JSON으로 변환하여 Handler에 GBean 형태로 넘겨준다.
		client.setDecoder(new GJSONDecoder(2));

		// 중간에 실패(서버 오류, 네트웍 단절, 네트웍 접속 실패 등)했을 경우에 호출된다.
		client.addHandler(new GFailedHandler(){
			@Override public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean.getHttpStatus() : "+ bean.getHttpStatus());

				// A 401 shows a "no registered events" toast, 407 and 500 are only logged, and any
				// other status shows the generic system alert.
				if(bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 이벤트가  없습니다.");
				} else if (bean.getHttpStatus() == 407) {
					LogUtil.d("Modules not found : 407");
				}  else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		// 정상적으로 수신되었을 때 호출된다.
		client.addHandler(new GResultHandler() {
			@Override public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
				mMainModuleArray = ((JSONArray) result);
				LogUtil.i("모듈 리스트_setting_main: " + mMainModuleArray.toString());


				// With at least one module, keeps only entries whose type is "notice", in their
				// original order. For example, [notice, map, notice] becomes two notices, and the
				// other types are only logged.
				if(mMainModuleArray != null && mMainModuleArray.length() >= 1){
					SPUtil.getInstance().getUserLevel(getBaseContext());

					JSONArray temp_array = new JSONArray();

					ArrayList<JSONObject> originList = new ArrayList<JSONObject>();
					for(int i=0; i<mMainModuleArray.length(); i++){
						JSONObject json_temp_in_module = JSONUtil.getJSONObject(mMainModuleArray, i);
						String type = JSONUtil.getString(json_temp_in_module, "type");

						if("notice".equals(type)){//공지사항만 전시
							JSONObject json_temp = JSONUtil.getJSONObject(mMainModuleArray, i);
							originList.add(json_temp);
						}else{
							Log.i("나머지 모듈", type);
						}
					}

					for(int i=0; i<originList.size(); i++){
						JSONObject module_item = originList.get(i);
						temp_array.put(module_item);
					}

					// The filtered array replaces the response, so the row loop below only ever
					// sees notice modules.
					mMainModuleArray = null;
					mMainModuleArray = temp_array;
				}



				// 한 행에 모듈 두 개씩
				for(int i=0; i< mMainModuleArray.length(); i+=2){
					View v = InflateUtil.inflate(getContext(), R.layout.row_module_setting_notice, null);

					LinearLayout baseModule1 = (LinearLayout) v.findViewById(R.id.baseModule1);
					LinearLayout baseModule2 = (LinearLayout) v.findViewById(R.id.baseModule2);

					bindingModule(JSONUtil.getJSONObject(mMainModuleArray, i), baseModule1);
					bindingModule(JSONUtil.getJSONObject(mMainModuleArray, i + 1), baseModule2);
					// Rows are added after whatever mBaseModuleBody already holds. init is the
					// only caller of this request, so they are added once per screen.
					mBaseModuleBody.addView(v);
				}

				LogUtil.e("jsonArray_setting : " + mMainModuleArray.length());
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}
	//모듈목록 API 사용 끝



	private void bindingModule(final JSONObject json, LinearLayout baseModule) {
		// INVISIBLE rather than GONE keeps the empty cell's slot in the row.
		if(json == null) {
			//빈공간으로 보이지 않도록
			baseModule.setVisibility(View.INVISIBLE);

		} else {
			String icon = JSONUtil.getString(json, "icon");
			String name = JSONUtil.getString(json, "name");
			final int id = JSONUtil.getInteger(json, "id");
			final int event_id = JSONUtil.getInteger(json, "event_id");
			final String type = JSONUtil.getString(json, "type");
			final String name_en = JSONUtil.getString(json, "name_en");
			final ImageView ivNew = (ImageView) baseModule.findViewById(R.id.ivNew);

			TextView txtModule = (TextView) baseModule.findViewById(R.id.txtModule);
			String color = "#ffffffff";
			// mLanguageType comes from AtvBase. A value of 1 shows the Korean name in white; any
			// other value shows name_en in the layout's own color.
			if(mLanguageType == 1) {
				txtModule.setText(name);
				txtModule.setTextColor(Color.parseColor(color));
			}else{
				txtModule.setText(name_en);
			}

			// A non-empty icon without the server host gets the host prefix unless it already
			// starts with a full URL. The result is only written to the log here.
			if(!FormatUtil.isNullorEmpty(icon) && !icon.contains("http://203.0.113.10")){
				if(!icon.contains("http://")){
					icon = "http://203.0.113.10" + icon;
				}
				Log.i("icon url", icon);
			}else{
				Log.i("icon url", "icon url 없음");
			}

			baseModule.setVisibility(View.VISIBLE);

			final String mModuleName = name;
			// The click handler is set only on non-null modules, so goModule always gets a
			// non-null json from this path.
			baseModule.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View v) {
					goModule(event_id, id, type, mModuleName, json);
				}
			});


			// Both values are strings in spu.sys, keyed by the module id, and default to "0" when
			// absent. Integer.parseInt throws if a stored value is not numeric.
			String last_id = SPUtil.getInstance().readString(getContext(), "spu.sys", "module_id:"+ id +"-last_id", "0"); 		//진짜 ID
			String prev_last_id = SPUtil.getInstance().readString(getContext(), "spu.sys", "module_id:"+ id +"-prev_last_id", "0"); //저장되어 있던 ID

			int i_last_id = Integer.parseInt(last_id);
			int i_prev_last_id = Integer.parseInt(prev_last_id);

			// The badge shows when the latest id is above the last one seen. For example, last 12
			// and prev 10 show it. goModule then copies 12 into prev, so the next bind hides it.
			if(i_last_id > i_prev_last_id){

				ivNew.setVisibility(View.VISIBLE);
			}else{
				ivNew.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Marks the module as seen, then builds an intent from type. The early branches compare with
	 * equalsIgnoreCase and the later ones with equals, so "Notice" matches none of them. An
	 * unmatched type leaves intent null and opens nothing.
	 */
	private void goModule(int eventID, int moduleID, String type, String name_en, JSONObject json){

		String last_id = SPUtil.getInstance().readString(getContext(), "spu.sys", "module_id:"+ moduleID +"-last_id", "0"); 		//진짜 ID
		String prev_last_id = SPUtil.getInstance().readString(getContext(), "spu.sys", "module_id:"+ moduleID +"-prev_last_id", "0"); //저장되어 있던 ID

		int i_last_id = Integer.parseInt(last_id);
		int i_prev_last_id = Integer.parseInt(prev_last_id);

		// Only moves prev_last_id forward. The badge in the tapped cell is not refreshed here; it
		// changes the next time bindingModule runs.
		if(i_last_id > i_prev_last_id){
			SPUtil.getInstance().writeString(getContext(), "spu.sys", "module_id:"+ moduleID +"-prev_last_id", last_id);

		}

		Intent intent = null;

		// Outline and exhibitor attach the id of the first "map" entry in mModuleArray as
		// EXTRAS_MODULE_ID_MAP, or -1 when that entry has no id.
		if ("outline".equalsIgnoreCase(type)) {
			intent = new Intent(getContext(), AtvModuleEventInfo.class);

			for(int i=0; i<mModuleArray.length(); i++) {
				JSONObject tempJson = JSONUtil.getJSONObject(mModuleArray, i);
				String tempType = JSONUtil.getString(tempJson, "type");

				if("map".equalsIgnoreCase(tempType)) {
					intent.putExtra("EXTRAS_MODULE_ID_MAP", JSONUtil.getInteger(tempJson, "id", -1));
					break;
				}
			}

		} else if ("schedule".equalsIgnoreCase(type)) {
			// Walks every module. A "user_schedule" entry records its id and builds the schedule
			// intent with user_sch_id. Earlier non-matching entries build a plain intent only
			// while the id is still 0. For example, [user_schedule id 7, notice] keeps the intent
			// with 7.
			int user_sch_id = 0;
			for(int i=0; i<mModuleArray.length(); i++) {
				JSONObject json_temp	= JSONUtil.getJSONObject(mModuleArray, i);

				String type_temp = JSONUtil.getString(json_temp, "type");
				if("user_schedule".equals(type_temp)){
					user_sch_id =  JSONUtil.getInteger(json_temp, "id", 0);

					intent = new Intent(getContext(), AtvSchedule.class);
					intent.putExtra("user_sch_id", user_sch_id);
				}else if(user_sch_id == 0){
					intent = new Intent(getContext(), AtvSchedule.class);
				}
			}

		} else if ("speaker".equalsIgnoreCase(type)) {
			intent = new Intent(getContext(), AtvSpeaker.class);
			intent.putExtra("EXTRAS_TYPE", AtvSpeaker.TYPE_SPEAKER);

		} else if ("exhibitor".equalsIgnoreCase(type)) {
			intent = new Intent(getContext(), AtvBooth.class);

			for(int i=0; i<mModuleArray.length(); i++) {
				JSONObject tempJson = JSONUtil.getJSONObject(mModuleArray, i);
				String tempType = JSONUtil.getString(tempJson, "type");

				if("map".equalsIgnoreCase(tempType)) {
					intent.putExtra("EXTRAS_MODULE_ID_MAP", JSONUtil.getInteger(tempJson, "id", -1));
					break;
				}
			}
		} else if ("map".equalsIgnoreCase(type)) {
			intent = new Intent(getContext(), AtvSketchMap.class);

		} else if ("user_schedule".equalsIgnoreCase(type)) {
			intent = new Intent(getContext(), AtvMySchedule.class);

		} else if ("board".equalsIgnoreCase(type)) {
			// properties is a JSON string nested in the module. Its "type" 0 opens the talk list
			// titled with the module name, 1 opens photos, and anything else is only logged and
			// opens nothing.
			String properties = JSONUtil.getString(json, "properties", "", false);
			int boardType = JSONUtil.getInteger(JSONUtil.createObject(properties), "type", -1);

			if(boardType == 0){
				intent = new Intent(getContext(), AtvTalkList.class);
				intent.putExtra("EXTRAS_TITLE", JSONUtil.getString(json, "name", ""));

			}else if(boardType == 1){
				intent = new Intent(getContext(), AtvPhotoMain.class);
			}else{
				LogUtil.json(json);
			}
		}else if("finding".equals(type)){
			intent = new Intent(getContext(), AtvModuleSearchUser.class);
		}else if("notice".equals(type)){
			intent = new Intent(getContext(), AtvNotice.class);
		}else if("attendance".equals(type)){
			intent = new Intent(getContext(), AtvAttendance.class);
		}else if("contact".equals(type)){
			intent = new Intent(getContext(), AtvModuleOffice.class);
		}else if("poll".equals(type)){
			intent = new Intent(getContext(), AtvModuleSurvey.class);
		}else if("video".equals(type)){
			intent = new Intent(getContext(), AtvMediaMain.class);
		}else if("sponsor".equals(type)){
			intent = new Intent(getContext(), AtvModuleSponsor.class);
		}else if("link".equals(type)) {
			// A link opens href in an external viewer straight away and skips the shared extras
			// below. Errors from startActivity are dropped. An empty href shows the no-URL alert
			// instead.
			String properties = JSONUtil.getString(json, "properties", "", false);
			JSONObject jsonProperties = JSONUtil.createObject(properties);
			String href = JSONUtil.getString(jsonProperties, "href", "", false);

			if(!FormatUtil.isNullorEmpty(href)) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
				} catch (Exception e) {
				}
			} else {
				new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_url));
			}

		}
		// Every screen opened here gets the event id, the module id and the full module JSON as a
		// string.
		if(intent != null) {

			intent.putExtra("EXTRAS_EVENT_ID", eventID);
			intent.putExtra("EXTRAS_MODULE_ID", moduleID);
			intent.putExtra("EXTRAS_JSON_STRING", json.toString());

			startActivity(intent);
		}
	}


	//회원탈퇴
	private void callApi_withdraw(){

		// Sends a DELETE for the stored user number, with a progress indicator. As with logout,
		// failures are only logged and local data stays.
		GPClient client = new GPClient(this); // GPClient를 만든다
		client.setUri("http://203.0.113.10/api/v1/user/" + SPUtil.getInstance().getUserNumber(getContext())); // URI 지정
		client.addParameter("_method", "DELETE"); // DELETE 방식으로 지정

		client.addProgress();  // 프로그레스 설정

		// Decoder 지정(Decoder 를 지정해주지 않으면 Handler에서 수신한 정보를 문자열로 받게된다.)
		// GJSONDecoder는 문자열을 JSON으로 변환하여 Handler에 GBean 형태로 넘겨준다.
		client.setDecoder(new GJSONDecoder(3));

		// 중간에 실패(서버 오류, 네트웍 단절, 네트웍 접속 실패 등)했을 경우에 호출된다.
		client.addHandler(new GFailedHandler(){
			@Override public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : "+ bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+ bean.getHttpStatus());

				if(bean.getHttpStatus() == 401){//이미 회원탈퇴
					Log.i("이미 탈퇴","");

				}else if(bean.getHttpStatus() == 400){ //getHttpStatus: 400 API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시,
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");

				}else if(bean.getHttpStatus() == 500){ //getHttpStatus: 500 API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시,
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}

			}
		});
		// 정상적으로 수신되었을 때 호출된다.
		client.addHandler(new IHttpHandler() {
			@Override public GBean handle(GBean bean) {

				SPUtil.getInstance().logOut(AtvEventSettingMain.this.getContext());

				//value Reset
				SPUtil.getInstance().setUserID(AtvEventSettingMain.this.getContext(), "");
				SPUtil.getInstance().setUserPW(AtvEventSettingMain.this.getContext(), "");
				SPUtil.getInstance().setUserNumber(AtvEventSettingMain.this.getContext(), -1);

				//로그인 상태 초기화
				String spFile 		= "spu.sys";
				String spFileKey 	= "INIT_ACCESS_CODE";
				SPUtil.getInstance().writeInt(AtvEventSettingMain.this.getContext(), spFile, spFileKey, 0);

				try{
					moduleMainActivity.superFinish();
				}
				catch (Exception e){
					Log.e("moduleMainActivity finish 에러", "" + e.toString() );
				}

				try{
					moduleMainNewActivity.superFinish();
				}
				catch (Exception e){
					Log.e("moduleMainNewActivity finish 에러", "" + e.toString() );
				}

				try{
					moduleMainGridActivity.superFinish();
				}
				catch (Exception e){
					Log.e("moduleMainGridActivity finish 에러", "" + e.toString() );
				}

				// Unlike logout, withdraw also closes the my-event screen before opening the login
				// gate.
				try{
					myeventActivity.superFinish();
				}
				catch (Exception e){
					Log.e("myeventActivity finish 에러", "" + e.toString() );
				}

				////로그아웃, 자동로그인 해제 시작
				Intent intent = new Intent(AtvEventSettingMain.this, AtvUserLoginGate.class);
				startActivity(intent);
				AtvEventSettingMain.this.finish();
				////로그아웃, 자동로그인 해제 끝

				LogUtil.d("IHttpHandler bean : "+ bean.toString());
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	//API 사용 시작
	private void callApi_getAppInfo() {
		GPClient client = new GPClient(this); // GPClient를 만든다
		// The failure handler is empty, so a failed call leaves the version text, contact fields
		// and update button as they were.
		client.setUri("http://203.0.113.10/api/v1/app/2"); // URI 지정
		client.addParameter("_method", "GET"); // GET 방식으로 지정

		// Decoder 지정(Decoder 를 지정해주지 않으면 Handler에서 수신한 정보를 문자열로 받게된다.)
		// GJSONDecoder는 문자열을 JSON으로 변환하여 Handler에 GBean 형태로 넘겨준다.
		client.setDecoder(new GJSONDecoder(1));

		// 중간에 실패(서버 오류, 네트웍 단절, 네트웍 접속 실패 등)했을 경우에 호출된다.
		client.addHandler(new GFailedHandler(){
			@Override public void failedExecute(GBean bean) {
			}
		});
		// 정상적으로 수신되었을 때 호출된다.
		client.addHandler(new IHttpHandler() {
			@Override public GBean handle(GBean bean) {

				// The decoded response carries the app record under "entity".
				JSONObject json = (JSONObject) bean.get("entity");

				String version_android = JSONUtil.getString(json, "version_android");
				String href_android = JSONUtil.getString(json, "href_android");
				LogUtil.d("version_android : "+ version_android);

				String version = CommonUtil.getCurrentVersion(getContext());
				// Shows the server's version_android, not the installed version that is held in
				// version.
				mTxtVersion.setText("v " + version_android);

				LogUtil.d("version : "+ version);


				// The update button appears only when compareVersion returns a positive value for
				// the server version against the installed one.
				if(CommonUtil.compareVersion(version_android, version) > 0){//버전변경
					mBtnUpdate.setVisibility(View.VISIBLE);//업데이트 필요할때만
				}


				// Saves the store URL only when one was sent, so an empty value keeps any URL
				// saved earlier.
				if(!FormatUtil.isNullorEmpty(href_android)){
					SPUtil.getInstance().setMarketUrl(AtvEventSettingMain.this.getContext(), href_android);
				}



				// Stores the app admin number, or 0 when the field is absent.
				int app_admin_id = JSONUtil.getInteger(json, "app_admin_id", 0);
				SPUtil.getInstance().setAppAdminNumber(getBaseContext(), app_admin_id);

				// The contact fields also set the text that the mTxtInfo click handlers turn into
				// dial, mail and browser intents.
				String etc_phone 	= JSONUtil.getString(json, "contact_phone");
				mTxtInfo3.setText(etc_phone);
				LogUtil.d("etc_phone: "+etc_phone);
				String etc_email 	= JSONUtil.getString(json, "contact_email");
				mTxtInfo2.setText(etc_email);
				String etc_website 	= JSONUtil.getString(json, "contact_website");
				mTxtInfo1.setText(etc_website);

				return null;
			}
		});
		//API 사용 끝
		GExecutor.getInstance().cancelAndExecute(client);
	}

	//알림 On/Off API 사용 시작
	private void callApi_setOnOff(boolean selected) {
		GPClient client = new GPClient(this); // GPClient를 만든다
		// Picks the on or off endpoint from the new toggle state. Both handlers ignore the
		// response, so the saved preference is never corrected by the server's answer.
		if(selected){
			client.setUri("http://203.0.113.10/api/v1/message/on"); // URI 지정
		}else{
			client.setUri("http://203.0.113.10/api/v1/message/off"); // URI 지정
		}

		client.addParameter("_method", "GET"); // GET 방식으로 지정

		// Decoder 지정(Decoder 를 지정해주지 않으면 Handler에서 수신한 정보를 문자열로 받게된다.)
		// GJSONDecoder는 문자열을 JSON으로 변환하여 Handler에 GBean 형태로 넘겨준다.
		client.setDecoder(new GJSONDecoder(1));

		// 중간에 실패(서버 오류, 네트웍 단절, 네트웍 접속 실패 등)했을 경우에 호출된다.
		client.addHandler(new GFailedHandler(){
			@Override public void failedExecute(GBean bean) {
			}
		});
		// 정상적으로 수신되었을 때 호출된다.
		client.addHandler(new IHttpHandler() {
			@Override public GBean handle(GBean bean) {
				return null;
			}
		});
		//API 사용 끝
		GExecutor.getInstance().cancelAndExecute(client);
	}

}
