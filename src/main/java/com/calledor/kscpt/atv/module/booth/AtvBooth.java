/*
 * Shows a booth module's exhibitors in a single-page ViewPager and lets the user flip their sort
 * order. getBundle reads the event and module ids and the module JSON from the intent. init builds
 * one FrgBoothList page under a hidden tab strip and requests the exhibitor list, and the success
 * handler hands the returned array to that page and sorts it with the current mSortIdx. The
 * top-right button toggles mSortIdx between 0 and 1, swaps its image, and re-sorts the data the
 * page already holds. A map request can append up to two image pages, with tabs, after the list
 * page.
 */
package com.calledor.kscpt.atv.module.booth;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.MyFragmentPagerAdapter;
import com.calledor.kscpt.atv.AtvFragmentBase;
import com.calledor.kscpt.common.InterfaceSet;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.SlideTabView;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvBooth extends AtvFragmentBase
{
	private SlideTabView mTab = null;
	private ViewPager mPager = null;
	private MyFragmentPagerAdapter mAdapter = null;
	private int mEventID = 0;
	private int mModuleID_Booth = 0;
	/**
	 * Module id for the map request; it may be 0, since getBundle does not require it.
	 */
	private int mModuleID_Map = 0;
	private JSONObject mModuleInfo = null;
	private JSONObject mJsonEvent = null;
	/**
	 * Last exhibitor array returned by the server; null until the request succeeds.
	 */
	private JSONArray mBoothList = null;
	/**
	 * Sort mode shared by the toggle button and the load handler: either 0 or 1, starting at 0
	 * with the kor image set.
	 */
	int mSortIdx = 0;
	
	@Override
	protected boolean getBundle()
	{
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID_Booth = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		mModuleID_Map = getIntent().getIntExtra("EXTRAS_MODULE_ID_MAP", 0);
		mModuleInfo = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
		mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(this);
		// The screen opens only when both the event id and the booth module id are at least 1; the
		// map id and the JSON extras are not checked.
		return (mEventID>=1 && mModuleID_Booth>=1) ? true : false;
	}

	@Override
	protected void setView()
	{
		setView(R.layout.atv_tab_slide);
	}

	@Override
	protected void findView()
	{
		mTab = (SlideTabView) findViewById(R.id.slideTab);
		mPager = (ViewPager) findViewById(R.id.pager);
	}

	@Override
	protected void init()
	{
		String eventName = JSONUtil.getString(mModuleInfo, "name");
		mTxtTopTitle.setText(eventName);
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		// The sort button starts hidden and becomes visible only when onPageSelected reports page
		// 0.
		mBtnTopRightImg2.setVisibility(View.GONE);
		mBtnTopRightImg2.setImageResource(R.drawable.btn_kor_over);
		
		mSortIdx = 0;

		// Keeps up to 10 pages on each side of the current one alive, so list and map pages are
		// not rebuilt while swiping.
		mPager.setOffscreenPageLimit(10);
		mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		// Tabs and adapter are both cleared before items are added, so each tab index stays equal
		// to its page index, with the list at 0.
		mTab.clearTab();
		mAdapter.clear();
		mPager.setAdapter(mAdapter);

		{
			mTab.addTab(new JSONObject(), JSONUtil.getString(mModuleInfo, "name", ""));
			mAdapter.addItem(new FrgBoothList(mEventID, mModuleID_Booth));
			mTab.setTabOn(0);
			// With a single page the tab strip is hidden, but tab 0 is still marked on so later
			// tab indices line up with pages.
			mTab.setVisibility(View.GONE);

			callApi_getExhibitorInfo();
		}
	}

	@Override
	protected void configureListener()
	{
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mTab.setOnClickJsonListener(new InterfaceSet.OnClickJsonListener() {
			@Override
			public void onClick(View v, int pos, JSONObject json) {
				// Tab clicks and page changes both update the tab highlight, which keeps tabs and
				// pager in step from either side.
				mTab.setTabOn(pos);
				mPager.setCurrentItem(pos);
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrollStateChanged(int pos) {}
			@Override public void onPageScrolled(int pos, float arg1, int arg2) {}
			@Override public void onPageSelected(int pos)
			{
				// Sorting applies only to the list page, so the button is shown on page 0 and
				// hidden on map pages.
				mBtnTopRightImg2.setVisibility((pos==0?View.VISIBLE:View.GONE));
				mTab.setTabOn(pos);
			}
		});
		mBtnTopRightImg2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Ignores clicks while another page is current, since only page 0 holds a
				// FrgBoothList.
				if (mPager.getCurrentItem() != 0)
					return;
				
				// Toggles 0 to 1 with the eng image and 1 to 0 with the kor image.
				if (mSortIdx == 0)
				{
					mBtnTopRightImg2.setImageResource(R.drawable.btn_eng_over);
					mSortIdx = 1;
				}
				else if (mSortIdx == 1)
				{
					mBtnTopRightImg2.setImageResource(R.drawable.btn_kor_over);
					mSortIdx = 0;
				}
				// Re-sorts the array the page already holds instead of refetching; the last
				// argument is false here and true on the first load.
				FrgBoothList ff = (FrgBoothList)mAdapter.getItem(0);
				ff.addSortList(mSortIdx, ff.getDataArray(), false);
				ff.setNodata();
			}
		});
	}

	private void callApi_getExhibitorInfo()
	{
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/exhibitor");
		client.addParameter("_method",		 "GET");
		client.addParameter("module_id",	  mModuleID_Booth);
		client.addProgress();
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus() );
				// A 401 shows a no-module toast, 400 and 500 are only logged, and every other
				// status shows the generic system alert.
				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(AtvBooth.this.getContext(), "등록된 모듈이  없습니다.");
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(AtvBooth.this.getContext(), LangUtil.getStringFromRes(AtvBooth.this.getContext(), R.string.alert_system));
				}
			}
		});
					client.addHandler(new IHttpHandler() {
				@SuppressWarnings("unchecked")
				@Override
				public GBean handle(GBean reply) {
					// The entity is cast directly to JSONArray and given to page 0, which then
					// sorts it with the current mSortIdx, so a toggle made before loading finished
					// is respected.
					mBoothList = (JSONArray)reply.get("entity");
					((FrgBoothList)mAdapter.getItem(0)).setBoothList(mBoothList);
					((FrgBoothList)mAdapter.getItem(0)).addSortList(mSortIdx, mBoothList, true);
					((FrgBoothList)mAdapter.getItem(0)).setNodata();
					return null;
				}
			});
		GExecutor.getInstance().execute(client);
	}

	private void callApi_getMapInfo()
	{
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/map");
		client.addParameter("_method",		 "GET");
		client.addParameter("module_id",	  mModuleID_Map);
		client.addProgress();
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean result)
			{
				LogUtil.d("failedExecute bean : " + result.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + result.getHttpStatus() );
				if (result.getHttpStatus() == 401) {
					Alert.toastLong(AtvBooth.this.getContext(), "등록된 모듈이  없습니다.");
				} else if (result.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (result.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(AtvBooth.this.getContext(), LangUtil.getStringFromRes(AtvBooth.this.getContext(), R.string.alert_system));
				}
			}
		});
		client.addHandler(new IHttpHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public GBean handle(GBean reply) {
				JSONArray aa = (JSONArray)reply.get("entity");
				// At most two maps become tabs. For an entity of five maps, only indices 0 and 1
				// are added, as pages 1 and 2 after the list.
				for (int i=0; i<aa.length() && i<2; i++) 
				{
					JSONObject jo = JSONUtil.getJSONObject(aa, i);
					String title = JSONUtil.getString(jo, "name", "");
					mTab.addTab(jo, title);
					mAdapter.addItem(new FrgBoothImage(jo));
				}
				// Re-selects the list tab after the map tabs are appended.
				mTab.setTabOn(0);
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}
	
}
