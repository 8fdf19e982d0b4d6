/*
 * Shows the same swipeable photo viewer and share button, plus a like toggle for the document the
 * photos belong to. getBundle takes the photo URLs and a JSON string from which the document id is
 * read. init then fetches the document. The fetch handler refreshes the module id and document id,
 * and counts the current user's comments, remembering the id of the last one found. The like
 * button reads that count: it either posts a "like" comment or deletes the remembered one. Both
 * requests fetch the document again whether they succeed or fail, so the count follows the server.
 */
package com.calledor.kscpt.atv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.PhotoViewPagerAdapter;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.HackyViewPager;
import com.calledor.kscpt.view.ZoomGImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvShowPhotoLike extends AtvBase {



	PhotoViewPagerAdapter mAdapter = null;
	ViewPager mPager = null;
	
	private ArrayList<String> mUrlList = new ArrayList<String>();

	/**
	 * This stays 0 until a fetch succeeds, and the like request sends whatever value it holds.
	 */
	private int mModuleID = 0;
	/**
	 * The fetch URL path is built from this value, and the document fetch overwrites it.
	 */
	private String mDocumentID = "";
	/**
	 * Starts as the JSON from the intent; each successful fetch replaces it with the server's
	 * entity.
	 */
	private JSONObject mTalkInfo = null;

	Button btnLike = null;
	/****************************************************
	 * ATV PROCESS
	 ****************************************************/
	@Override
	protected boolean getBundle() {
		/** 번들값 읽어서 변수에 설정 */
		mUrlList = getIntent().getStringArrayListExtra("EXTRAS_DATA");
		// The null guard lets a missing URL extra log 0 instead of throwing.
		Log.i("AtvShowPhoto getBundle ",Integer.toString(mUrlList == null ? 0 : mUrlList.size()));

		String talkInfo = getIntent().getStringExtra("EXTRAS_JSON_STRING");
		mTalkInfo = JSONUtil.createObject(talkInfo);
		// Only the "id" key of the passed JSON is used here; everything else comes from the later
		// fetch.
		mDocumentID = JSONUtil.getString(mTalkInfo,"id", "");

		// Only the URL list decides the result, so missing document JSON does not stop the screen
		// from opening.
		return mUrlList != null && mUrlList.size() > 0;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_photo_detail_like);
	}

	@Override
	protected void findView() {
		mPager = (HackyViewPager)findViewById(R.id.pager);
		// atv_photo_detail_like must contain a Button with id btnLike.
		btnLike = (Button) findViewById(R.id.btnLike);
	}

	@Override
	protected void init() {

		/** TOP 타이틀 세팅 */
		mTxtTopTitle.setVisibility(View.VISIBLE);

		/** TOP Left 세팅 */
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		int back_button_bg_yn = 1;
		if (back_button_bg_yn == 0) {
			mBtnTopLeftImg.setBackground(null);
		}

		/** TOP Right  ImageButton3 Setting */
		mBtnTopRightImg3.setVisibility(View.GONE);
		mBtnTopRightImg3.setImageResource(R.drawable.btn_top_link);

		/** 어댑터 세팅 */
		mAdapter = new PhotoViewPagerAdapter(this, mUrlList);
		mPager.setAdapter(mAdapter);

		/** Noti */
		mAdapter.notifyDataSetChanged();


		mPager.setCurrentItem(0);
		// As with the plain viewer, the zero-based index is shown one higher: page 0 of 3 reads
		// "(1/3)".
		setTopTitle();

		// Until this fetch succeeds, user_match_cnt is 0, so a tap on the like button offers to
		// like.
		callApi_getDocument();

	}
	
	private void setTopTitle() {
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.photo_detail) + "(" + (mPager.getCurrentItem() + 1) + "/" + mUrlList.size() + ")");
	}




	/**
	 * Number of comments on the document written by the current user; any value above 0 is treated
	 * as already liked.
	 */
	int user_match_cnt = 0;
	/**
	 * Holds the id of the last matching comment seen in the fetch. If two comments match, one
	 * unlike removes one of them, and the next fetch still counts 1.
	 */
	int my_comment_id = 0;
	@Override
	protected void configureListener() {

		btnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The choice is made from the count at tap time, which may still reflect an
				// earlier fetch while a request is in flight.
				if(user_match_cnt > 0){

					AlertDialog.Builder alt_bld = new AlertDialog.Builder(getContext(), 3);
					alt_bld.setMessage(LangUtil.getStringFromRes(getContext(), R.string.alert_unlike)).setCancelable(
							false).setPositiveButton(LangUtil.getStringFromRes(getContext(), R.string.confirm),
							new DialogInterface.OnClickListener() {
								// Confirming deletes the remembered comment; the delete handlers
								// then fetch the document again.
								public void onClick(DialogInterface dialog, int id) {
									// Action for 'Yes' Button
									callApi_deleteReply(my_comment_id);
								}
							}).setNegativeButton(LangUtil.getStringFromRes(getContext(), R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Action for 'NO' Button
									dialog.cancel();
								}
							});
					// The builder's show() comes first because the message TextView exists only
					// once the dialog is shown.
					AlertDialog dialog = alt_bld.show();
					TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);

					dialog.show();

				}else{

					// 추천하시겠습니까?
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(getContext(), 3);
					alt_bld.setMessage(LangUtil.getStringFromRes(getContext(), R.string.alert_like)).setCancelable(
							false).setPositiveButton(LangUtil.getStringFromRes(getContext(), R.string.confirm),
							new DialogInterface.OnClickListener() {
								// callApi_insertReply builds its request from the mDocumentID
								// field, so the first argument passed here does not change what is
								// sent.
								public void onClick(DialogInterface dialog, int id) {
									// Action for 'Yes' Button

									callApi_insertReply(mDocumentID, "like");
								}
							}).setNegativeButton(LangUtil.getStringFromRes(getContext(), R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Action for 'NO' Button
									dialog.cancel();
								}
							});
					AlertDialog dialog = alt_bld.show();
					TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);

					dialog.show();

				}

			}
		});


		/** TOP Left 클릭 이벤트 */
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				setTopTitle();
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		// This is the same share flow as the plain viewer: the file must already be in the
		// internal cache and is copied once to the external cache.
		mBtnTopRightImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					/** URL값 가져오기 */
					String url = mAdapter.getItemUrl(mPager.getCurrentItem());

					/** 파일명 가져오기 */
					String fileName = FileUtil.getFileName(url);
					Log.i("클릭 url",url);
					Log.i("클릭 fileName",fileName);

					/** 다운로드 경로 설정 */
					if (FormatUtil.isNullorEmpty(fileName)) {
						throw new Exception("파일명 없음");
					}
					String dirPath = getContext().getCacheDir().getAbsolutePath();
					String sdDirPath = getContext().getExternalCacheDir().getAbsolutePath();

					String imgLocalPath = dirPath+"/"+fileName;
					String sdCardLocalPath = sdDirPath +"/"+fileName;


					File dir = new File(dirPath);
					if(!dir.isDirectory()){
						dir.mkdir();
					}

					File imgFile = new File(imgLocalPath);
					if (!imgFile.isFile()) {
						// Nothing here fetches the image; a file missing from the cache ends the
						// share silently in the catch.
						throw new Exception("파일아님");
					}
					File sdCardFile = new File(sdCardLocalPath);
					if (!sdCardFile.isFile()){

						// A true result here does not prove the copy finished, since copyFile also
						// returns true after a caught exception.
						if (copyFile(new File(imgLocalPath), sdCardLocalPath)){

							Intent share = new Intent(Intent.ACTION_SEND);
							share.addCategory(Intent.CATEGORY_DEFAULT);
							share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sdCardFile));
							share.setType("image/*");
							startActivity(share);

						}
						else if(!sdCardFile.isFile()) {
							throw new Exception("파일복사실패");	// 그래도 없으면.. 복사 실패
						}
					}else {
						Intent share = new Intent(Intent.ACTION_SEND);
						share.addCategory(Intent.CATEGORY_DEFAULT);
						share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sdCardFile));
						share.setType("image/*");
						startActivity(share);
					}




				} catch (Exception e) {
					// The user gets no message when sharing fails; it is only logged.
					Log.i("파일 공유 실패",e.toString());

				}
			}
		});

	}



	/**
	 * The tag becomes the URL only after a non-null bitmap arrives for this call.
	 */
	private void setImageView(final ZoomGImageView imageView, final String url) {
		imageView.setCallback(null);

		final String fileName = FileUtil.getFileName(url);

		imageView.setTag(null);
		imageView.setCallback(new ZoomGImageView.Callback() {
			@Override
			public void callback(int flag, Object tag, Bitmap bmp) {
				if(bmp != null) {
					imageView.setImageBitmap(bmp);
					imageView.setTag(url);
				}

			}
		});

		final String imgurl = "http://203.0.113.10"+url;
		imageView.setImageURLCache(imgurl, fileName);

	}

	/**
	 * Copies in 1 KB chunks. It returns false only when the source is null or missing; exceptions
	 * during copying are printed and true is still returned.
	 */
	private boolean copyFile(File copy_file, String save_file)
	{
		boolean result;
		if(copy_file == null || !copy_file.exists()) {
			result = false;

		}else{
			try {
				FileInputStream fis = new FileInputStream(copy_file);
				FileOutputStream newfos = new FileOutputStream(save_file);
				int readcount=0;
				byte[] buffer = new byte[1024];
				while((readcount = fis.read(buffer, 0, 1024 ))!= -1)
				{

					newfos.write(buffer,0,readcount);

				}
				newfos.close();
				fis.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			result = true;
		}
		return result;
	}



	/**
	 * Replaced on every successful fetch; it is null until the first fetch succeeds.
	 */
	JSONArray commentArray = null;

	/** API 호출 */
	private void callApi_getDocument() {

		GPClient client = new GPClient(this, 200);

		// 요청 URL 생성
		StringBuilder url = new StringBuilder();

		url.append("http://203.0.113.10");
		url.append("/api/v1/document/");
		url.append(mDocumentID);

		client.setUri(url.toString());

		// param
		client.addParameter("_method", "GET");

		// progress 표시
		client.addProgress();

		// decoder
		client.setDecoder(new GJSONDecoder(1));



		// 실패 Handler
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {

				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				// error handling

				if (bean.getHttpStatus() == 401) {

					// Only 401 and the final branch show a toast; 400 and 500 are only logged.
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));

				}else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");

				}else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");

				}else {


					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}

			}
		});

		// success handler
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {

				// The decoded response's "entity" becomes the new document state and the source of
				// every field set below.
				mTalkInfo = (JSONObject) bean.get("entity");

				commentArray = JSONUtil.getJSONArray(mTalkInfo, "comments");

				Log.i("댓글리스트 ", mTalkInfo.toString());
				mModuleID = JSONUtil.getInteger(mTalkInfo, "module_id", 0);
				// The "0" fallback replaces the id taken from the intent when the response has no
				// id.
				mDocumentID = JSONUtil.getString(mTalkInfo,"id", "0");

				// The -100 fallback cannot match a comment that lacks user_id, because optInt
				// gives those 0.
				int mMyUserId = JSONUtil.getInteger(SPUtil.getInstance().getUserInfo(AtvShowPhotoLike.this),"id", -100);

				// The count is reset before each recount so repeated fetches do not add up.
				// my_comment_id is not reset, but it is read only when the count is above 0.
				user_match_cnt = 0;

				for (int i=0; i<commentArray.length(); i++) {

					JSONObject json = JSONUtil.getJSONObject(commentArray, i);

					int write_user_id = json.optInt("user_id",0);
					int comment_id = json.optInt("id",0);

					// For example, with user id 7 and comments from users 3, 7 and 7 with ids 10,
					// 11 and 12, the count ends at 2 and my_comment_id at 12.
					if(mMyUserId == write_user_id) {

						user_match_cnt += 1;
						my_comment_id = comment_id;
					}

				}

				return null;
			}
		});

		// execute
		GExecutor.getInstance().execute(client);

	}


	/** API 호출 */
	private void callApi_insertReply(String commentId, String contents) {

		GPClient client = new GPClient(this);

		// 요청 URL 생성
		StringBuilder url = new StringBuilder();

		url.append("http://203.0.113.10");
		url.append("/api/v1/comment");

		client.setUri(url.toString());

		//request
		client.addParameter("_method", "POST");
		// Sends the module id from the latest fetch, which is 0 if no fetch has succeeded.
		client.addParameter("module_id", mModuleID);
		client.addParameter("contents", contents);

		client.addParameter("component_type", "document");
		// The like is attached to the document as a comment whose contents is the given text.
		client.addParameter("component_id", mDocumentID);

		// progress 표시
		client.addProgress();

		// decoder
		client.setDecoder(new GJSONDecoder(1));


		// 실패 Handler
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {

				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				// error handling

				if (bean.getHttpStatus() == 401) {

				}
				else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");

				}else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");

				}

				// Fetching again on failure resets the like state to what the server holds.
				callApi_getDocument();
			}
		});

		// success handler
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {

				// The fetch after a successful post raises user_match_cnt, so the next tap offers
				// to unlike.
				callApi_getDocument();
				return null;
			}
		});

		// execute
		GExecutor.getInstance().execute(client);


	}




	/** API 호출 */
	private void callApi_deleteReply(int commentId) {
		// The comment id goes into the path: id 42 becomes "/api/v1/comment/42".
		GPClient client = new GPClient(this, 200);

		// 요청 URL 생성
		StringBuilder url = new StringBuilder();

		url.append("http://203.0.113.10");
		url.append("/api/v1/comment/");
		url.append(commentId);

		client.setUri(url.toString());

		//request
		client.addParameter("_method", "DELETE");

		// progress 표시
		client.addProgress();

		// decoder
		client.setDecoder(new GJSONDecoder(1));


		// 실패 Handler
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {

				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				// error handling

				if (bean.getHttpStatus() == 401) {

				}else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");

				}else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");

				}


				// Fetching again even on failure keeps the button's choice in line with the
				// server's comment list.
				callApi_getDocument();
			}
		});

		// success handler
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {

				// After a successful delete, the fetch recounts; the count drops to 0 unless the
				// user has other comments on the document.
				callApi_getDocument();
				return null;
			}
		});

		// execute
		GExecutor.getInstance().cancelAndExecute(client);


	}


}
