/*
 * Shows a module's map images as swipeable pages under an optional tab strip. getBundle reads the
 * event ID, module ID and module JSON from the launching intent. findView uses that JSON's
 * "properties" to decide whether the tabs show, and init sets up the top bar and starts two
 * requests. When the map list arrives, it is sorted and each entry becomes both a tab and a
 * FrgSketchMap page in the shared adapter. Listeners keep the tab selection and the pager position
 * in step, and an empty list swaps the data area for a no-data message.
 */
package com.calledor.kscpt.atv.module.map;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.MyFragmentPagerAdapter;
import com.calledor.kscpt.atv.AtvFragmentBase;
import com.calledor.kscpt.common.InterfaceSet;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.SlideTabView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvSketchMap extends AtvFragmentBase {
	
	/**
	 * mBaseData and mBaseNodata are alternative containers; setNodata makes exactly one of them
	 * visible after each map result.
	 */
	private View mBaseData = null;
	private View mBaseNodata = null;
	
	private SlideTabView mTab = null;
	private ViewPager mPager = null;
	/**
	 * Created in init and then cleared and refilled by every successful map response.
	 */
	private MyFragmentPagerAdapter mAdapter = null;
	
	// get params
	private int mEventID = 0;               // 이벤트 ID
    private int mModuleID = 0;              // 모듈 ID
    private JSONObject mJsonModule = null;  // JSON string
	
	@Override
	protected boolean getBundle() {
		// Stays false unless both IDs are at least 1 and the JSON string parses. Because the
		// extras default to 0, a missing ID always fails.
		boolean isValid = false;
		// 값을 받아옵니다.
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		if ( mEventID >= 1 && mModuleID >= 1 ) {
			// The JSON is parsed only after both IDs pass, so mJsonModule stays null when either
			// ID is invalid.
			mJsonModule = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
			if (mJsonModule != null) {
	        	LogUtil.d("mEventID : " + mEventID);
	        	LogUtil.d("mModuleID : " + mModuleID);
	        	LogUtil.json(mJsonModule);
	        	isValid = true;
	        }
			
		}
		
		return isValid;
	}

	@Override
	protected void setView() {
		this.setView(R.layout.atv_tab_slide);
	}

	@Override
	protected void findView() {
		mBaseData = (View)findViewById(R.id.baseData);
		mBaseNodata = (View)findViewById(R.id.baseNodata);
		
		mTab = (SlideTabView)findViewById(R.id.slideTab);
        mPager = (ViewPager)findViewById(R.id.pager);
        
        // topbar : 1이면, tabbar 보인다.
        JSONObject mJsonProperties = JSONUtil.createObject(JSONUtil.getString(mJsonModule, "properties", "", false));
        // A missing key defaults to 0, so only an explicit value of 1 shows the tab strip; any
        // other value hides it with GONE.
        int topbar_yn = JSONUtil.getInteger(mJsonProperties, "topbar", 0);
        if ( 1 == topbar_yn ) {
        	mTab.setVisibility(View.VISIBLE);
        } else {
        	mTab.setVisibility(View.GONE);
        } 
	}

	@Override
	protected void init() {
		Log.i("AtvSketchMap", "init()");
		// 기본 UI 셋팅
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(JSONUtil.getString(mJsonModule, "name", ""));
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		// back button 배경 유무 : 1 = 배경 있음, 0 = 배경 없음
		int back_button_bg_yn = 1;
		if ( back_button_bg_yn == 0 ) {
			mBtnTopLeftImg.setBackground(null);
		}
		
		// The adapter must exist before callApi_getMapInfo runs, because its success handler
		// clears and fills it.
		mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		
		callApi_getMapInfo();	// 지도 정보 조회
		callApi_getModuleInfo(); // 모듈 정보 조회
	}

	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTab.setOnClickJsonListener(new InterfaceSet.OnClickJsonListener() {
			@Override
			public void onClick(View v, int pos, JSONObject json) {
				// A tab tap moves the pager, and a swipe reaches the tab through onPageSelected
				// below. This works because tab i and page i are built from the same entry.
				mTab.setTabOn(pos);
				mPager.setCurrentItem(pos);
			}
		});
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int pos) {
				mTab.setTabOn(pos);
			}
		});
	}
	
	/**
     * 모듈 정보 조회(한 모둘에 대한 세부 정보 조회)
     */
    private void callApi_getModuleInfo() {
    	GPClient client = new GPClient(this);
    	String url = "http://203.0.113.10";
    	// The module ID goes into the path: for example, 7 gives "/api/v1/module/7".
    	url += String.format("/api/v1/module/%s", mModuleID);
    	client.setUri(url);
    	
        // The HTTP verb is sent as the "_method" request parameter.
        client.addParameter("_method", "GET");
 
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
            }
        });
         
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object obj, int code, String msg, JSONObject json) {
            	return null;
            }
        });
        
		GExecutor.getInstance().execute(client);
    }

	/**
     * 이벤트 지도 root 리스트
     * params
     *      module_id (integer): 대상 모듈의 id
     */
	private void callApi_getMapInfo() {
		GPClient client = new GPClient(this, 200);
    	String url = "http://203.0.113.10";
    	url += "/api/v1/map";
    	client.setUri(url);
    	
        client.addParameter("_method", "GET");
        // Here the module ID is sent as a query parameter rather than in the path.
        client.addParameter("module_id", mModuleID);		// 모듈 ID
        client.addProgress();
        
        
        client.setDecoder(new GJSONDecoder(2));
        // 실패 핸들러
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                // Status 401 shows a toast, 400 and 500 are only logged, and any other status
                // shows the generic system alert.
                if (bean.getHttpStatus() == 401) {
                	Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
            	} else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
            	} else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
    			} else {
    				Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
    			}
                // Every failure branch ends by closing the activity.
                finish();
            }
        });

        // 성공 핸들러
        client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean outBean) {
				// The map list is expected under "entity" as a JSONArray.
				JSONArray jsonResult = (JSONArray)outBean.get("entity");
				
				// Tabs and pages are cleared before rebuilding, so a repeated response replaces
				// the lists instead of appending duplicates.
				mAdapter.clear();
				mTab.clearTab();
				
				// 담을 바구니
				ArrayList<JSONObject> originList = new ArrayList<JSONObject>();
				
				// 바구니인 ArrayList에 데이터를 저장하고..
				for(int i = 0; i < jsonResult.length(); i++){
					JSONObject item = JSONUtil.getJSONObject(jsonResult, i);
					originList.add(item);
				}
				
				// 정렬을 합니다.
				Collections.sort(originList, new Comparator<JSONObject>() {
		            @Override
		            public int compare(JSONObject lhs, JSONObject rhs) {
		            	// Sorts by "id" as a string in descending order. The comparison is
		            	// lexicographic, so "9" comes before "10", and "10" comes before "1".
		            	return JSONUtil.getString(rhs, "id", "").compareTo(JSONUtil.getString(lhs, "id", ""));
		            }
		        });
				
				for(int i = 0; i < originList.size(); i++){
					JSONObject json = originList.get(i);
					String title = JSONUtil.getString(json, "name", "");
					// Each entry adds one tab and one page in the same loop step, so their indexes
					// match.
					mTab.addTab(json, title);
					mAdapter.addItem(new FrgSketchMap(json));
				}
				
				// The first tab is highlighted, and the adapter is attached only after it is fully
				// filled.
				mTab.setTabOn(0);
				mPager.setAdapter(mAdapter);
				
				// No data
				setNodata(mAdapter.getCount() == 0);
				return null;
			}
		});
         
		GExecutor.getInstance().cancelAndExecute(client);
	}

	private void setNodata(boolean isNo) {
		if (isNo) {
			((TextView)findViewById(R.id.txtNoData)).setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_map1));
			mBaseData.setVisibility(View.GONE);
			mBaseNodata.setVisibility(View.VISIBLE);
		} else {
			mBaseData.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);
		}
	}
		
}
