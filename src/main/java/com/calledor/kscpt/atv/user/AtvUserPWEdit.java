/*
 * Runs a password change form. One shared text watcher keeps the submit button enabled only while
 * checkInput passes. A click then checks the current password against the one SPUtil holds and the
 * two new entries against each other, and only then does callApi_updateUser send the update. On
 * success the saved password is replaced, and so is the saved profile when the server returns a
 * user record; the screen closes once the confirmation alert is dismissed.
 */
package com.calledor.kscpt.atv.user;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

/**
 * Settings → change password of the logged-in user: the current password (checked against the
 * saved one) and the new one twice, then PUT /api/v1/user/{id} with the stored profile.
 */
public class AtvUserPWEdit extends AtvBase {

	private EditText mEdtPW0 = null;
	private EditText mEdtPW1 = null;
	private EditText mEdtPW2 = null;
	private Button mBtnEdit = null;

	/**
	 * Profile snapshot read once in init; every profile field of the update is copied from it, so
	 * the request resends the stored profile and only the password is new.
	 */
	private JSONObject mUserInfo = null;

	@Override
	protected void setView() {
		setView(R.layout.atv_user_pw_edit);
	}

	@Override
	protected void findView() {
		mEdtPW0 = (EditText) findViewById(R.id.edtPW0);
		mEdtPW1 = (EditText) findViewById(R.id.edtPW1);
		mEdtPW2 = (EditText) findViewById(R.id.edtPW2);
		mBtnEdit = (Button) findViewById(R.id.btnEdit);
	}

	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_change_pw));
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		mUserInfo = SPUtil.getInstance().getUserInfo(getContext());

		mEdtPW0.setHint(LangUtil.getStringFromRes(this, R.string.hint_password_now));
		mEdtPW1.setHint(LangUtil.getStringFromRes(this, R.string.hint_password_new));
		mEdtPW2.setHint(LangUtil.getStringFromRes(this, R.string.hint_password_confirm));
		mBtnEdit.setText(LangUtil.getStringFromRes(this, R.string.title_change_pw));
		// Runs once while all fields are empty, so the button starts disabled; like the watcher,
		// it needs the views that findView sets to exist already.
		checkInput();
	}

	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// One watcher serves all three fields, since any edit can change whether the button is
		// enabled.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkInput();
			}
		};
		mEdtPW0.addTextChangedListener(watcher);
		mEdtPW1.addTextChangedListener(watcher);
		mEdtPW2.addTextChangedListener(watcher);

		mBtnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String now = mEdtPW0.getText().toString();
				if (now.length() == 0) {
					Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.password_input));
					mEdtPW0.requestFocus();
				} else if (!now.equals(SPUtil.getInstance().getUserPW(getContext()))) {
					new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.pw_now_wrong));
					// Clearing the field fires the watcher, which disables the button until the
					// user types again.
					mEdtPW0.setText("");
				} else if (!mEdtPW1.getText().toString().equals(mEdtPW2.getText().toString())) {
					new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.pw_wrong));
					mEdtPW1.setText("");
					mEdtPW2.setText("");
				} else {
					callApi_updateUser();
				}
			}
		});
	}

	/** The button is enabled once all three fields are filled and the new one (4+ chars) is typed twice alike. */
	private void checkInput() {
		String pw1 = mEdtPW1.getText().toString();
		boolean result = mEdtPW0.getText().length() > 0;
		// Example: "abc" typed twice stays disabled by the four-character minimum, while "abcd"
		// twice enables the button; the current password only needs to be non-empty.
		result &= pw1.length() >= 4;
		result &= pw1.equals(mEdtPW2.getText().toString());
		mBtnEdit.setEnabled(result);
	}

	private void callApi_updateUser() {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/user/" + SPUtil.getInstance().getUserNumber(getContext()));
		// Makes GPClient send a PUT, with the parameters form-encoded in the body because none of
		// them is a File.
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
		client.addParameter("introduction_en", JSONUtil.getString(mUserInfo, "introduction_en"));
		client.addParameter("password", mEdtPW1.getText().toString());
		client.addProgress();
		// Type 1 parses the body as a JSONObject; a body that is not one records an exception,
		// which the failed handler below treats as a failure.
		client.setDecoder(new GJSONDecoder(1));
		// Added first, so a failed call, a decoding error or a non-2xx status ends the chain here
		// and the success steps never run.
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "로그인 이후에 이용 바랍니다.");
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else {
					// Every other case, including status 0 when no response arrived, shows the
					// generic system alert.
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});

		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
				// The saved password is what AtvIntro and AlarmReceiver log in with.
				SPUtil.getInstance().setUserPW(getContext(), mEdtPW1.getText().toString());
				// The profile is replaced only when the result is a JSONObject with a positive id;
				// otherwise the stored profile stays, while the new password has already been
				// saved above.
				if (result instanceof JSONObject && JSONUtil.getInteger((JSONObject) result, "id") > 0) {
					SPUtil.getInstance().setUserInfo(getContext(), (JSONObject) result);
				}

				Alert alert = new Alert();
				// Closing the confirmation alert is what ends the screen, so the user sees the
				// message first.
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
						finish();
					}
				});
				alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.edit_ok1));
				return null;
			}
		});
		// A repeated click while this call is still pending replaces the pending call instead of
		// queuing a second update.
		GExecutor.getInstance().cancelAndExecute(client);
	}
}
