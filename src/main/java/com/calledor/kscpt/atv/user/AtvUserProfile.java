/*
 * Shows a user profile fetched from the server and lets the viewer either edit their own profile
 * or act on another user's. getBundle reads the target user number and the flags, and init starts
 * callApi_getUserInfo; its handler stores mUserInfo, then fills the fields and photo slots. When
 * the target is the logged-in user (or no number was passed), the photo slots open camera or
 * gallery cropping, and saving sends name, position, phone and photo files. For another user, the
 * screen offers messaging, block or unblock, and a memo kept only in the local database. Each
 * photo slot's view tag holds its current image path, and refreshImageView, onActivityResult and
 * callApi_updateUser all read and write those tags.
 */
package com.calledor.kscpt.atv.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.crop.Crop;
import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.atv.message.AtvMessageTalk;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;

import java.util.ArrayList;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvUserProfile extends AtvBase {

	/* view */
	private GImageView mImgProfile = null;
	private TextView mTxtName = null;
	private EditText mEdtGreeting = null;
	/**
	 * Five photo slots whose tags hold each image's path (cache path for server images, local path
	 * for picked ones) or null when empty; the tags decide what gets uploaded.
	 */
	private GImageView[] mImgPhoto = null;
	private EditText mEdtCountry = null;
	private EditText mEdtInstitution = null;
	private EditText edtdepartment = null;
	private EditText edtinterest = null;
	private EditText edtphone = null;
	private EditText edtUserMemo = null;
	private TextView mTxtNumber = null;
	private EditText mEdtIntroduction = null;
	private TextView tvnext = null;
	private ImageButton btnStarred = null;

	/* data */
	private JSONObject mUserInfo = null;
	/**
	 * Server photo paths in slot order, appended by setImageView and handed to AtvShowPhoto.
	 */
	private ArrayList<String> mImgList = new ArrayList<>();
	private Crop mCrop = null;
	/**
	 * Slot to overwrite with the next cropped image, or -1 to place it in the first empty slot.
	 */
	private int mSelectIvIdx = -1;
	/**
	 * Profile owner's number from EXTRAS_ID; 0 when the extra is absent, which callApi_getUserInfo
	 * treats as the logged-in user.
	 */
	private int mUserNumber = 0;
	/**
	 * Mirrors the server's "squelched" flag and is flipped only by the block and unblock success
	 * handlers.
	 */
	private boolean mIsBlock = false;
	private boolean mIsStarred = false;
	String letter_enable = null;
	private LinearLayout mllinstit = null;

	private DBHelper mDbHelper = null;
	/**
	 * "Y" when opened from the start flow; then back navigation is ignored and a successful save
	 * returns result code 101.
	 */
	private String start_yn = "N";

	/**
	 * Creates the DBHelper on first use, so memo, block and starred writes all share one instance.
	 */
	private DBHelper getDBHelper(){
		if (mDbHelper == null){
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}

	@Override
	protected boolean getBundle() {
		// Falls back to 0 when the extra is missing, so later "mUserNumber > 0" checks fail and
		// the screen behaves as the own profile.
		mUserNumber = getIntent().getIntExtra("EXTRAS_ID", 0);
		letter_enable = getIntent().getStringExtra("letter_enable");
		LogUtil.d("letter_enable_pro: "+letter_enable);
		try {
			// getStringExtra yields null for a missing extra; every check uses
			// "Y".equals(start_yn), so null acts like "N".
			start_yn = getIntent().getStringExtra("START");
		} catch (Exception e) {
			Log.e("시작화면에서 왔는지 여부",start_yn);
			start_yn = "N";
		}
		return true;
	}


	@Override
	protected void setView() {
		setView(R.layout.atv_user_profile);
	}

	@Override
	protected void findView() {
		mImgProfile = (GImageView) findViewById(R.id.imgProfile);
		mTxtName = (TextView) findViewById(R.id.txtName);
		mEdtGreeting = (EditText) findViewById(R.id.edtGreeting);
		mImgPhoto = new GImageView[] { (GImageView) findViewById(R.id.imgPhoto1), (GImageView) findViewById(R.id.imgPhoto2),
				(GImageView) findViewById(R.id.imgPhoto3), (GImageView) findViewById(R.id.imgPhoto4), (GImageView) findViewById(R.id.imgPhoto5) };
		mEdtCountry = (EditText) findViewById(R.id.edtCountry);
		mEdtInstitution = (EditText) findViewById(R.id.edtInstitution);
		edtdepartment =(EditText) findViewById(R.id.edtdepartment);
		edtinterest =(EditText) findViewById(R.id.edtinterest);
		edtphone = (EditText) findViewById(R.id.edtphone);
		mTxtNumber = (TextView) findViewById(R.id.txtNumber);
		mEdtIntroduction = (EditText) findViewById(R.id.edtIntroduction);
		btnStarred = (ImageButton) findViewById(R.id.btnStarred);
		mllinstit = (LinearLayout) findViewById(R.id.llinstit);
		edtUserMemo = (EditText) findViewById(R.id.edtUserMemo);
		tvnext = (TextView) findViewById(R.id.tvnext);
	}

	@Override
	protected void init() {
		mBtnTopLeftTxt.setVisibility(View.VISIBLE);
		mBtnTopLeftTxt.setText(LangUtil.getStringFromRes(getContext(), R.string.cancel));
		mBtnTopRightTxt2.setVisibility(View.VISIBLE);
		mBtnTopRightTxt2.setText(LangUtil.getStringFromRes(getContext(), R.string.complte));

		// 0 : 타이틀바 버튼 배경 제거
		int back_button_bg_yn = 1;
		if (back_button_bg_yn==0){
			mBtnTopLeftTxt.setBackground(null);
			mBtnTopRightTxt2.setBackground(null);
			mBtnTopRightTxt.setBackground(null);
			mBtnTopLeftImg.setBackground(null);
		}

		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_profile));
		mCrop = new Crop(this, 200);

		// The text back button is replaced by the arrow image, but both still get the same back
		// listener in configureListener.
		mBtnTopLeftTxt.setVisibility(View.GONE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mllinstit.setVisibility(View.GONE);

		// These labels serve the other-user case; initTopButton may relabel mBtnTopRightTxt2 to
		// clear once the block state is known.
		mBtnTopRightTxt2.setText(LangUtil.getStringFromRes(getContext(), R.string.block));
		mBtnTopRightTxt.setText(LangUtil.getStringFromRes(getContext(), R.string.message));


		// The message and block/save buttons appear only when letter_enable is exactly "on"; null
		// or any other value hides them.
		if ("on".equals(letter_enable)){
			mBtnTopRightTxt2.setVisibility(View.VISIBLE);
			mBtnTopRightTxt.setVisibility(View.VISIBLE);
		}else{
			mBtnTopRightTxt2.setVisibility(View.GONE);
			mBtnTopRightTxt.setVisibility(View.GONE);
		}

		mTxtNumber.setVisibility(View.GONE);
		mEdtGreeting.setHint("");
		mEdtInstitution.setHint("");
		mEdtIntroduction.setHint("");
		edtUserMemo.setHint("");
		edtUserMemo.setHint(LangUtil.getStringFromRes(this, R.string.hint_user_memo));

		edtUserMemo.setFocusableInTouchMode(true);

		btnStarred.setVisibility(View.GONE);

		// The request is asynchronous, so the fields stay empty until its handler calls initInfo
		// and setImageView.
		callApi_getUserInfo();
		LogUtil.d("mUserNumber"+mUserNumber+"getUserNumbrt"+SPUtil.getInstance().getUserNumber(getContext()));
	}

	/**
	 * Fills the three edit fields from the server JSON, hides the back arrow in start mode and,
	 * for another user, loads block state and the local memo.
	 */
	private void initInfo() {

		// 사용자 정보
		String name = JSONUtil.getString(mUserInfo,
				"name", "");
		String greeting = JSONUtil.getString(mUserInfo,
				"position", "");
		String phone = JSONUtil.getString(mUserInfo,
				"phone", "");
		// In start mode the back arrow is hidden so the user cannot leave before saving.
		if("Y".equals(start_yn)){
			mBtnTopLeftImg.setVisibility(View.GONE);
		}

		// The name key goes to edtdepartment, position to edtinterest and phone to edtphone;
		// callApi_updateUser sends them back under the same keys.
		edtdepartment.setText(name);
		edtinterest.setText(greeting);
		edtphone.setText(phone);

		// 다른사용자 CASE
		if (mUserNumber > 0
				&& (mUserNumber != SPUtil.getInstance().getUserNumber(getContext()))) {

			// initTopButton then copies this server state into the local block table.
			mIsBlock = JSONUtil.getBoolean(mUserInfo, "squelched");
			initTopButton();
			tvnext.setVisibility(View.GONE);
		}

		// 다른 사용자에 대한 메모 표시
		if (mUserNumber > 0
				&& (mUserNumber != SPUtil.getInstance().getUserNumber(getContext()))) {

			// The memo comes only from the local database and is never sent to the server.
			String user_memo = getDBHelper().getUserMemo(mUserNumber);
			edtUserMemo.setText(user_memo);

		}


	}

	/**
	 * Relabels the block button and keeps the local block table in step with mIsBlock; it runs
	 * after loading and after each successful block or unblock call.
	 */
	private void initTopButton() {
		if (mIsBlock) {
			// A blocked user cannot be messaged, so the message button is hidden; it is not shown
			// again when unblocking.
			mBtnTopRightTxt.setVisibility(View.GONE);
			mBtnTopRightTxt2.setText(LangUtil.getStringFromRes(getContext(), R.string.clear));

			getDBHelper().insertUserBlock(mUserNumber);

		} else {
			mBtnTopRightTxt2.setText(LangUtil.getStringFromRes(getContext(), R.string.block));

			getDBHelper().deleteUserBlock(mUserNumber);
		}
	} // initTopButton()

	/**
	 * Sets the star icon and syncs the local starred table; it runs only from the starred API
	 * handlers.
	 */
	private void initStarredButton(){
		if (mIsStarred){
			btnStarred.setBackgroundResource(R.drawable.fav_star_select);

			getDBHelper().insertUserStarred(mUserNumber);
		}else {
			btnStarred.setBackgroundResource(R.drawable.fav_star_deselect);

			getDBHelper().deleteUserStarred(mUserNumber);
		}


	} // initStarredButton()

	/**
	 * Packs the non-empty photo_1 to photo_5 values into consecutive slots, for example photo_2
	 * and photo_4 set gives slots 0 and 1, with slot 0 also shown as the profile image.
	 */
	private void setImageView() {
		int count = 0;
		for (int i = 1; i <= 5; i++) {
			String photo = JSONUtil.getString(mUserInfo, "photo_" + i, "");
			if(FormatUtil.isNullorEmpty(photo)) photo = JSONUtil.getString(mUserInfo, "photo_" + i, "");

			if (!FormatUtil.isNullorEmpty(photo)) {
				mImgList.add(photo);

				if (count == 0)
					setImageViewServer(mImgProfile, photo);
				setImageViewServer(mImgPhoto[count], photo);
				count++;
			}
		}
	}

	/**
	 * Compacts tagged slots forward after one is cleared, for example tags A, empty, C become A,
	 * C, empty, empty, empty, and slot 0 again drives mImgProfile.
	 */
	private void refreshImageView() {
		ArrayList<String> tagList = new ArrayList<>();
		for (int i = 0; i < mImgPhoto.length; i++) {
			if (!FormatUtil.isNullorEmpty((String) mImgPhoto[i].getTag())) {
				tagList.add((String) mImgPhoto[i].getTag());
			}
		}
		
		for (int i = 0; i < tagList.size(); i++) {
			String tag = tagList.get(i);
			boolean isServer = false;
			// A tag equal to one of the photo_N values is reloaded from the server; any other tag
			// is treated as a local file.
			for (int j = 1; j <= 5; j++) {
				String photo = JSONUtil.getString(mUserInfo, "photo_" + j, "");
				if (tag.equals(photo)) {
					isServer = true;
					break;
				}
			}
			
			if (isServer) {
				if (i == 0)
					setImageViewServer(mImgProfile, tag);
				setImageViewServer(mImgPhoto[i], tag);
			} else {
				if (i == 0)
					setImageViewLocal(mImgProfile, tag);
				setImageViewLocal(mImgPhoto[i], tag);
			}
		}
		
		// The remaining slots get the placeholder and a null tag, so callApi_updateUser skips
		// them.
		for (int i = tagList.size(); i < 5; i++)
			setImageViewEmpty(mImgPhoto[i]);
	}

	/**
	 * Loads through the view's cache keyed by file name; when a bitmap arrives, the tag is set to
	 * the cache-dir path so a later save uploads that cached file.
	 */
	private void setImageViewServer(final GImageView v, final String url) {
		try {
			if (!FormatUtil.isNullorEmpty(url)) {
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
				// An empty URL only shows the placeholder and leaves the existing tag untouched.
				v.setImageResource(R.drawable.img_write_addimg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The tag keeps the picked path, so the image is uploaded on the next save.
	 */
	private void setImageViewLocal(GImageView v, String url) {
		v.setImageURI(Uri.parse(url));
		v.setTag(url);
	}

	private void setImageViewEmpty(GImageView v) {
		v.setTag(null);
		v.setImageResource(R.drawable.img_write_addimg);
	}

	/**
	 * Photo editing is offered only when the profile is the logged-in user's; otherwise every
	 * image, including the profile image, opens the photo viewer.
	 */
	@Override
	protected void configureListener() {
		if (mUserNumber > 0
				&& (mUserNumber == SPUtil.getInstance().getUserNumber(getContext()))) {
			for (int i = 0; i < mImgPhoto.length; i++) {
				final int idx = i;
				mImgPhoto[idx].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Alert alert = new Alert();
						alert.setOnCloseListener(new Alert.OnCloseListener() {

							@Override
							public void onClose(DialogInterface dialog, int which) {
								// Re-checks ownership when the dialog closes, so only the own
								// profile can change slots.
								if (mUserNumber > 0
										&& (mUserNumber == SPUtil.getInstance().getUserNumber(getContext()))) {
									// An occupied slot is replaced in place; an empty one sets -1
									// so the result fills the first free slot and photos stay
									// packed.
									switch (which) {
										case 1 : //카메라
											if (!FormatUtil.isNullorEmpty((String) mImgPhoto[idx].getTag())) {
												mSelectIvIdx = idx;
											} else {
												mSelectIvIdx = -1;
											}

											mCrop.takeCamera();
											break;

										case 2 : //사진 앨범
											if (!FormatUtil.isNullorEmpty((String) mImgPhoto[idx].getTag())) {
												mSelectIvIdx = idx;
											} else {
												mSelectIvIdx = -1;
											}

											mCrop.takeGallery();
											break;
										
										// Clearing then compacting keeps the filled slots
										// contiguous from slot 0.
										case 3 :
											mSelectIvIdx = -1;
											setImageViewEmpty(mImgPhoto[idx]);
											refreshImageView();
											break;
									}
								}
							}
						});
						// Tells the dialog whether the tapped slot already holds an image.
						alert.showSeletPhoto(getContext(),
								!FormatUtil.isNullorEmpty((String) mImgPhoto[idx].getTag()));
					}
				});
			}

		}

		else {
			// 기능제한
			GImageView[] imgPhoto = new GImageView[] { mImgProfile,
					(GImageView) findViewById(R.id.imgPhoto1),
					(GImageView) findViewById(R.id.imgPhoto2),
					(GImageView) findViewById(R.id.imgPhoto3),
					(GImageView) findViewById(R.id.imgPhoto4),
					(GImageView) findViewById(R.id.imgPhoto5) };

			for (int i = 0; i < imgPhoto.length; i++) {
				final int idx = i;
				imgPhoto[idx].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
						// Passes the server paths collected by setImageView, not the slot tags.
						intent.putExtra("EXTRAS_DATA", mImgList);
						startActivity(intent);
					}
				});
			}
		}

		mEdtIntroduction.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the introduction length out of 1000, for example "(12/1000)"; mTxtNumber
				// is hidden in init.
				mTxtNumber.setText("("
						+ String.valueOf(mEdtIntroduction
								.getText().toString().length())
						+ "/1000)");
			}

		});

		// Both back controls share this logic: nothing happens in start mode; otherwise another
		// user's memo is trimmed and saved, even when empty, before finishing.
		mBtnTopLeftTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!"Y".equals(start_yn)) {
					if (mUserNumber > 0
							&& (mUserNumber != SPUtil.getInstance().getUserNumber(getContext()))) {

						String user_memo = edtUserMemo.getText().toString().trim();
						getDBHelper().updateUserMemo(mUserNumber, user_memo); //update db
					}

					finish();
				}
			}
		});

		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!"Y".equals(start_yn)) {
					if (mUserNumber > 0
							&& (mUserNumber != SPUtil.getInstance().getUserNumber(getContext()))) {
						String user_memo = edtUserMemo.getText().toString().trim();
						getDBHelper().updateUserMemo(mUserNumber, user_memo); //update db
					}

					finish();
				}
			}
		});


		// Message and block actions are wired only for another user's profile.
		if (mUserNumber > 0
				&& (mUserNumber != SPUtil.getInstance().getUserNumber(getContext()))) {
			mBtnTopRightTxt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// These keys are written into mUserInfo itself, so they stay on the object
					// after the conversation screen opens.
					mUserInfo = JSONUtil.put(mUserInfo, "sender_id",
							JSONUtil.getInteger(mUserInfo, "id"));
					mUserInfo = JSONUtil.put(mUserInfo, "message_id",
							JSONUtil.getInteger(mUserInfo, "id"));
					mUserInfo = JSONUtil.put(mUserInfo, "sender_name",
							JSONUtil.getString(mUserInfo, "name"));

					Intent intent = new Intent(AtvUserProfile.this,
							AtvMessageTalk.class);
					intent.putExtra("EXTRAS_JSON_STRING",
							mUserInfo.toString());
					startActivity(intent);
				}
			});
			
			mBtnTopRightTxt2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The UI and local table change only after the server confirms, through the
					// success handlers.
					if (mIsBlock)
						callApi_UnBlockUser(mUserNumber);
					else
						callApi_blockUser(mUserNumber);
				}
			});
			
		}

		else {
			// For the own profile, the right button saves instead of blocking.
			mBtnTopRightTxt2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					callApi_updateUser();
				}
			});
		}

		btnStarred.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsStarred){
					callApi_UnStarredUser(mUserNumber);
				}else {
					callApi_StarredUser(mUserNumber);
				}
			}
		});
		tvnext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				// All three fields must be non-blank after trimming; otherwise a toast is shown
				// and nothing is sent.
				if (edtdepartment.getText().toString().trim().length() == 0 || edtinterest.getText().toString().trim().length() == 0 || edtphone.getText().toString().trim().length() == 0) {
					Toast.makeText(getContext(), "이름, 면허번호, 휴대폰번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
				} else {
				callApi_updateUser();
			}
			}
		});
	}

	/**
	 * In start mode the back key is swallowed, so the screen can only be left by a successful
	 * save.
	 */
	@Override
	public void onBackPressed() {
		if (!"Y".equals(start_yn)) {
			if (mUserNumber > 0
					&& (mUserNumber != SPUtil.getInstance().getUserNumber(getContext()))) {

				String user_memo = edtUserMemo.getText().toString().trim();
				getDBHelper().updateUserMemo(mUserNumber, user_memo); //update db
			}

			super.onBackPressed();
		}
	}




	/**
	 * Saves to the logged-in user's endpoint whatever mUserNumber is, sending PUT through the
	 * "_method" parameter.
	 */
	private void callApi_updateUser() {

		mTxtName.getText().toString();

		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/user/" + SPUtil.getInstance().getUserNumber(getContext()));
		client.addParameter("_method", "PUT"); // Revise
		client.addParameter("name", edtdepartment.getText().toString());
		client.addParameter("position", edtinterest.getText().toString());

		client.addParameter("phone", edtphone.getText().toString());
		
		// Photo keys are numbered over non-empty tags in slot order, for example tags in slots 0
		// and 2 are sent as photo_1 and photo_2.
		int count = 1;
		for (int i = 0; i < mImgPhoto.length; i++) {
			String imagePath = (String) mImgPhoto[i].getTag();

			if (!FormatUtil.isNullorEmpty(imagePath)) {
				client.addParameter("photo_" + count, ImageUtil.toFile(imagePath));
				count++;
			}
		}


		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));

		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				// 401 asks the user to log in, 400 is only logged, 500 reports a duplicate email,
				// and any other status shows the generic system alert.
				if(bean.getHttpStatus()==401)
				{
					Alert.toastLong(getContext(), "로그인 이후에 이용 바랍니다.");
				}
				else if(bean.getHttpStatus()==400)
				{
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}
				else if(bean.getHttpStatus()==500)
				{
					Alert.toastLong(getContext(), "이메일이 중복됩니다. 다시 시도해 주십시오. ");

				}

				else{
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		client.addHandler(new GResultHandler() {

			@Override
			public GBean result(GBean bean, Object result, int returnCode,
					String returnMessage, JSONObject responseData) {
				JSONObject json = (JSONObject) result;
				int userNumber = JSONUtil.getInteger(json, "id");
				LogUtil.d("GResultHandler userNumber : " + userNumber);
				
				// The returned user JSON and its id replace the stored session values before the
				// confirmation is shown.
				SPUtil.getInstance().setUserInfo(getContext(), json);
				SPUtil.getInstance().setUserNumber(getContext(), userNumber);
				
				Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {

					@Override
					public void onClose(DialogInterface dialog, int which) {
						// In start mode the caller receives result code 101; otherwise the screen
						// just closes.
						if ("Y".equals(start_yn)){
							Intent intent = new Intent();
							setResult(101,intent);
							finish();
						}else {
							finish();
						}


					}
				});
				alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.edit_ok1));
				return null;
			}

		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Blocks via GET on the squelch endpoint; failures are ignored, so the button and local table
	 * stay unchanged.
	 */
	private void callApi_blockUser(int userNumber) {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/user/%s/squelch", userNumber));
		client.addParameter("_method", "GET");
		
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new GResultHandler() {

			@Override
			public GBean result(GBean bean, Object result, int returnCode,
					String returnMessage, JSONObject responseData) {
	            mIsBlock = true;
				initTopButton();
				
				return null;
			}

		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Mirror of callApi_blockUser on the unsquelch endpoint, clearing mIsBlock on success.
	 */
	private void callApi_UnBlockUser(int userNumber) {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/user/%s/unsquelch", userNumber));
		client.addParameter("_method", "GET");
		
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new GResultHandler() {

			@Override
			public GBean result(GBean bean, Object result, int returnCode,
                                String returnMessage, JSONObject responseData) {
	            mIsBlock = false;
				initTopButton();
				
				return null;
			}

		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Stars the user via GET; on success it sets mIsStarred, syncs the icon and local table, and
	 * shows a toast.
	 */
	private void callApi_StarredUser(int userNumber) {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/user/%s/starred", userNumber));
		client.addParameter("_method", "GET");

		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new GResultHandler() {

			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
				mIsStarred = true;
				initStarredButton();
				Toast.makeText(AtvUserProfile.this, LangUtil.getStringFromRes(getContext(), R.string.favorite_user_ok), Toast.LENGTH_SHORT).show();
				return null;
			}

		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Mirror of callApi_StarredUser that clears mIsStarred on success.
	 */
	private void callApi_UnStarredUser(int userNumber) {
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/user/%s/unstarred", userNumber));
		client.addParameter("_method", "GET");

		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new GResultHandler() {

			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
				mIsStarred = false;
				initStarredButton();
				Toast.makeText(AtvUserProfile.this, LangUtil.getStringFromRes(getContext(), R.string.unfavorite_user_ok), Toast.LENGTH_SHORT).show();
				return null;
			}

		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Delegates to Crop, which reports the cropped image path and its size and rotation for
	 * scaling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mCrop.onActivityResult(requestCode, resultCode, data, new Crop.ICropCallBack() {

			@Override
			public void onResult(String imagePath, int width, int height, int degree) {
				// With no target slot the image goes to the first empty slot, for example slot 2
				// when slots 0 and 1 are filled; when all five are filled it is not placed.
				if (mSelectIvIdx < 0) {
					for (int i = 0; i < mImgPhoto.length; i++) {
						String url = (String)mImgPhoto[i].getTag();
						if (FormatUtil.isNullorEmpty(url)) {
							if (i == 0) {
								mImgProfile.setTag(imagePath);
								mImgProfile.setImageBitmap(mCrop.getScaleBitmap(imagePath, width, height, degree));
							}
							mImgPhoto[i].setTag(imagePath);
							mImgPhoto[i].setImageBitmap(mCrop.getScaleBitmap(imagePath, width, height, degree));
							return;
						}
					}

				}
				else {
					// Slot 0 also updates mImgProfile, so the profile image always matches the
					// first slot.
					if (mSelectIvIdx == 0) {
						mImgProfile.setTag(imagePath);
						mImgProfile.setImageBitmap(mCrop.getScaleBitmap(imagePath, width, height, degree));
					}
					mImgPhoto[mSelectIvIdx].setTag(imagePath);
					mImgPhoto[mSelectIvIdx].setImageBitmap(mCrop.getScaleBitmap(imagePath, width, height, degree));
				}
			}
		});
	}

	/**
	 * Loads the profile of mUserNumber, or of the logged-in user when the number is below 1.
	 */
	private void callApi_getUserInfo() {
		GPClient client = new GPClient(this, 200);
		if (mUserNumber < 1) {
			client.setUri("http://203.0.113.10/api/v1/user/" + SPUtil.getInstance().getUserNumber(getContext()));
		} else {
			client.setUri("http://203.0.113.10/api/v1/user/" + mUserNumber);
		}
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				if(bean.getHttpStatus()==401)
				{
					Alert.toastLong(getContext(), "회원정보가 없습니다.");
				}
				else if(bean.getHttpStatus()==400)
				{
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}
				else if(bean.getHttpStatus()==500)
				{
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}

				else{
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		client.addHandler(new IHttpHandler() {

			@Override
			public GBean handle(GBean bean) {
				// The decoded body is read from the bean's "entity" key; initInfo must run before
				// setImageView's slots are used by the listeners.
				mUserInfo = (JSONObject) bean.get("entity");
				LogUtil.e("mUserInfo : " + mUserInfo.toString());
				initInfo();
				setImageView();
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	
}
