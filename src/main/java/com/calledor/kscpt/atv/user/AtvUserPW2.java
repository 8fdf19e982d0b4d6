/*
 * Runs a password reset screen where the user requests a verification code by email and then
 * submits that code with a new password typed twice. The send button posts the email to one
 * endpoint, and the edit button posts the code, email and password to another. Each request is a
 * GPClient carrying its parameters, a progress indicator, a JSON decoder, a failure handler keyed
 * on HTTP status and a success handler, and it is submitted through the shared GExecutor. The two
 * password watchers call checkInput on every edit, so the edit button is enabled only while both
 * fields hold the same text of at least four characters.
 */
package com.calledor.kscpt.atv.user;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class AtvUserPW2 extends AtvBase {
    /**
     * Holds the code received by email; callApi_ChangePasswd sends its text as the token
     * parameter.
     */
    private EditText mEdtCode = null;
    private EditText mEdtEmail = null;
    private EditText mEdtPW1 = null;
    private EditText mEdtPW2 = null;
    private Button mBtnEdit = null;

    private Button btnSend = null;
    private LinearLayout llmain = null;
    /**
     * Cached profile JSON loaded in init; only callApi_updateUser reads it, to copy each profile
     * field into its request.
     */
    private JSONObject mUserInfo = null;

    @Override
    protected void setView() {
        setView(R.layout.atv_user_pw);
    }

    @Override
    protected void findView() {
        mEdtCode = (EditText) findViewById(R.id.edtcode);
        mEdtPW1 = (EditText) findViewById(R.id.edtPW1);
        mEdtPW2 = (EditText) findViewById(R.id.edtPW2);
        mBtnEdit = (Button) findViewById(R.id.btnEdit);

        mEdtEmail = (EditText) findViewById(R.id.edtEmail);
        btnSend = (Button) findViewById(R.id.btnSend);

        llmain = (LinearLayout) findViewById(R.id.llmain);
    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_change_pw));
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        boolean back_button_bg_yn = true;
        if (back_button_bg_yn == false) {
            mBtnTopLeftImg.setBackground(null);
        }

        LinearLayout llmain = (LinearLayout) findViewById(R.id.llmain);
        // Drawable alpha runs from 0 to 255, so 70 leaves the background at about 27 percent
        // opacity.
        llmain.getBackground().setAlpha(70);
        mUserInfo = SPUtil.getInstance().getUserInfo(getContext());
        mEdtPW1.setHint(LangUtil.getStringFromRes(this, R.string.hint_password));
        mEdtPW2.setHint(LangUtil.getStringFromRes(this, R.string.hint_password));
        // Both password fields start empty and fail the checks, so this first call leaves the edit
        // button disabled until valid input arrives.
        checkInput();
    }


    @Override
    protected void configureListener() {

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click itself sends nothing if the email field is empty; callApi_SendCode
                // shows a toast instead.
                callApi_SendCode();
            }
        });

        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        mEdtPW1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Runs after every change to the first password field, so the button state always
                // reflects the current text.
                checkInput();
            }
        });

        mEdtPW2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Same recheck for the confirmation field; both watchers are needed because either
                // edit can make the pair match or differ.
                checkInput();
            }
        });
        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The click can only happen while checkInput holds the button enabled; the code
                // field is checked inside the call.
                callApi_ChangePasswd();
            }
        });

    }

    /**
     * Shows the pw_whole_input alert and returns false when the second password field is empty,
     * otherwise returns true.
     */
    private boolean validatePW1(String val) {
        boolean result = false;
        if (FormatUtil.isNullorEmpty(mEdtPW2.getText().toString())) {
            new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.pw_whole_input));
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Compares the two fields after trimming, so "abcd " and "abcd" count as equal here. On a
     * mismatch it clears both fields, and the watchers then rerun checkInput and disable the edit
     * button.
     */
    private boolean validatePW2() {
        boolean result = false;
        if (!mEdtPW2.getText().toString().trim().equals(mEdtPW1.getText().toString().trim())) {
            new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.agreement));
            mEdtPW2.setText("");
            mEdtPW1.setText("");
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Enables the edit button only when both fields are non-empty, each is at least four
     * characters, and they are exactly equal without trimming. For example "abc"/"abc" stays
     * disabled on length, "abcd"/"abce" stays disabled on mismatch, and "abcd"/"abcd" enables it.
     */
    private void checkInput() {

        //사용자 정보 가져옴
        String userPW = SPUtil.getInstance().getUserPW(AtvUserPW2.this);
        int pw1_size = mEdtPW1.getText().toString().length();
        int pw2_size = mEdtPW2.getText().toString().length();
        boolean result = true;
        result &= !FormatUtil.isNullorEmpty(mEdtPW1.getText().toString());
        result &= !FormatUtil.isNullorEmpty(mEdtPW2.getText().toString());
        result &= pw1_size >= 4;
        result &= pw2_size >= 4;
        result &= mEdtPW1.getText().toString().equals(mEdtPW2.getText().toString());
        mBtnEdit.setEnabled(result);
    }

    /**
     * Sends a PUT, expressed through the _method parameter, to the user resource named by the
     * stored user number. Each profile field is copied from mUserInfo so the request carries the
     * stored values next to the new password.
     */
    private void callApi_updateUser() {
        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10/api/v1/user/" + SPUtil.getInstance().getUserNumber(getContext()));
        client.addParameter("_method", "PUT");
        client.addParameter("name", JSONUtil.getString(mUserInfo, "name"));
        client.addParameter("name_en", JSONUtil.getString(mUserInfo, "name_en"));
        client.addParameter("country", JSONUtil.getString(mUserInfo, "country"));
        client.addParameter("institution", JSONUtil.getString(mUserInfo, "institution"));
        client.addParameter("institution_en", JSONUtil.getString(mUserInfo, "institution_en"));
        client.addParameter("position", JSONUtil.getString(mUserInfo, "position"));
        client.addParameter("position_en", JSONUtil.getString(mUserInfo, "position_en"));
        client.addParameter("greeting", JSONUtil.getString(mUserInfo, "greeting"));
        client.addParameter("greeting_en", JSONUtil.getString(mUserInfo, "greeting_en"));
        client.addParameter("introduction", JSONUtil.getString(mUserInfo, "introduction"));
        client.addParameter("introduction_en",JSONUtil.getString( mUserInfo, "introduction_en"));
        client.addParameter("password", mEdtPW1.getText().toString());
        client.addProgress();
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // 401 asks for login, 500 is reported as a duplicate email, 400 is only logged,
                // and any other status shows the generic system alert.
                if (bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), "로그인 이후에 이용 바랍니다.");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) { //이메일 중복
                    Alert.toastLong(getContext(), "이메일이 중복됩니다. 다시 시도해 주십시오. ");
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });

        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                // The returned id is read only for logging.
                int userNumber = JSONUtil.getInteger((JSONObject) result, "id");
                LogUtil.d("GResultHandler userNumber : " + userNumber);
                // The stored password is replaced only inside the success handler, so a failed
                // request leaves the saved value unchanged.
                SPUtil.getInstance().setUserPW(getContext(), mEdtPW1.getText().toString());
                Alert alert1 = new Alert();
                alert1.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                        // The activity closes only when the confirmation alert is dismissed, so
                        // the user sees the result first.
                        finish();
                    }
                });
                alert1.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.edit_ok1));
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * 비밀번호 설정
     */
    private void callApi_ChangePasswd() {
        GPClient client = new GPClient(this, 200);
        // Sends the code, email and new password to the endpoint that sets the new password.
        client.setUri("http://203.0.113.10/api/v1/user_set_new_passw");
        client.addParameter("_method", "GET");
        String code = mEdtCode.getText().toString();
        String passwd = mEdtPW1.getText().toString();
        String email = mEdtEmail.getText().toString();

        // Only an empty code blocks the request, with a toast. The password was already checked by
        // checkInput, but the email field is not checked here.
        if("".equals(code)) {
            Alert.toastLong(getContext(), "인증코드를 입력하세요.");
        }else {
            client.addParameter("token", code);
            client.addParameter("password", passwd);
            client.addParameter("email", email);
            // The same app_id value is sent in the code request, so the two calls must stay in
            // step if it changes.
            client.addParameter("app_id", 2);

            client.addProgress();
            client.setDecoder(new GJSONDecoder(1));
            client.addHandler(new GFailedHandler() {
                @Override
                public void failedExecute(GBean bean) {
                    LogUtil.d("failedExecute bean : " + bean.toString());
                    LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                    // On this endpoint 401 is shown as a prompt to re-enter the email; 400 and 500
                    // are only logged, and other statuses show the system alert.
                    if (bean.getHttpStatus() == 401) {
                        Alert.toastLong(getContext(), "이메일을 다시 입력하세요.");
                    } else if (bean.getHttpStatus() == 400) {
                        LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                    } else if (bean.getHttpStatus() == 500) {
                        LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                    } else {
                        Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                    }
                }
            });

            client.addHandler(new GResultHandler() {
                @Override
                public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {

                    JSONObject jsonObj = (JSONObject)result;

                    // On success it toasts and closes the screen at once, unlike
                    // callApi_updateUser, which waits for an alert to be dismissed.
                    Alert.toastLong(getContext(), "변경되었습니다.");
                    finish();

                    return null;
                }
            });

            // Submission happens only in the non-empty-code branch; an empty code leaves the
            // client unused.
            GExecutor.getInstance().cancelAndExecute(client);

        }
    }

    /**
     * 이메일 전송
     */
    private void callApi_SendCode() {
        // Asks the server to email a verification code to the address typed in the email field.
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10/api/v1/user_get_change_passw_code");
        client.addParameter("_method", "GET");
        String email = mEdtEmail.getText().toString();

        // An empty email stops here with a toast, and no parameters, handlers or request are set
        // up.
        if("".equals(email)) {
            Alert.toastLong(getContext(), "메일주소를 입력하세요.");
        }else {
            client.addParameter("email", email);
            client.addParameter("app_id", 2);
            client.addProgress();
            client.setDecoder(new GJSONDecoder(1));
            client.addHandler(new GFailedHandler() {
                @Override
                public void failedExecute(GBean bean) {
                    LogUtil.d("failedExecute bean : " + bean.toString());
                    LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                    if (bean.getHttpStatus() == 401) {
                        Alert.toastLong(getContext(), "이메일을 다시 입력하세요.");
                    } else if (bean.getHttpStatus() == 400) {
                        LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                    } else if (bean.getHttpStatus() == 406) { //가입된 메일주소가 아닐때
                        Alert.toastLong(getContext(), "가입되지 않은 메일주소입니다.\n다시 입력해주세요.");
                        LogUtil.d("가입된 메일주소가 아닐때: 406");
                    } else if (bean.getHttpStatus() == 500) {
                        LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                    } else {
                        Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                    }
                }
            });

            client.addHandler(new GResultHandler() {
                @Override
                public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {

                    JSONObject jsonObj = (JSONObject)result;

                    // On success it only toasts and keeps the screen open, so the user can then
                    // type the emailed code and the new password.
                    Alert.toastLong(getContext(), "인증코드가 메일로 전송되었습니다.");

                    return null;
                }
            });

            // Runs only for a non-empty email, after the handlers above are attached.
            GExecutor.getInstance().cancelAndExecute(client);

        }
    }
}
