/*
 * Shows a sponsor's detail screen built from a JSON object passed in the launching Intent: the
 * header image, name, summary, description and a tappable row for each entry in its "links" array.
 * Once the views are filled, init requests the sponsor record again by its "id". The banner pager
 * is sized and hidden at start. setDataBanner fills it and then schedules mBannerRunnable through
 * mBannerHandler, with each page's "order" value giving how many seconds it stays up. onStart and
 * onStop start and cancel that same runnable, so the auto-advance only runs while the screen is
 * visible.
 */
package com.calledor.kscpt.atv.module.sponsor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.ImageViewPagerAdapter;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.GImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvModuleSponsorInfo extends AtvBase{

	/**
	 * Sponsor data parsed from the launching Intent; init, addLinks and callApi_getSponsorInfo all
	 * read from it.
	 */
	private JSONObject mJsonSponsor = null;
	
	private TextView mTxtName = null;
	private TextView mTxtPartner = null;
	private TextView mTxtDesc = null;
	private LinearLayout mBaseDesc = null;
	private GImageView mImgModule = null;
	private ViewPager mBannerPager = null;
	private ImageViewPagerAdapter mBannerPagerAdapter = null;
	/**
	 * Module whose banners are requested; stays -1 when the Intent carries no "EXTRAS_MODULE_ID".
	 */
	private int mModuleID = -1;
	
	@Override
	protected boolean getBundle() {
		
		// Returns false only when the JSON extra is null or empty; in that case neither
		// mJsonSponsor nor mModuleID is set.
		boolean ret = true;		
		
		String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");
		
		if(FormatUtil.isNullorEmpty(jsonStr)){
			ret = false;
		}else{
			mJsonSponsor = JSONUtil.createObject(jsonStr);
			mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", -1);
		}
		
		return ret;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_module_sponsor_info);
	}

	@Override
	protected void findView() {

		// These lookups must run before init, which dereferences every one of these fields.
		mTxtName = (TextView)findViewById(R.id.txtName);
		mTxtPartner = (TextView)findViewById(R.id.txtPartner);
		mTxtDesc = (TextView)findViewById(R.id.txtDesc);
		mBaseDesc = (LinearLayout)findViewById(R.id.baseDesc);
		mImgModule = (GImageView)findViewById(R.id.imgModule);
		mBannerPager = (ViewPager)findViewById(R.id.pagerBanner);
	}

	@Override
	protected void init() {

		getDisplaySize();
		// Scales the header image height to the screen width from a 480-wide reference at 267
		// high; for example, a width of 1080 gives 1080/480 = 2.25, and 2.25*267 = 600.75,
		// truncated to 600.
		mImgModule.getLayoutParams().height = (int)((double)(mDeviceSize[0]/480.0)*267);
		
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.detail_info));

		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(com.calledor.kscpt.R.drawable.btn_top_prev);	
		
		int back_button_bg_yn = 1;
		//헤더에 배경이 들어갈 경우 null 처리
		if (back_button_bg_yn == 0)
			mBtnTopLeftImg.setBackground(null);
		
		mImgModule.getLayoutParams().height = (int)((double)(mDeviceSize[0]/480.0)*267);
		// Prefers the full photo and falls back to "photo_1_thumb"; when both are empty, no image
		// URL is set at all.
		String photo_1 = JSONUtil.getString(mJsonSponsor, "photo_1");
		
		if(FormatUtil.isNullorEmpty(photo_1)){
			photo_1 = JSONUtil.getString(mJsonSponsor, "photo_1_thumb");
		}
		
		if(!FormatUtil.isNullorEmpty(photo_1)){
			mImgModule.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The stored path is appended directly to the server host, so it is expected to begin
			// with a slash; the bare path is passed as the second argument.
			mImgModule.setImageURL("http://203.0.113.10"+photo_1, photo_1);
		}
		
		
		// An empty string default keeps a missing key from putting stale or null text into the
		// view.
		mTxtName.setText(JSONUtil.getString(mJsonSponsor, "name", ""));
		mTxtPartner.setText(JSONUtil.getString(mJsonSponsor, "summary", ""));
		mTxtDesc.setText(JSONUtil.getString(mJsonSponsor, "desc", ""));
		
		addLinks(mBaseDesc, JSONUtil.getJSONArray(mJsonSponsor, "links"));
		
		getDisplaySize();
		mBannerPagerAdapter = new ImageViewPagerAdapter();
		mBannerPager.setAdapter(mBannerPagerAdapter);
		// The banner strip is 15% of the screen width high, e.g. 162 px on a 1080-wide screen, and
		// stays hidden until setDataBanner shows it.
		mBannerPager.getLayoutParams().height = (int)(mDeviceSize[0]*0.15);
		mBannerPager.setVisibility(View.GONE);
		
		callApi_getSponsorInfo();		
	}

	private void addLinks(ViewGroup base, JSONArray linkArray){
		// The container row is inflated once, and only when there is at least one link; an empty
		// or null array adds nothing to base.
		if(linkArray != null && linkArray.length() > 0){
			View viewAddLinkBase = InflateUtil.inflate(this, R.layout.item_add_base, null);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			base.addView(viewAddLinkBase, layoutParams);
			for(int i = 0 ; i < linkArray.length() ; i++){
				JSONObject json = JSONUtil.getJSONObject(linkArray, i);				
				View viewAddLink = InflateUtil.inflate(this, R.layout.item_add_link, null);
				((LinearLayout)viewAddLinkBase).addView(viewAddLink, layoutParams);
				
				LinearLayout baseRow = ((LinearLayout)viewAddLink.findViewById(R.id.baseRow));				
				TextView txtHomePageTitle = (TextView)viewAddLink.findViewById(R.id.txtHomePageTitle);
				TextView txtHomePage = (TextView)viewAddLink.findViewById(R.id.txtHomePage);
				txtHomePage.setVisibility(View.GONE);
				txtHomePageTitle.setText(JSONUtil.getString(json, "name", ""));
				String href = JSONUtil.getString(json, "href", "");
				if(!(href.startsWith("http://") || href.startsWith("https://"))){
					href = "http://" + href;
				}
				// Copied into a final local so each row's click listener keeps its own URL.
				final String link_url = href;
				txtHomePage.setText(link_url);
				
				baseRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
							startActivity(i);					
						}catch(Exception e){
							Log.e("ACTION_VIEW 에러", e.toString());
						}
					}
				});
			}
			
		}
	}
	
	@Override
	protected void configureListener() {

		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	private void callApi_getEventBannerList(){	
		
		// Sends a GET for this module's banners, asking for a JSON result with the progress
		// indicator shown.
		GPClient gpClient = new GPClient(this, 200);
		gpClient.setUri("http://203.0.113.10/api/v1/banner");
		gpClient.addParameter("_method", "GET");
		gpClient.addParameter("module_id", mModuleID);
		gpClient.setDecoder(new GJSONDecoder(2));
		gpClient.addProgress();
		gpClient.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				
				// On failure the strip stays hidden, so no empty pager space is left on screen.
				mBannerPager.setVisibility(View.GONE);				
			}
		});		
		gpClient.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int returnCode,
					String returnMessage, JSONObject responseData) {

				// The cast assumes the decoder returns an array; setDataBanner then treats null or
				// empty as "no banners".
				JSONArray bannerArray = (JSONArray)result;
				
				setDataBanner(bannerArray);
				
				return null;
			}
		});		
		GExecutor.getInstance().execute(gpClient);
	}
	
	private void setDataBanner(JSONArray array){
		
		// Cancels any pending advance before the adapter contents change, so the timer never moves
		// to a page that is being replaced.
		mBannerHandler.removeCallbacks(mBannerRunnable);
		// Keeps up to 10 pages on each side of the current one alive.
		mBannerPager.setOffscreenPageLimit(10);
		
		if(array == null || array.length() == 0){
			
			mBannerPager.setVisibility(View.GONE);
		}else{
			
			mBannerPagerAdapter.clear();
			
			// Called when the adapter recreates a page's image view; it binds the image and the
			// click handler again from that page's JSON, the same way the loop below does.
			mBannerPagerAdapter.setOnReLoadJsonListener(new  ImageViewPagerAdapter.IReLoadJsonListener(){
				@Override
				public void onReLoad(final GImageView imageView, final JSONObject json) {
					
					LogUtil.d("배너 리로딩 : " + json.toString());
					
					setImageView(imageView, JSONUtil.getString(json, "banner", "", false));
					
					imageView.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							String href = JSONUtil.getString(json, "href", "", false);
							if(!FormatUtil.isNullorEmpty(href)){
								if(!(href.startsWith("http://") || href.startsWith("https://"))){
									href = "http://" + href;
								}								
								try{
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
									startActivity(i);
								}catch(Exception e){									
								}
							}
						}
					});					
				}
			});

			for(int i = 0; i < array.length(); i++){
				final JSONObject json = JSONUtil.getJSONObject(array, i);
				
				GImageView imageView = new GImageView(this);
				setImageView(imageView, JSONUtil.getString(json, "banner", "", false));
				
				imageView.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						String href = JSONUtil.getString(json, "href", "", false);
						if(!FormatUtil.isNullorEmpty(href)){
							if(!(href.startsWith("http://") || href.startsWith("https://"))){
								href = "http://" + href;
							}
							try{
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
								startActivity(i);
							}catch(Exception e){									
							}
						}
					}
				});				
				// Each page is stored with its banner URL and its JSON, and the JSON is later read
				// back through getItemJson for timing.
				mBannerPagerAdapter.add(imageView, JSONUtil.getString(json, "banner", "", false), json, " ");
			}
			
			mBannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
				@Override
				public void onPageSelected(int position) {
					
					// Display time is "order" seconds, with 10 as the default; for example, order
					// 3 gives 3000 ms and a missing value gives 10000 ms.
					int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "order", 10) * 1000;
					
					LogUtil.d("time : " + time);
					
					mBannerHandler.removeCallbacks(mBannerRunnable);
					mBannerHandler.postDelayed(mBannerRunnable, time);
					
					LogUtil.d(position);
				}
				
				@Override
				public void onPageScrolled(int position, float arg1, int arg2) {

					// Any drag stops the timer, and it restarts only when the offset reaches 0,
					// meaning the page has settled, so a user's swipe is never cut short.
					mBannerHandler.removeCallbacks(mBannerRunnable);
					
					if(arg1 == 0){
						int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "order", 10) * 1000;
						LogUtil.d("time : " + time);
						mBannerHandler.postDelayed(mBannerRunnable, time);
					}
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			
			// Starts on the first banner and schedules its own delay, since onPageSelected may not
			// fire for the page that is already current.
			mBannerPager.setCurrentItem(0);
			
			int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(0), "order", 10) * 1000;
			
			mBannerHandler.removeCallbacks(mBannerRunnable);
			mBannerHandler.postDelayed(mBannerRunnable, time);
		}		
	}
	
	private void setImageView(final GImageView imageView, final String url){

		// Clears the callback and tag first, so a reused view cannot apply a bitmap or URL left
		// over from an earlier load.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setCallback(null);
		imageView.setTag(null);
		if(!FormatUtil.isNullorEmpty(url)){
			
			imageView.setCallback(new GImageView.Callback(){
				@Override
				public void callback(int position, Object tag, Bitmap bmp) {
					if(bmp != null){
						imageView.setImageBitmap(bmp);
						// The tag is set to the URL only after a non-null bitmap arrives, so a tag
						// equal to the URL marks a finished load.
						imageView.setTag(url);
					}
				}			
			});			
			imageView.setImageURL(ImageUtil.wrapImgUrl(url, ""), url);
		}else{
			imageView.setTag(url);
			// An empty URL shows the bundled placeholder banner instead of starting a network
			// load.
			imageView.setImageResource(R.drawable.banner_quick);
		}
		
	}
	
	private void callApi_getSponsorInfo(){	
		
		GPClient gpClient = new GPClient(this, 200);
		// The sponsor id taken from the Intent JSON becomes the last path segment; a missing id
		// leaves the path ending in "sponsor/".
		gpClient.setUri("http://203.0.113.10/api/v1/sponsor/"+JSONUtil.getString(mJsonSponsor, "id", ""));
		gpClient.addParameter("_method", "GET");
		gpClient.addProgress();
		gpClient.setDecoder(new GJSONDecoder(2));
		gpClient.addHandler(new GFailedHandler() {
			
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : "+bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
				// Only status 401 produces a user-visible toast; statuses 400 and 500 are only
				// logged, and any other status is ignored.
				if(bean.getHttpStatus() == 401)
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
				else if(bean.getHttpStatus() == 400)
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				else if(bean.getHttpStatus() == 500)
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
			}
		});		
		gpClient.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {

				
				return null;
			}
		});
		
		GExecutor.getInstance().execute(gpClient);
	}
	
	private Handler mBannerHandler = new Handler();
	// Advances the banner pager one page, wrapping back to the first page
	private Runnable mBannerRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			int currnetIdx = mBannerPager.getCurrentItem();
			int countAll = mBannerPagerAdapter.getCount();
			
			// With no pages there is nothing to advance; this also covers the post from onStart
			// that runs before any banners have loaded.
			if(countAll == 0)return;
			
			LogUtil.e(currnetIdx+1);
			// From the last page it jumps to the first page without animation; with 3 pages, index
			// 2 gives 2+1 >= 3, so it goes to 0.
			if(currnetIdx+1 >= countAll){
				mBannerPager.setCurrentItem(0, false);
			}else{
				mBannerPager.setCurrentItem(currnetIdx+1, true);
			}
		}
	};
	@Override
	protected void onStart() {
		
		super.onStart();
		
		if(mBannerHandler != null)
			mBannerHandler.post(mBannerRunnable);
	}

	@Override
	protected void onStop() {
		
		super.onStop();
		
		if(mBannerHandler != null)
			mBannerHandler.removeCallbacks(mBannerRunnable);
	}
}
