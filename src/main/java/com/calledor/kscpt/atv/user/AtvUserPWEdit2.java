/*
 * Resets the password through an emailed code: the address is joined from a local-part field and a
 * domain field, which is typed or picked from a list. One request asks for a code for that
 * address. A second sends the code and two matching password entries. Both requests read the
 * fields at the moment of the tap. findView fills the view fields that init and the listeners
 * later use, so it must have run before them. A third request method builds a full profile update
 * from the user info cached in init.
 */
package com.calledor.kscpt.atv.user;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.MultiTextView;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class AtvUserPWEdit2 extends AtvBase{
	
	private EditText mEdtEmail0 = null;
	private EditText mEdtEmail1 = null;
	private ImageView imgEmail = null;
	private EditText edtcode = null;
	private EditText mEdtPW1 = null;
	private EditText mEdtPW2 = null;
	private Button mBtnEdit = null;
	private MultiTextView tvauth = null;
	
	/**
	 * Cached profile read in init; callApi_updateUser copies its fields into the update request
	 * together with the new password.
	 */
	private JSONObject mUserInfo = null;
	
	@Override
	protected void setView() {
		setView(R.layout.atv_user_pw_edit2);
	}

	@Override
	protected void findView() {
		mEdtEmail0 = (EditText)findViewById(R.id.edtEmail0);
		mEdtEmail1 = (EditText)findViewById(R.id.edtEmail1);
		imgEmail = (ImageView)findViewById(R.id.imgEmail);
		edtcode = (EditText)findViewById(R.id.edtcode);
		mEdtPW1 = (EditText)findViewById(R.id.edtPW1);
		mEdtPW2 = (EditText)findViewById(R.id.edtPW2);
		mBtnEdit = (Button)findViewById(R.id.btnEdit);
		tvauth = (MultiTextView)findViewById(R.id.tvauth);
		
		
	}

	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_change_pw));
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		
		final int back_button_bg_yn = 1;
		if( back_button_bg_yn == 0 ) mBtnTopLeftImg.setBackground(null);
		
		// Loaded before any listener is attached, so callApi_updateUser always has the profile
		// JSON to copy from.
		mUserInfo = SPUtil.getInstance().getUserInfo(getContext());
		
		edtcode.setHint(LangUtil.getStringFromRes(this, R.string.hint_auth_code));
		mEdtPW1.setHint(LangUtil.getStringFromRes(this, R.string.hint_password));
		mEdtPW2.setHint(LangUtil.getStringFromRes(this, R.string.hint_password));
	}

	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	
		imgEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is reloaded from resources on each tap and kept in mItems, so the close
				// listener can turn the returned index back into its domain string.
				mItems = getResources().getStringArray(R.array.email);

				Alert alert = new Alert(); 
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
						// Negative values carry no list position, so the domain field is left
						// unchanged.
						if( which >= 0 ){
							// selecting the item at itemNum clears the domain for manual input
							if( which == itemNum ){
								mEdtEmail1.setText("");
								mEdtEmail1.requestFocus();
								CommonUtil.hideKeyPad(mEdtEmail1, false);
							}else{
								mEdtEmail1.setText(mItems[which]);
							}
						}
					}
					
				});
				// The chosen index comes back later through onClose above, not from this call.
				alert.showSelet(v.getContext(), null, -1, mItems);
			}
		});
		tvauth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both halves of the address must be non-blank before a code is requested; each
				// empty case shows the same prompt and sends nothing.
				if( mEdtEmail0.getText().toString().trim().length() == 0 ){
					Toast.makeText(getContext()
							, LangUtil.getStringFromRes(getContext(), R.string.input_email)
							, Toast.LENGTH_SHORT).show();
				}else if( mEdtEmail1.getText().toString().trim().length() == 0 ){
					Toast.makeText(getContext()
							, LangUtil.getStringFromRes(getContext(), R.string.input_email)
							, Toast.LENGTH_SHORT).show();
				}else{
					callApi_sendAuthcode();
				}
			}
		});
		mBtnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both entries are trimmed, so leading and trailing spaces are ignored in the
				// comparison; callApi_EditPass trims again before sending.
				String pass1 = mEdtPW1.getText().toString().trim();
				String pass2 = mEdtPW2.getText().toString().trim();
				
				// Checks run in the order code, first password, second password, match, and only
				// the first failing one shows a toast. For example, "abc" and "abd" pass the
				// emptiness checks and reach the pw_wrong branch. The request is sent only when
				// every check passes.
				if( edtcode.getText().toString().trim().length() == 0 ){
					Toast.makeText(getContext()
							, LangUtil.getStringFromRes(getContext(), R.string.hint_auth_code)
							, Toast.LENGTH_SHORT).show();
				}else if( pass1.length() == 0 ){
					Toast.makeText(getContext()
							, LangUtil.getStringFromRes(getContext(), R.string.password_input)
							, Toast.LENGTH_SHORT).show();
					mEdtPW1.requestFocus();
				}else if( pass2.length() == 0 ){
					Toast.makeText(getContext()
							, LangUtil.getStringFromRes(getContext(), R.string.password_input)
							, Toast.LENGTH_SHORT).show();
					mEdtPW2.requestFocus();
				}else if( pass1.equals(pass2) == false ){
					Toast.makeText(getContext()
							, LangUtil.getStringFromRes(getContext(), R.string.pw_wrong)
							, Toast.LENGTH_SHORT).show();
				}else{
					callApi_EditPass();
				}
				
			}
		});
	}

	
	private void callApi_sendAuthcode(){
		String email = mEdtEmail0.getText().toString().trim()+"@"+mEdtEmail1.getText().toString().trim();
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/user_get_change_passw_code");
		client.addParameter("_method", "GET");
		client.addParameter("email", email);
		client.addParameter("app_id", 2);
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));  
		// Each of 401, 406 and 408 maps to its own email message; any other failure status is only
		// logged.
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				
				if( bean.getHttpStatus() == 401 ){
					Toast.makeText(getContext()
							, LangUtil.getStringFromRes(getContext(), R.string.alert_email_val)
							, Toast.LENGTH_SHORT).show();
				}else if( bean.getHttpStatus() == 406 ){
					Toast.makeText(getContext()
							, LangUtil.getStringFromRes(getContext(), R.string.alert_email_notfound)
							, Toast.LENGTH_SHORT).show();
				}else if( bean.getHttpStatus() == 408 ){
					Toast.makeText(getContext()
							, LangUtil.getStringFromRes(getContext(), R.string.alert_email_error)
							, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Returns null and shows nothing, so a successful send has no message of its own.
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	};
	
	
	private void callApi_EditPass(){
		// Rebuilds the address from the current field contents, so editing the fields after
		// requesting a code changes the address sent with the token.
		String email = mEdtEmail0.getText().toString().trim()+"@"+mEdtEmail1.getText().toString().trim();
		String code = edtcode.getText().toString().trim();
		String pass1 = mEdtPW1.getText().toString().trim();
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/user_set_new_passw");
		client.addParameter("_method", "GET");
		client.addParameter("email", email);
		client.addParameter("password", pass1); 
		// The typed auth code is sent as the token parameter alongside the email and the new
		// password.
		client.addParameter("token", code); 
		client.addParameter("app_id", 2);
		
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));  
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				
				// Only 405 produces a message, the auth-code error; 401 and every other status are
				// only logged.
				if( bean.getHttpStatus() == 401 ){
				}else if( bean.getHttpStatus() == 405 ){
					Toast.makeText(getContext()
							, LangUtil.getStringFromRes(getContext(), R.string.error_auth_code)
							, Toast.LENGTH_SHORT).show();


				}
			}
		});
		// On success nothing is shown and the screen stays open.
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	};
	
	
	/**
	 * Sends a request marked PUT to the user resource keyed by the stored user number. It resends
	 * every profile field from mUserInfo plus the untrimmed first password field.
	 */
	private void callApi_updateUser(){
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/user"+"/"+SPUtil.getInstance().getUserNumber(getContext()));
		client.addParameter("_method", "PUT");

		// Each field is read from the cached profile by key, in plain and _en pairs for name,
		// institution, position, greeting and introduction, with country sent once.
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
		client.setDecoder(new GJSONDecoder(1));  
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				
				// 401 and 500 show fixed messages, 400 is only logged, and any other status shows
				// the generic system alert.
				if( bean.getHttpStatus() == 401 ){
					Alert.toastLong(getContext(), "로그인 이후에 이용 바랍니다.");
				}else if( bean.getHttpStatus() == 400 ){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + bean.getHttpStatus());
				}else if( bean.getHttpStatus() == 500 ){
					Alert.toastLong(getContext(), "이메일이 중복됩니다. 다시 시도해 주십시오. ");
				}else{	
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {

				// Casts the decoded result to JSONObject and reads its id, which is used only for
				// logging.
				int userNumber = JSONUtil.getInteger((JSONObject)result, "id");
				LogUtil.d("GResultHandler userNumber : " + userNumber);
				
				// The new password is stored locally only after the server accepts it. The
				// confirmation dialog's close then finishes the activity.
				SPUtil.getInstance().setUserPW(getContext(), mEdtPW1.getText().toString());
				
				Alert alert = new Alert();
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
		GExecutor.getInstance().cancelAndExecute(client);
	}
	
	/**
	 * Domain strings from the email array resource, refilled each time the picker opens.
	 */
	private String[] mItems = null;
	/**
	 * Compared with the index the picker returns; it must stay below the array length, or the
	 * manual-entry branch can never be taken.
	 */
	private int itemNum = 13;
	
}
