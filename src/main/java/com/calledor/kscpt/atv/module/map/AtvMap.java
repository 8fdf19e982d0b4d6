/*
 * Shows an event's location on a Google map with a marker, reading the event JSON from the
 * launching intent. init shows only the map page, adds one location tab, hides the tab bar and
 * requests the map asynchronously. When the map is ready, the camera moves to the event's
 * coordinates or to defaults from Constants, and one titled marker is placed. mBaseList holds the
 * map page at index 0 and two image pages at 1 and 2, and selecting tab pos shows only entry pos.
 * A map-info request can add up to two image tabs, each loading a photo that opens in a viewer
 * when tapped.
 */
package com.calledor.kscpt.atv.module.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvFragmentBase;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.common.InterfaceSet;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.SlideTabView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * 지도화면
 */
public class AtvMap extends AtvFragmentBase {
	
	private SlideTabView mTab = null;
	/**
	 * Index matches tab position: 0 is the map page, and 1 and 2 are the image pages that
	 * callApi_getMapInfo fills.
	 */
	private ArrayList<View> mBaseList = null;
	private GoogleMap mMap = null;
	/**
	 * Created on first use by addMarker and reused for every marker placed after that.
	 */
	private MarkerOptions mMarker = null;
	
	private int mEventID = 0;  
	private int mModuleID_Map = 0;  
	private JSONObject mJsonEvent = null;
	
	@Override
	protected boolean getBundle() {
		LogUtil.intent(getIntent());
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID_Map = getIntent().getIntExtra("EXTRAS_MODULE_ID_MAP", 0);
		try {
			// A parse failure is only logged and leaves mJsonEvent null, which makes this method
			// return false.
			mJsonEvent = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
		} catch (Exception e) {
			Log.e("json 데이터 에러", e.toString());
		}
		
		Log.i("지도화면 이벤트  mEventID",Integer.toString(mEventID));
		Log.i("지도화면 이벤트  mModuleID_Map",Integer.toString(mModuleID_Map));
		// Only the event JSON decides the result; the two ids are logged but may still be 0.
		return mJsonEvent != null && mJsonEvent.length() > 0;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_module_map);
	}

	@Override
	protected void findView() {
		mTab = (SlideTabView) findViewById(R.id.slideTab);

		mBaseList = new ArrayList<View>();
		mBaseList.add((View) findViewById(R.id.baseMap));
		mBaseList.add((View) findViewById(R.id.baseImage0));
		mBaseList.add((View) findViewById(R.id.baseImage1));
	}

	@Override
	protected void init() {
		getDisplaySize();
		mTxtTopTitle.setVisibility(View.VISIBLE); 
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.event_location));
		// Start on the map page; the image pages stay hidden until a tab selects them.
		mBaseList.get(0).setVisibility(View.VISIBLE);
		mBaseList.get(1).setVisibility(View.GONE);
		mBaseList.get(2).setVisibility(View.GONE); 
		
		// The location tab takes position 0 so it lines up with the map page at index 0 of
		// mBaseList.
		mTab.addTab(new JSONObject(), LangUtil.getStringFromRes(getContext(), R.string.event_location)); 
		mTab.setTabOn(0);
		if(mModuleID_Map > 0) {}
		
		//기본 지도 화면  
		mTab.setVisibility(View.GONE);
		initMap();
	}

	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mTab.setOnClickJsonListener(new InterfaceSet.OnClickJsonListener() {
			@Override
			public void onClick(View v, int pos, JSONObject json) {
				//현재탭 온 색으로 표시
				mTab.setTabOn(pos);

				//화면 스위칭 
				for (int i = 0; i < mBaseList.size(); ++i) {
					// Depends on tab positions matching mBaseList indices; a position of 3 or more
					// would hide all three pages.
					mBaseList.get(i).setVisibility(i == pos ? View.VISIBLE : View.GONE);
				}
			}
		});
	} 

	/**
	 * 맵 초기화
	 */
	private void initMap() {
		// Without Play services the status code is only logged and mMap stays null, so addMarker
		// must not be reached.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			LogUtil.e("GooglePlayServicesUtil.isGooglePlayServicesAvailable(this):" + GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
		} else {
			SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			// A null result means the layout has no map fragment under this id; it is only logged.
			if (mf == null) {
				LogUtil.e("initMap null");
			} else {
				mf.getMapAsync(new OnMapReadyCallback() {
					@SuppressWarnings("deprecation")
					@Override
					public void onMapReady(GoogleMap googleMap) {
						// mMap is assigned only in this ready callback, which is why the camera
						// move and marker happen inside it.
						mMap = googleMap;
						mMap.getUiSettings().setZoomControlsEnabled(true);
						mMap.getUiSettings().setRotateGesturesEnabled(false);
						mMap.getUiSettings().setCompassEnabled(false);
						mMap.getUiSettings().setTiltGesturesEnabled(false);
						// Defaults are divided by a million, so a stored value of 37500000 would
						// become 37.5 degrees; coordinates from the event JSON replace them when
						// present.
						double latitude = Constants.DEF_LATI/1e6;
						double longitude = Constants.DEF_LONGI/1e6;
						LogUtil.e("latitude: " + latitude + " , longitude: " + longitude);
						if (!FormatUtil.isNullorEmpty(JSONUtil.getString(mJsonEvent, "longitude", ""))) {
							latitude = JSONUtil.getDouble(mJsonEvent, "latitude", Constants.DEF_LATI/1e6);
						}
						if (!FormatUtil.isNullorEmpty(JSONUtil.getString(mJsonEvent, "longitude", ""))) {
							longitude = JSONUtil.getDouble(mJsonEvent, "longitude", Constants.DEF_LONGI/1e6);
						}
						LatLng point = new LatLng(latitude, longitude);
						// Zoom level 14 centres the camera on the point where the marker is then
						// placed.
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 14));
						addMarker(point);
					}
				});
			}
		}
	}

	/**
	 * 마커추가
	 * 
	 * @param position
	 */
	private void addMarker(LatLng position) {
		if (mMarker == null) {
			mMarker = new MarkerOptions();
		}
		// Clearing first keeps at most one marker on the map, even if this runs again.
		mMap.clear();
			mMarker.position(position);
			mMarker.visible(true);
			// The marker title is the event's location text, or empty when that key is absent.
			mMarker.title(JSONUtil.getString(mJsonEvent, "location", ""));
			mMap.addMarker(mMarker);
	}
	

	/**
	 * 지도 정보
	 */
	private void callApi_getMapInfo() {
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/map");
		client.addParameter("_method", "GET");
		client.addParameter("module_id", mModuleID_Map);
		client.addProgress(); 
		client.setDecoder(new GJSONDecoder(2));

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
		  		// Logs the bean, then branches on HTTP status: 401 shows a no-module toast, 400
		  		// and 500 are only logged, and any other status shows the generic system alert.
		  		LogUtil.d("failedExecute bean : " + bean.toString());
		  		LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
		  		//실패시 에러 표시 
				if(bean.getHttpStatus() == 401) {
					Alert.toastLong(AtvMap.this.getContext(), "등록된 모듈이  없습니다.");
				} else if(bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if(bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(AtvMap.this.getContext(),  LangUtil.getStringFromRes( AtvMap.this.getContext(), R.string.alert_system)); 
				}
				
				  
			}
		});

		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				// The entity is cast straight to JSONArray, so the decoded response must hold an
				// array under entity.
				JSONArray jsonArray = (JSONArray) bean.get("entity");
				// At most two entries are used, one per image page. Entry i becomes tab position
				// i+1, after the location tab, and fills mBaseList entry i+1. With three entries,
				// the third is skipped.
				for (int i = 0; i < jsonArray.length() && i < 2; ++i) {
					JSONObject json = JSONUtil.getJSONObject(jsonArray, i);
					String name = JSONUtil.getString(json, "name", "");
      
					mTab.addTab(json, name); 
					setImaView((GImageView) mBaseList.get(i + 1).findViewById(R.id.img), JSONUtil.getString(json, "photo_1", "", false));
				}
				// Selects the location tab again once the new tabs are added.
				mTab.setTabOn(0);
				return null;
			}
		});

		GExecutor.getInstance().execute(client);
	}
	

	/**
	 * 이미지세팅
	 * 
	 * @param v
	 * @param url
	 */
	private void setImaView(final GImageView v, final String url) {
		// A null or empty url leaves the view as it was, with no callback and no click listener.
		if (FormatUtil.isNullorEmpty(url) == false) {
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			// 파일명 가져오기
			String fileName = FileUtil.getFileName(url);
			// 콜백 세팅
			v.setCallback(new GImageView.Callback() {
				@Override
				public void callback(int flag, Object tag, Bitmap bmp) {
					if (bmp != null) {
						// Height keeps the bitmap's aspect ratio against mDeviceSize[0]. The float
						// casts avoid integer division: an 800-wide, 600-high bitmap with 1080
						// there gives 600/800*1080 = 810 rather than 0.
						v.getLayoutParams().height = (int) (((float) bmp.getHeight() / (float) bmp.getWidth()) * mDeviceSize[0]);
						v.setImageBitmap(bmp);
						// The tag records the relative path of the image now shown.
						v.setTag(url);
					}
				}
			});
			// 이미지 세팅
			v.setImageURLCache("http://203.0.113.10" + url, fileName);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The photo viewer receives a one-item list holding the path as given, without
					// the host prefix.
					ArrayList<String> urlList = new ArrayList<String>();
					urlList.add(url); 
					Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
					intent.putExtra("EXTRAS_DATA", urlList);
					startActivity(intent);
				}
			});
		}
	}
}
