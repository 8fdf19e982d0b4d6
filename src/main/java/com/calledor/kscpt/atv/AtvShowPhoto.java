/*
 * Shows the photos named by the "EXTRAS_DATA" string list in a swipeable pager, with a title
 * counter that follows the current page. The back button closes the screen. The top-right button
 * shares the current photo: its URL gives a file name, and that file must already be in the app's
 * internal cache. The file is copied once into the external cache, and that copy is offered to
 * other apps through an ACTION_SEND intent. init needs mPager from findView and a non-empty
 * mUrlList from getBundle.
 */
package com.calledor.kscpt.atv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.PhotoViewPagerAdapter;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.view.HackyViewPager;
import com.calledor.kscpt.view.ZoomGImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class AtvShowPhoto extends AtvBase {



	PhotoViewPagerAdapter mAdapter = null;
	/**
	 * Its current item decides both the title counter and which URL the share button uses.
	 */
	ViewPager mPager = null;
	
	/**
	 * getBundle replaces this list with the intent extra, so it is null there when the extra is
	 * absent.
	 */
	private ArrayList<String> mUrlList = new ArrayList<String>();  //URL저장

	/****************************************************
	 * ATV PROCESS
	 ****************************************************/
	@Override
	protected boolean getBundle() {
		/** 번들값 읽어서 변수에 설정 */
		//url 리스트를 받음.
		mUrlList = getIntent().getStringArrayListExtra("EXTRAS_DATA");
		// The null guard lets a missing extra log 0 instead of throwing.
		Log.i("AtvShowPhoto getBundle ",Integer.toString(mUrlList == null ? 0 : mUrlList.size()));
		if(mUrlList != null && mUrlList.size()>0){
			Log.i("mUrlList 0번째 ",mUrlList.get(0));
		}

		// A false result signals there is nothing to show; setTopTitle and the adapter rely on a
		// non-null, non-empty list.
		return mUrlList != null && mUrlList.size() > 0;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_photo_detail);
	}

	@Override
	protected void findView() {
		// The view at R.id.pager must be a HackyViewPager, or this cast throws ClassCastException.
		mPager = (HackyViewPager)findViewById(R.id.pager);
		
	}

	@Override
	protected void init() {

		/** TOP 타이틀 세팅 */
		mTxtTopTitle.setVisibility(View.VISIBLE);

		/** TOP Left 세팅 */
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		// The flag is fixed at 1, so the background-clearing branch below never runs.
		int back_button_bg_yn = 1;
		if (back_button_bg_yn == 0) {
			mBtnTopLeftImg.setBackground(null);
		}

		/** TOP Right  ImageButton3 Setting */
		mBtnTopRightImg3.setVisibility(View.GONE);
		mBtnTopRightImg3.setImageResource(R.drawable.btn_top_link);

		/** 어댑터 세팅 */
		mAdapter = new PhotoViewPagerAdapter(this, mUrlList);
		// The adapter gets the same list instance, so the page count matches the size shown in the
		// title.
		mPager.setAdapter(mAdapter);

		/** Noti */
		mAdapter.notifyDataSetChanged();


		mPager.setCurrentItem(0);
		// The title is set directly here rather than left to the page-change listener.
		setTopTitle();

	}
	
	private void setTopTitle() {
		// The pager index is zero-based. For example, item 1 of 5 URLs shows the photo_detail
		// string followed by "(2/5)".
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.photo_detail) + "(" + (mPager.getCurrentItem() + 1) + "/" + mUrlList.size() + ")");
	}

	@Override
	protected void configureListener() {
		/** TOP Left 클릭 이벤트 */
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only onPageSelected does work; it keeps the counter in step with swipes.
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
		
		mBtnTopRightImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every failure in this block, including the Exceptions thrown on purpose below,
				// ends in the catch and is only logged.
				try {
					/** URL값 가져오기 */
					String url = mAdapter.getItemUrl(mPager.getCurrentItem());

					/** 파일명 가져오기 */
					String fileName = FileUtil.getFileName(url);
					Log.i("클릭 url",url);
					Log.i("클릭 fileName",fileName);

					/** 다운로드 경로 설정 */
					if (FormatUtil.isNullorEmpty(fileName)) {
						// A blank name would make both paths point at the cache directories
						// themselves.
						throw new Exception("파일명 없음");
					}
					String dirPath = getContext().getCacheDir().getAbsolutePath();
					// getExternalCacheDir returns null when shared storage is unavailable; the
					// resulting exception lands in the catch.
					String sdDirPath = getContext().getExternalCacheDir().getAbsolutePath();

					String imgLocalPath = dirPath+"/"+fileName;
					String sdCardLocalPath = sdDirPath +"/"+fileName;


					File dir = new File(dirPath);
					if(!dir.isDirectory()){
						// mkdir creates only the last path component.
						dir.mkdir();
					}

					File imgFile = new File(imgLocalPath);
					// This handler never downloads anything. It only shares a file that is already
					// in the internal cache under the same name.
					if (!imgFile.isFile()) {
						throw new Exception("파일아님");
					}
					File sdCardFile = new File(sdCardLocalPath);
					// The external copy is made only once; later taps share the existing copy
					// without refreshing it.
					if (!sdCardFile.isFile()){

						if (copyFile(new File(imgLocalPath), sdCardLocalPath)){

							Intent share = new Intent(Intent.ACTION_SEND);
							share.addCategory(Intent.CATEGORY_DEFAULT);
							share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sdCardFile));
							share.setType("image/*");
							startActivity(share);

						}
						else if(!sdCardFile.isFile()) {
							// This is reached only when copyFile returned false, which happens
							// only if the source is missing. The second isFile check makes it
							// throw only when no copy exists.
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
					Log.i("파일 공유 실패",e.toString());

				}
			}
		});

	}



	/**
	 * Loads a relative image URL into a ZoomGImageView, caching it under its file name. Because
	 * the tag is cleared first and set to the URL only when a non-null bitmap arrives, a non-null
	 * tag means this load has finished.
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
	 * Returns false only when the source is null or missing. Otherwise it returns true after the
	 * copy attempt, and an exception during the copy is only printed.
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
				// read returns -1 at end of file, and only readcount bytes are written per pass. A
				// 2500-byte file is copied as 1024, 1024, then 452 bytes.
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
}
