/*
 * Drives a guide screen that can register an anonymous guest account, log that account in, and
 * load the user's event list. onCreate shows a single frgGuide page in a ViewPager.
 * setMemberCreate copies the launcher icon to external storage and records its path in
 * ImgFileName, which callApi_insertUser then attaches as the profile photo. The insert handler
 * saves the returned account and credentials through SPUtil, and callApi_login reads them back,
 * logs in and finishes with RESULT_OK. Separately, callApi_getMyEventList clears the local event
 * table and fetches events; addSortList then stores them newest-first, records the first event's
 * id on MainApplication and opens the next screen.
 */
package com.calledor.kscpt.atv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.MyFragmentPagerAdapter;
import com.calledor.kscpt.atv.event.AtvEventMyEvent;
import com.calledor.kscpt.atv.module.AtvModuleMain;
import com.calledor.kscpt.atv.module.AtvModuleMainGrid;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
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

public class AtvGuide extends FragmentActivity{
	
	private ViewPager mPager = null;
	private MyFragmentPagerAdapter mAdapter = null;
	
	/**
	 * Path of the copied default profile image. It stays empty when external storage is not
	 * mounted or the copy fails, and callApi_insertUser then sends no photo.
	 */
	String ImgFileName = "";
	
	private DBHelper mDbHelper = null;
	/**
	 * Creates the DBHelper on first use and reuses that same instance for the rest of this
	 * activity's life.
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
		setContentView(R.layout.atv_guide_base);
		
		mPager = (ViewPager)findViewById(R.id.pager);
		mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);

		// The pager holds exactly one page, the frgGuide fragment, which is given this activity.
		mAdapter.addItem(new frgGuide(this));
		
	}
	
	/**
	 * Resets ImgFileName first so that a skipped or failed copy leaves it empty instead of holding
	 * an earlier path. The copy runs only when external storage is mounted. The two branches below
	 * differ only in whether the .image directory is created first.
	 */
	public void setMemberCreate(){
		
		ImgFileName = "";
		String SDCardPath = "";
        
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
        {
            String TempPath = Environment.getExternalStorageDirectory().toString() + "/android/data/"
                                     + getPackageName() + "/.image";
            File file = new File(TempPath);
            if (!file.exists()) {//없으면 디렉토리 생성
                file.mkdirs();
                // Uses an 8192-byte buffer and copies the raw launcher icon resource in chunks
                // until read returns -1 at end of stream.
                byte[] buffer = new byte[Integer.parseInt("8192")];
                
                InputStream is = this.getResources().openRawResource(R.drawable.ic_launcher);
                BufferedInputStream bis = new BufferedInputStream(is);

                try {
                		FileOutputStream fos = new FileOutputStream(TempPath + "/" + "default_profile.png");

                		int inbyte;
                		while((inbyte=bis.read(buffer))>=0){
                		fos.write(buffer,0,inbyte);
                	}
                		 fos.flush();
                		 fos.close();

                		// The path is recorded only after the file has been fully written and
                		// closed. An exception skips this line, so ImgFileName stays empty.
                		SDCardPath = TempPath + "/" + "default_profile.png";
                		ImgFileName = SDCardPath;
                }
                 catch(Exception e) {
                	 Log.e("파일복사 에러", e.toString());
                }
            }
            else{
                byte[] buffer = new byte[Integer.parseInt("8192")];
                
                InputStream is = this.getResources().openRawResource(R.drawable.ic_launcher);
                BufferedInputStream bis = new BufferedInputStream(is);

                try {
                	FileOutputStream fos = new FileOutputStream(TempPath + "/" + "default_profile.png");

                int inbyte;
                while((inbyte=bis.read(buffer))>=0){
                	fos.write(buffer, 0, inbyte);
                }
                   fos.flush();
               	 fos.close();
               	
                SDCardPath = TempPath + "/" + "default_profile.png";
                ImgFileName = SDCardPath;
                }
                 catch(Exception e) {
                	 Log.e("파일복사 에러", e.toString());
                }
            }
        }
    
	}
	/**
	 * Registers a new guest account. The password and the number inside the email each come from
	 * their own getRandomNumber call. All profile text fields are sent empty and admin_level is
	 * sent as "51".
	 */
	private void callApi_insertUser() {
		
		Log.i("랜덤번호", getRandomNumber());
		String password = getRandomNumber();
		String email = "guest"+getRandomNumber() + "@guest-mail.example";
		
		GPClient client = new GPClient(this);
		
		client.setUri("http://203.0.113.10/api/v1/user");
		client.addParameter("_method", "POST");
		client.addParameter("app_id", 2);
		client.addParameter("email", email);
		client.addParameter("password", password);
		
		
		client.addParameter("name", "");
		client.addParameter("name_en", "");
		client.addParameter("institution", "");
		client.addParameter("institution_en", "");
		client.addParameter("position", "");
		client.addParameter("position_en", "");
		client.addParameter("greeting", "");
		client.addParameter("greeting_en", "");
		client.addParameter("introduction", "");
		client.addParameter("introduction_en", "");
		client.addParameter("admin_level", "51");
		client.addProgress();
		
		// The photo part is added only after setMemberCreate has run and copied the image.
		// Otherwise the request carries no photo_1.
		if(!FormatUtil.isNullorEmpty(ImgFileName)) {
           client.addParameter("photo_1", ImageUtil.toFile(ImgFileName));
		}
		
		client.setDecoder(new GJSONDecoder(1));
		
		
		// HTTP 401, 400 and 500 show no message to the user, and 400 is only logged. Any other
		// failure status shows the alert_system toast.
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				if(bean.getHttpStatus() == 401){
				}else if(bean.getHttpStatus() == 400){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}else if(bean.getHttpStatus() == 500){
				}else{
					Alert.toastLong(AtvGuide.this, LangUtil.getStringFromRes(getBaseContext(), R.string.alert_system));
				}
			}
		});

		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object obj, int returnCode, String returnMessage, JSONObject responseData) {
				JSONObject	result = (JSONObject)obj;	
				LogUtil.json(result);
				
				// A null or empty result is ignored, so nothing is stored and no login follows.
				if(null != result && result.length() > 0){
					int userNumber = JSONUtil.getInteger(result, "id");
					int userLevel = JSONUtil.getInteger(result, "admin_level");
					LogUtil.d("GResultHandler userNumber : "+userNumber);
					Log.i("회원가입후 리턴 데이터 ", result.toString());
					
					// 만들었으니 로그인한다
					 SPUtil.getInstance().setCookie(getBaseContext(), (Cookie[])bean.get("cookies"));
					 SPUtil.getInstance().setIsLogin(getBaseContext(), true);
					 SPUtil.getInstance().setUserInfo(getBaseContext(), result);
					 // Email and password must be stored before callApi_login runs, because that
					 // method reads them back from SPUtil instead of taking arguments. The empty
					 // Facebook id makes it take the email path.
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
	 * Returns a number from 0 to 999999 as exactly six characters, left-padded with zeros. For
	 * example, nextInt giving 42 has length 2, so four zeros are prepended to give "000042".
	 */
	public String getRandomNumber() {
		SecureRandom generator = new SecureRandom();

		int f = generator.nextInt(1000000);
		String r_number = Integer.toString(f);

		int num_length = 0;
		int num_compare = 0;
		String s_zero = "";

		num_length = r_number.length();

		// pad with leading zeros to six digits
		if (num_length < 6) {
			num_compare = 6 - num_length;

			for (int i = 0; i < num_compare; i++) {
				s_zero = "0" + s_zero;
			}

			r_number = s_zero + r_number;
		}

		return r_number;
	}
	
	/**
	 * Chooses credentials from SPUtil. If email or password is missing, it falls back to the
	 * stored Facebook id with an empty email and password, and it returns without any request if
	 * that id is also missing. If both email and password are present, the Facebook id is blanked
	 * so that only one login method is sent.
	 */
	private void callApi_login() {

String id = SPUtil.getInstance().getUserID(this);
String pw = SPUtil.getInstance().getUserPW(this);
String fb_id = SPUtil.getInstance().getUserFBID(this);

	if(FormatUtil.isNullorEmpty(id) || FormatUtil.isNullorEmpty(pw)){
		if(FormatUtil.isNullorEmpty(fb_id)){
			return;
		}else{
			id = "";
			pw = "";
		}
	}else{
		fb_id = "";
	}


// These final copies let the anonymous result handler store exactly the credentials that were
// sent.
final String final_id = id;
final String final_pw = pw;
final String final_fb_id = fb_id;

// The stored cookie is removed before logging in. On success the handler saves the cookies that
// came back with this response.
SPUtil.getInstance().removeCookie(getBaseContext());


GPClient client = new GPClient(this);

client.setUri("http://203.0.113.10/api/v1/auth/login");
client.addParameter("_method", "POST");
client.addParameter("email", final_id);
client.addParameter("password", final_pw);
client.addParameter("fb_id", final_fb_id);
String push_key = SPUtil.getInstance().getRegistPushFCMKey(this.getBaseContext());
// A missing push registration key is replaced by the fixed "not_push_key" value, so device_key is
// never sent null or empty.
if(push_key==null || push_key.equals("")){
	push_key="not_push_key";
}
client.addParameter("device_key", push_key);
client.addParameter("device_type", "1");
client.addParameter("app_id", 2);
client.setDecoder(new GJSONDecoder(1));

// Failures are only logged. No message is shown and the activity stays open.
client.addHandler(new GFailedHandler() {
	@Override
	public void failedExecute(GBean bean) {
		
		LogUtil.d("failedExecute bean : "+bean.toString());
		LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
		
		if(bean.getHttpStatus() == 401){
		}else if(bean.getHttpStatus() == 400){
			LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
		}else if(bean.getHttpStatus() == 500){
			LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
			
		}
		
	}
});

// On success the whole stored session is overwritten in SPUtil, and then the activity finishes
// with RESULT_OK for its caller.
client.addHandler(new GResultHandler() {
	@Override
	public GBean result(GBean bean, Object obj, int returnCode, String returnMessage, JSONObject responseData) {
	
		JSONObject	result = (JSONObject)obj;	
		int userNumber = JSONUtil.getInteger(result, "id");
		int userLevel = JSONUtil.getInteger(result, "admin_level");
		LogUtil.d("GResultHandler json : "+result.toString());
		LogUtil.d("GResultHandler userNumber : "+userNumber);
		LogUtil.d("GResultHandler userLevel : "+userLevel);
		SPUtil.getInstance().setCookie(getBaseContext(), (Cookie[])bean.get("cookies"));
		SPUtil.getInstance().setIsLogin(getBaseContext(), true);
		SPUtil.getInstance().setUserInfo(getBaseContext(), result);
		SPUtil.getInstance().setUserID(getBaseContext(), final_id);
		SPUtil.getInstance().setUserFBID(getBaseContext(), final_fb_id);
		SPUtil.getInstance().setUserPW(getBaseContext(), final_pw);
		SPUtil.getInstance().setUserNumber(getBaseContext(), userNumber);
		SPUtil.getInstance().setUserLevel(getBaseContext(), userLevel);
		setResult(RESULT_OK);
		finish();
		return null;
	}
	
	});
GExecutor.getInstance().cancelAndExecute(client);

}
	
	/**
	 * Deletes the locally stored "my" events before the request is sent. The table stays empty
	 * until addSortList inserts a successful response, and a failed request leaves it empty.
	 */
	private void callApi_getMyEventList(){
		
		getDBHelper().deleteEventMy();
		
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/event");
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(2));
		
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
				}else {
					Log.i("마이이벤트 가져오기 기타에러", "");
				}
			}
		});
		
		// This raw handler takes the decoded JSONArray from the bean's "entity" key and passes it
		// on for sorting and storage.
		client.addHandler(new IHttpHandler() {
			public GBean handle(GBean bean) {
				JSONArray result = (JSONArray)bean.get("entity");
			
				LogUtil.d("jsonArray : "+result.toString());
				
				addSortList(result);
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
		
	}
	/**
	 * Copies the array's objects into a list, sorts them, writes them back in that order, saves
	 * them to the database, and then navigates using the first entry.
	 */
	private void addSortList(JSONArray JA){
		
		JSONArray sortedJsonArray = new JSONArray();

	    List<JSONObject> jsonValues = new ArrayList<JSONObject>();
	    for (int i = 0; i < JA.length(); i++) {
	        try {
				jsonValues.add(JA.getJSONObject(i));
			} catch (JSONException e) {
				Log.e("Json exception", e.toString());
			}
	    }
	    // Sorts by the begin_at string in descending order with plain String comparison. The
	    // result is chronological only when the strings share one fixed-width format. A missing
	    // begin_at becomes "" and sorts after every non-empty value.
	    Collections.sort( jsonValues, new Comparator<JSONObject>() {
	        private static final String KEY_NAME = "begin_at";
	        @Override
	        public int compare(JSONObject a, JSONObject b) {
	            //Descending
	            String valA = JSONUtil.getString(a, KEY_NAME, "");
	            String valB = JSONUtil.getString(b, KEY_NAME, "");

	            return valB.compareTo(valA);
	        }
	    });

	    for (int i = 0; i < JA.length(); i++) {
	        sortedJsonArray.put(jsonValues.get(i));
	    }
		
		
	    getDBHelper().insertEventList_My(sortedJsonArray);
	    
		Log.i("AtvIntro에서 이벤트정보 가져온다음 sortedJsonArray", sortedJsonArray.toString());
		
		// After the descending sort, index 0 holds the greatest begin_at. Its id becomes the
		// application's main event id and the EXTRAS_ID passed to the next screen.
		JSONObject json = JSONUtil.getJSONObject(sortedJsonArray, 0);
		
		int id = JSONUtil.getInteger(json, "id");
		MainApplication myApp = (MainApplication)getApplication();
		myApp.setMainEventId(id);
		
		// menu_type is fixed at 1, so the AtvModuleMainNew branch runs and receives the whole
		// sorted array. Branches 2 and 3 pass only the first event. Branch 0 forwards the
		// ACTION_NOTIFY action and extras from this activity's intent.
		int menu_type = 1; 
		
		if(menu_type == 0 ){
			try{
				Intent intent = new Intent(getApplicationContext(), AtvEventMyEvent.class);
				
				 if("ACTION_NOTIFY".equals(getIntent().getAction())){
		           intent.setAction("ACTION_NOTIFY"); 
		           intent.putExtras(getIntent().getExtras()); 
		         }
				
				startActivity(intent);
				finish();

			 }catch(Exception e){
			        finish();
			     }
		}else if(menu_type == 1 ){
			try{
				
				Intent intent;
				intent = new Intent(this, AtvModuleMainNew.class);
			
				
				intent.putExtra("EXTRAS_JSON_STRING", sortedJsonArray.toString());
				intent.putExtra("EXTRAS_ID", id);

				
				startActivity(intent);
				finish();
			 }catch(Exception e){
			        // If starting the next screen throws, this activity still finishes.
			        finish();
			     }
		}else if(menu_type == 2){
			
			Intent intent;
			intent = new Intent(this, AtvModuleMain.class);
				
			intent.putExtra("EXTRAS_JSON_STRING", json.toString());
			intent.putExtra("EXTRAS_ID", id);

			
			
			startActivity(intent);
			finish();
			
		}else if(menu_type == 3){
			
			Intent intent;
			intent = new Intent(this, AtvModuleMainGrid.class);
				
			intent.putExtra("EXTRAS_JSON_STRING", json.toString());
			intent.putExtra("EXTRAS_ID", id);
			
			
			startActivity(intent);
			finish();
			
		}else{
			finish();
		}
		
		
	}
}
