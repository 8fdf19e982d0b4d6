/*
 * Shows the image paths passed in the launching intent as swipeable pages, one FrgSketchMap
 * fragment per path inside a ViewPager. The base-class hooks split the work: getBundle reads the
 * module id and path list, setView inflates the layout and builds image-loading options, and
 * findView binds views and hides the tab strip. init then clears the image caches and fills the
 * pager adapter, and configureListener wires the back button and keeps the tab strip and pager in
 * sync. init depends on the path list from getBundle and the views from findView.
 */
package com.calledor.kscpt.atv.module.schedule;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.MyFragmentPagerAdapter;
import com.calledor.kscpt.atv.AtvFragmentBase;
import com.calledor.kscpt.atv.module.map.FrgSketchMap;
import com.calledor.kscpt.common.InterfaceSet;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.SlideTabView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.json.JSONObject;

public class AtvImageView extends AtvFragmentBase {

	private View mBaseData = null;
	private View mBaseNodata = null;
	private SlideTabView mTab = null;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	private ViewPager mPager = null;
	private MyFragmentPagerAdapter mAdapter = null;
	private int mEventID = 0;
	private int mModuleID = 0;
	private JSONObject mJsonModule = null;
	ArrayList<String> filelist = new ArrayList<String>();
	
	@Override
	protected boolean getBundle() {
		Intent intent = getIntent();
		mModuleID = intent.getIntExtra("mModuleID", 0);
		LogUtil.d("mModuleID1234: "+mModuleID);
		// Replaces the empty default list with the intent's "pdflist" extra; Android returns null
		// here when that extra is absent.
		filelist = intent.getStringArrayListExtra("pdflist");
		return true;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_tab_slide);
		
		imageLoader = ImageLoader.getInstance();
		
		// Images are cached both in memory and on disc, scaled exactly to the target size, and
		// decoded as RGB_565 at two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false)
				.cacheOnDisc(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	protected void findView() {
		mBaseData = findViewById(R.id.baseData);
		mBaseNodata = findViewById(R.id.baseNodata);
		mTab = (SlideTabView) findViewById(R.id.slideTab);
		mPager = (ViewPager) findViewById(R.id.pager);
		
		// The tab strip stays hidden, but the listeners below still update its selected tab.
		mTab.setVisibility(View.GONE);
	}

	@Override
	protected void init() {
		Log.i("AtvSketchMap", "init()");
		// Clears both caches each time init runs, so images are fetched again rather than reused
		// from an earlier screen.
		imageLoader.clearDiscCache();
		imageLoader.clearMemoryCache();
		
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText("전체 일정");
		
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		Boolean back_button_bg_yn = true;

		if (!back_button_bg_yn) {
			mBtnTopLeftImg.setBackground(null);
		}

		mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		mAdapter.clear();
		mTab.clearTab();

		// one page per image path passed in the intent
		for (int i = 0; i < filelist.size(); i ++ ) {
			String imgInfo = filelist.get(i);
			mAdapter.addItem(new FrgSketchMap(imgInfo));
		}

		mTab.setTabOn(0);
		mPager.setAdapter(mAdapter);
	}

	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A tab click moves the pager, and a page change highlights the matching tab, so both
		// always show the same index.
		mTab.setOnClickJsonListener(new InterfaceSet.OnClickJsonListener() {
			@Override
			public void onClick(View view, int position, JSONObject obj) {
				mTab.setTabOn(position);
				mPager.setCurrentItem(position);
			}
		});

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mTab.setTabOn(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	/**
	 * Switches between the data container and the no-data container, filling the no-data text from
	 * a string resource.
	 */
	private void setNodata(boolean isNo) {
		if (isNo) {
			((TextView) findViewById(R.id.txtNoData)).setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_map1));
			mBaseData.setVisibility(View.GONE);
			mBaseNodata.setVisibility(View.VISIBLE);
		} else {
			mBaseData.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);
		}
	}
}
