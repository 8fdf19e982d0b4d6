/*
 * Runs the second sign-up step: it takes a name and image URL from the launching intent, and
 * collects an email (as a local part and a domain) plus a password typed twice. Every edit reruns
 * checkInput, which enables the Finish button and recolours the agreement text only when all rules
 * pass. Finish posts a new user, and a successful insert then logs in with the same credentials. A
 * successful login stores the session in SPUtil and returns to AtvUserLoginGate. init and
 * configureListener use the views that findView looks up, so findView must run before them.
 */
package com.calledor.kscpt.atv.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvUserJoin2 extends AtvBase {
	
	private EditText mEdtEmail0 = null;
	private EditText mEdtEmail1 = null;
	private ImageView mImgEmail = null;
	private EditText mEdtPW0 = null;
	private EditText mEdtPW1 = null;
	private Button mBtnFinish = null;
	private TextView mTxtAgree = null;
	/**
	 * Domain choices for the picker, reloaded from the language-specific array on each tap; the
	 * picker's close callback indexes into it.
	 */
	private String[] mItems = null;
	
	

	

	// -------------------------------------------------------------------
	@Override
	protected boolean getBundle() {
		// Both extras are required: a missing or empty image URL or name makes this return false.
		mImgUrl = getIntent().getStringExtra("EXTRAS_USER_IMG");
		mName = getIntent().getStringExtra("EXTRAS_USER_NAME");

		if(FormatUtil.isNullorEmpty(mImgUrl) || FormatUtil.isNullorEmpty(mName)) {
			return false;
		}

		return true;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_user_join2);
	}

	@Override
	protected void findView() {
		mEdtEmail0 = (EditText) findViewById(R.id.edtEmail0);
		mEdtEmail1 = (EditText) findViewById(R.id.edtEmail1);
		mImgEmail = (ImageView) findViewById(R.id.imgEmail);
		mEdtPW0 = (EditText) findViewById(R.id.edtPW0);
		mEdtPW1 = (EditText) findViewById(R.id.edtPW1);
		mBtnFinish = (Button) findViewById(R.id.btnFinish);
		mTxtAgree = (TextView) findViewById(R.id.txtAgree);
	}
	
	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(this, R.string.join));
		mEdtPW0.setHint(LangUtil.getStringFromRes(this, R.string.min4));
		mEdtPW1.setHint(LangUtil.getStringFromRes(this, R.string.confirm_pw));
		// Runs once before any text is typed, so the Finish button starts disabled and the
		// agreement text starts grey.
		checkInput();
		initAgree();
	}

	private void initAgree() {
		// 언어설정
		if (Constants.LANG_TYPE == 1) {
			// The span offsets are fixed character ranges inside this string resource, and each
			// bold span matches the clickable span over the same range; if the resource text
			// changes, these numbers must change with it.
			SpannableStringBuilder sp = new SpannableStringBuilder(
					getString(R.string.alert_agree_complete));
			// 이용약관 스타일 스팬
			sp.setSpan(new StyleSpan(Typeface.BOLD), 15, 19,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// 개인정보 동의 스타일 스팬
			sp.setSpan(new StyleSpan(Typeface.BOLD), 23, 31,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// 이용약관
			sp.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// Each link opens an Alert showing the full text from a string resource, with
					// a single confirm button.
					String message = getString(R.string.agree_service_file);
					Alert alert = new Alert();
					alert.showAlert(getContext(),
							getString(R.string.agree), message, true,
							new String[] { getString(R.string.confirm) });
				}
			}, 15, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// 개인정보
			sp.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					String message = getString(R.string.agree_privacy_file);
					Alert alert = new Alert();
					alert.showAlert(getContext(),
							getString(R.string.agree_private), message, true,
							new String[] { getString(R.string.confirm) });
				}
			}, 23, 31, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			mTxtAgree.setText(sp);
			// A ClickableSpan gets no taps unless the TextView has a LinkMovementMethod.
			mTxtAgree.setMovementMethod(new LinkMovementMethod());
		} // ENGLISH
		else {
			// The English resource uses its own offsets, 24 to 40 and 45 to 60, which must be kept
			// in step with that string.
			SpannableStringBuilder sp = new SpannableStringBuilder(
					getString(R.string.alert_agree_complete_en));
			// 이용약관 스타일 스팬
			sp.setSpan(new StyleSpan(Typeface.BOLD), 24, 40,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// 개인정보 동의 스타일 스팬
			sp.setSpan(new StyleSpan(Typeface.BOLD), 45, 60,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// 이용약관
			sp.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					String message = getString(R.string.agree_service_file_en);
					Alert alert = new Alert();
					alert.showAlert(getContext(),
							getString(R.string.agree_en), message, true,
							new String[] { getString(R.string.confirm_en) });
				}
			}, 24, 40, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// 개인정보
			sp.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					String message = getString(R.string.agree_privacy_file_en);
					Alert alert = new Alert();
					alert.showAlert(getContext(),
							getString(R.string.agree_private_en), message, true,
							new String[] { getString(R.string.confirm_en) });
				}
			}, 45, 60, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			mTxtAgree.setText(sp);
			mTxtAgree.setMovementMethod(new LinkMovementMethod());
		}
	}

	@Override
	protected void configureListener() {
		mImgEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LANG_TYPE 1 selects the same resource set that initAgree uses; any other value
				// falls back to the English set.
				if (Constants.LANG_TYPE == 1)
					mItems = getResources().getStringArray(R.array.email);
				else
					mItems = getResources().getStringArray(R.array.email_en);
				final Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
						// Negative values of which are ignored, so the domain field keeps its
						// text.
						if (which >= 0) {
							// Choosing the entry at index itemNum clears the domain field and
							// focuses it for typing; any other choice copies that entry into the
							// field.
							if(which == itemNum) {
								mEdtEmail1.setText("");
								mEdtEmail1.requestFocus();
								CommonUtil.hideKeyPad(mEdtEmail1, false);
							}else
								mEdtEmail1.setText(mItems[which]);
						}
					}
				});
				alert.showSelet(v.getContext(), null, -1, mItems);
			}
		});

		// All four fields share one watcher pattern, so the button state is recomputed after every
		// edit.
		mEdtEmail0.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				checkInput();
			}
		});

		mEdtEmail1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				checkInput();
			}
		});

		mEdtPW0.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				checkInput();
			}
		});

		mEdtPW1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				checkInput();
			}
		});

		// Leaving an email field empty shows an alert; the result is not stored.
		mEdtEmail0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateEmail(mEdtEmail0.getText().toString());
				}
			}
		});

		mEdtEmail1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateEmail(mEdtEmail1.getText().toString());
				}
			}
		});

		mEdtPW0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// The || stops early, so a non-empty local part skips the domain check. When
					// the local part is empty, its alert shows first and the domain field is
					// checked next.
					if(validateEmail(mEdtEmail0.getText().toString().trim()) || validateEmail(mEdtEmail1.getText().toString().trim()))
						validatePW0();
				}
			}
		});

		mEdtPW1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if(validateEmail(mEdtEmail0.getText().toString().trim()) || validateEmail(mEdtEmail1.getText().toString().trim()))
						validatePW1();
				}
			}
		});

		mBtnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The button starts the whole chain: insert, then login, then navigation.
				callApi_loginTemp();
			}
		});
	}
	// ------------------------------------

	// ------------------------------------
	private void checkInput() {
		// Every condition is ANDed into isOk, so any single failure disables Finish.
		boolean isOk = true;
		// Check email
		String email0 = mEdtEmail0.getText().toString().trim();
		String email1 = mEdtEmail1.getText().toString().trim();
		String email = email0 + "@" + email1;
		int emailSize = email.length();

		// Check PW
		int pw0Size = mEdtPW0.getText().toString().length();
		int pw1Size = mEdtPW1.getText().toString().length();

		// Combine
		isOk &= !FormatUtil.isNullorEmpty(mEdtEmail0.getText().toString());
		isOk &= !FormatUtil.isNullorEmpty(mEdtPW0.getText().toString());
		isOk &= !FormatUtil.isNullorEmpty(mEdtPW1.getText().toString());
		// The allowed length is 7 to 32 inclusive; a 33-character address keeps the button
		// disabled.
		isOk &= emailSize >= 7 && emailSize <= 32;
		isOk &= pw0Size >= 4;
		isOk &= pw1Size >= 4;
		// The two passwords must match exactly, case included, with no trimming.
		isOk &= mEdtPW0.getText().toString().equals(mEdtPW1.getText().toString());

		mBtnFinish.setEnabled(isOk);
		
		// The agreement text and its links turn dark blue when input is valid and grey otherwise.
		if(isOk){
			mTxtAgree.setTextColor(Color.rgb(0, 58, 98));
			mTxtAgree.setLinkTextColor(Color.rgb(0, 58, 98));
		}else{
			mTxtAgree.setTextColor(Color.rgb(128, 128, 129));
			mTxtAgree.setLinkTextColor(Color.rgb(128, 128, 129));
		}
	}

	// ------------------------------------
	private boolean validateEmail(String email) {
		// Only emptiness is checked here; the format is not checked, and the alert asks the user
		// to enter an email.
		if (FormatUtil.isNullorEmpty(email)) {
			new Alert().showAlert(getContext(),	LangUtil.getStringFromRes(getContext(), R.string.input_email));
			return false;
		}
		return true;
	}

	// ------------------------------------
	private boolean validatePW0() {
		// Four characters is the minimum, the same bound checkInput uses.
		if (!(mEdtPW0.getText().toString().length() >= 4)) {
			new Alert().showAlert(getContext(),	LangUtil.getStringFromRes(getContext(), R.string.pwCount));
			return false;
		}

		return true;
	}

	// ------------------------------------
	private boolean validatePW1() {
		if (!(mEdtPW1.getText().toString().length() >= 4)) {
			new Alert().showAlert(getContext(),	LangUtil.getStringFromRes(getContext(), R.string.pwCount));
			return false;
		} else if (!mEdtPW0.getText().toString()
				.equals(mEdtPW1.getText().toString())) {
			// On a mismatch, both fields are cleared, and their watchers rerun checkInput, which
			// disables Finish again.
			Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.pw_wrong));
			mEdtPW0.setText("");
			mEdtPW1.setText("");
			return false;
		}

		return true;
	}

	// -------------------------------------------------------------------
	private String mImgUrl = "";
	private String mName = "";
	/**
	 * The picker index whose selection means typing the domain by hand instead of copying it.
	 */
	private int itemNum = 1;

	private void callApi_insertUser() {
		// The credentials are read once before the request, so edits made while it runs do not
		// change what the login call sends.
		final String password = mEdtPW0.getText().toString();
		final String email0 = mEdtEmail0.getText().toString().trim();
		final String email1 = mEdtEmail1.getText().toString().trim();
		final String email = email0 + "@" + email1;

		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/user");
		// The method is passed as a "_method" form parameter along with the fields.
		client.addParameter("_method", "POST");
		client.addParameter("app_id", 2);
		client.addParameter("email", email);
		client.addParameter("password", password);
		client.addParameter("name", mName);
		client.addParameter("name_en", mName);
		// Profile fields this screen does not collect are sent as empty strings, and the name
		// fills both name fields.
		client.addParameter("country", "");
		client.addParameter("institution", "");
		client.addParameter("institution_en", "");
		client.addParameter("position", "");
		client.addParameter("position_en", "");
		client.addParameter("greeting", "");
		client.addParameter("greeting_en", "");
		client.addParameter("introduction", "");
		client.addParameter("introduction_en", "");
		client.addParameter("admin_level", "50");
		client.addProgress();

		// The image is attached as a file only when a URL is present.
		if (!FormatUtil.isNullorEmpty(mImgUrl))
			client.addParameter("photo_1", ImageUtil.toFile(mImgUrl));

		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				// HTTP 401 is reported as a duplicate email. 400 is only logged, 500 shows
				// nothing, and any other failure shows a generic system toast.
				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(),R.string.error_duplicate_email));
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (bean.getHttpStatus() == 500) {
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(),R.string.alert_system));
				}
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				// The new user's id comes from the decoded "entity" object; only an id greater
				// than 0 counts as a successful join.
				JSONObject json = (JSONObject) bean.get("entity");
				final int userNumber = JSONUtil.getInteger(json, "id");
				if (userNumber > 0) { // join OK
					SPUtil.getInstance().setUserInfo(getContext(), json);
					SPUtil.getInstance().setUserNumber(getContext(), userNumber);
					Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(),R.string.join_ok));
					// Login reuses the captured password and the joined email, so the user never
					// has to sign in by hand after joining.
					callApi_login(password, email);
			}
				return null;
			}
		});

		// Both requests are sent through the shared GExecutor.
		GExecutor.getInstance().cancelAndExecute(client);
	}

	private void callApi_login(final String password, final String email) {
		// The stored cookie is removed before login, so the session saved below comes only from
		// this response.
		SPUtil.getInstance().removeCookie(getContext());
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/auth/login");
		client.addParameter("_method", "POST");
		client.addParameter("email", email);
		client.addParameter("password", password);
		client.addParameter("fb_id", "");
		// The stored push registration key goes with the login, and device_type "1" is sent with
		// it.
		client.addParameter("device_key", SPUtil.getInstance().getRegistPushFCMKey(getBaseContext()));
		client.addParameter("device_type", "1");
		client.addParameter("app_id", 2);
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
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
			public GBean result(GBean bean, Object object, int responseCode,
			                    String responseMessage, JSONObject fullResponse) {
				JSONObject jsonEntity = (JSONObject) object;
				LogUtil.json(jsonEntity);

				// Only a non-null, non-empty entity counts as success; an empty one leaves the
				// user on this screen with no message.
				if (jsonEntity != null && jsonEntity.length() > 0) {
					// Join&Login OK
					final int userNumber = JSONUtil.getInteger(jsonEntity, "id");
					LogUtil.d("GResultHandler userNumber : " + userNumber);
					// Save User info & Cookie
					SPUtil.getInstance().setCookie(getContext(), (Cookie[]) bean.get("cookies"));
					SPUtil.getInstance().setIsLogin(getContext(), true);
					SPUtil.getInstance().setUserInfo(getContext(), jsonEntity);
					SPUtil.getInstance().setUserID(getContext(), email);
					SPUtil.getInstance().setUserFBID(getContext(), "");
					SPUtil.getInstance().setUserPW(getContext(), password);
					SPUtil.getInstance().setUserNumber(getContext(), userNumber);

					Intent intent = new Intent(getContext(), AtvUserLoginGate.class);
					intent.setAction("JOIN_OK");
					// CLEAR_TOP with SINGLE_TOP reuses an AtvUserLoginGate already in the task and
					// removes the activities above it; the JOIN_OK action tells it the user
					// arrived from sign-up.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_SINGLE_TOP);

					startActivity(intent);
					// This screen finishes so Back does not return to the completed form.
					finish();
				}
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	private void callApi_loginTemp() {
		// Only the insert is started here; the login follows from the insert's success handler.
		callApi_insertUser();
	}
}
