/*
 * Shows a screen with a custom slide tab bar above a view pager, using an event id and a module id
 * taken from the launching intent. getBundle checks the ids. findView looks up the views, and init
 * needs them, so it must run after findView. init sets up the title bar, creates the fragment
 * pager adapter and empties the tabs. configureListener wires the back button and keeps the tab
 * bar and pager in step. Tab taps and page swipes both end in setTabOn, so the highlighted tab
 * follows the visible page whichever way the user moves.
 */
package com.calledor.kscpt.atv.module.map;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.CustomImageItem;
import com.calledor.kscpt.adapter.MyFragmentPagerAdapter;
import com.calledor.kscpt.atv.AtvFragmentBase;
import com.calledor.kscpt.common.InterfaceSet;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.view.SlideTabViewCustom;
import com.calledor.kscpt.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

/**
 * 커스텀 이미지 탭 화면
 */
public class AtvCustomImageMain extends AtvFragmentBase {

	private View mBaseData = null; // 데이터가 있는  화면 
	private View mBaseNodata = null; // 데이터가 없는 화면 

	private SlideTabViewCustom mTab = null;
	private ViewPager mPager = null;
	private MyFragmentPagerAdapter mTabAdapter = null;
	
	private int mEventID   = 0;
	private int mModuleID  = 0;
 
	int mCurrentFragmentIndex;          // 현재 페이지
	
	private SlidingTabLayout mSlidingTabLayout;     // 탭
	private List<ImagePagerItem> mTabs = new ArrayList<ImagePagerItem>();;   // 탭 데이터 
	
	@Override
	protected boolean getBundle() {   
		mEventID   = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);   
		mModuleID  = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);   
		// Both ids must be at least 1; a missing extra defaults to 0, so an intent lacking either
		// id yields false.
		return mEventID  >= 1 && mModuleID  >= 1;
	}
 
	
	@Override
	protected void setView() {
		setView(R.layout.atv_custom_image_main);
	}
	
	@Override
	protected void findView() {
		mBaseData = findViewById(R.id.baseData);
		mBaseNodata = findViewById(R.id.baseNodata);	
		mTab = (SlideTabViewCustom) findViewById(R.id.slideTab);
		mPager = (ViewPager) findViewById(R.id.pager);
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
	}

	@Override
	protected void init() {
		
		// The title bar shows an image title instead of text, and the left button becomes a back
		// arrow.
		mTxtTopTitle.setVisibility(View.GONE);	
		
		 mImgTopTitle.setVisibility(View.VISIBLE);	 
		 mBtnTopLeftImg.setVisibility(View.VISIBLE);	
		 
		 mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);	
		 
		//top image 백 그라운 사용 여부 
		  boolean back_button_bg_yn = true;
		  // The flag is fixed at true, so the button keeps its background; only false would strip
		  // it.
		  if(back_button_bg_yn == false) {
			  mBtnTopLeftImg.setBackground(null); 
		  }
		 	  
		// Only the custom tab view is shown; the sliding tab layout is looked up but kept hidden.
		mTab.setVisibility(View.VISIBLE);	
		mSlidingTabLayout.setVisibility(View.GONE);	
		 
		// The adapter must exist before setTabImageData runs, because that method clears it.
		mTabAdapter = new MyFragmentPagerAdapter( (getSupportFragmentManager()));
		 
		setTabImageData();
		 
		
	}

	@Override
	protected void configureListener() {
		// 돌아가기
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) { 
				finish();
			}
		});



		// A tap highlights the tab and moves the pager; a page change then reaches the pager
		// listener below, which sets the same tab on again.
		mTab.setOnClickJsonListener(new InterfaceSet.OnClickJsonListener() {
			@Override
			public void onClick(View v, int pos, JSONObject json) {  
				//현재탭 온 색으로 표시
				mTab.setTabOn(pos);
				 
				mPager.setCurrentItem(pos);
			}
		});
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int stat) { 
			}
  
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { 
			}
 
			// Swipes do not pass through the tab listener, so this is what keeps the tab bar
			// following the visible page.
			@Override
			public void onPageSelected(int pos) {
				//현재탭 온 색으로 표시
				mTab.setTabOn(pos);
			}
		});
		  

		 
			
	}
		 	
	/**
	 * 모듈 정보
	 */
	private void callApi_getModuleInfo() {
		GPClient client = new GPClient(this);
		// The module id fills the path, so id 7 gives /api/v1/module/7; the HTTP verb travels as
		// the _method parameter.
		client.setUri("http://203.0.113.10" + String.format("/api/v1/module/%s", mModuleID));
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(1)); 
		// The failure handler takes no action and the result handler returns null without reading
		// the response, so the call changes no screen state.
		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean request) {
				
			}
		});

		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean request, Object entity, int resultCode, String message,  JSONObject responseData) {		 
				return null;
			}
		});

		// API 처리 요청
		GExecutor.getInstance().execute(client);
	}
 

	
	
	/**
	 * 탭 데이터 초기화
	 */
	 public void setTabImageData() {
 		// Empties the adapter and the tab view together so pages and tabs both restart at zero;
 		// calling this before init has created mTabAdapter throws a NullPointerException.
 		mTabAdapter.clear();
 		mTab.clearTab();  
	 }
	 
	 public ArrayList<CustomImageItem> getModuleItem(int moduleId) {
		 // Returns a new empty list on each call; moduleId is not read.
		 ArrayList<CustomImageItem> imgDatas = new ArrayList<CustomImageItem>();
		 
		  return imgDatas;
		  }  
  
	/**
	 * 탭 
	 */
	static class ImagePagerItem {
		/**
		 * Every field is final and set once by the constructor. A tab's title, colours, module id
		 * and its selected and unselected images cannot change after creation.
		 */
		private final CharSequence mTitle;
		private final int mIndicatorColor;
		private final int mDividerColor;
		private final int mModuleId;  //모듈 Id 
		
		private final int mImgResourceId; //이미지 리소스 
		private final int mUnselectImgResourceId; //이미지 리소스 
		 
		ImagePagerItem(CharSequence title, int indicatorColor, int dividerColor,  int moduleid,  int img_resource_id, int un_tab_img_id) {
			mTitle = title;
			mIndicatorColor = indicatorColor;
			mDividerColor = dividerColor;
			mModuleId = moduleid;
			mImgResourceId = img_resource_id;
			mUnselectImgResourceId = un_tab_img_id;
		}

		CharSequence getTitle() {
			return mTitle;
		}

		int getIndicatorColor() {
			return mIndicatorColor;
		}

		int getDividerColor() {
			return mDividerColor;
		}
		
		int getImgResourceId() {
			return mImgResourceId;
		}
		
		public int getmUnselectImgResourceId() {
			return mUnselectImgResourceId;
		}
		
		
		
	}

}
