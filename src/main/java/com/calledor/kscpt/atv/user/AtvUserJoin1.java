/*
 * First sign-up step: the user picks a profile photo by camera or gallery through Crop, enters a
 * name, and moves on to AtvUserJoin2 with the image path and trimmed name as extras. The chosen
 * image path is kept in the profile view's tag, which the photo dialog, the crop callback,
 * validation and the next-step intent all read or write. If no photo was chosen, validation copies
 * a bundled default image to external storage and stores that path in the tag before checking the
 * name.
 */
package com.calledor.kscpt.atv.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calledor.crop.Crop;
import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.ValidateUtil;
import com.calledor.kscpt.view.GImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 							AtvUserJoin1.java
 * 				
 * - 기능
 * 		회원가입 첫번째화면 프로필사진 업로드 및 이름 입력 부분
 */
public class AtvUserJoin1 extends AtvBase {

	public static final int REQ_CODE = 1;
	/**
	 * Set to the current instance in setView, so each new instance replaces the previous
	 * reference.
	 */
	public static AtvUserJoin1 userJoin1Activity = null;
	
	//--------------------------------
	// InstanceField & GUI
	//--------------------------------
	private GImageView mImgProfile = null; /* 프로필이미지 원형 */
	private EditText mEdtName = null; /* 이름 입력 */
	private LinearLayout mBaseNext = null; /* 다음 */
	private Crop mCrop = null; 
	
	@Override
	protected void setView() {
		setView(R.layout.atv_user_join1);
		userJoin1Activity = this;
	}

	@Override
	protected void findView() {
		mImgProfile = (GImageView) findViewById(R.id.imgProfile);
		mEdtName = (EditText) findViewById(R.id.edtName);
		mBaseNext = (LinearLayout) findViewById(R.id.baseNext);
	}

	@Override
	protected void init() {
		// 제목영역에 타이틀 Visible
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(R.string.app_name);
		// The photo dialog and onActivityResult both call mCrop, so they depend on it having been
		// created here.
		mCrop = new Crop(this, 200);
	}

	@Override
	protected void configureListener() {
		// 프로필 이미지 설정
		mImgProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
						// Choices 1, 2 and 3 map to camera, gallery and delete; any other value
						// does nothing.
						switch (which) {
						case 1: /* 카메라 */
							mCrop.takeCamera();
							break;
						case 2: /* 갤러리 */
							mCrop.takeGallery();
							break;
						case 3: /* 이미지 삭제 */
							// Clearing the tag to null makes the next validateNext fall back to
							// the default image.
							AtvUserJoin1.this.mImgProfile.setTag(null);
							AtvUserJoin1.this.mImgProfile.setImageResource(R.drawable.ic_launcher);
							break;
						}
					}
				});
				// The flag is true only when the tag holds a non-empty path, so the dialog knows
				// whether a photo is currently set.
				alert.showSeletPhoto(v.getContext(), !FormatUtil.isNullorEmpty((String) AtvUserJoin1.this.mImgProfile.getTag()));
			}
		});
		
		// 다음 클릭시 호출 
		mBaseNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (validateNext()) { /* 유효한 값일경우 */
					String name = mEdtName.getText().toString().trim();
					Intent intent = new Intent(getApplicationContext(), AtvUserJoin2.class);
					// The tag may be a cropped photo path, the default image path, or an empty
					// string if external storage was not mounted or the copy failed.
					intent.putExtra("EXTRAS_USER_IMG", (String)mImgProfile.getTag());
					intent.putExtra("EXTRAS_USER_NAME", name);
					startActivity(intent);
				}
			}
		});
	}

	
	// 다음단계로 가기위해 필요한 값들 유효성 체크 
	private boolean validateNext() {
		String name = mEdtName.getText().toString().trim();
		int nameSize = name.length();
		
		// Only a null tag triggers the default-image step; an empty string left by an earlier
		// failed attempt skips it.
		String imgTag = (String)mImgProfile.getTag();
		// 프로필 이미지가 지정되지 않은 경우 (즉 이미지 업로드를 안한경우)
		if (imgTag == null) {
			
			String fileName = ""; /* 기본 프로필 이미지 파일 경로 */
			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))	//외부메모리 사용 가능할때 아래 코드 실행
			{
			    // 1. 외부메모리상에 임시파일 만들기
			    String TargetPath = Environment.getExternalStorageDirectory() + "/android/data/" + getPackageName() +"/.image";
			    File file = new File(TargetPath);
			    // Both branches copy the same raw resource to the same file; this one first
			    // creates the missing directory.
			    if (!file.exists()) {
			    	file.mkdirs();
			    	
			    	byte[] buffer = new byte[Integer.parseInt("8192")];
					 
				    InputStream inputStream = getResources().openRawResource(R.drawable.img_default_user);
				    BufferedInputStream bufferInputStream = new BufferedInputStream(inputStream);
				    
					// 버퍼로 Input Stream 데이터를 읽는다.
					// 읽은 데이터를 FileOutputStream을 이용하여 File을 생성한다.
					try {
						FileOutputStream fos = new FileOutputStream(TargetPath + "/" + "default_profile.png");
						int count;
						// Copies in 8192-byte chunks until read returns -1 at end of stream.
						while( (count = bufferInputStream.read(buffer)) >= 0 ){
							fos.write(buffer,0,count);
						}
						fos.flush();
						fos.close();
						// Set only after a successful write, so on any exception fileName stays
						// empty.
						fileName = TargetPath + "/" + "default_profile.png";
					} catch (Exception e) {
						Log.e("파일복사 에러", e.toString());
					}
				} else {	
					
				    // 2. 외부메모리상에 임시파일 만들기
				    byte[] buffer = new byte[Integer.parseInt("8192")];
					 
				    InputStream inputStream = getResources().openRawResource(R.drawable.img_default_user);
				    BufferedInputStream bufferInputStream = new BufferedInputStream(inputStream);
				    
					// 버퍼로 Input Stream 데이터를 읽는다.
					// 읽은 데이터를 FileOutputStream을 이용하여 File을 생성한다.
					try {
						FileOutputStream fos = new FileOutputStream(TargetPath + "/" + "default_profile.png");
						int count;
						while( (count = bufferInputStream.read(buffer)) >= 0 ){
							fos.write(buffer,0,count);
						}
						fos.flush();
						fos.close();
						fileName = TargetPath + "/" + "default_profile.png";
						
						Log.i("이미 폴더가 생성된 경우", fileName);
					} catch (Exception e) {
						Log.e("파일복사 에러", e.toString());
					}
				}
			}	
			
			/* 파일 경로를 태그에 저장 */
			mImgProfile.setTag(fileName);
		}

		// The name checks come after the image step, so the tag is already filled even when the
		// name is rejected.
		if (!ValidateUtil.checkNull(mEdtName, LangUtil.getStringFromRes(getContext(), R.string.input_name))) {
			return false;
		}

		// Length is taken after trimming, e.g. " A " becomes "A" of length 1 and is rejected.
		if (nameSize < 2) {
			new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.input_name1));
			return false;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mCrop.onActivityResult(requestCode, resultCode, data, new Crop.ICropCallBack() {
			
			@Override
			public void onResult(String imagePath, int width, int height, int degree) {
				// Storing the cropped path in the tag replaces any default path, so the next
				// intent carries the user's photo.
				mImgProfile.setTag(imagePath);
				mImgProfile.setImageBitmap(mCrop.getScaleBitmap(imagePath, width, height, degree));
			}
		});
	}

}
