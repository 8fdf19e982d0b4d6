/*
 * Looks up a user's email from a typed name and a second typed field. Tapping send URL-encodes the
 * name, checks that neither input is empty, then sends a GET request with the name, the
 * institution and app_id. On success, the email in the reply's entity object is shown in
 * txtUserEmail once llEmail is made visible; failures are only logged. The top-left button closes
 * the screen.
 */
package com.calledor.kscpt.atv.user;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvUserEmail extends AtvBase {

    private EditText mEdtName = null;
    private EditText mEdtInsti = null;
    private Button btnSend = null;
    private JSONObject mUserInfo = null;
    private TextView txtUserEmail = null;
    private LinearLayout llEmail = null;
    private LinearLayout llmain = null;
    String name = null;
    String insti = null;

    @Override
    protected void setView() {
        setView(R.layout.atv_user_email);
    }

    @Override
    protected void findView() {

        mEdtName = (EditText) findViewById(R.id.edtName);
        mEdtInsti = (EditText) findViewById(R.id.edtInsti);
        btnSend = (Button) findViewById(R.id.btnSend);
        txtUserEmail = (TextView) findViewById(R.id.txtUserEmail);
        llEmail = (LinearLayout) findViewById(R.id.llEmail);
        llmain = (LinearLayout) findViewById(R.id.llmain);
    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_change_pw));

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        int back_button_bg_yn = 1;
        if (back_button_bg_yn == 0) {
            mBtnTopLeftImg.setBackground(null);
        }

        LinearLayout llmain = (LinearLayout) findViewById(R.id.llmain);
        llmain.getBackground().setAlpha(70);

        // mUserInfo is loaded from SPUtil here, but the email lookup below never reads it.
        mUserInfo = SPUtil.getInstance().getUserInfo(getContext());

    }

    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callApi_getUserEmail();
            }
        });

    }

    private void callApi_getUserEmail(){

        // Only the name is URL-encoded as UTF-8; the institution text is sent exactly as typed.
        insti = mEdtInsti.getText().toString();
        try {
            name = URLEncoder.encode(mEdtName.getText().toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/user_get_email");
        client.addParameter("_method", "GET");

        // The check runs after the client is built, so an empty field returns before anything is
        // executed. An empty name still encodes to an empty string, so testing the encoded value
        // works.
        if ("".equals(insti) || "".equals(name)) {
            Alert.toastShort(getApplicationContext(), "면허번호와 이름을 입력하세요.");
            return;
        } else {
            client.addParameter("name", name);
            client.addParameter("institution", insti);
            client.addParameter("app_id", 2);
        }

        client.setDecoder(new GJSONDecoder(1));

        // No failure is shown to the user; each status is only written to the log.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if (bean.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    LogUtil.d("Parameters not valid : 401");
                } else if (bean.getHttpStatus() == HttpURLConnection.HTTP_BAD_METHOD) {
                    LogUtil.d("사용자를 찾을 수 없음 : 405");
                } else if (bean.getHttpStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Log.i("마이이벤트 가져오기 기타에러", "");
                }
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {

                // The reply is read from the bean's entity key as a single JSONObject, and its
                // email field fills the text view.
                JSONObject user_email = (JSONObject) bean.get("entity");
                LogUtil.d("user_email : " + user_email.toString());

                String email = JSONUtil.getString(user_email, "email");

                // llEmail is made visible only here, after a successful reply, so the email area
                // appears only once a lookup has succeeded.
                llEmail.setVisibility(View.VISIBLE);

                txtUserEmail.setText(email);

                return null;
            }
            });
        GExecutor.getInstance().cancelAndExecute(client);
    }

}
