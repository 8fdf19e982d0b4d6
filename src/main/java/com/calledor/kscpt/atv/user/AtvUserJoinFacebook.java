/*
 * Signs a user up with a Facebook account: the id and email arrive as intent extras, the profile
 * picture is fetched from the Graph API on a worker thread, and the user confirms a display name
 * and photo before a registration POST is sent. The profile image view's tag is the shared state
 * for the photo. It holds the local file path of the current picture, is set by the download
 * handler and the crop callback, is cleared by the remove option, and is read by validation and
 * the upload. A successful registration immediately triggers a Facebook login request, whose
 * success stores the session and user data in SPUtil and returns to AtvUserLoginGate. Every other
 * exit goes through finish(), which reports RESULT_FAIL.
 */
package com.calledor.kscpt.atv.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calledor.crop.Crop;
import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.ProgressDialogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.util.ValidateUtil;
import com.calledor.kscpt.view.GImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.apache.commons.httpclient.Cookie;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvUserJoinFacebook extends AtvBase{
	public static final int REQ_CODE = 7001;
	/**
	 * Result code set by every exit through finish(), including cancel and back; the successful
	 * login leaves through superFinish() instead.
	 */
	public static final int RESULT_FAIL = 7004;
	
	private GImageView mImgProfile = null;
    private EditText mEdtName = null;
    private Button mBtnCancel = null;
    private Button mBtnOK = null;
    private TextView mTxtAgree = null;
	
    private Crop mCrop = null;
    
    private String mFb_id = null;  
    private String mFb_email = null; 
    private String mFb_name = null;
    /**
     * Cache path of the downloaded Facebook picture; assigned only by mHandler after a successful
     * download.
     */
    private String mFb_img = null;
    
    /**
     * Progress dialog shown while the picture downloads; mHandler dismisses it whether the
     * download succeeded or failed.
     */
    private Dialog mProgress = null;
    
	@Override
	protected boolean getBundle() {
	    mFb_id = getIntent().getStringExtra("EXTRAS_ID");
	    mFb_email = getIntent().getStringExtra("EXTRAS_USER_EMAIL");
	    mFb_name = getIntent().getStringExtra("EXTRAS_USER_NAME");
		
		Log.i("AtvUserJoinFacebook getBundle() mFb_id", String.valueOf(mFb_id));
		Log.i("AtvUserJoinFacebook getBundle() mFb_email", String.valueOf(mFb_email));
		Log.i("AtvUserJoinFacebook getBundle() mFb_name", String.valueOf(mFb_name));
		
		
		// Only id and email are required, and getBundle returns false if either is null or empty;
		// a missing name becomes an empty string so it can be put into the name field as is.
		if(FormatUtil.isNullorEmpty(mFb_name)) mFb_name = "";
		
		return !(FormatUtil.isNullorEmpty(mFb_id) || FormatUtil.isNullorEmpty(mFb_email));
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_user_join_facebook);
	}

	@Override
	protected void findView() {
		mImgProfile = (GImageView) findViewById(R.id.imgProfile);
        mEdtName = (EditText) findViewById(R.id.edtName);
        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        mBtnOK = (Button) findViewById(R.id.btnOK);
        mTxtAgree = (TextView) findViewById(R.id.txtAgree);
	}

	@Override
	protected void init() {
		mImgTopTitle.setVisibility(View.VISIBLE);
        mImgTopTitle.setImageResource(R.drawable.title_quickguide);
        
        mCrop = new Crop(this, 200);
        
        // The download starts here and runs on its own thread, reporting back through mHandler, so
        // the progress dialog stays up until that message arrives.
        getFaceBookImage(mFb_id);
        
        mEdtName.setText(mFb_name);
        
        initAgree();
        
        // Text and link colours are the same, so the clickable terms differ from the surrounding
        // text only by being bold.
        mTxtAgree.setTextColor(Color.rgb(0, 58, 98));
        mTxtAgree.setLinkTextColor(Color.rgb(0, 58, 98));
	}

	 private void initAgree() {
			// LANG_TYPE 1 selects the Korean resources; any other value uses the English ones.
			if (Constants.LANG_TYPE == 1) {
				SpannableStringBuilder sp = new SpannableStringBuilder(getString(R.string.alert_agree_complete));
					// Offsets are fixed character positions inside the string resource, and each
					// bold span covers the same range as its clickable span (15–19 and 23–31
					// here). If the resource text is edited, all four offsets must move together,
					// or the wrong words get marked, or setSpan throws when an end passes the text
					// length.
					sp.setSpan(new StyleSpan(Typeface.BOLD), 15, 19, 18);
					sp.setSpan(new StyleSpan(Typeface.BOLD), 23, 31, 18);
					sp.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							String message = getString(R.string.agree_service_file);
							Alert alert = new Alert();
							alert.showAlert(
									getContext(),
									getString(R.string.agree),
									message,
									true,
									new String[] { getString(R.string.confirm) });
						}
					}, 15, 19, 18);
					sp.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							String message = getString(R.string.agree_privacy_file);
							Alert alert = new Alert();
							alert.showAlert(
									getContext(),
									getString(R.string.agree_private),
									message,
									true,
									new String[] { getString(R.string.confirm) });
						}
					}, 23, 31, 18);
					mTxtAgree.setText(sp);
					// Without LinkMovementMethod the TextView does not pass taps on to the
					// ClickableSpans.
					mTxtAgree.setMovementMethod(new LinkMovementMethod());
				} else {
					SpannableStringBuilder sp = new SpannableStringBuilder(getString(R.string.alert_agree_complete_en));
					// English offsets differ because the text differs; the same rule applies: bold
					// and clickable ranges must stay matched.
					sp.setSpan(new StyleSpan(Typeface.BOLD), 26, 42, 18);
					sp.setSpan(new StyleSpan(Typeface.BOLD), 47, 61, 18); 
					sp.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							String message = getString(R.string.agree_service_file_en);
							Alert alert = new Alert();
							alert.showAlert(
									getContext(),
									getString(R.string.agree_en),
									message,
									true,
									new String[] { getString(R.string.confirm_en) });
						}
					}, 26, 42, 18);
					sp.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							String message = getString(R.string.agree_privacy_file_en);
							Alert alert = new Alert();
							alert.showAlert(
									getContext(),
									getString(R.string.agree_private_en),
									message,
									true,
									new String[] { getString(R.string.confirm_en) });
						}
					}, 47, 61, 18);
					mTxtAgree.setText(sp);
					mTxtAgree.setMovementMethod(new LinkMovementMethod());
				}
		}

	@Override
	protected void configureListener() {
		// 프로필 사진 선택
        mImgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {

                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                        // which is the chosen item: 1 camera, 2 gallery, 3 remove; other values do
                        // nothing. Clearing the tag in case 3 makes validateNext refuse to
                        // continue until a new photo is chosen.
                        switch (which) {
                            case 1:
                                mCrop.takeCamera();
                                break;
                            case 2:
                                mCrop.takeGallery();
                                break;
                            case 3:
                                mImgProfile.setTag(null);
                                mImgProfile.setImageResource(R.drawable.ic_launcher);
                                break;
                        }
                    }
                });

                // The second argument is whether a photo path is currently set, read from the tag.
                alert.showSeletPhoto(v.getContext(), !FormatUtil.isNullorEmpty((String) mImgProfile.getTag()));
            }
        });
        
     // 취소 버튼을 클릭한 경우
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_FAIL);
                finish();
            }
        });

        // 확인 버튼을 클릭한 경우
        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration is sent only when both the photo and the name pass validation.
                if (validateNext()) {
                	callApi_insertFacebookUser();                   
                }
            }
        });
	}

	private boolean validateNext() {
		boolean isOK = false;
		
		// The character count is only a fallback, kept if EUC-KR encoding throws.
		int length = mEdtName.getText().toString().length();
		
    	try {
			// Length is measured in EUC-KR bytes, so Hangul syllables count 2 and ASCII letters 1:
			// "abc" is 3 and fails, "abcd" is 4 and passes, eight Hangul syllables are 16 and
			// pass, nine are 18 and fail.
			length = mEdtName.getText().toString().getBytes("EUC-KR").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
        // Profile 유효성 검사
        String imgTag = (String)mImgProfile.getTag();
        // The photo is checked first, and the name only when a photo path is set, so at most one
        // alert is shown per tap.
        if (imgTag == null) {
            new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.photo_regist));
        }
        
        // name 유효성 검사
        else if (ValidateUtil.checkNull(mEdtName, LangUtil.getStringFromRes(getContext(), R.string.input_name))) {
        	isOK = true;
        	if(length < 4 || length > 16) {
            	new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.input_name1));
            	isOK = false;
            }
        }
        
        return isOK;
    }
	
	private void getFaceBookImage(final String fb_id) {

		// Fixed file name in the app's cache directory, so each download overwrites the previous
		// picture.
		final String dirPath = getContext().getCacheDir().getAbsolutePath();
		final String saveUrl = dirPath + "/facebookimgfile.png";

		File f = new File(dirPath);

		if (!f.isDirectory()) {
			f.mkdir();
		}

		mProgress = ProgressDialogUtil.show(this, mProgress);

		LogUtil.e("페이스북이미지 다운로드 시작 + " + saveUrl);
		// Network I/O runs off the main thread; results return through mHandler because views may
		// only be touched on the thread that owns them.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean isOk = true;

				InputStream is = null;

				try {
					DefaultHttpClient mClient = new DefaultHttpClient();

					HttpParams param = mClient.getParams();
					// Connection and read timeouts are both 3000 ms, so a stalled request fails
					// after about three seconds and is handled like any other failure.
					HttpConnectionParams.setConnectionTimeout(param, 3000);
					HttpConnectionParams.setSoTimeout(param, 3000);
					HttpConnectionParams.setSocketBufferSize(param, 8192);

					URL url = new URL("http://graph.facebook.com/" + fb_id + "/picture");

					LogUtil.e("facebook image url : " + url.toString());

					HttpGet httpRequest = new HttpGet(url.toURI());
					HttpResponse response = mClient.execute(httpRequest);
					HttpEntity entity = response.getEntity();

					// BufferedHttpEntity reads the whole response into memory before it is
					// decoded.
					BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
					is = b_entity.getContent();

					// Each null check throws a plain Exception so that every decoding failure ends
					// in the same catch and sets isOk to false.
					if (is == null) {
						LogUtil.e("인풋스트림 널");
						throw new Exception();
					}

					Drawable d = Drawable.createFromStream(new BufferedInputStream(is), "image");

					if (d == null) {
						LogUtil.e("드로어블 널");
						throw new Exception();
					}

					// If the stream decodes to something other than a BitmapDrawable, the cast
					// throws ClassCastException, which the Exception catch also turns into a
					// failure.
					Bitmap bmp = ((BitmapDrawable) d).getBitmap();

					if (bmp == null) {
						LogUtil.e("비트맵 널");
						throw new Exception();
					}

					ImageUtil.SaveBitmapToFileCache(bmp, saveUrl, Bitmap.CompressFormat.PNG);

				} catch (OutOfMemoryError oe) {
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
					// stop an oversized image from ending the worker thread.
					oe.printStackTrace();
					isOk = false;
				} catch (Exception ex) {
					ex.printStackTrace();
					isOk = false;
				} finally {
					// The stream is closed on every path, including failures after it was opened.
					if (is != null) {
						try {
							is.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}

				// what 100 carries the saved path. what 0 only dismisses the progress dialog and
				// leaves the tag null, so the user must pick a photo before continuing.
				if(isOk) {					
					Message msg = new Message();
					msg.what = 100;
					msg.obj = saveUrl;
									
					mHandler.sendMessage(msg);
				} else {					
					mHandler.sendEmptyMessage(0);					
				}

			}
		});
		t.start();
	}

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's Looper and
	 * handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Dismissed for any message, so a failed download never leaves the dialog showing.
			ProgressDialogUtil.dismiss(mProgress);
			
			if(msg.what == 100) {
				
				mFb_img = (String)msg.obj;
				
				if(!FormatUtil.isNullorEmpty(mFb_img)) {
					mImgProfile.setImageURI(Uri.parse(mFb_img));
		            // Setting the tag makes the downloaded picture count as the chosen photo for
		            // validation and upload.
		            mImgProfile.setTag(mFb_img);	
				}
			}
		}

	};
	
	private void callApi_insertFacebookUser() {
		GPClient client = new GPClient(this);

		client.setUri("http://203.0.113.10/api/v1/user");
		// The request carries the email and id from the intent, the edited name for both name
		// fields, a fixed country and empty strings for the remaining profile fields.
		client.addParameter("_method", "POST");
		client.addParameter("app_id", 2);
		client.addParameter("email", mFb_email);
		client.addParameter("password", "");
		client.addParameter("fb_id", mFb_id);
		client.addParameter("name", mEdtName.getText().toString());
		client.addParameter("name_en", mEdtName.getText().toString());
		client.addParameter("country", "대한민국");
		client.addParameter("institution", "");
		client.addParameter("institution_en", "");
		client.addParameter("position", "");
		client.addParameter("position_en", "");
		client.addParameter("greeting", "");
		client.addParameter("greeting_en", "");
		client.addParameter("introduction", "");
		client.addParameter("introduction_en", "");
		client.addProgress();
		
		// photo_1 is attached only when the tag holds a path, either the downloaded or the cropped
		// file.
		if(!FormatUtil.isNullorEmpty((String) mImgProfile.getTag()))
		client.addParameter("photo_1", ImageUtil.toFile((String) mImgProfile.getTag()));
		  
		client.setDecoder(new GJSONDecoder(1));
  		
		
		// 401 and 500 show specific toasts, 400 is only logged, and any other status shows the
		// generic system alert.
		client.addHandler(new GFailedHandler() {
			
			@Override
			public void failedExecute(GBean bean) {
				if(bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "401 이메일이 중복됩니다. 다시 시도해 주십시오. ");
				}else if(bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");					
				}else if(bean.getHttpStatus() == 500) {
					Alert.toastLong(getContext(), "이미 가입된 페이스북 아이디입니다. 다시 시도해 주십시오. ");
				}else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}	
			}
		});
		
		 // 기본 성공시 다음 처리
        client.addHandler(new IHttpHandler() {

            @Override
            public GBean handle(GBean bean) {
                JSONObject json = (JSONObject) bean.get("entity");

                int userNumber = JSONUtil.getInteger(json, "id");

                // A non-positive id ends the chain silently: nothing is stored and no login is
                // attempted.
                if (userNumber > 0) {
                    SPUtil.getInstance().setUserInfo(getContext(), json);
                    SPUtil.getInstance().setUserNumber(getContext(), userNumber);
                    
                    Alert.toastShort(getContext(),
                            LangUtil.getStringFromRes(getContext(), R.string.join_ok));
                    // Login follows at once, so the new account gets a session without a separate
                    // sign-in step.
                    callApi_facebookLogin();
                }

                return null;
            }
        });
		    
		GExecutor.getInstance().cancelAndExecute(client);
				
	}
	
	private void callApi_facebookLogin() {
		
		// The stored cookie is cleared before logging in; the new session's cookies are saved on
		// success.
		SPUtil.getInstance().removeCookie(getContext());

        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10/api/v1/auth/login");
        client.addParameter("_method", "POST");

        // Facebook login sends an empty email and password. The fb_id identifies the account, and
        // the stored FCM key is sent as device_key.
        client.addParameter("email", "");
        client.addParameter("password", "");
        client.addParameter("fb_id", mFb_id);
        client.addParameter("device_key", SPUtil.getInstance().getRegistPushFCMKey(getBaseContext()));
        client.addParameter("device_type", "1");
        client.addParameter("app_id", 2);
        
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean bean) {

                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // Unlike registration, a 400 or 500 here is only logged; only 401 shows a toast.
                if (bean.getHttpStatus() == 401) {
                	Alert.toastLong(getContext(), "아이디, 패스워드를 확인해 주세요.");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
            }
        });

        client.addHandler(new GResultHandler() {

            @Override
            public GBean result(GBean response, Object result, int resultCode, String resultMessage, JSONObject jsonObject) {

                JSONObject userInfo = (JSONObject) result;

                LogUtil.json(userInfo);

                // Login counts as successful only for a non-empty JSON result; otherwise the
                // activity stays open with no message.
                if (userInfo != null && userInfo.length() > 0) {

                    int userNumber = JSONUtil.getInteger(userInfo, "id");
                    int userLevel = JSONUtil.getInteger(userInfo, "admin_level");

                    LogUtil.d("GResultHandler userNumber : " + userNumber);
                    
                    SPUtil.getInstance().setCookie(getContext(), (Cookie[]) response.get("cookies"));
                    SPUtil.getInstance().setIsLogin(getContext(), true);
                    SPUtil.getInstance().setUserInfo(getContext(), userInfo);
                    // User ID and password are stored empty and the FB id is filled in, so saved
                    // auto-login data refers to the Facebook account.
                    SPUtil.getInstance().setUserID(getContext(), ""); //자동 로그인 정보 저장
                    SPUtil.getInstance().setUserFBID(getContext(), mFb_id); //자동 로그인 정보 저장
                    SPUtil.getInstance().setUserPW(getContext(), ""); //자동 로그인 정보 저장
                    SPUtil.getInstance().setUserNumber(getContext(), userNumber);
                    SPUtil.getInstance().setUserLevel(getBaseContext(), userLevel);

                    Intent intent = new Intent(getContext(), AtvUserLoginGate.class);
                    intent.setAction("JOIN_OK");
                    // CLEAR_TOP with SINGLE_TOP returns to an existing AtvUserLoginGate and
                    // removes the activities above it; JOIN_OK is the action it receives.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    // superFinish() is called rather than finish(), whose override would set
                    // RESULT_FAIL.
                    superFinish();
                }

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
	}

	/* 백 버튼 */
    @Override
    public void onBackPressed() {
        // Back goes through finish(), so it also reports RESULT_FAIL.
        finish();
    }

    @Override
    public void finish() {
        setResult(RESULT_FAIL);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 크롭 처리 (인자로 받아온 코드를 넘겨준다)
        mCrop.onActivityResult(requestCode, resultCode, data, new Crop.ICropCallBack() {
            @Override
            public void onResult(String imagePath, int width, int height, int degree) {

                // The cropped image path replaces any downloaded picture as the tag, so validation
                // and upload use it from now on.
                mImgProfile.setTag(imagePath);
                mImgProfile.setImageBitmap(mCrop.getScaleBitmap(imagePath, width, height, degree));
            }
        });
    }
}
