/*
 * Runs the launch screen: it reschedules stored schedule alarms and a repeating broadcast, checks
 * connectivity, then fetches app settings from the server and decides whether to offer an update,
 * show the login gate, or log in silently. Control moves through chained callbacks rather than
 * return values: checkNetwork leads to checkWifi, then callApi_getAppInfo, then startApp, which
 * either ends at AtvUserLoginGate or runs callApi_login, callApi_getMyEventList and addSortList
 * before opening the main module screen. Most exit paths call finish, so this activity does not
 * stay on the back stack once the next screen opens or an error dialog closes. Login state,
 * credentials, cookies and the push token are shared through SPUtil, and the fetched event list is
 * cached through DBHelper.
 */
package com.calledor.kscpt.atv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.event.AtvEventMyEvent;
import com.calledor.kscpt.atv.module.AtvModuleMain;
import com.calledor.kscpt.atv.module.AtvModuleMainGrid;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.atv.user.AtvUserLoginGate;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.start.AlarmReceiver;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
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

public class AtvIntro extends Activity {

	
	/**
	 * Created lazily by getDBHelper; onCreate forces creation before alarmDeleteAddProcess, which
	 * reads this field directly and would hit a null without that first call.
	 */
	private DBHelper mDbHelper = null;

	private ImageView mImgLoading = null;
	private AnimationDrawable mFrameAnimation = null;
	
	/**
	 * Absolute path of the profile image that setMemberCreate copies out; it stays empty when
	 * external storage is not mounted or the copy throws, and an empty value means no photo_1
	 * parameter is sent.
	 */
	String ImgFileName = "";

	/**
	 * Returns the one DBHelper for this activity, creating it on first use so later callers share
	 * the same instance.
	 */
	private DBHelper getDBHelper(){
		if(mDbHelper == null){
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atv_intro);


		// Must come before alarmDeleteAddProcess, which uses mDbHelper without going through this
		// getter.
		getDBHelper();


		mImgLoading = (ImageView) findViewById(R.id.imgLoading);
		// The loading view's background must be an AnimationDrawable in the layout, or this cast
		// throws.
		mFrameAnimation = (AnimationDrawable) mImgLoading.getBackground();
		
		
		// Token retrieval is asynchronous and tied to this activity; its result is only saved, so
		// the intro flow below does not wait for it, and callApi_login sends whatever key is
		// stored at that moment.
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
		    @Override
		    public void onSuccess(InstanceIdResult instanceIdResult) {
		        String newToken = instanceIdResult.getToken();
		        LogUtil.e("FirebaseInstanceId getToken onSuccess " + newToken);

		        // An empty or null token leaves the stored key untouched.
		        if (!FormatUtil.isNullorEmpty(newToken)) {
			        if (!FormatUtil.isNullorEmpty(SPUtil.getInstance().getRegistPushFCMKey(getApplicationContext()))) {
			        	SPUtil.getInstance().setRegistPushFCMKey(getApplicationContext(), newToken);
					}
		        	
		        	LogUtil.e("FirebaseInstanceId oldToken " + SPUtil.getInstance().getRegistPushFCMKey(getApplicationContext()));
		        	// Writes the token only when it differs from the stored key, so an unchanged
		        	// token causes no write.
		        	if (!newToken.equals(SPUtil.getInstance().getRegistPushFCMKey(getApplicationContext()))) {
						LogUtil.e("FirebaseInstanceId Token replace");
						SPUtil.getInstance().setRegistPushFCMKey(getApplicationContext(), newToken);
					}
				}
		    }
		});
        
		// Loads the saved language before anything reads Constants.LANG_TYPE; startAppLogin may
		// later force it to 1 on a first launch.
		Constants.LANG_TYPE = SPUtil.getInstance().getLanguageType(AtvIntro.this);
		alarmDeleteAddProcess();

		// checkNetwork and setAlarm run on the main thread 200 ms after this is posted, not inside
		// onCreate itself.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				checkNetwork();
				setAlarm();
			}
			
		}, 200);
		

	}
	
	/**
	 * Replaces any earlier repeating AlarmReceiver broadcast; cancelling first through the same
	 * request code 1010 keeps only one such schedule registered.
	 */
	private void setAlarm() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 1010, intent, 0);

		alarmManager.cancel(sender);

		// Based on elapsed time since boot, so wall-clock changes do not shift it; the first fire
		// is now plus 60,000 ms.
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += 1 * 60 * 1000;

		// Repeats every 1000 * 60 * 50 = 3,000,000 ms, that is 50 minutes, and the WAKEUP type
		// lets it wake the device.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 1000 * 60 * 50, sender);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
	}
	
	
	/**
	 * Re-registers one exact RTC alarm per schedule whose stored alarm setting is positive, in two
	 * passes over the same list: the first cancels each schedule's pending broadcast, the second
	 * rebuilds it. Pending intents are keyed by schedule id as the request code; Android matches
	 * them by component and request code, not by extras, so the first pass finds the ones that
	 * carry a message. Any exception in either pass stops the remaining work and is only logged.
	 */
	public void alarmDeleteAddProcess() {
		JSONArray array = null;
		
		array = mDbHelper.getMyScheduleAlarmList();		
		
		// An empty list skips both passes; the list must not be null, since its length is read
		// without a check.
		if (array.length() > 0) {
			try {
				//최초 알람 삭제.
				for (int i=0; i < array.length(); i++) {
					JSONObject obj = (JSONObject)array.get(i);
					int schedule_id = JSONUtil.getInteger(obj, "id", 0);
					int my_alarm_setting = mDbHelper.getScheduleAlarm(JSONUtil.getInteger(obj, "id", 0));
					// Only schedules with a positive setting are touched; others keep whatever
					// alarm state they already have.
					if (my_alarm_setting > 0) {
						try {
							AlarmManager mManager = (AlarmManager) getSystemService(ALARM_SERVICE);
							
							Intent intent = new Intent(this, AlarmReceiver.class);
							intent.putExtra("type", "alarm");
							intent.putExtra("schedule_id", schedule_id);
							PendingIntent sender = PendingIntent.getBroadcast(this, schedule_id, intent, 0);
							mManager.cancel(sender);
						} catch (Exception e) {
							Log.e("알람 등록 취소 에러 ", e.toString());
						}
						
					}
				}
			
				for (int j=0; j < array.length(); j++) {
					JSONObject obj = (JSONObject)array.get(j);
					
					int schedule_id = JSONUtil.getInteger(obj, "id", 0);
					int my_alarm_setting = mDbHelper.getScheduleAlarm(JSONUtil.getInteger(obj, "id", 0));
					
					if (my_alarm_setting > 0) {

						String sch_name = JSONUtil.getString(obj, "name", "");
						String sch_loc = JSONUtil.getString(obj, "location", "");
						String date = JSONUtil.getString(obj, "date", "");
						String begin_at = JSONUtil.getString(obj, "begin_at", "");
						String end_at = JSONUtil.getString(obj, "end_at", "");
						// Built from name, location and begin_at and carried to AlarmReceiver as
						// the message extra; empty fields just leave gaps in the text.
						String message = "알림:"+sch_name+"이 "+sch_loc+"에서 "+begin_at+"에 시작합니다.";
						
						AlarmManager mManager = (AlarmManager) getSystemService(ALARM_SERVICE);
						
						Intent intent = new Intent(this, AlarmReceiver.class);
						intent.putExtra("type", "alarm");
						intent.putExtra("schedule_id", schedule_id);
						intent.putExtra("message", message);
						intent.putExtra("push_type_id", "11");
						// FLAG_UPDATE_CURRENT makes the extras of this intent replace those of any
						// live pending intent with the same request code.
						PendingIntent sender = PendingIntent.getBroadcast(this, schedule_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
						
						Calendar calendar = Calendar.getInstance();
						Calendar now_calendar = Calendar.getInstance();
						
						Log.i("일정 ", date+" "+begin_at+" "+end_at);
						// Formed as date, a space, begin_at and ":00"; this string and the alarm
						// setting are what getAlarmTimeTrans receives.
						String start_date = date+" "+begin_at+":00";
						
						// A four-character time such as "9:30" becomes "09:30".
						if(begin_at.length() == 4) {
							begin_at = "0"+begin_at;
						}
						if(end_at.length() == 4) {
							end_at = "0"+end_at;
						}
						
						// The result is read below as a digit string whose first 12 characters are
						// year, month, day, hour and minute (yyyyMMddHHmm); a shorter string makes
						// substring throw, which ends the whole loop through the outer catch.
						String alarm_start_time = mDbHelper.getAlarmTimeTrans(start_date, my_alarm_setting);
						
						String ssYear2 = alarm_start_time.substring(0, 4);
						String ssMonth2 = alarm_start_time.substring(4, 6);
						String ssDay2 = alarm_start_time.substring(6, 8);
						String ssHour2 = alarm_start_time.substring(8, 10);
						String ssMinute2 = alarm_start_time.substring(10, 12);
						
						int iiYear2 = Integer.parseInt(ssYear2);
						int iiMonth2 = Integer.parseInt(ssMonth2);
						int iiDay2 = Integer.parseInt(ssDay2);
						int iiHour2 = Integer.parseInt(ssHour2);
						int iiMinute2 = Integer.parseInt(ssMinute2);
						
						
						// Calendar months are zero-based, so a parsed month "05" is set as 4;
						// seconds are fixed at 0, and adding 0 seconds leaves the time unchanged.
						calendar.set(iiYear2, (iiMonth2-1), iiDay2, iiHour2, iiMinute2, 0);
						calendar.add(Calendar.SECOND, 0);
						
						// A reminder time already in the past is not set, so that schedule keeps
						// only the cancel from the first pass.
						if (now_calendar.getTimeInMillis() < calendar.getTimeInMillis()) {
							mManager.set(AlarmManager.RTC_WAKEUP , calendar.getTimeInMillis(), sender);
						}
					}
				}
			
			} catch(Exception e) {
				Log.e("알람제거 에러 ", e.toString());
			}
		}
	}
	
	/**
	 * 캐시된 파일 데이터를 삭제한다.
	 */
	private void deleteCacheFile() {
		String dirPath = getBaseContext().getCacheDir().getAbsolutePath();
		FileUtil.deleteDir(dirPath);
	}
	
	private void start() {
		if (mFrameAnimation == null) 
			mFrameAnimation = (AnimationDrawable) mImgLoading.getBackground();
		
		mFrameAnimation.start();
	}
	
	private void stop() {
		if (mFrameAnimation == null) 
			mFrameAnimation = (AnimationDrawable) mImgLoading.getBackground();
		
		mFrameAnimation.stop();
	}
	
	private void checkGCM() {
		Intent registIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registIntent.putExtra("app",
				PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");       //sender id 는 구글개발자페이지에서 발급된 프로젝트 번호를 넣어주면 된다.
		startService(registIntent);
	}
	
	/**
	 * Without any connection it shows the pop_wifi message and finishes on close, so the app info
	 * request is never made; otherwise checkWifi decides whether to warn about not being on wifi.
	 */
	private void checkNetwork()
	{
		if(!isNetworkOn())
		{
			
			Alert alert = new Alert();
			alert.setOnCloseListener(new Alert.OnCloseListener() {
				
				@Override
				public void onClose(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert.showAlert(AtvIntro.this, getString(R.string.pop_wifi), false, new String[] { "확인" });
		}
		else
		{
			checkWifi();
		}
	}
	
	/**
	 * Returns true when either the mobile or the wifi network reports connected; a missing
	 * NetworkInfo or an exception from isConnected counts as not connected for that network.
	 */
	private boolean isNetworkOn()
	{
		boolean use = false;

		// 휴대폰의 인터넷 연결 상태를 얻어오겠다!!
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo _mobile = manager.getNetworkInfo (ConnectivityManager.TYPE_MOBILE);
		NetworkInfo _wifi = manager.getNetworkInfo (ConnectivityManager.TYPE_WIFI);
		
		boolean mobile_use = false;
		boolean wifi_use = false;
		// 모바일 또는 와이파이 중 하나만 연결돼도 사용 가능
		if(_mobile == null)
			mobile_use = false;
		else
		{
			try{
				if(_mobile.isConnected() == true){
					mobile_use = true;
				}
			}catch(Exception ex){
				mobile_use = false;
			}
		}
		if(_wifi == null)
			wifi_use = false;
		else
		{
			try{
				if(_wifi.isConnected() == true){
					wifi_use = true;
				}
			}catch(Exception ex){
				wifi_use = false;
			}
		}
		if(!mobile_use && !wifi_use) use = false;
		else use = true;
		return use;
	}
	
	
	/**
	 * Warns when wifi is not connected unless the CHECK_WIFI flag in the spu.sys preferences is
	 * set; every close of the dialog, whatever the button, continues to callApi_getAppInfo, so the
	 * warning never blocks startup.
	 */
	private void checkWifi(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// 와이파이 상태 염두
		boolean isWifiConn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		if (!SPUtil.getInstance().readBoolean(this, "spu.sys", "CHECK_WIFI", false) && !isWifiConn) {
			Alert dialog = new Alert();
			dialog.setOnCloseListener(new Alert.OnCloseListener() {
				@Override
				public void onClose(DialogInterface dialog, int which) {
					// A close with which equal to 1 stores CHECK_WIFI as true, so later launches
					// skip this prompt.
					if(which == 1)
						SPUtil.getInstance().writeBoolean(AtvIntro.this, "spu.sys", "CHECK_WIFI", true);

					callApi_getAppInfo();
				}
			});
			dialog.showAlert(this,
					LangUtil.getStringFromRes(AtvIntro.this, R.string.pop_wifi),
					false, new String[] {LangUtil.getStringFromRes(AtvIntro.this, R.string.do_not_show_again), LangUtil.getStringFromRes(AtvIntro.this, R.string.ok) });
		} else {
			callApi_getAppInfo();
		}
	}
	
	private void goUpdate(String url)
	{

		if(!FormatUtil.isNullorEmpty(url))
		{
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}catch(Exception ex){}
		}

		finish();
	}

	/**
	 * Shared failure exit for the app info and event list requests: the system error alert
	 * finishes the activity when closed.
	 */
	private void showSystemErrorAndFinish()
	{
		Alert alert = new Alert();
		alert.setOnCloseListener(new Alert.OnCloseListener() {
			@Override
			public void onClose(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert.showAlert(AtvIntro.this, LangUtil.getStringFromRes(AtvIntro.this, R.string.alert_system), false, new String[] { LangUtil.getStringFromRes(AtvIntro.this, R.string.ok) });
	}
	
	/**
	 * Three outcomes: with auto-login off the session is cleared and the login gate opens; with
	 * auto-login on but no saved login flag the gate opens without clearing; otherwise a silent
	 * login runs with the stored credentials.
	 */
	private void startApp() 
	{
		final boolean isAutoLogin = SPUtil.getInstance().getIsAutoLogin(getBaseContext());
		LogUtil.d("isAutoLogin : " + isAutoLogin);
		LogUtil.d("startAppLogin : " + SPUtil.getInstance().getIsLogin(getBaseContext()));

		if (!isAutoLogin) {
			SPUtil.getInstance().logOut(this);
			startAppLogin();
		} else {
			if (!SPUtil.getInstance().getIsLogin(getBaseContext())) {
				startAppLogin();
			} else {
				callApi_login();
			}
		}
	}
	
	private void startAppLogin()
	{	
	
		// INIT_FIRST reads as 0 until a positive value is stored; in that case language type 1 is
		// both set in memory and saved before the gate opens. Both branches open AtvUserLoginGate,
		// and this activity then finishes.
		if(SPUtil.getInstance().readInt(this, "spu.sys", "INIT_FIRST", 0) < 1){
			Constants.LANG_TYPE = 1;
			SPUtil.getInstance().setLanguageType(this, 1);

			Intent intent = new Intent(this, AtvUserLoginGate.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, AtvUserLoginGate.class);
			startActivity(intent);
		}

		finish();
	}
	
	/**
	 * Home is reached only after the user's events are fetched; the screen to open is chosen in
	 * addSortList.
	 */
	private void startAppHome()
	{
		callApi_getMyEventList();
	}
	
	/**
	 * Logs in with stored credentials, preferring email and password; if either is empty it falls
	 * back to the stored fb_id and sends empty email and password, and if that is empty too it
	 * goes to the login gate without sending a request. When email and password are both present,
	 * fb_id is sent as empty, so only one login method reaches the server.
	 */
	private void callApi_login() 
	{

		String id = SPUtil.getInstance().getUserID(this);
		String pw = SPUtil.getInstance().getUserPW(this);
		String fb_id = SPUtil.getInstance().getUserFBID(this);
		
		String code_number = SPUtil.getInstance().getUserCode(this);
		
		if (FormatUtil.isNullorEmpty(id) || FormatUtil.isNullorEmpty(pw))
		{
			if (FormatUtil.isNullorEmpty(fb_id))
			{
				startAppLogin();
				return;
			}
			else
			{
				id = "";
				pw = "";
			}
		}
		else
		{//일반 로그인
			fb_id = "";		
		}
		
		final String final_id = id;
		final String final_pw = pw;
		final String final_fb_id = fb_id;
		final String final_code_number = code_number;

		// Stored cookies are cleared before the request; the success handler stores the cookies
		// that come back in the bean.
		SPUtil.getInstance().removeCookie(getBaseContext());
		GPClient client = new GPClient(this, 100);
		client.setUri("http://203.0.113.10/api/v1/auth/login");
		client.addParameter("_method", "POST");
		client.addParameter("email", final_id);
		client.addParameter("password", final_pw);
		client.addParameter("fb_id", final_fb_id);
		
		String push_key = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
		// A missing or empty push key is sent as the literal "not_push_key" rather than an empty
		// device_key.
		if(push_key == null || push_key.equals("")){
			push_key = "not_push_key";
		}
		
		client.addParameter("device_key", push_key);
		client.addParameter("device_type", "1");
		client.addParameter("app_id", 2);
		client.setDecoder(new GJSONDecoder(1));

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " +bean.getHttpStatus());

				// A 401 clears the session and the saved ID and password and sets the user number
				// to -1, so a later callApi_login has no email or password to send; other statuses
				// keep the stored credentials.
				if(bean.getHttpStatus()== 401)
				{
					SPUtil.getInstance().logOut(getBaseContext());
					SPUtil.getInstance().setUserID(getBaseContext(), "");
					SPUtil.getInstance().setUserPW(getBaseContext(), "");
					SPUtil.getInstance().setUserNumber(getBaseContext(), -1);
					
				}

				else if(bean.getHttpStatus() == 400)
				{
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}

				else if(bean.getHttpStatus() == 500)
				{
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}
				
				// Every failure, whatever its status, ends at the login gate.
				startAppLogin();
			}

		});
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData){
				
				// The decoded result is taken as the user object; its id and admin_level are saved
				// as the user number and level.
				JSONObject json = (JSONObject)result;
				int userNumber = JSONUtil.getInteger(json, "id");
				int userLevel = JSONUtil.getInteger(json, "admin_level");
				
				LogUtil.d("GResultHandler json : " + json.toString());		
				
				LogUtil.d("GResultHandler userNumber : " + userNumber);
				
				// Saves the login state and the exact credentials that were sent, so the next
				// launch repeats the same login method; the event list is fetched afterwards.
				SPUtil.getInstance().setCookie(getBaseContext(), (Cookie[]) bean.get("cookies"));
				
				SPUtil.getInstance().setIsLogin(getBaseContext(), true);
				SPUtil.getInstance().setUserInfo(getBaseContext(), json);
				SPUtil.getInstance().setUserID(getBaseContext(),final_id);
				SPUtil.getInstance().setUserFBID(getBaseContext(), final_fb_id);
				SPUtil.getInstance().setUserPW(getBaseContext(),final_pw);
				SPUtil.getInstance().setUserNumber(getBaseContext(), userNumber);
				SPUtil.getInstance().setUserLevel(getBaseContext(), userLevel);
				SPUtil.getInstance().setUserCode(getBaseContext(), final_code_number);
				
				startAppHome();
				
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	
	/**
	 * Fetches app settings, saves the admin number, colors and title, and saves the store URLs
	 * into preferences, then compares versions: a server version greater than the installed one
	 * shows an update alert, otherwise startApp runs at once. A failed request shows the system
	 * error and finishes.
	 */
	private void callApi_getAppInfo() 
	{	
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/app/2");
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(1));

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean){
				showSystemErrorAndFinish();
			}
		});
		client.addHandler(new IHttpHandler() {
			
			@Override
			public GBean handle(GBean bean) {
				JSONObject json = (JSONObject)bean.get("entity");

				Log.i("AtvIntro 앱정보 json", json.toString());
				
				JSONArray etc_info = JSONUtil.getJSONArray(json, "events");
				JSONObject json2 = JSONUtil.getJSONObject(etc_info, 0);

				JSONUtil.getString(json2, "phone");
				

				// A missing app_admin_id is stored as 0.
				int app_admin_id = JSONUtil.getInteger(json, "app_admin_id", 0);
				SPUtil.getInstance().setAppAdminNumber(getBaseContext(), app_admin_id);

				JSONUtil.getString(json, "contact_phone");
				JSONUtil.getString(json, "contact_email");
				JSONUtil.getString(json, "contact_website");
				MainApplication myApp = (MainApplication)getApplication();
				myApp.setMainColor(JSONUtil.getString(json, "design_maincolor"));
				myApp.setSubColor(JSONUtil.getString(json, "design_subcolor"));
				myApp.setAppTitle(JSONUtil.getString(json, "name"));
				
				LogUtil.d("appname_android : " + myApp.getAppTitle());
				
				String version_android = JSONUtil.getString(json, "version_android");
				String href_android = JSONUtil.getString(json, "href_android");
				String href_iphone = JSONUtil.getString(json, "href_iphone");
				
				LogUtil.d("version_android_intro : " + version_android);
				
				String version = CommonUtil.getCurrentVersion(AtvIntro.this);
				
				LogUtil.d("version_android_intro_current : " + version);

				// Only a positive result shows the update prompt; an equal or older server version
				// goes straight to startApp.
				if (CommonUtil.compareVersion(version_android, version) > 0) 
				{
					Alert alert = new Alert();
					alert.setOnCloseListener(new Alert.OnCloseListener() {
						
						@Override
						public void onClose(DialogInterface dialog, int which) {
							// which 1 opens the saved market URL and finishes; which 2 continues
							// startup as if no update had been offered.
							if (which == 1) 
							{
								// The URL comes from preferences, which this handler updates from
								// href_android after the alert has been shown.
								String market_url = SPUtil.getInstance().getMarketUrl(AtvIntro.this);
								
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_url));
								startActivity(intent);
								finish();
							} 
							else if (which == 2) 
							{
								startApp();
								Log.i("인트로 내 아이디 : ", SPUtil.getInstance().getUserID(AtvIntro.this));
							}
						}
					});
					alert.showAlert(AtvIntro.this, LangUtil.getStringFromRes(AtvIntro.this, R.string.alert_app_update), true, new String[] { LangUtil.getStringFromRes(AtvIntro.this, R.string.confirm), LangUtil.getStringFromRes(AtvIntro.this, R.string.cancel) });
				}
				else {
					startApp();
				}
				
				// Store URLs are saved only when present, so an empty value keeps the previously
				// stored one.
				if(!FormatUtil.isNullorEmpty(href_android)){
					SPUtil.getInstance().setMarketUrl(AtvIntro.this, href_android);
				}
				if(!FormatUtil.isNullorEmpty(href_iphone)){
					SPUtil.getInstance().setMarketUrlIOS(AtvIntro.this, href_iphone);
				}
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}
	
	private void callApi_insertUser(){
		
		Log.i("랜덤번호", getRandomNumber());
		final String random_num = getRandomNumber();
		final String password = getRandomNumber();
		final String email = "guest"+random_num + "@mail.example";
		
		final String phone_number = CommonUtil.getPhoneNumber(this);

		GPClient client = new GPClient(this, 100);
		client.setUri("http://203.0.113.10/api/v1/user");
		client.addParameter("_method", "POST");
		client.addParameter("app_id", 2);
		client.addParameter("email", email);
		client.addParameter("password", password);
		client.addParameter("name", "손님");
		client.addParameter("name_en", "visitor");
		client.addParameter("country", "korea");
		client.addParameter("institution", "");
		client.addParameter("institution_en", "");
		client.addParameter("position", "");
		client.addParameter("position_en", "");
		client.addParameter("greeting", "");
		client.addParameter("greeting_en", "");
		client.addParameter("introduction", "");
		client.addParameter("introduction_en", "");
		client.addParameter("phone", phone_number);
		client.addParameter("admin_level", "51");
		client.addProgress();

		if(!FormatUtil.isNullorEmpty(ImgFileName)) {
			client.addParameter("photo_1", ImageUtil.toFile(ImgFileName));
		}
		client.setDecoder(new GJSONDecoder(1));

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean){
				
				if(bean.getHttpStatus()== 401)
				{
					

				}

				else if(bean.getHttpStatus() == 400)
				{
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}

				else if(bean.getHttpStatus() == 500)
				{
					
					
				}
				else
				{
					Alert.toastLong(AtvIntro.this, LangUtil.getStringFromRes(getBaseContext(), R.string.alert_system));
				}
			}

		});
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData){
				
				JSONObject userInfo = (JSONObject)result;
				LogUtil.json(userInfo);
				
				if(userInfo != null && userInfo.length() > 0)
				{
					int userNumber = JSONUtil.getInteger(userInfo, "id");
					int userLevel = JSONUtil.getInteger(userInfo, "admin_level");

					LogUtil.d("GResultHandler userNumber : " + userNumber);		
					
					Log.i("회원가입후 리턴 데이터 ", userInfo.toString());
					
					SPUtil.getInstance().setCookie(getBaseContext(), (Cookie[]) bean.get("cookies"));
					SPUtil.getInstance().setIsLogin(getBaseContext(), true);
					SPUtil.getInstance().setUserInfo(getBaseContext(), userInfo);
					SPUtil.getInstance().setUserID(getBaseContext(), email);
					SPUtil.getInstance().setUserFBID(getBaseContext(), "");
					SPUtil.getInstance().setUserPW(getBaseContext(), password);
					SPUtil.getInstance().setUserNumber(getBaseContext(), userNumber);
					SPUtil.getInstance().setUserLevel(getBaseContext(), userLevel);
					
					callApi_login();
				}

				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}
	
	/**
	 * Returns a six-digit string from SecureRandom: nextInt(1000000) gives 0 to 999999, and
	 * shorter values are left-padded with zeros, so 42 becomes "000042".
	 */
	public String getRandomNumber(){
		
		SecureRandom r = new SecureRandom();
	
		int randomValue = r.nextInt(1000000);
		String r_number = Integer.toString(randomValue);
		
		int num_length = r_number.length();
		
		// 6자리가 되도록 앞에 0을 채운다
		if(num_length < 6) {
			int num_compare = 6 - num_length;
				
			String s_zero = "";
			for(int i = 0; i < num_compare; i++) {
				s_zero = "0"+s_zero;
			}
			
			r_number = s_zero + r_number;
		}
		
		return r_number;
	}
	
	/**
	 * Copies the launcher drawable into a .image folder under the package path on external storage
	 * as default_profile.png and records its path in ImgFileName. Both branches copy the same way;
	 * the only difference is that a missing folder is created first. If storage is not mounted or
	 * the copy throws, ImgFileName remains empty.
	 */
	public void setMemberCreate() {
		ImgFileName = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			String path = Environment.getExternalStorageDirectory() + "/android/data/" + getPackageName() + "/.image";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();

				byte[] buffer = new byte[Integer.parseInt("8192")];
				InputStream is = getResources().openRawResource(R.drawable.ic_launcher);
				BufferedInputStream bis = new BufferedInputStream(is);

				try {
					FileOutputStream fos = new FileOutputStream(path + "/default_profile.png");
					int length;
					// Reads in 8192-byte chunks until read returns -1; a zero-length read writes
					// nothing.
					while ((length = bis.read(buffer)) >= 0) {
						fos.write(buffer, 0, length);
					}

					fos.flush(); // close하기전 꼭 써줌
					fos.close();
					ImgFileName = path + "/default_profile.png";
					return;
				} catch (Exception e) {
					Log.e("파일복사 에러", e.toString());
				}
			} else {

				byte[] buffer = new byte[8192];
				InputStream is = getResources().openRawResource(R.drawable.ic_launcher);
				BufferedInputStream bis = new BufferedInputStream(is);

				try {
					FileOutputStream fos = new FileOutputStream(path + "/default_profile.png");
					int length;
					while ((length = bis.read(buffer)) >= 0) {
						fos.write(buffer, 0, length);
					}

					fos.flush(); // close하기전 꼭 써줌
					fos.close();
					ImgFileName = path + "/default_profile.png";
					return;
				} catch (Exception e) {
					Log.e("파일복사 에러", e.toString());
				}
			}

		}
	}
	
	/**
	 * Fetches the event list; the handler takes the decoded entity as a JSONArray, clears the
	 * locally stored my-event rows and hands the array to addSortList, which stores it again. Any
	 * failure shows the system error and finishes.
	 */
	private void callApi_getMyEventList() {
		GPClient client = new GPClient(this);

		client.setUri("http://203.0.113.10/api/v1/event");
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(2));

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean){
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " +bean.getHttpStatus());
				
				if(bean.getHttpStatus()== 401)
				{
					Log.i("마이이벤트 가져오기 실패", "401에러");
				}

				else if(bean.getHttpStatus() == 400)
				{
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}

				else if(bean.getHttpStatus() == 500)
				{
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}
				else
				{
					Log.i("마이이벤트 가져오기 기타에러", "");
				}
				showSystemErrorAndFinish();
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean){
				JSONArray jsonArray = (JSONArray) bean.get("entity");		
				LogUtil.d("jsonArray : " + jsonArray.toString());		

				// Old rows are deleted before the new list is inserted, so the local table holds
				// only the latest response.
				getDBHelper().deleteEventMy();
				addSortList(jsonArray);
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}
	
	/**
	 * Sorts events by begin_at in descending string order, stores the sorted list, saves the first
	 * event's id as the main event id in MainApplication, then opens the next screen. Because the
	 * comparison is on strings, "14:00" sorts before "09:30", and an event without begin_at, read
	 * as "", sorts last.
	 */
	private void addSortList(JSONArray array){

		JSONArray sortedJsonArray = new JSONArray();
		
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
		    try {
		    	jsonValues.add(array.getJSONObject(i));
		    } catch (JSONException ex){
		    	Log.e("Json exception", ex.toString());
		    }
		}
		// begin_at 내림차순 정렬
		Collections.sort( jsonValues, new Comparator<JSONObject>() {

		        @Override
		        public int compare(JSONObject lhs, JSONObject rhs) {
		        	// The arguments are swapped, rhs before lhs, to give descending order.
		        	return JSONUtil.getString(rhs, "begin_at", "").compareTo(JSONUtil.getString(lhs, "begin_at", ""));
		        }
		});
		
		
		for (int i = 0; i < array.length(); i++) {
			sortedJsonArray.put(jsonValues.get(i));
		}

		getDBHelper().insertEventList_My(sortedJsonArray);
		Log.i("AtvIntro에서 이벤트정보 가져온다음 sortedJsonArray", sortedJsonArray.toString());
		
		// The first element after sorting, the one with the greatest begin_at, becomes the main
		// event.
		JSONObject json = JSONUtil.getJSONObject(sortedJsonArray, 0);
		int id = JSONUtil.getInteger(json, "id");

		
		MainApplication myApp = (MainApplication)getApplication();
		myApp.setMainEventId(id);
		
		// With menu_type fixed at 1, the AtvModuleMainNew branch runs, receiving the whole sorted
		// array as a string plus the main event id.
		int menu_type = 1;
		if(menu_type == 0) {
			
			try {
				Intent intent = new Intent(getApplicationContext(), AtvEventMyEvent.class);
				if ("ACTION_NOTIFY".equals(getIntent().getAction())) {
					intent.setAction("ACTION_NOTIFY");
					intent.putExtras(getIntent().getExtras());
				}
				startActivity(intent);
				finish();
			} catch (Exception e) {
				finish();
			}
		}
		else if(menu_type == 1) {
			try {
				Intent intent = new Intent(this, AtvModuleMainNew.class);
				intent.putExtra("EXTRAS_JSON_STRING", sortedJsonArray.toString());
				intent.putExtra("EXTRAS_ID", id);
				startActivity(intent);
				// If starting the next activity throws, the catch still finishes this one.
				finish();
			} catch(Exception e) {
				finish();
			}

		}
		else if(menu_type == 2) {
			Intent intent = new Intent(this, AtvModuleMain.class);
			intent.putExtra("EXTRAS_JSON_STRING", json.toString());
			intent.putExtra("EXTRAS_ID", id);
			startActivity(intent);
			finish();
		}
		else if(menu_type == 3) {
			Intent intent = new Intent(this, AtvModuleMainGrid.class);
			intent.putExtra("EXTRAS_JSON_STRING", json.toString());
			intent.putExtra("EXTRAS_ID", id);
			startActivity(intent);
			finish();
		}
		else {
			finish();
		}
		
	}
}
