/*
 * Drives an entry screen with two paths: the start button sends the typed education code to a
 * lookup endpoint and, on success, opens AtvUserLoginGateBefore with that code and the phone
 * number from the reply, while the baseNext area logs in with a fixed account instead. A
 * successful login stores cookies, credentials and user data through SPUtil, then startAppHome
 * clears the local my-event rows and requests the event list. addSortList orders that list by
 * begin_at, highest first, records the first event's id in MainApplication and opens
 * AtvModuleMainNew with the whole sorted array, finishing this screen. Every network reply arrives
 * through handlers registered on a GPClient before it is handed to GExecutor.
 */
package com.calledor.kscpt.atv.user;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import java.net.HttpURLConnection;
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

public class AtvEnterCode extends AtvBase {
    MainApplication myApp = (MainApplication) getApplication();
    private LinearLayout baseNext = null;
    private DBHelper mDbHelper = null;
    private Button btnStart = null;
    private EditText edtCode = null;
    private LinearLayout llmain = null;
    /**
     * Points at the instance that last ran init; it is only assigned there and never cleared in
     * this class.
     */
    public static AtvEnterCode atvEnterCode = null;
    /**
     * Holds the text taken from edtCode on the start tap; both the request parameter and the
     * result handler read this field, so the handler forwards whatever it holds when the reply
     * arrives.
     */
    String code = null;


    /**
     * Creates the DBHelper on first use and reuses it after that; callApi_getMyEventList reaches
     * the database only through this method.
     */
    private DBHelper getDBHelper() {
        if(mDbHelper == null) {
            mDbHelper = new DBHelper(this);
        }

        return mDbHelper;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_enter_code);
    }

    @Override
    protected void findView() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText("교육코드번호를 입력해주세요");

        baseNext = (LinearLayout) findViewById(R.id.baseNext);
        btnStart = (Button) findViewById(R.id.btnStart);
        edtCode = (EditText) findViewById(R.id.edtCode);
        llmain = (LinearLayout) findViewById(R.id.llmain);
    }

    @Override
    protected void init() {
        LinearLayout llmain = (LinearLayout) findViewById(R.id.llmain);
        // Drawable alpha runs from 0 to 255, so 70 leaves the main panel's background about 27
        // percent opaque.
        llmain.getBackground().setAlpha(70);

        atvEnterCode = this;
    }

    @Override
    protected void configureListener() {
        baseNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callApi_login();
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is read at tap time, before the request is built, because
                // callapi_check_code sends whatever this field holds.
                code = edtCode.getText().toString();
                callapi_check_code();
            }
        });
    }

    private void callapi_check_code() {
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/check_event_by_code");
        client.addParameter("_method", "GET");
        client.addParameter("code_number", code);
        client.setDecoder(new GJSONDecoder(1));
        // Only a 405 reaches the user, as a toast asking for a correct code number; 400 and 500
        // are only logged, and every other status does nothing.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(                GBean bean                                              ) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if (bean.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // 401 is ignored here
                }
                else if (bean.getHttpStatus() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                }

                else if (bean.getHttpStatus() == HttpURLConnection.HTTP_BAD_METHOD) {
                    LogUtil.d("코드를 찾을 수가 없습니다 : 405");
                    Alert.toastLong(getContext(), "코드를 찾을 수가 없습니다. 정확한 코드번호를 입력해주세요");
                }

                else if (bean.getHttpStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {

                JSONObject json_re = (JSONObject) result;
                LogUtil.d("json_re: " + json_re.toString());
                // The phone value from the lookup reply travels to the next screen together with
                // the code that was sent.
                String phone = JSONUtil.getString(json_re, "phone");

                Intent intent=new Intent(AtvEnterCode.this, AtvUserLoginGateBefore.class);
                intent.putExtra("code", code);
                intent.putExtra("phone", phone);
                startActivity(intent);

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    private void callApi_login() {
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/auth/login");
        client.addParameter("_method", "POST");
        client.addParameter("email", "manager@company.example");
        client.addParameter("password", "PASSWORD_PLACEHOLDER");
        client.addParameter("code_number", "1111");
        // When no FCM key has been stored, whether null or empty, the literal not_push_key is sent
        // instead, so device_key is always present.
        final String push_key = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
        if (push_key == null || push_key.equals("")) {
            client.addParameter("device_key", "not_push_key");
        } else {
            client.addParameter("device_key", push_key);
        }
        client.addParameter("device_type", "1");
        client.addParameter("app_id", 2);
        client.setDecoder(new GJSONDecoder(1));

        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(                GBean bean                                              ) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if (bean.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // 401 is ignored here
                }
                else if (bean.getHttpStatus() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                }

                else if (bean.getHttpStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
                // This toast sits outside the status chain, so every failed login shows it,
                // whatever the status was.
                Alert.toastLong(getContext(), "로그인에 실패했습니다. 다시 시도해주세요");
            }
        });

        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {

                JSONObject json = (JSONObject) result;
                // The id and admin_level from the login reply become the stored user number and
                // user level below.
                int userNumber = JSONUtil.getInteger(json, "id");
                int userLevel = JSONUtil.getInteger(json, "admin_level");

                LogUtil.d("GResultHandler json : " + json.toString());
                LogUtil.d("GResultHandler userNumber : " + userNumber);

                // All session state is written before startAppHome, which issues the next request
                // from inside this handler.
                SPUtil.getInstance().setCookie(getBaseContext(), (Cookie[]) bean.get("cookies"));
                SPUtil.getInstance().setIsLogin(getBaseContext(), true);
                SPUtil.getInstance().setUserInfo(getBaseContext(), json);
                SPUtil.getInstance().setUserID(getBaseContext(), "manager@company.example");
                SPUtil.getInstance().setUserPW(getBaseContext(), "PASSWORD_PLACEHOLDER");
                SPUtil.getInstance().setUserNumber(getBaseContext(), userNumber);
                SPUtil.getInstance().setUserLevel(getBaseContext(), userLevel);

                startAppHome();

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Draws a value from 0 to 999999 and left-pads it with zeros to exactly six characters. For
     * example, 4217 has four digits, so two zeros are prepended to give 004217, while 999999
     * passes through unchanged.
     */
    public String getRandomNumber() {
        Random generator = new Random();
        int num = generator.nextInt(1000000);
        String r_number = Integer.toString(num);

        // pad with leading zeros to six digits
        int num_length = r_number.length();
        if (num_length < 6) {
            int num_compare = 6 - num_length;
            String s_zero = "";
            for (int i = 0; i < num_compare; i++){
                s_zero = "0" + s_zero;
            }
            r_number = s_zero + r_number;
        }

        return r_number;
    }

    private void startAppHome() {
        // menu_type is fixed at 1, so the else branch runs and the home screen is reached through
        // the event-list request.
        int menu_type = 1;
        if (menu_type == 0) {
            Intent intent = new Intent(getApplicationContext(), AtvEventMyEvent.class);
            if ("ACTION_NOTIFY".equals(getIntent().getAction())) {
                intent.setAction("ACTION_NOTIFY");
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            finish();

        } else {
            callApi_getMyEventList();
        }

    }

    private void callApi_getMyEventList() {

        // The stored my-event rows are deleted before the request goes out, so they are gone even
        // if the request then fails.
        getDBHelper().deleteEventMy();

        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10/api/v1/event");
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(2));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if (bean.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.i("마이이벤트 가져오기 실패", "401에러");
                }
                else if (bean.getHttpStatus() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                }
                else if (bean.getHttpStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
                else {
                    Log.i("마이이벤트 가져오기 기타에러", "");
                }
            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // This handler reads the reply from the bean's entity key as a JSONArray, whereas
                // the other handlers receive an already decoded result object.
                JSONArray jsonArray = (JSONArray) bean.get("entity");
                LogUtil.d("AtvIntro 이벤트 리스트 jsonArray : " + jsonArray.toString());


                AtvEnterCode.this.addSortList(jsonArray);

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    //로그인 후 이벤트 가져옴 날짜 순으로 정렬
    private void addSortList(JSONArray jsonArray) {

            JSONArray sortedJsonArray = new JSONArray();

            List<JSONObject> jsonValues = new ArrayList<JSONObject>();

            // An element that is not a JSON object throws and is only logged, so it is left out of
            // the sorted list.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    jsonValues.add(jsonArray.getJSONObject(i));
                } catch (JSONException e) {
                    Log.e("Json exception", e.toString());
                }
            }

            // Sorts on the raw begin_at strings in reverse character order. An object without
            // begin_at compares as an empty string and so ends up last. Because the comparison is
            // by character and not by number, values 2 and 10 come out as 2 then 10.
            Collections.sort(jsonValues, new Comparator<JSONObject>() {

                @Override

                public int compare(JSONObject lhs, JSONObject rhs) {

                    String name1 = JSONUtil.getString(lhs, "begin_at", "");

                    String name2 = JSONUtil.getString(rhs, "begin_at", "");

                    return name2.compareTo(name1);
                }

            });


            for (int i = 0; i < jsonValues.size(); i++) {

                sortedJsonArray.put(jsonValues.get(i));

            }

        Log.i("AtvIntro에서 이벤트정보 가져온다음 sortedJsonArray", sortedJsonArray.toString());

        // The first element after sorting, the one with the greatest begin_at, supplies the id
        // stored as the main event id and sent as EXTRAS_ID.
        JSONObject json = JSONUtil.getJSONObject(sortedJsonArray, 0);
        final int id = JSONUtil.getInteger(json, "id");
        final int app_admin_id = JSONUtil.getInteger(json, "app_admin_id");

        MainApplication myApp = (MainApplication) getApplication();
        myApp.setMainEventId(id);

        int menu_type = 1;
        if (menu_type == 1) {

            try {
                // The full sorted array is passed on as a string, and this screen finishes whether
                // or not starting the activity throws.
                Intent intent = new Intent(this, AtvModuleMainNew.class);
                intent.putExtra("EXTRAS_JSON_STRING", sortedJsonArray.toString());
                intent.putExtra("EXTRAS_ID", id);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                finish();
            }
        }else if (menu_type == 2) {
            if (sortedJsonArray.length() > 0) {
                JSONObject json2 = JSONUtil.getJSONObject(sortedJsonArray, 0);
                int id_new = JSONUtil.getInteger(json2, "id");

                MainApplication myApp2 = (MainApplication) getApplication();
                myApp2.setMainEventId(id_new);
                Intent intent = new Intent(this, AtvModuleMain.class);
                intent.putExtra("EXTRAS_JSON_STRING", json2.toString());
                intent.putExtra("EXTRAS_ID", id_new);
                startActivity(intent);
                finish();
            } else {
                Log.i("마이이벤트 사이즈가 0일때", "");
            }

        }else if(menu_type == 3) {
            if (sortedJsonArray.length() > 0) {
                JSONObject json2 = JSONUtil.getJSONObject(sortedJsonArray, 0);
                int id_new = JSONUtil.getInteger(json2, "id");

                MainApplication myApp2 = (MainApplication) getApplication();
                myApp2.setMainEventId(id_new);
                Intent intent = new Intent(this, AtvModuleMainGrid.class);
                intent.putExtra("EXTRAS_JSON_STRING", json2.toString());
                intent.putExtra("EXTRAS_ID", id_new);
                startActivity(intent);
                finish();
            } else {
                Log.i("마이이벤트 사이즈가 0일때", "");
            }
        }
    }

}
