/*
 * Runs the email login screen and, once a login succeeds, hands off to the main event screen. It
 * reads an optional code and phone from the launching intent, takes the email as a local part plus
 * a domain (typed, or picked from a list), and offers links to the recovery and signup screens. A
 * successful login saves the returned user and session to SPUtil and then fetches the event list.
 * The local event table is replaced with that list, sorted newest first, and the first event
 * becomes the app's main event before the main module screen opens and this one finishes. A guest
 * path creates a random account and then enters the same login. setMemberCreate prepares the
 * default profile image whose path that guest request uploads.
 */
package com.calledor.kscpt.atv.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * The network steps chain through asynchronous handlers rather than running in sequence: the login
 * result starts the event fetch, and the event result starts the sort, the save and the
 * navigation.
 */
public class AtvUserLoginGateBefore extends AtvBase {
    //----------------------------------
    // Static
    //----------------------------------
    public static AtvUserLoginGateBefore userLoginGateBeforeActivity = null;

    //----------------------------------
    // Member variable
    //----------------------------------

    EditText etInputPw;
    private LinearLayout llmain;
    private RelativeLayout rlsub;
    TextView tvInputPw;
    /**
     * Path of the photo sent with the guest signup, where empty means no photo is attached.
     * setMemberCreate clears it first and fills it only after a copy completes.
     */
    String ImgFileName = "";
    String passtext = "2015sm";
    private EditText mEdtEmail0 = null;
    private EditText mEdtEmail1 = null;
    private ImageView mImgEmail = null;
    /**
     * Reloaded on every picker open, so the index handed to onClose always matches the list just
     * shown.
     */
    private String[] mItems = null;
    /**
     * Picker index that means the user wants to type the domain by hand instead of taking the
     * listed text.
     */
    private int itemNum = 1;

    private LinearLayout baseNext = null;
    private TextView txtPwFind = null;
    private TextView txtEmailFind = null;

    // Intent data
    String code;
    /**
     * Only stored here and forwarded unchanged to the signup screen.
     */
    String phone = null;
    /**
     * Created on first use by getDBHelper, so both the delete and the insert in the event flow go
     * through one helper.
     */
    private DBHelper mDbHelper = null;

    //----------------------------------
    // Get Intent Data Override method
    //----------------------------------
    @Override protected boolean getBundle() {
        // Either extra is null when the launching intent did not set it; the method always reports
        // success.
        code = getIntent().getStringExtra("code");
        phone = getIntent().getStringExtra("phone");
        return true;
    }



    //DB 관련

    private DBHelper getDBHelper()
    {
        // Lazy creation means no database helper is built unless the event flow actually runs.
        if(mDbHelper == null)
        {
            mDbHelper = new DBHelper(this);
        }
        return mDbHelper;
    }


    //----------------------------------
    // Override method
    //----------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so code outside this activity can reach the live instance.
        userLoginGateBeforeActivity = this;
    }

    @Override protected void setView() {
        setView(R.layout.atv_user_login_gate_before);
    }

    @Override protected void findView() {
        etInputPw = (EditText)findViewById(R.id.etInputPw);
        tvInputPw = (TextView)findViewById(R.id.tvInputPw);
        mEdtEmail0 = (EditText)findViewById(R.id.edtEmail0);
        mEdtEmail1 = (EditText)findViewById(R.id.edtEmail1);
        mImgEmail = (ImageView)findViewById(R.id.imgEmail);
        llmain = (LinearLayout)findViewById(R.id.llmain);
        rlsub = (RelativeLayout)findViewById(R.id.rlsub);

        baseNext = (LinearLayout)findViewById(R.id.baseNext);
        txtPwFind = (TextView)findViewById(R.id.txtPWFind);
        txtEmailFind = (TextView)findViewById(R.id.txtEmailFind);
    }

    //----------------------------------
    // Init method
    //----------------------------------

    @Override protected void init() {

        mBaseTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setVisibility(View.VISIBLE);

        String strTopTitle = "로그인/회원가입";
        mTxtTopTitle.setText(strTopTitle);

        ((LinearLayout)findViewById(R.id.llmain)).getBackground().setAlpha(70);

        if (SPUtil.getInstance().readInt(this, "spu.sys", "INIT_ACCESS_CODE", 0) < 1) {
        }
    }

    //----------------------------------
    // Event and Listener method
    //----------------------------------

    @Override protected void configureListener() {

        // Opens the email recovery screen without passing any data.
        txtEmailFind.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Intent intent = new Intent(getContext(),AtvUserEmail.class);
                startActivity(intent);

            }
        });

        txtPwFind.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Intent intent = new Intent(getContext(),AtvUserPW2.class);
                startActivity(intent);
            }
        });

        mImgEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The chosen index selects from this same array, so the list shown and the text
                // copied always agree.
                mItems = getResources().getStringArray(R.array.email);
                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                        // A negative index is ignored. For example, with itemNum 1, index 1 clears
                        // the domain field and focuses it for typing, while index 0 or 2 copies
                        // that entry into the field.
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


        // No checks are made here; callApi_login validates the fields itself and sends nothing if
        // one is empty.
        findViewById(R.id.btnAccess).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callApi_login();
            }
        });

        baseNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                Intent intent = new Intent(AtvUserLoginGateBefore.this, AtvUserJoinNew.class);
                // Both values are the intent extras read in getBundle, passed on as they are, null
                // included.
                intent.putExtra("code",code);    //이전 로그인에 있던값 전달
                intent.putExtra("phone",phone); //이전 로그인에 있던값 전달
                startActivity(intent);

            }
        });
    }

    //GuestLogin
    private void callApi_insertUser() {

        // This call makes its own draw, so the logged value matches neither the email suffix nor
        // the password.
        Log.i("랜덤번호", getRandomNumber());

        String random_num = getRandomNumber();

        // A separate draw from random_num, so the password does not repeat the six digits used in
        // the email.
        String password = getRandomNumber();
        // Each call gives a different six-digit suffix, so repeated guest signups request
        // different addresses.
        String email = "guest" + random_num + "@mail.example";
        String phone_number = CommonUtil.getPhoneNumber(this);

        GPClient client = new GPClient(this);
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

        // Progress is attached before the optional photo and the handlers; the request starts only
        // at cancelAndExecute.
        client.addProgress();

        // A photo is attached only when setMemberCreate has produced a path; otherwise the signup
        // goes without one.
        if (!FormatUtil.isNullorEmpty(ImgFileName)) {
            client.addParameter("photo_1", ImageUtil.toFile(ImgFileName));
        }
        // Decoder mode 1 is used wherever the result is read as a JSONObject; the event request
        // uses 2 and reads a JSONArray from the bean.
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                // Only statuses other than 401, 400 and 500 show the system alert; 401 and 500 do
                // nothing, and 400 is only logged.
                if (401 == bean.getHttpStatus()) {

                } else if (400 == bean.getHttpStatus()) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (500 == bean.getHttpStatus()) {

                } else {
                    Alert.toastLong(AtvUserLoginGateBefore.this, LangUtil.getStringFromRes(getBaseContext(), R.string.alert_system));
                }
            }
        });
        client.addHandler(new GResultHandler()

                          {
                              @Override
                              public GBean result(GBean bean, Object result,int returnCode, String returnMessage, JSONObject responseData){

                                  JSONObject user = (JSONObject) result;
                                  LogUtil.json(user);
                                  // A null or empty user saves nothing and does not go on to log
                                  // in.
                                  if (user != null && user.length() > 0)
                                  {

                                      int userNumber = JSONUtil.getInteger(user, "id");
                                      int userLevel = JSONUtil.getInteger(user, "admin_level");

                                      LogUtil.d("GResultHandler userNumber : " + userNumber);
                                      Log.i("회원가입후 리턴 데이터 ", user.toString());

                                      // The cookies come from the bean under the key "cookies".
                                      // The email and generated password are stored with the user
                                      // so the session can be restored later.
                                      SPUtil.getInstance().setCookie(getBaseContext(),
                                              (Cookie[]) bean.get("cookies"));
                                      SPUtil.getInstance().setIsLogin(getBaseContext(),
                                              true);
                                      SPUtil.getInstance().setUserInfo(getBaseContext(),
                                              user);
                                      SPUtil.getInstance().setUserID(getBaseContext(),
                                              email);

                                      SPUtil.getInstance().setUserFBID(getBaseContext(), "");

                                      SPUtil.getInstance().setUserPW(getBaseContext(),
                                              password);

                                      SPUtil.getInstance().setUserNumber(getBaseContext(),
                                              userNumber);

                                      SPUtil.getInstance().setUserLevel(getBaseContext(),
                                              userLevel);
                                      // Chains into the same login path that the access button
                                      // uses.
                                      callApi_login();
                                      }
                                      return null;
                                      }
                                      }
        );
        // The request is queued with GExecutor; its handlers run once the response arrives, after
        // this method has returned.
        GExecutor.getInstance().cancelAndExecute(client);


    }

    //Guest 자동 로그인 랜덤 넘버 6자리 생성 후 리턴
    public String getRandomNumber()
    {
        int f;
        Random generator = new SecureRandom();

        // nextInt(1000000) returns a value from 0 to 999999, so the result never needs more than
        // six digits.
        f = generator.nextInt(1000000);

        String r_number = Integer.toString(f);

        int num_length = r_number.length();

        // Left padding gives a fixed width. For example, 4271 has length 4, so two zeros are
        // prepended to give "004271", and 0 becomes "000000".
        if (num_length < 6)
        {
            int num_compare = 6 - num_length;
            String s_zero = "";

            for (int i = 0; i < num_compare; i++)
            {
                s_zero = "0" + s_zero;
            }

            r_number = s_zero + r_number;
        }

        return r_number;

    }

    //기본 프로파일 만들기
    public void setMemberCreate()
    {
        // Cleared first so that any path that fails or is skipped leaves no stale image for the
        // guest signup.
        ImgFileName = "";

        // Without mounted external storage nothing is written and ImgFileName stays empty.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // The directory sits under external storage and is named after the package with
            // ".image" appended.
            String sdPath = Environment.getExternalStorageDirectory() + "/android/data/" + getPackageName() + ".image";

            File afile = new File(sdPath);

            //----------------------------
            // create SD path
            //----------------------------

            if(!afile.exists())
            {
                //----------------------------
                // default_profile.png 파일생성
                //----------------------------
                File dir = new File(sdPath);
                // mkdirs also creates any missing parent directories; its result is not checked,
                // so a failure shows up as an exception when the file is opened.
                dir.mkdirs();

                byte[] buffer = new byte[8192];
                int length;

                InputStream is = getResources().openRawResource(R.drawable.ic_launcher);
                BufferedInputStream bis = new BufferedInputStream(is);

                try
                {
                    FileOutputStream fos = new FileOutputStream(sdPath + "/default_profile.png");
                    // read returns -1 only at end of stream, so the loop copies the raw resource
                    // in chunks of up to 8192 bytes until then.
                    while((length = bis.read(buffer)) >= 0)
                    {
                        fos.write(buffer, 0, length);
                    }

                    fos.flush();
                    fos.close();

                    // Set only after the stream is flushed and closed, so an exception at any
                    // earlier step leaves the field empty.
                    this.ImgFileName = sdPath + "/default_profile.png";
                }
                catch(Exception e)
                {
                    Log.e("파일복사 에러", e.toString());
                }
            }else
            {
                //------------------------------
                // 폴더가 있으면 파일만 다시 생성
                //------------------------------
                byte[] buffer = new byte[8192];
                int length;

                // This branch is used when the directory already exists; it overwrites
                // default_profile.png on every call.
                InputStream is = getResources().openRawResource(R.drawable.ic_launcher);
                BufferedInputStream bis = new BufferedInputStream(is);

                try
                {
                    FileOutputStream fos = new FileOutputStream(sdPath + "/default_profile.png");
                    while((length = bis.read(buffer)) >= 0)
                    {
                        fos.write(buffer, 0, length);
                    }

                    fos.flush();
                    fos.close();

                    this.ImgFileName = sdPath + "/default_profile.png";
                }
                catch(Exception e)
                {
                    Log.e("파일복사 에러", e.toString());
                }

            }
        }

    }


    private void callApi_login() {
        // The stored code is used only when the code from the intent is exactly the empty string.
        String code_number = SPUtil.getInstance().getUserCode(this);   // gate code와 util에 있는 code가 다른경우가 있음.
        LogUtil.d("code_number: " + code_number);
        // Both halves are checked separately below, because the joined string always contains "@"
        // and is never empty.
        final String email = mEdtEmail0.getText().toString() + "@" + mEdtEmail1.getText().toString();
        final String password = etInputPw.getText().toString();
        final String final_code_number = code_number;

        // On a failed check only a toast is shown, and no cookie is removed and no request is
        // sent.
        if (mEdtEmail0.getText().toString().length() < 1 || mEdtEmail1.getText().toString().length() < 1) {
            //이메일 입력요구
            Alert.toastLong(getContext(), "이메일을 입력해주세요");
        } else if (password.length() < 1) {
            //패스워드 입력요구
            Alert.toastLong(getContext(), "비밀번호를 입력해주세요");

        } else {
            // Old cookies are dropped before logging in, so the only session saved afterwards is
            // the one this response returns.
            SPUtil.getInstance().removeCookie(getBaseContext());

            GPClient client = new GPClient(this, 100);
            client.setUri("http://203.0.113.10/api/v1/auth/login");
            client.addParameter("_method", "POST");
            client.addParameter("email", email);
            client.addParameter("password", password);
            LogUtil.d("gate_code: " + code + " util_code: " + final_code_number);
            // For example, an empty intent code sends the stored code, while any other intent
            // value is sent as given and the stored one is ignored.
            if ("".equals(code)) {
                client.addParameter("code_number", final_code_number);
            } else {
                client.addParameter("code_number", code);
            }
            client.addParameter("fb_id", "");

            String push_key = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());

            // A missing or empty push key is replaced by the literal "not_push_key", so the
            // device_key parameter is always sent.
            if (push_key == null || push_key.equals("")) {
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
                    LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                    // Only 401 tells the user anything; 400 and 500 are logged, and any other
                    // status fails silently.
                    if (401 == bean.getHttpStatus()) {
                        Alert.toastLong(AtvUserLoginGateBefore.this, "존재하지 않는 이메일 입니다. 다시 입력해주세요.");
                    } else if (400 == bean.getHttpStatus()) {
                        LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                    } else if (500 == bean.getHttpStatus()) {
                        LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                    }
                }

            });
            client.addHandler(new GResultHandler() {
                @Override
                public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {

                    // The decoder set above returns the user as a JSONObject; id and admin_level
                    // are read from it and saved with the session.
                    JSONObject json = (JSONObject) result;
                    int userNumber = JSONUtil.getInteger(json, "id");
                    int userLevel = JSONUtil.getInteger(json, "admin_level");

                    LogUtil.d("GResultHandler json : " + json.toString());
                    LogUtil.d("GResultHandler userNumber : " + userNumber);
                    LogUtil.d("GResultHandler userLevel : " + userLevel);

                    // The email and password saved here are the values typed into the fields,
                    // captured as finals before the request.
                    SPUtil.getInstance().setCookie(getBaseContext(), (Cookie[]) bean.get("cookies"));
                    SPUtil.getInstance().setIsLogin(getBaseContext(), true);
                    SPUtil.getInstance().setUserInfo(getBaseContext(), json);
                    SPUtil.getInstance().setUserID(getBaseContext(), email);
                    SPUtil.getInstance().setUserFBID(getBaseContext(), "");
                    SPUtil.getInstance().setUserPW(getBaseContext(), password);
                    SPUtil.getInstance().setUserNumber(getBaseContext(), userNumber);
                    SPUtil.getInstance().setUserLevel(getBaseContext(), userLevel);
                    // Event loading begins only after a successful login, so the event request
                    // carries the session just saved.
                    callApi_getMyEventList();

                    return null;
                }
            });
            GExecutor.getInstance().cancelAndExecute(client);
        }
    }


    //이벤트 정보 요청
    private void callApi_getMyEventList() {

        // The local events are deleted before the request is made, so if the request fails the
        // table stays empty.
        getDBHelper().deleteEventMy();

        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10/api/v1/event");
        client.addParameter("_method", "GET");
        // Mode 2 leaves the payload in the bean under "entity", which the handler reads as a
        // JSONArray.
        client.setDecoder(new GJSONDecoder(2));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if (401 == bean.getHttpStatus()) {
                    Log.i("마이이벤트 가져오기 실패", "401에러");
                } else if (400 == bean.getHttpStatus()) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (500 == bean.getHttpStatus()) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Log.i("마이이벤트 가져오기 기타에러", "");

                }
            }

        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // The array goes straight to addSortList, which saves it and also moves to the
                // next screen.
                JSONArray jsonArray = (JSONArray) bean.get("entity");
                LogUtil.d("jsonArray : " + jsonArray.toString());

                //db에 저장
                addSortList(jsonArray);

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);

    }

    // 시간 역순으로 이벤트 정렬
    private void addSortList(JSONArray sorteddata) {

        JSONArray sortedJsonArray = new JSONArray();

        // Any entry that cannot be read as an object is logged and left out of the list to be
        // sorted.
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < sorteddata.length(); i++) {
            try {
                jsonValues.add(sorteddata.getJSONObject(i));
            } catch (JSONException e) {
                Log.e("Json exception", e.toString());
            }
        }


        // Sorting is a plain string comparison, so it is chronological only when every begin_at
        // has the same fixed-width layout.
        Collections.sort(jsonValues, new Comparator<JSONObject>() {
            private static final String KEY_NAME = "begin_at";

            @Override
            public int compare(JSONObject a, JSONObject b) {
                String valA = "";
                String valB = "";

                // The arguments are swapped to get newest first. For example, if a has "10:00" and
                // b has "09:30", the comparison gives "09:30" minus "10:00", which is negative, so
                // a comes first. A missing key reads as "" and so sorts last.
                valA = JSONUtil.getString(b, KEY_NAME, "");
                valB = JSONUtil.getString(a, KEY_NAME, "");

                return valA.compareTo(valB);
            }
        });

        // Copies the sorted objects into a new JSONArray, and that array is what gets stored and
        // passed on.
        for (int i = 0; i < sorteddata.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }

        // 이벤트 정보 디비에 저장
        getDBHelper().insertEventList_My(sortedJsonArray);

        // 데이터 확인
        Log.i("AtvIntro에서 이벤트정보 가져온다음 sortedJsonArray", sortedJsonArray.toString());

        int menu_type; // 이동할 메인 화면 형식
        // After the descending sort, element 0 is the event with the greatest begin_at.
        JSONObject json = JSONUtil.getJSONObject(sortedJsonArray, 0);
        int id = JSONUtil.getInteger(json, "id");

        // The first event's id becomes the app-wide main event before any screen is opened.
        MainApplication myApp = (MainApplication) this.getApplication();
        myApp.setMainEventId(id);

        // Fixed at 1, so the AtvModuleMainNew branch is the one that runs.
        menu_type =1;

        if (menu_type == 0) { //나의 이벤트 페이지

            try {
                Intent menuMain = new Intent(getApplicationContext(), AtvEventMyEvent.class);
                // 노티를 통해 나의 이벤트로 이동 시 data 전달
                if ("ACTION_NOTIFY".equals(getIntent().getAction())) {
                    menuMain.setAction("ACTION_NOTIFY");
                    menuMain.putExtras(getIntent().getExtras());
                }
                startActivity(menuMain);

                finish();
            } catch (Exception e) {
                finish();
            }

        } else if (menu_type == 1) {  //기본형

            try {
                Intent menuMain = new Intent(this, AtvModuleMainNew.class);
                // The next screen receives the whole sorted list as a string, together with the id
                // of the first event.
                menuMain.putExtra("EXTRAS_JSON_STRING", sortedJsonArray.toString()); // 정렬된 이벤트 목록 전달
                menuMain.putExtra("EXTRAS_ID", id); // 첫 번째 이벤트의 ID
                startActivity(menuMain);
                // Finishing removes this login screen from the back stack. If starting the next
                // screen throws, the screen still finishes.
                finish();
            } catch (Exception e) {
                finish();
            }


        } else if (menu_type == 2) {

            Intent menuMain = new Intent(this, AtvModuleMain.class);
            menuMain.putExtra("EXTRAS_JSON_STRING", json.toString()); // 첫 번째 이벤트 데이터 전달
            menuMain.putExtra("EXTRAS_ID", id); // 첫 번째 이벤트의 ID
            startActivity(menuMain);
            finish();


        } else if (menu_type == 3) { // 그리드 형식

            Intent menuMain = new Intent(this, AtvModuleMainGrid.class);
            menuMain.putExtra("EXTRAS_JSON_STRING", json.toString()); // 첫 번째 이벤트 데이터 전달
            menuMain.putExtra("EXTRAS_ID", id); // 첫 번째 이벤트의 ID
            startActivity(menuMain);
            finish();

        } else {
            finish();
        }

    }

}
