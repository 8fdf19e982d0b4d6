/*
 * Signs a user in and moves them on to the event main screen. Tapping Join or a language button
 * stores the language choice. Then callApi_insertUser registers a guest account with a random
 * email and password, and callApi_login signs in with the credentials it saved to SPUtil. Next,
 * callApi_getMyEventList fetches the event list, which addSortList orders, writes through DBHelper
 * and passes to the next screen. Each request starts the next one only from its success handler,
 * so the chain stops at the first failed call. callApi_facebookLogin is a second sign-in path
 * that, on a server error, offers to join through AtvUserJoinFacebook.
 */
package com.calledor.kscpt.atv.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.MainApplication;
import com.calledor.kscpt.atv.event.AtvEventMyEvent;
import com.calledor.kscpt.atv.module.AtvModuleMain;
import com.calledor.kscpt.atv.module.AtvModuleMainEvent;
import com.calledor.kscpt.atv.module.AtvModuleMainGrid;
import com.calledor.kscpt.atv.module.AtvModuleMainNew;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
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

public class AtvUserLoginGate extends AtvBase {

    /**
     * Static reference to the most recently created instance, assigned in onCreate and never
     * cleared in the code shown.
     */
    public static AtvUserLoginGate userLoginGateActivity;
    Button btnLogin;
    Button btnJoin;
    Button langkor, langeng;
    String code;
    /**
     * Created lazily by getDBHelper; always read it through that method, because the field starts
     * as null.
     */
    private DBHelper mDbHelper = null;

    private DBHelper getDBHelper() {
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(this);
        }
        return mDbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the static handle points at this instance only once the
        // base setup has completed.
        userLoginGateActivity = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        String action = intent.getAction();
        // Only the "JOIN_OK" action does anything here: it opens the welcome screen and closes
        // this one. Any other intent delivered to the running activity is ignored.
        if ("JOIN_OK".equals(action)) {
            Intent tointent = new Intent(getContext(), AtvUserWecome.class);
            startActivity(tointent);
            finish();
        }
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_user_login_gate);
    }

    @Override
    protected void findView() {
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnJoin = (Button) findViewById(R.id.btnJoin);
        langkor = (Button) findViewById(R.id.langkor);
        langeng = (Button) findViewById(R.id.langeng);
        langkor.setText(LangUtil.getStringFromRes(this, R.string.korean));
        langeng.setText(LangUtil.getStringFromRes(this, R.string.english_en));
    }

    @Override
    protected void init() {
        // The base class supplies mBaseTopTitle; this screen hides it and sets no title of its
        // own.
        mBaseTopTitle.setVisibility(View.GONE);
        if (SPUtil.getInstance().readInt(this, "spu.sys", "INIT_ACCESS_CODE", 0) < 1) {
        }
    }

    @Override
    protected void configureListener() {
        findViewById(R.id.btnJoin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Join always selects language 1 and leaves the selected state of the two language
                // buttons unchanged. The global constant and the persisted preference are both
                // written before the sign-up request starts.
                Constants.LANG_TYPE = 1;
                SPUtil.getInstance().setLanguageType(getApplicationContext(), 1);
                callApi_insertUser();
            }
        });

        // Choosing a language also starts sign-up straight away, so each tap on a language button
        // sends a new guest registration.
        langeng.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Constants.LANG_TYPE = 2;
                SPUtil.getInstance().setLanguageType(getApplicationContext(), 2);
                langkor.setSelected(false);
                langeng.setSelected(true);
                callApi_insertUser();
            }
        });

        langkor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Constants.LANG_TYPE = 1;
                SPUtil.getInstance().setLanguageType(getApplicationContext(), 1);
                langkor.setSelected(true);
                langeng.setSelected(false);
                callApi_insertUser();
            }
        });

    }

    /**
     * Goes through the event fetch rather than straight to a screen, because the next screen needs
     * the sorted event list and the main event id that addSortList sets.
     */
    private void goMain() {
        // 이벤트 정보 가져오기
        callApi_getMyEventList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 leads to AtvModuleMainEvent. Code 300 leads to the same screen but adds the
        // "first" flag. Any other code, including the 7001 that goJoin uses, falls through to the
        // base class.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // 로그인 성공한 뒤 수행해야 하는 부분
                LogUtil.i("onActivityResult, 로그인 성공후");
                Intent intent = new Intent(getContext(), AtvModuleMainEvent.class);
                startActivity(intent);
                finish();
            }
            return;
        } else if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(getContext(), AtvModuleMainEvent.class);
                intent.putExtra("first", true);
                startActivity(intent);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            LogUtil.i("onActivityResult else" + data);
        }
        return;
    }

    @Override
    public void onStart() {
        LogUtil.e("onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Signs in with only a Facebook id, sending empty email and password. On success it stores the
     * session and goes on through goMain, just as the guest path does.
     */
    private void callApi_facebookLogin(final String fb_id, final String name, final String email) {
        // Drops any stored cookie first, so the success handler's setCookie holds only the cookies
        // from this response.
        SPUtil.getInstance().removeCookie(getContext());

        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10/api/v1/auth/login");
        client.addParameter("_method", "POST");
        client.addParameter("email", "");
        client.addParameter("password", "");
        client.addParameter("fb_id", fb_id);
        String devicekey = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
        // An empty or null push key is replaced with "no_device_key", so the device_key parameter
        // is never blank.
        if ("".equals(devicekey) || devicekey == null) {
            devicekey = "no_device_key";
        }
        client.addParameter("device_key", devicekey);
        client.addParameter("device_type", "1");
        client.addParameter("app_id", 2);
        client.setDecoder(new GJSONDecoder(1));
        client.addProgress();
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                // Only three statuses are handled: 401 shows a login-failed toast, 400 is logged,
                // and 500 is treated as "account not found" and offers to join. Any other failure
                // status is silently ignored.
                if (bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_login_fail));
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");

                    final Alert alert = new Alert();
                    alert.setOnCloseListener(new Alert.OnCloseListener() {
                        @Override
                        public void onClose(DialogInterface dialog, int which) {
                            // Index 1 is taken as the Join button, the first label in the array
                            // passed to showAlert. Cancel just closes the dialog.
                            if (1 == which) {
                                Log.i("페이스북로그인 500에러 fb_id", fb_id);
                                Log.i("페이스북로그인 500에러 name", name);
                                Log.i("페이스북로그인 500에러 email", email);
                                goJoin(fb_id, name, email);

                            } else {
                                return;
                            }
                        }
                    });
                    alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.join_need), true, new String[]{LangUtil.getStringFromRes(getContext(), R.string.join), LangUtil
                            .getStringFromRes(getContext(), R.string.cancel)});

                }
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                JSONObject userInfo = (JSONObject) result;
                LogUtil.json(userInfo);
                // A null or empty user object skips every write, so the previous login state is
                // left as it was and the screen does not move on.
                if (userInfo != null && userInfo.length() > 0) {
                    int userNumber = JSONUtil.getInteger(userInfo, "id");
                    int userLevel = JSONUtil.getInteger(userInfo, "admin_level");
                    LogUtil.d("GResultHandler userNumber : " + userNumber);

                    SPUtil.getInstance().setCookie(getContext(), (Cookie[]) (Cookie[]) bean.get("cookies"));
                    SPUtil.getInstance().setIsLogin(getContext(), true);
                    SPUtil.getInstance().setUserInfo(getContext(), userInfo);
                    // The email id and password are cleared so that callApi_login later takes its
                    // Facebook branch, which needs both to be empty.
                    SPUtil.getInstance().setUserID(getContext(), "");
                    SPUtil.getInstance().setUserFBID(getContext(), fb_id);
                    SPUtil.getInstance().setUserPW(getContext(), "");
                    SPUtil.getInstance().setUserNumber(getContext(), userNumber);
                    SPUtil.getInstance().setUserLevel(getBaseContext(), userLevel);
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_login_success));
                    goMain();
                }
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Passes the Facebook id, name and email on to the join screen. Its result arrives with code
     * 7001, which onActivityResult hands to the base class.
     */
    protected void goJoin(String fb_id, String name, String email) {
        Log.i("goJoin()", "실행");
        Intent intent = new Intent(this, AtvUserJoinFacebook.class);
        intent.putExtra("EXTRAS_ID", fb_id);
        intent.putExtra("EXTRAS_USER_NAME", name);
        intent.putExtra("EXTRAS_USER_EMAIL", email);
        startActivityForResult(intent, 7001);
    }

    private void callApi_getMyEventList() {
        // Empties the local my-event table before the request. If the request fails, the table
        // stays empty, because only the success handler refills it.
        getDBHelper().deleteEventMy();
        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10/api/v1/event");
        client.addParameter("_method", "GET");
        // This decoder is used here instead of the one the login calls use; the handler below
        // reads the raw "entity" from the bean and casts it to a JSONArray, instead of using a
        // decoded result object.
        client.setDecoder(new GJSONDecoder(2));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if (bean.getHttpStatus() == 401) {
                    Log.i("마이이벤트 가져오기 실패", "401에러");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Log.i("마이이벤트 가져오기 기타에러", "");
                }
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(final GBean bean) {
                // Sorting, storing, setting the main event id and moving to the next screen all
                // happen in addSortList, called from this handler.
                JSONArray jsonArray = (JSONArray) bean.get("entity");
                LogUtil.d("jsonArray : " + jsonArray.toString());
                addSortList(jsonArray);
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Copies the array into a list, sorts it by begin_at in descending order, and writes the
     * result to the my-event table. It then takes the first entry's id as the main event id and
     * opens the next screen with the whole sorted array.
     */
    private void addSortList(JSONArray array) {

        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        // Elements that are not JSON objects throw JSONException; the catch logs the error and
        // leaves that element out.
        for (int i = 0; i < array.length(); i++) {
            try {
                jsonValues.add(array.getJSONObject(i));
            } catch (JSONException e) {
                Log.e("Json exception", e.toString());
            }
        }
        // Newest "begin_at" first
        Collections.sort(jsonValues, new Comparator<JSONObject>() {
            private static final String KEY_NAME = "begin_at";

            @Override
            public int compare(JSONObject a, JSONObject b) {
                // Compares begin_at values as plain strings, reversed from b to a. A missing key
                // reads as "", which sorts before any non-empty string, so reversing places events
                // with no begin_at last. For example, values "B", "", "A" come out as "B", "A",
                // "".
                return JSONUtil.getString(b, KEY_NAME, "").compareTo(JSONUtil.getString(a, KEY_NAME, ""));
            }
        });

        for (int i = 0; i < array.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }

        // The stored list is already in sorted order, so code that reads the table in insertion
        // order sees the newest events first.
        getDBHelper().insertEventList_My(sortedJsonArray);
        Log.i("AtvIntro에서 이벤트정보 가져온다음 sortedJsonArray", sortedJsonArray.toString());

        // Index 0 holds the event that sorts first, so the newest event becomes the main event
        // stored in MainApplication.
        JSONObject json = JSONUtil.getJSONObject(sortedJsonArray, 0);
        int id = JSONUtil.getInteger(json, "id");

        // Set recently event id
        MainApplication myApp = (MainApplication) getApplication();
        // Shared through the Application object, so any later screen can read the current main
        // event id without needing this intent.
        myApp.setMainEventId(id);

        // With menu_type set to 1 here, the AtvModuleMainNew branch is the one that runs.
        int menu_type = 1;

        if (menu_type == 0) {
            try {
                // check intent data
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
        } else if (menu_type == 1) {
            try {
                // Sends the whole sorted array as a string together with the main event id. If
                // starting the activity throws, this screen still finishes.
                Intent intent = new Intent(this, AtvModuleMainNew.class);
                intent.putExtra("EXTRAS_JSON_STRING", sortedJsonArray.toString());
                intent.putExtra("EXTRAS_ID", id);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                finish();
            }
        } else if (menu_type == 2) {
            Intent intent = new Intent(this, AtvModuleMain.class);
            intent.putExtra("EXTRAS_JSON_STRING", json.toString());
            intent.putExtra("EXTRAS_ID", id);
            startActivity(intent);
            finish();
        } else if (menu_type == 3) {
            Intent intent = new Intent(this, AtvModuleMainGrid.class);
            intent.putExtra("EXTRAS_JSON_STRING", json.toString());
            intent.putExtra("EXTRAS_ID", id);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    // 가입하기
    private void callApi_insertUser() {

        Log.i("랜덤번호", getRandomNumber());

        // Each call to getRandomNumber draws a new value, so the email suffix and the password are
        // independent six-digit strings.
        String random_num = getRandomNumber();

        // Builds a guest email from the "guest" prefix plus the six-digit number, for example
        // "guest004217" before the domain.
        String email = "guest" + random_num + "@members.example";
        String password = getRandomNumber();
        String name = "";
        String name_en = "";
        String country = "";
        String institution = "";
        String institution_en = "";
        String position = "";
        String position_en = "";
        String greeting = "";
        String greeting_en = "";
        String introduction = "";
        String introduction_en = "";
        // Sent unchanged as the level for every guest account; the level actually stored comes
        // back from the server in the response's admin_level.
        String admin_level = "50";
        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10/api/v1/user");
        client.addParameter("_method", "POST");
        client.addParameter("app_id", 2);
        client.addParameter("email", email);
        client.addParameter("password", password);
        client.addParameter("name", name);
        client.addParameter("name_en", name_en);
        client.addParameter("country", country);
        client.addParameter("institution", institution);
        client.addParameter("institution_en", institution_en);
        client.addParameter("position", position);
        client.addParameter("position_en", position_en);
        client.addParameter("greeting", greeting);
        client.addParameter("greeting_en", greeting_en);
        client.addParameter("introduction", introduction);
        client.addParameter("introduction_en", introduction_en);
        client.addParameter("admin_level", admin_level);
        client.addProgress();
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                // Statuses 401 and 500 do nothing, and 400 is only logged. Only other statuses
                // show the system-error toast, so most server rejections leave the user on this
                // screen with no message.
                if (bean.getHttpStatus() == 401) {

                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {

                } else {
                    Alert.toastLong(AtvUserLoginGate.this, LangUtil.getStringFromRes(getBaseContext(), R.string.alert_system));
                }
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                JSONObject userInfo = (JSONObject) result;
                LogUtil.json(userInfo);
                // The email and password are written to SPUtil before callApi_login, because that
                // method reads the credentials back from SPUtil rather than taking them as
                // arguments.
                if (userInfo != null && userInfo.length() > 0) {
                    int userNumber = JSONUtil.getInteger(userInfo, "id");
                    int userLevel = JSONUtil.getInteger(userInfo, "admin_level");
                    LogUtil.d("GResultHandler userNumber : " + userNumber);
                    Log.i("회원가입후 리턴 데이터 ", userInfo.toString());
                    SPUtil.getInstance().setCookie(getBaseContext(), (Cookie[]) (Cookie[]) bean.get("cookies"));
                    SPUtil.getInstance().setIsLogin(getBaseContext(), true);
                    SPUtil.getInstance().setUserInfo(getBaseContext(), userInfo);
                    SPUtil.getInstance().setUserID(getBaseContext(), email);
                    SPUtil.getInstance().setUserFBID(getBaseContext(), "");
                    SPUtil.getInstance().setUserPW(getBaseContext(), password);
                    SPUtil.getInstance().setUserNumber(getBaseContext(), userNumber);
                    SPUtil.getInstance().setUserLevel(getBaseContext(), userLevel);
                    // The login request starts only after a non-empty user object comes back, so a
                    // failed or empty sign-up never sends a login.
                    callApi_login();
                }
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);

    }

    /**
     * Returns a number from 0 to 999999 as a six-character string with leading zeros. For example,
     * 4217 has length 4, so two zeros are prepended to give "004217".
     */
    public String getRandomNumber() {
        SecureRandom random = new SecureRandom();
        // nextInt with bound 1000000 returns 0 through 999999, so the string has at most six
        // digits and the padding loop runs zero to five times.
        int input = random.nextInt(1000000);
        String r_number = Integer.toString(input);
        int num_length = r_number.length();
        if (num_length < 6) {
            int num_compare = 6 - num_length;
            String s_zero = "";
            for (int i = 0; i < num_compare; i++) {
                s_zero = "0" + s_zero;
            }
            r_number = s_zero + r_number;
        }
        return r_number;
    }

    /**
     * Path of the default profile image copied by setMemberCreate; it stays "" when storage is not
     * mounted or the copy fails.
     */
    String ImgFileName = "";

    // 회원가입시 사용할 멤버 정보 저장 폴더 만들기
    public void setMemberCreate() {
        // Reset first, so a failed copy or missing storage leaves the field empty rather than
        // holding an earlier path.
        ImgFileName = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Builds the folder under the external storage root using the app's package name; the
            // folder name begins with a dot.
            String path = Environment.getExternalStorageDirectory() + "/android/data/" + getPackageName() + "/.image";
            File file = new File(path);
            // Both branches copy the launcher icon resource to default_profile.png, 8192 bytes at
            // a time until read returns -1. They differ only in whether the folder must be created
            // first.
            if (!file.exists()) {
                file.mkdirs();
                byte[] buffer = new byte[8192];
                InputStream is = getResources().openRawResource(R.drawable.ic_launcher);
                BufferedInputStream bis = new BufferedInputStream(is);
                try {
                    FileOutputStream fos = new FileOutputStream(path + "/default_profile.png");
                    while (true) {
                        int len = bis.read(buffer);
                        if (len < 0) {
                            break;
                        }
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    fos.close();
                    ImgFileName = path + "/default_profile.png";
                } catch (Exception e) {
                    Log.e("파일복사 에러", e.toString());
                }
            } else {
                byte[] buffer = new byte[8192];
                InputStream is = getResources().openRawResource(R.drawable.ic_launcher);
                BufferedInputStream bis = new BufferedInputStream(is);
                try {
                    FileOutputStream fos = new FileOutputStream(path + "/default_profile.png");
                    while (true) {
                        int len = bis.read(buffer);
                        if (len < 0) {
                            break;
                        }
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    fos.close();
                    ImgFileName = path + "/default_profile.png";
                    Log.i("이미 폴더가 생성된 경우", ImgFileName);
                } catch (Exception e) {
                    Log.e("파일복사 에러", e.toString());
                }
            }
        }
    }

    /**
     * Chooses the credentials from what SPUtil holds. If both email and password are set, it logs
     * in by email and blanks the Facebook id. If either is missing, it needs a Facebook id and
     * blanks the email and password. If none of these is available, it returns without sending a
     * request.
     */
    private void callApi_login() {
        String id = SPUtil.getInstance().getUserID(this);
        String pw = SPUtil.getInstance().getUserPW(this);
        String fb_id = SPUtil.getInstance().getUserFBID(this);

        // Example: after guest sign-up, id and pw are filled and fb_id is "", so the else branch
        // runs and the request carries email and password with an empty fb_id.
        if (FormatUtil.isNullorEmpty(id) || FormatUtil.isNullorEmpty(pw)) {
            if (FormatUtil.isNullorEmpty(fb_id)) {
                return;
            } else {
                id = "";
                pw = "";
            }
        } else {
            fb_id = "";
        }

        // Final copies are needed because the anonymous handler below captures them and writes
        // them back to SPUtil on success.
        final String final_id = id;
        final String final_pw = pw;
        final String final_fb_id = fb_id;

        SPUtil.getInstance().removeCookie(getBaseContext());


        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10/api/v1/auth/login");
        client.addParameter("_method", "POST");
        client.addParameter("email", final_id);
        client.addParameter("password", final_pw);
        client.addParameter("fb_id", final_fb_id);

        // The fallback value "not_push_key" differs from the "no_device_key" string that
        // callApi_facebookLogin sends for the same empty case.
        String push_key = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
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
                if (bean.getHttpStatus() == 401) {
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                // Unlike the other success handlers, this one does not check for a null or empty
                // result before reading "id" and storing the user info.
                JSONObject json = (JSONObject) result;
                int userNumber = JSONUtil.getInteger(json, "id");
                int userLevel = JSONUtil.getInteger(json, "admin_level");
                LogUtil.d("GResultHandler json : " + json.toString());
                LogUtil.d("GResultHandler userNumber : " + userNumber);

                // Overwrites the stored session and credentials with the values this request
                // actually sent, so the email and Facebook fields stay consistent with the branch
                // chosen above.
                SPUtil.getInstance().setCookie(getBaseContext(), (Cookie[]) (Cookie[]) bean.get("cookies"));
                SPUtil.getInstance().setIsLogin(getBaseContext(), true);
                SPUtil.getInstance().setUserInfo(getBaseContext(), json);
                SPUtil.getInstance().setUserID(getBaseContext(), final_id);
                SPUtil.getInstance().setUserFBID(getBaseContext(), final_fb_id);
                SPUtil.getInstance().setUserPW(getBaseContext(), final_pw);
                SPUtil.getInstance().setUserNumber(getBaseContext(), userNumber);
                SPUtil.getInstance().setUserLevel(getBaseContext(), userLevel);

                // Starts the event fetch, whose handler sorts the events, sets the main event id
                // and closes this screen.
                callApi_getMyEventList();
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }
}
