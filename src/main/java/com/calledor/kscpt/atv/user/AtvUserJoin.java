/*
 * Runs one screen for both sign-up and profile editing, choosing the mode from the login flag
 * stored through SPUtil. In edit mode, init fills the form from the stored user JSON. It also
 * starts loading the specialty list and sets up the consent text, while the listeners let the user
 * pick a photo, a specialty and an email domain. The next button runs validateNext, then either
 * posts a new user and logs in with the same credentials, or puts changes to the stored user
 * number; both paths store the returned user JSON and finish with RESULT_OK. State shared across
 * methods: the profile view's tag holds the local path of the photo to upload, and
 * interestselect_id holds the chosen specialty id.
 */
package com.calledor.kscpt.atv.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.crop.Crop;
import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.util.ValidateUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.MultiTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * 회원가입 및 회원수정.
 */
public class AtvUserJoin extends AtvBase {
	/**
	 * Holds the most recently shown instance; setView assigns it and nothing in this class resets
	 * it.
	 */
	public static AtvUserJoin userJoin1Activity = null;
	// 컴포넌트 관련 변수 선언 시작
	private GImageView mImgProfile = null;
	private EditText mEdtName = null;
	private EditText edtdepartment = null;
	private ImageView ivdepartmentsearch = null;
	private EditText edtSosok = null;
	private EditText edtinterest = null;
	private ImageView ivinterestsearch = null;
	private EditText edtphone = null;
	private EditText edtEmail0 = null;
	private EditText edtEmail1 = null;
	private ImageView imgEmail = null;
	/**
	 * Email domain choices, loaded from a string array each time the domain button is clicked in
	 * sign-up mode.
	 */
	private String[] mItems = null;
	/**
	 * Set to mItems.length before the domain dialog opens, so the dialog callback can tell the
	 * manual-entry index apart from a real domain.
	 */
	private int itemNum = 1;
	/**
	 * Raw specialty entries from the API; interestItems holds their display names at the same
	 * indexes, so index i in one always matches index i in the other.
	 */
	private JSONArray interestarray = null;
	private String[] interestItems = null;
	/**
	 * Sent as specialty_id. It is empty for a new user until a specialty is picked, and in edit
	 * mode it starts from the stored specialty_id (default "0").
	 */
	private String interestselect_id = "";
	private EditText edtPW0 = null;
	private EditText edtPW1 = null;
	private LinearLayout mBaseNext = null;
	private MultiTextView tvnext = null;
	private TextView mTxtAgree = null;
	// 컴포넌트 관련 변수 선언 종료

	private Crop mCrop = null;

	@Override
	protected boolean getBundle() {
		// Always returns true, so this screen needs no extras in its launching intent.
		return true;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_user_join);
		userJoin1Activity = this;
	}

	@Override
	protected void findView()
	{
        mImgProfile = (GImageView) findViewById(R.id.imgProfile);
        mEdtName = (EditText) findViewById(R.id.edtName);
		edtdepartment = (EditText) findViewById(R.id.edtdepartment);
		ivdepartmentsearch = (ImageView) findViewById(R.id.ivdepartmentsearch);
		edtSosok = (EditText) findViewById(R.id.edtSosok);
		edtinterest = (EditText) findViewById(R.id.edtinterest);
		ivinterestsearch = (ImageView) findViewById(R.id.ivinterestsearch);
		edtphone = (EditText) findViewById(R.id.edtphone);
		edtEmail0 = (EditText) findViewById(R.id.edtEmail0);
		edtEmail1 = (EditText) findViewById(R.id.edtEmail1);
		imgEmail = (ImageView) findViewById(R.id.imgEmail);
		edtPW0 = (EditText)findViewById(R.id.edtPW0);
		edtPW1 = (EditText)findViewById(R.id.edtPW1);
		mBaseNext = (LinearLayout) findViewById(R.id.baseNext);
		tvnext = (MultiTextView) findViewById(R.id.tvnext);
		mTxtAgree = (TextView) findViewById(R.id.txtAgree);
	}
	
	@Override
	protected void init()
	{
		mImgTopTitle.setVisibility(View.VISIBLE);
		mImgTopTitle.setImageResource(R.drawable.img_top_logo);
		mTxtTopTitle.setVisibility(View.GONE);

		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		int back_button_bg_yn = 1;
		if (back_button_bg_yn == 0)
			mBtnTopLeftImg.setBackground(null);
		mEdtName.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_name));
		edtSosok.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_sosok));
		edtdepartment.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_department));
		edtinterest.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_expertisel_interest));
		edtphone.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_emp_no));
		edtPW0.setHint(LangUtil.getStringFromRes(getContext(), R.string.min4));
		edtPW1.setHint(LangUtil.getStringFromRes(getContext(), R.string.confirm_pw));

		// A stored login flag means the screen edits an existing account; otherwise it creates
		// one.
		if (SPUtil.getInstance().getIsLogin(getContext()))
		{
			// 회원정보 수정모드인 경우
			JSONObject userinfo = SPUtil.getInstance().getUserInfo(getContext());
			LogUtil.e("userinfo "+userinfo.toString());
			// LANG_TYPE 1 reads the base keys; any other value reads the matching _en keys, and
			// the same split decides the labels and lists used elsewhere in this class.
			if (Constants.LANG_TYPE == 1){
				mEdtName.setText(JSONUtil.getString(userinfo,"name",""));
				edtSosok.setText(JSONUtil.getString(userinfo,"institution",""));
				edtdepartment.setText(JSONUtil.getString(userinfo,"position",""));
				edtinterest.setText(JSONUtil.getString(userinfo,"specialty_name",""));
			}else {
				mEdtName.setText(JSONUtil.getString(userinfo,"name_en",""));
				edtSosok.setText(JSONUtil.getString(userinfo,"institution_en",""));
				edtdepartment.setText(JSONUtil.getString(userinfo,"position_en",""));
				edtinterest.setText(JSONUtil.getString(userinfo,"specialty_name_en",""));
			}

			edtphone.setText(JSONUtil.getString(userinfo,"phone",""));
			// The stored email is split on '@' into the two email fields, for example "name@host"
			// gives "name" and "host". If there is no '@', the index 1 read throws, the empty
			// catch swallows it, and the second field stays blank and editable.
			try  {
				String[] email = JSONUtil.getString(userinfo,"email").split("@");
				edtEmail0.setText(email[0]);
				edtEmail1.setText(email[1]);
				// Both email fields are locked in edit mode, which matches callApi_getUpdateUser
				// never sending an email.
				edtEmail0.setFocusableInTouchMode(false);
				edtEmail1.setFocusableInTouchMode(false);
			} catch (Exception e) {
			}

			// When the server photo loads, setImageViewServer sets the view's tag to a cache path,
			// so an unchanged photo is still sent as photo_1 on update.
			String profileimg = JSONUtil.getString(userinfo,"photo_1","");
			if (profileimg.length()>0) {
				setImageViewServer(mImgProfile, profileimg);
			}

			interestselect_id = JSONUtil.getString(userinfo,"specialty_id","0");
		}

		// The cropper must exist before any photo click, because the dialog and onActivityResult
		// both use it.
		mCrop = new Crop(AtvUserJoin.this, 200);
		// The request is asynchronous. Until it succeeds, interestarray stays null and the
		// specialty search button does nothing.
		callApi_getSpecialty();

		// 동의 부분 초기화
		initAgree();
	}
	
	@Override
	protected void configureListener()
	{
		// Top
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AtvUserJoin.this.finish();
			}
		});
		
		mImgProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

                // Choice 1 opens the camera and choice 2 opens the gallery; both deliver their
                // result through onActivityResult. Choice 3 clears the tag, so validateNext will
                // substitute the bundled default image on submit.
                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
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

                            default:
                                break;
                        }
                    }
                });

                // The second argument is true only when a photo path is already set on the view.
                alert.showSeletPhoto(v.getContext(), !FormatUtil.isNullorEmpty((String) mImgProfile.getTag()));

			}
		});
		
		ivinterestsearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Filters specialties by a case-insensitive substring match on the typed text, and
				// an empty field matches every entry. Matching names and their JSON entries are
				// collected in parallel, so a dialog index maps back to the right id. For example,
				// if "card" matches only interestItems[4], then list[0] and tmparray[0] both come
				// from index 4.
				if (interestarray != null) {
					ArrayList<String> tmp = new ArrayList<String>();
					final JSONArray tmparray = new JSONArray();
					String text = edtinterest.getText().toString().trim().toLowerCase();
					for (int i = 0; i < interestItems.length; i++) {
						if (interestItems[i].toLowerCase().contains(text)) {
							tmp.add(interestItems[i]);
							tmparray.put(JSONUtil.getJSONObject(interestarray, i));
						}
					}
					if (tmp.size() == 0) {
						Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(),R.string.alert_no_data), Toast.LENGTH_SHORT).show();
					} else {
						final String[] list = new String[tmp.size()];
						for (int j = 0; j < list.length; j++) {
							list[j] = tmp.get(j);
						}

						Alert alert = new Alert();
						alert.setOnCloseListener(new Alert.OnCloseListener() {
							@Override
							public void onClose(DialogInterface dialog, int which) {
								// Negative indexes from the dialog are ignored, which leaves the
								// text and the id unchanged.
								if (which >= 0) {
									edtinterest.setText(list[which]);
									interestselect_id = JSONUtil.getString(JSONUtil.getJSONObject(tmparray, which), "id");
								}
							}
						});
						alert.showSelet(v.getContext(), null, -1, list);
					}
				}
			}
		});
		
		imgEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// In edit mode the domain button does nothing, since the email cannot be changed.
				if (SPUtil.getInstance().getIsLogin(getContext())) {
					// 로그인 상태이면..
				} else {
					// 로그인 하지 않은  상태이면..
					if (Constants.LANG_TYPE == 1) {
						mItems = getResources().getStringArray(R.array.email);
					} else {
						mItems = getResources().getStringArray(R.array.email_en);
					}
					itemNum = mItems.length;

					Alert alert = new Alert();
					alert.setOnCloseListener(new Alert.OnCloseListener() {
						@Override
						public void onClose(DialogInterface dialog, int which) {
							if (which >= 0) {
								// When the dialog reports an index equal to the list length, the
								// domain field is cleared and focused for typing by hand. Any
								// other index copies that domain into the field.
								if (which == itemNum) {
									edtEmail1.setText("");
									edtEmail1.requestFocus();
									CommonUtil.hideKeyPad(edtEmail1,false);
								} else {
									edtEmail1.setText(mItems[which]);
								}
							}
						}
					});
					alert.showSelet(v.getContext(), null, -1, mItems);
				}
			}
		});

		mBaseNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Password checks are not part of validateNext; each API method makes its own.
				if (validateNext()) {
					if (SPUtil.getInstance().getIsLogin(getContext())) {
						callApi_getUpdateUser();
					} else {
						callApi_getInsertUser();
					}
				}
			}
		});
	}

	/**
	 * Bold and clickable spans are placed on fixed character ranges of the consent string (end
	 * exclusive), and each clickable range opens the matching document in a dialog. If the
	 * resource text changes, these offsets must be changed with it; setSpan throws
	 * IndexOutOfBoundsException when a range goes past the string's length.
	 */
	private void initAgree()
	{
		// 동의 부분 초기화
		if (Constants.LANG_TYPE == 1) {
			SpannableStringBuilder sp = new SpannableStringBuilder(getString(R.string.alert_agree_complete));
			sp.setSpan(new StyleSpan(Typeface.BOLD), 15, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			sp.setSpan(new StyleSpan(Typeface.BOLD), 23, 31, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			sp.setSpan(new ClickableSpan(){
				@Override
				public void onClick(View widget)
				{
					String message = getString(R.string.agree_service_file);

                    Alert alert = new Alert();
                    alert.showAlert(getContext(), getString(R.string.agree), message, true,
                            new String[]{ getString(R.string.confirm) });
				}
			}, 15, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			sp.setSpan(new ClickableSpan(){
				@Override
				public void onClick(View widget)
				{
					String message = getString(R.string.agree_privacy_file);

                    Alert alert = new Alert();
                    alert.showAlert(getContext(), getString(R.string.agree_private), message, true,
                            new String[]{ getString(R.string.confirm) });
				}
			}, 23, 31, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			// Without LinkMovementMethod, the TextView would not send touches to the
			// ClickableSpans, and the consent ranges could not be clicked.
			mTxtAgree.setText(sp);

			mTxtAgree.setMovementMethod(new LinkMovementMethod());
		} else {
			SpannableStringBuilder sp = new SpannableStringBuilder(getString(R.string.alert_agree_complete_en));
			// The English string uses its own offsets; they are separate from the ones in the
			// branch above.
			sp.setSpan(new StyleSpan(Typeface.BOLD), 29, 32, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			sp.setSpan(new StyleSpan(Typeface.BOLD), 37, 51, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			sp.setSpan(new ClickableSpan(){
				@Override
				public void onClick(View widget)
				{
					String message = getString(R.string.agree_service_file_en);

                    Alert alert = new Alert();
                    alert.showAlert(getContext(), getString(R.string.agree_en), message, true,
                            new String[]{ getString(R.string.confirm_en) });
				}
			}, 29, 32, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			sp.setSpan(new ClickableSpan(){
				@Override
				public void onClick(View widget)
				{
					String message = getString(R.string.agree_privacy_file_en);

                    Alert alert = new Alert();
                    alert.showAlert(getContext(), getString(R.string.agree_private_en), message, true,
                            new String[]{ getString(R.string.confirm_en) });
				}
			}, 37, 51, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			mTxtAgree.setText(sp);

			mTxtAgree.setMovementMethod(new LinkMovementMethod());
		}
	}
	
	/**
	 * Returns false at the first failing check, in this order: name present, trimmed name at least
	 * 2 characters, affiliation, department, phone. The trimmed length is taken before the checks,
	 * so a name like " a " counts as 1 and is rejected.
	 */
	private boolean validateNext() {
		String name = mEdtName.getText().toString().trim();
		int nameSize = name.length();
		
		String imgTag = (String) mImgProfile.getTag();
		// With no photo chosen, the bundled default image is copied to external storage and its
		// path becomes the tag, so a photo_1 is still sent. If storage is not mounted or the copy
		// fails, the tag becomes "" and no photo is added. The tag is set before the field checks,
		// so a later attempt skips this copy.
		if (imgTag == null) {
			String fileName = "";
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String path = Environment.getExternalStorageDirectory() + "/android/data/" + this.getPackageName() + ".image";
				File file = new File(path);
				
				// The first branch creates the folder before copying; the else branch copies into
				// the folder that already exists, overwriting any earlier file.
				if (file.exists() == false) {
		            file.mkdirs();
		            
		            int size = Integer.parseInt("8192"); // 버퍼 크기입니다.
		            byte[] buf = new byte[size];
		            int read = 0;
		 
		            InputStream in = getResources().openRawResource(R.drawable.img_default_user);
		            BufferedInputStream bis = new BufferedInputStream(in);
		             
		            try{
		                FileOutputStream fos = new FileOutputStream(path+ "/default_profile.png");
		                // Copies in buffer-sized chunks until read returns -1.
		                while((read = bis.read(buf)) >= 0){
		                    fos.write(buf, 0, read);
		                }
		                fos.flush();
		                fos.close();
		                fileName = path + "/default_profile.png";
		            }catch(Exception e){
		                Log.e("파일복사 에러", e.toString());
		            } 
		        } else { //이미 폴더가 생성되어 있을 경우
		        	
		        	int size = 8192; // 버퍼 크기입니다.
		        	byte[] buf = new byte[size];
		        	int read = 0;
		        	
		        	InputStream in = getResources().openRawResource(R.drawable.img_default_user);
		        	BufferedInputStream bis = new BufferedInputStream(in);
		        	
		        	try{
		        		FileOutputStream fos = new FileOutputStream(path+ "/default_profile.png");
		        		while((read = bis.read(buf)) >= 0){
		        			fos.write(buf, 0, read);
		        		}
		        		fos.flush();
		        		fos.close();
		        		fileName = path + "/default_profile.png";
		        		Log.i("이미 폴더가 생성된 경우", fileName);
		        	}catch(Exception e){
		        		Log.e("파일복사 에러", e.toString());
		        	} 
		        }
			}
			mImgProfile.setTag(fileName);
		}
		if (ValidateUtil.checkNull(mEdtName, LangUtil.getStringFromRes(getContext(), R.string.input_name)) == false) return false;
		if (nameSize < 2) {
                new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.input_name1));
                return false;
            }
		if (ValidateUtil.checkNull(edtSosok, LangUtil.getStringFromRes(getContext(), R.string.input_sosok)) == false) return false;
		if (ValidateUtil.checkNull(edtdepartment, LangUtil.getStringFromRes(getContext(), R.string.input_department)) == false) return false;
		if (ValidateUtil.checkNull(edtphone, LangUtil.getStringFromRes(getContext(), R.string.input_phone)) == false) return false;
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Crop decides whether the result belongs to it. On success, the callback stores the
		// cropped file path as the tag to upload and shows a scaled bitmap of it.
		mCrop.onActivityResult(requestCode, resultCode, data, new Crop.ICropCallBack() {
            @Override
            public void onResult(String path, int width, int height, int degree)
            {
                mImgProfile.setTag(path);
                mImgProfile.setImageBitmap(mCrop.getScaleBitmap(path, width, height, degree));
            }
        });
	}

	@SuppressWarnings("unused")
	private void callApi_getSpecialty() {
		// Failures are ignored, which leaves interestarray null so that specialty search stays
		// disabled.
		GPClient client = new GPClient(getContext(), 200);
        client.setUri("http://203.0.113.10/api/v1/user/get_specialty_list");
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(2));

        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {}
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {

                // Fills interestItems in the same order as interestarray, using name or name_en
                // according to LANG_TYPE.
                interestarray = (JSONArray) bean.get("entity");

                interestItems = new String[interestarray.length()];
                for (int i = 0; i < interestarray.length(); i++) {
                    JSONObject item = JSONUtil.getJSONObject(interestarray, i);
                    if (Constants.LANG_TYPE == 1) {
                        interestItems[i] = JSONUtil.getString(item, "name");
                    } else {
                        interestItems[i]  = JSONUtil.getString(item, "name_en");
                    }
                }

                return null;
            }
        });

        GExecutor.getInstance().execute(client);
	}

	public void callApi_getInsertUser() {
		// The email is joined from both fields, so an empty domain still gives a value ending in
		// "@".
		final String email = edtEmail0.getText().toString().trim() + "@" + edtEmail1.getText().toString().trim(); // 이메일주소
		final String pass = edtPW0.getText().toString(); // 비밀번호
		// For sign-up, the password is required and must equal the confirmation; otherwise a toast
		// is shown and nothing is sent.
		if (ValidateUtil.checkNull(edtPW0, LangUtil.getStringFromRes(getContext(), R.string.min4)) == false) return;
		if (pass.equals(edtPW1.getText().toString()) == false) {
			Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(), R.string.confirm_pw),
					Toast.LENGTH_SHORT).show();
			return;
		}
		String name = mEdtName.getText().toString(); // 이름
        // The department field's text is sent as position. The name, affiliation and department
        // values are each sent under both the base key and the _en key.
        final String interest = edtdepartment.getText().toString().trim();
        final String sosok = edtSosok.getText().toString().trim();

		GPClient client = new GPClient(getContext(), 100);

        client.setUri("http://203.0.113.10/api/v1/user");
        client.addParameter("_method", "POST");

        client.addParameter("app_id", 2);


        client.addParameter("email", email);
        client.addParameter("password", pass);
        client.addParameter("name", name);
        client.addParameter("name_en", name);
        client.addParameter("institution", sosok);
        client.addParameter("institution_en", sosok);
        client.addParameter("specialty_id", interestselect_id);
        client.addParameter("position", interest);
        client.addParameter("position_en", interest);
        client.addParameter("phone", edtphone.getText().toString());

        client.addParameter("admin_level", "50");

        String url = (String) mImgProfile.getTag();
        if (!FormatUtil.isNullorEmpty(url)) {
            // The photo goes up as a file read from the tag path: the cropped image, the cached
            // server image, or the copied default.
            client.addParameter("photo_1", ImageUtil.toFile(url));
        }

        client.setDecoder(new GJSONDecoder(1));

        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean)
            {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // A 401 here is shown to the user as a duplicate email; a 500 is only logged.
                if (bean.getHttpStatus() == 401) {
                    Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(), R.string.error_duplicate_email),
                            Toast.LENGTH_SHORT).show();

                } else if (bean.getHttpStatus() == 500) {
                    // API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + 500);
                }
            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean)
            {
                JSONObject json = (JSONObject) bean.get("entity");

                int userNumber = JSONUtil.getInteger(json, "id");

                // An id of 0 or less means no account was created, and the screen stays open. On
                // success, the user info and number are stored, and the screen then logs in with
                // the same email and password; it finishes only after that login succeeds.
                if (userNumber > 0) {
                    SPUtil.getInstance().setUserInfo(getContext(), json);
                    SPUtil.getInstance().setUserNumber(getContext(), userNumber);

                    Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.join_ok));

                    callApi_login(pass, email);
                }

                return null;
            }
        });

        GExecutor.getInstance().execute(client);
	}

	private void callApi_login(final String password, final String email)
	{
		// The old cookie is removed before logging in, so only the cookies from this response get
		// stored.
		SPUtil.getInstance().removeCookie(getContext());

		GPClient client = new GPClient(this);

        client.setUri("http://203.0.113.10/api/v1/auth/login");
        client.addParameter("_method", "POST");

        client.addParameter("email", email);
        client.addParameter("password", password);
        client.addParameter("fb_id", "");
        // The stored push key is sent with the login so the server can tie this device to the
        // account.
        client.addParameter("device_key", SPUtil.getInstance().getRegistPushFCMKey(getBaseContext()));
        client.addParameter("device_type", "1");
        client.addParameter("app_id", 2);

        client.setDecoder(new GJSONDecoder(1));

        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean)
            {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if (bean.getHttpStatus() == 400) {
                    // API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + 400);

                } else if (bean.getHttpStatus() == 500) {
                    // API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + 500);
                }
            }
        });

        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData)
            {
                JSONObject userInfo = (JSONObject) result;

                LogUtil.json(userInfo);

                // A null or empty result leaves the screen open even though the account already
                // exists. On success, the cookies, the login flag, the user info, the email as ID,
                // an empty Facebook id, the password and the user number are all saved before
                // finishing.
                if (userInfo != null && userInfo.length() > 0)
                {
                    int userNumber = JSONUtil.getInteger(userInfo, "id");

                    LogUtil.d("GResultHandler userNumber : " + userNumber);

                    // 로그인성공
                    SPUtil.getInstance().setCookie(getContext(), (Cookie[]) bean.get("cookies"));
                    SPUtil.getInstance().setIsLogin(getContext(), true);
                    SPUtil.getInstance().setUserInfo(getContext(), userInfo);
                    SPUtil.getInstance().setUserID(getContext(), email);
                    SPUtil.getInstance().setUserFBID(getContext(), "");
                    SPUtil.getInstance().setUserPW(getContext(), password);
                    SPUtil.getInstance().setUserNumber(getContext(), userNumber);

                    setResult(Activity.RESULT_OK);

                    finish();
                }

                return null;
            }
        });

        GExecutor.getInstance().execute(client);
	}

    public void callApi_getUpdateUser() {

        final String pass = edtPW0.getText().toString(); // 비밀번호
        final String pass2 = edtPW1.getText().toString();

        // Changing the password is optional: a mismatch is reported only when both fields are
        // filled. If either field is empty, no password is sent and no error is shown.
        if (pass.length() > 0 && pass2.length() > 0 && pass.equals(pass2) == false)
        {
            // 비밀번호를 변경하려는데..
            // 입력한 두개의 값이 일치하지 않는 경우
            Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(), R.string.confirm_pw),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String name = mEdtName.getText().toString(); // 이름
        final String interest = edtdepartment.getText().toString().trim();
        final String sosok = edtSosok.getText().toString().trim();

        GPClient client = new GPClient(getContext(), 100);

        // The user is addressed by the number saved at sign-up or login; the email is not sent, so
        // it cannot change.
        client.setUri("http://203.0.113.10/api/v1/user/" + SPUtil.getInstance().getUserNumber(getContext()));
        client.addParameter("_method", "PUT");

        if (pass.length() > 0 && pass2.length() > 0) {
            client.addParameter("password", pass);
        }
        client.addParameter("name", name);
        client.addParameter("name_en", name);
        client.addParameter("institution", sosok);
        client.addParameter("institution_en", sosok);
        client.addParameter("specialty_id", interestselect_id);
        client.addParameter("position", interest);
        client.addParameter("position_en", interest);
        client.addParameter("phone", edtphone.getText().toString());

        String url = (String) mImgProfile.getTag();
        if (!FormatUtil.isNullorEmpty(url)) {
            client.addParameter("photo_1", ImageUtil.toFile(url));
        }

        client.setDecoder(new GJSONDecoder(1));

        // Failures are ignored, so a failed update leaves the screen open without a message.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean)
            {}
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean)
            {
                JSONObject json = (JSONObject) bean.get("entity");

                int userNumber = JSONUtil.getInteger(json, "id");

                // Stored info is refreshed only for an id above 0, but the screen finishes with
                // RESULT_OK either way.
                if (userNumber > 0) {
                    SPUtil.getInstance().setUserInfo(getContext(), json);
                    SPUtil.getInstance().setUserNumber(getContext(), userNumber);
                }

                setResult(Activity.RESULT_OK);

                AtvUserJoin.this.finish();

                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }

	/**
	 * url is a path on the API host. Once a bitmap loads, the view shows it and its tag is set to
	 * the cache directory plus the file name taken from the URL, which is the path later sent on
	 * update. An empty url shows the add-image placeholder and leaves the tag unchanged.
	 */
	private void setImageViewServer(final GImageView v, String url)
	{
		if (FormatUtil.isNullorEmpty(url) == false) {
			final String fileName = FileUtil.getFileName(url);

			v.setCallback(new GImageView.Callback() {
				@Override
				public void callback(int flag, Object tag, Bitmap bmp) {
					if (bmp != null) {
						String dirPath = getContext().getCacheDir().getAbsolutePath();
						String imgLocalPath = dirPath + "/" + fileName;
						v.setImageBitmap(bmp);
						v.setTag(imgLocalPath);
					}
				}
			});

            v.setImageURLCache("http://203.0.113.10" + url, fileName);

		} else {
			v.setImageResource(R.drawable.img_write_addimg);
		}
	}

	@SuppressWarnings("unused")
	private void setImageViewLocal(GImageView v, String url) {
		// Stores the local path as the tag, which makes it the photo that gets uploaded.
		v.setImageURI(Uri.parse(url));
		v.setTag(url);
	}

	private void setImageViewEmpty(GImageView v) {
		// Clearing the tag makes validateNext fall back to the bundled default image.
		v.setTag(null);
		v.setImageResource(R.drawable.img_write_addimg);
	}

}
