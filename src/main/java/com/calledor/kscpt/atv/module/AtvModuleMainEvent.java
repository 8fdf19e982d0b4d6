/*
 * Runs the main event screen: two event tabs, a strip of rotating banners, and a left drawer that
 * holds the profile, language switch, push switch, info links, profile edit, logout and withdraw.
 * init builds the banner pager and the tabs and requests the banner list, while onResume restarts
 * the banner timer and requests the message list. A successful message request then requests the
 * app info. Banners advance through mBannerHandler posting mBannerRunnable, which acts only while
 * bannerflg is true, between onResume and onPause. The language buttons write Constants.LANG_TYPE
 * and the stored preference, then redraw the drawer texts and reload the banners. Logout and
 * withdraw clear the stored login data and move to AtvUserLoginGate.
 */
package com.calledor.kscpt.atv.module;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.ImageViewPagerAdapter;
import com.calledor.kscpt.atv.AtvFragmentBase;
import com.calledor.kscpt.atv.event.AtvEventList;
import com.calledor.kscpt.atv.message.AtvMessage;
import com.calledor.kscpt.atv.module.notice.AtvNotice;
import com.calledor.kscpt.atv.user.AtvUserJoin;
import com.calledor.kscpt.atv.user.AtvUserLoginGate;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.CommonUtil;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvModuleMainEvent extends AtvFragmentBase {

	/**
	 * Set to the current instance in setView so other classes can reach this screen; onDestroy
	 * does not clear it.
	 */
	public static AtvModuleMainEvent moduleMainNewActivity = null;
	/**
	 * Copied once, when this class is initialised, from AtvUserLoginGate's static field; later
	 * changes to that field do not reach this one.
	 */
	public static AtvUserLoginGate userLoginGateActivity = AtvUserLoginGate.userLoginGateActivity;
	private SlidingTabLayout mTab = null;
	private ViewPager mView = null;
	
	/**
	 * Holds the tab fragments; position i here must match position i in mTabItem, which supplies
	 * that tab's title and colours.
	 */
	private MyFragmentTabPagerAdapter adapter = null;
	private ViewPager mBannerPager = null;
	private ImageViewPagerAdapter mBannerPagerAdapter = null;
	/**
	 * True only between onResume and onPause; mBannerRunnable changes the page only while it is
	 * set.
	 */
	private boolean bannerflg = false;
	
	/**
	 * Rebuilt by every setTab call, in the same order as the fragments added to adapter.
	 */
	private List<SamplePagerItem> mTabItem = null;
	
	private LinearLayout lltopnotice = null;
	private TextView tvtopnotice = null;
	
	private DBHelper mDbHelper = null;
	/**
	 * Creates the helper on first use, which is the first message response, and reuses it
	 * afterwards.
	 */
	private DBHelper getDBHelper(){
		if(mDbHelper == null){
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}
	
	
	private DrawerLayout mainDrawer = null;
    private LinearLayout left_list = null;
    protected ActionBarDrawerToggle dtToggle;
	
    private TextView txtname = null;
    private TextView txtbase = null;
    private GImageView profile = null;
    private LinearLayout lllanguege = null;
    private TextView txtlanguege = null;
    private TextView txtKorean = null;
    private TextView txtEnglish = null;
    private LinearLayout llarlam = null;
    private TextView txtarlam = null;
    private ImageView imgONOFF = null;
    private LinearLayout llnotice = null;
    private TextView txtnotice = null;
    private LinearLayout llfaq = null;
    private TextView txtfaq = null;
    private LinearLayout lluseredit = null;
    private TextView txtuseredit = null;
    private LinearLayout lllogout = null;
    private TextView txtlogout = null;
    private LinearLayout llwithdraw = null;
    private TextView txtwithdraw = null;
    private TextView txtsupport = null;
    private TextView txtversion = null;
    private TextView txtversionvalue = null;
    private TextView txtetc = null;
    private TextView txtInfo1 = null;
    private TextView txtInfo2 = null;
    private TextView txtInfo3 = null;
    
    /**
     * Read from the "first" intent extra, default false, and passed to the favourites tab fragment
     * when the tabs are built.
     */
    private boolean firstflg = false;
    @Override
	protected boolean getBundle() {
    	getIntent().getStringExtra("EXTRAS_JSON_STRING");
    	firstflg = getIntent().getBooleanExtra("first", false);
		return true;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	protected void setView() {
        // Inflates the screen layout and publishes this instance through moduleMainNewActivity.
        setView(R.layout.atv_module_main_medicon);
        moduleMainNewActivity = this;
    }
	
    @Override
    protected void findView() {
        mTab = (SlidingTabLayout) findViewById(R.id.slideTab);
        mView = (ViewPager) findViewById(R.id.pager);
        mBannerPager = (ViewPager) findViewById(R.id.pagerBanner);
        
        lltopnotice = (LinearLayout) findViewById(R.id.lltopnotice);
        tvtopnotice = (TextView) findViewById(R.id.tvtopnotice);
        
        //left menu
        mainDrawer = (DrawerLayout) findViewById(R.id.mainDrawer);
        left_list = (LinearLayout)  findViewById(R.id.left_list);
        mainDrawer = (DrawerLayout) findViewById(R.id.mainDrawer); 
        mainDrawer.addDrawerListener(dtToggle);
        // The toggle uses the launcher icon as its drawer image and the ok and close strings as
        // its content descriptions.
        dtToggle  = new ActionBarDrawerToggle(getContext(),mainDrawer, R.drawable.ic_launcher, R.string.ok,R.string.close);
        dtToggle.syncState();
        
        txtname = (TextView) findViewById(R.id.txtname);
        txtbase = (TextView) findViewById(R.id.txtbase);
        profile = (GImageView) findViewById(R.id.profile);
        lllanguege = (LinearLayout) findViewById(R.id.lllanguege);
        txtlanguege = (TextView) findViewById(R.id.txtlanguege);
        txtKorean = (TextView) findViewById(R.id.txtKorean);
        txtEnglish = (TextView) findViewById(R.id.txtEnglish);
        llarlam = (LinearLayout) findViewById(R.id.llarlam);
        txtarlam = (TextView) findViewById(R.id.txtarlam);
        imgONOFF = (ImageView) findViewById(R.id.imgONOFF);
        llnotice = (LinearLayout) findViewById(R.id.llnotice);
        txtnotice = (TextView) findViewById(R.id.txtnotice);
        llfaq = (LinearLayout) findViewById(R.id.llfaq);
        txtfaq = (TextView) findViewById(R.id.txtfaq);
        lluseredit = (LinearLayout) findViewById(R.id.lluseredit);
        txtuseredit = (TextView) findViewById(R.id.txtuseredit);
        lllogout = (LinearLayout) findViewById(R.id.lllogout);
        txtlogout = (TextView) findViewById(R.id.txtlogout);
        llwithdraw = (LinearLayout) findViewById(R.id.llwithdraw);
        txtwithdraw = (TextView) findViewById(R.id.txtwithdraw);
        txtsupport = (TextView) findViewById(R.id.txtsupport);
        txtversion = (TextView) findViewById(R.id.txtversion);
        txtversionvalue = (TextView) findViewById(R.id.txtversionvalue);
        txtetc = (TextView) findViewById(R.id.txtetc);
        txtInfo1 = (TextView) findViewById(R.id.txtInfo1);
        txtInfo2 = (TextView) findViewById(R.id.txtInfo2);
        txtInfo3 = (TextView) findViewById(R.id.txtInfo3);
        
    }

    @Override
	protected void init() {
    	Log.i("AtvModuleMainNew", "init()");
		// Configures the shared top bar: a fixed title, the settings button on the left that opens
		// the drawer, the message icon with its badge hidden until a count arrives, and the search
		// button on the right.
		mImgTopTitle.setVisibility(View.GONE);
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText( "행사리스트" );
        
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_setting);
        
        llTopLeftMessage.setVisibility(View.VISIBLE);
        txtTopLeftMessageCount.setVisibility(View.GONE);
        
        imgTopLeftMessage.setVisibility(View.VISIBLE);
        
        mBtnTopRightTxt.setVisibility(View.GONE);
        mBtnTopRightTxt.setText(LangUtil.getStringFromRes(getContext(), R.string.invite));
        mBtnTopRightTxt.setBackground(null);
        
        mBtnTopRightImg3.setVisibility(View.VISIBLE);
        mBtnTopRightImg3.setBackgroundResource(R.drawable.ic_main_search);
        
        mBtnTopRightImg.setVisibility(View.GONE);
        mBtnTopRightImg.setBackgroundResource(R.drawable.addition);
        
        int back_button_bg_yn = 1;
		if(back_button_bg_yn==0){
			mBtnTopRightImg3.setBackground(null);
		}
		setLanguage();

		// The switch's selected state mirrors the stored push preference, so selected means push
		// is on.
		imgONOFF.setSelected(SPUtil.getInstance().getIsOnPush(getContext()));
		
        // Fills mDeviceSize, which the banner height below depends on.
        getDisplaySize();
        
        mBannerPagerAdapter = new ImageViewPagerAdapter();
        mBannerPager.setAdapter(mBannerPagerAdapter);
        // The banner strip is 15% of mDeviceSize[0] high; for 1080 that gives (int)(162.0) = 162
        // pixels.
        mBannerPager.getLayoutParams().height = (int) (mDeviceSize[0]*0.15);
        
        // The banner request runs asynchronously, while the tabs are built at once without waiting
        // for it.
        callApi_getEventBannerList();
        setTab();
	}

    @Override
	protected void onResume() {
		super.onResume();
		// Clears any pending advance before posting a new one, so only one timer is ever queued.
		// The delay is the current banner's "time" times 1000; a time of 5 waits 5000 ms, and a
		// missing time falls back to 10000 before scaling.
		bannerflg = true;
		mBannerHandler.removeCallbacks(mBannerRunnable);
		if( mBannerPagerAdapter != null && mBannerPagerAdapter.getCount() != 0 ){
			int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(mBannerPager.getCurrentItem()), "time", 10000) * 1000;
			mBannerHandler.postDelayed(mBannerRunnable, time);
		}
		// Refreshes the unread badge on every return to the screen; on success this request also
		// triggers the app info request.
		callApi_getMessageInfo();
	}
    
    @Override
	protected void onPause() {
		super.onPause();
		// Only clears the flag; an advance that is already posted still runs, but it changes
		// nothing and posts nothing new.
		bannerflg = false;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bannerflg = false;
	}
	
    /**
     * Fills the drawer header and labels from the stored user info and the current language. The
     * profile photo prefers photo_1_thumb and falls back to photo_1. The view's tag holds the file
     * name of the bitmap now shown, so a repeat call for the same file skips the download.
     */
    private void setLanguage(){
    	JSONObject json = SPUtil.getInstance().getUserInfo(getContext());
		String url = JSONUtil.getString(json, "photo_1_thumb", "", false);
		if( FormatUtil.isNullorEmpty(url) ){
			url = JSONUtil.getString(json, "photo_1", "", false);
		}
		String fileName = FileUtil.getFileName(url);
		
		if( FormatUtil.isNullorEmpty(url) ){
			// With no photo URL the launcher icon is shown and the tag is cleared, so a later URL
			// always reloads.
			profile.setTag(null);
			profile.setAdjustViewBounds(true);
			profile.setScaleType(ImageView.ScaleType.CENTER_CROP);
			profile.setImageResource(R.drawable.ic_launcher);
		}
		else{
			// The tag is set only after a bitmap arrives, so a repeat call made while a download
			// is still running starts it again.
			if( !fileName.equals(profile.getTag()) ){
				profile.setTag(null);
				profile.setImageResource(R.drawable.ic_launcher);
				profile.setCallback(new GImageView.Callback() {
					@Override
					public void callback(int flag, Object tag, Bitmap bmp) {
						// Clears itself first so each download updates the view only once.
						profile.setCallback(null);
						if( bmp != null ){
							profile.setAdjustViewBounds(true);
							profile.setScaleType(ImageView.ScaleType.CENTER_CROP);
							profile.setImageBitmap(bmp);
							profile.setTag((String)tag);
						}
					}
				});
				
				// The file name serves as the cache key, so two URLs that end in the same file
				// name share one cached image.
				profile.setImageURLCache("http://203.0.113.10"+url, fileName);
			}
		}
    	
		txtKorean.setText(getString(R.string.korean));
		txtEnglish.setText(getString(R.string.english_en));
		
		JSONObject userinfo = SPUtil.getInstance().getUserInfo(getContext());
		// A value of 1 selects Korean; any other value selects English and uses name_en in the
		// greeting.
		if( Constants.LANG_TYPE == 1 ){
			txtKorean.setSelected(true);
			txtEnglish.setSelected(false);
			txtname.setText(JSONUtil.getString(userinfo, "name")+"님 환영합니다.");
		}else{
			txtKorean.setSelected(false);
			txtEnglish.setSelected(true);
			txtname.setText("Welcome "+JSONUtil.getString(userinfo, "name_en"));
		}
		
		txtbase.setText(LangUtil.getStringFromRes(getContext(), R.string.base));
		txtlanguege.setText(LangUtil.getStringFromRes(getContext(), R.string.languege));
		txtarlam.setText(LangUtil.getStringFromRes(getContext(), R.string.message_arlam));
		txtnotice.setText(LangUtil.getStringFromRes(getContext(), R.string.use_info));
		txtfaq.setText(LangUtil.getStringFromRes(getContext(), R.string.faq));
		txtuseredit.setText(LangUtil.getStringFromRes(getContext(), R.string.user_edit));
		txtlogout.setText(LangUtil.getStringFromRes(getContext(), R.string.logout));
		txtwithdraw.setText(LangUtil.getStringFromRes(getContext(), R.string.withdraw));
		txtsupport.setText(LangUtil.getStringFromRes(getContext(), R.string.support));
		txtversion.setText(LangUtil.getStringFromRes(getContext(), R.string.version));
		txtetc.setText(LangUtil.getStringFromRes(getContext(), R.string.etc));
    }
    
    /**
     * Creates a new tab list and a new adapter on every call, with the upcoming events first and
     * the favourites second. Both tabs use the same indicator and divider colour. An offscreen
     * limit of 2 keeps both fragments alive while the user switches tabs.
     */
    private void setTab(){
    	mTabItem = new ArrayList<SamplePagerItem>();
    	adapter = new MyFragmentTabPagerAdapter(getSupportFragmentManager());
    	mTabItem.add(new SamplePagerItem("다가오는행사", Color.parseColor("#3399ff"), Color.parseColor("#3399ff")));
        adapter.addItem(new FraMediconUpcoming());

        mTabItem.add(new SamplePagerItem("관심행사", Color.parseColor("#3399ff"), Color.parseColor("#3399ff")));
        adapter.addItem(new FraMediconFavorites(firstflg));
        adapter.notifyDataSetChanged();

        mTab.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {

                // Reads colours from mTabItem by position, so the two lists must stay the same
                // length and in the same order.
                return mTabItem.get(position).getIndicatorColor();

            }

            @Override
            public int getDividerColor(int position) {

                return mTabItem.get(position).getDividerColor();

            }
        });
        mView.setAdapter(adapter);
        mView.setCurrentItem(0);
        mView.setOffscreenPageLimit(2);
        mTab.setViewPager(mView);
		mTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
    }
	
	@Override
	public void onBackPressed() {
		if (mainDrawer.isDrawerOpen(Gravity.START)) {
			mainDrawer.closeDrawer( Gravity.START );
			return ;
		}else{
			String alertTitle = getResources().getString(R.string.app_name);
			String buttonMessage = "앱을 종료하시겠습니까?";
			String buttonYes = "네";
			String buttonNo = "아니오";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(alertTitle);
			builder.setMessage(buttonMessage);
			
			builder.setNegativeButton(buttonNo, null);
			builder.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					moveTaskToBack(true);
					AtvModuleMainEvent.this.finish();
				}
			});
			builder.show();
		}
	}
	
	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The settings button opens the drawer when it is closed and closes it when it is
				// open.
				if(mainDrawer.isDrawerOpen(Gravity.START)){
					mainDrawer.closeDrawer(Gravity.START);
				}else{
					mainDrawer.openDrawer(Gravity.START);
				}
			}
		});
		mBtnTopRightTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	             // Opens the event search. Request code 1111 is not handled in onActivityResult,
	             // so the result is ignored.
	             Intent intent = new Intent(AtvModuleMainEvent.this, AtvEventList.class);
	             intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
	             intent.putExtra( "EXTRAS_ID", 11 );
	             startActivityForResult(intent, 1111) ;
	         }
	      });
		imgTopLeftMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AtvModuleMainEvent.this, AtvMessage.class);
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startActivity(intent);
			}
		});
		
		
		// A listener that does nothing makes the drawer panel clickable, so taps on its empty
		// space are consumed instead of reaching the content behind it.
		left_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		txtKorean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Changes the global language, stores it, redraws the drawer and reloads the
				// banners. The tab titles are fixed strings and are not rebuilt.
				Constants.LANG_TYPE = 1;
				SPUtil.getInstance().setLanguageType(getContext(),1);
				setLanguage();
				callApi_getEventBannerList();
			}
		});
		txtEnglish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Constants.LANG_TYPE = 2;
				SPUtil.getInstance().setLanguageType(getContext(),2);
				setLanguage();
				callApi_getEventBannerList();
			}
		});
		imgONOFF.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view and the stored preference change before the request is sent, and its
				// empty failure handler leaves them as set.
				boolean select = imgONOFF.isSelected();
				imgONOFF.setSelected(!select);
				SPUtil.getInstance().setIsOnPush( v.getContext(), !select );
				callApi_setOnOff(!select);
			}
		});
		llnotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject obj = new JSONObject();
				JSONUtil.put(obj,"name","이용안내");
				// Opens the notice screen for event 2, module 4, passing the page name as JSON;
				// FAQ below uses module 5 and the top notice bar uses module 3.
				Intent intent = new Intent(getContext(), AtvNotice.class);
				intent.putExtra( "EXTRAS_EVENT_ID", 2 );
				intent.putExtra( "EXTRAS_MODULE_ID", 4 );
				intent.putExtra( "EXTRAS_JSON_STRING", obj.toString() );
				startActivity(intent);
			}
		});
		llfaq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject obj = new JSONObject();
				JSONUtil.put(obj,"name","FAQ");
				Intent intent = new Intent(getContext(), AtvNotice.class);
				intent.putExtra( "EXTRAS_EVENT_ID", 2 );
				intent.putExtra( "EXTRAS_MODULE_ID", 5 );
				intent.putExtra( "EXTRAS_JSON_STRING", obj.toString() );
				startActivity(intent);
			}
		});
		lluseredit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(getContext(), AtvUserJoin.class);
				// Request code 1001 returns to onActivityResult, which redraws the drawer header
				// after a successful edit.
				startActivityForResult(intent, 1001);
			}
		});
		lllogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
						// Logs out only when the alert reports which == 1; any other close does
						// nothing.
						if( which == 1 ){
							callApi_logout();
						}
					}
				});
				alert.showAlert(getContext(),LangUtil.getStringFromRes(getContext(), R.string.alert_logout),true
						,new String[]{LangUtil.getStringFromRes(getContext(), R.string.ok),LangUtil.getStringFromRes(getContext(), R.string.cancel)});
			}
		});
		llwithdraw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
						// Withdraws only when the alert reports which == 1.
						if( which == 1 ){
							callApi_withdraw();
						}
					}
				});
				final String temp = LangUtil.getStringFromRes(getContext(), R.string.withdraw_alert);
				
				alert.showAlert(getContext(),temp,false
						,new String[]{LangUtil.getStringFromRes(getContext(), R.string.ok_withdeaw),LangUtil.getStringFromRes(getContext(), R.string.cancel_withdeaw)});
			}
		});
	}

	/**
	 * Fetches the message list and stores it with insertMessageList, then reads the unread count
	 * back from the database rather than from the response. The failure handler does nothing, so a
	 * failed request also skips the app info request.
	 */
	public void callApi_getMessageInfo(){
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/message");
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler(){

			@Override
			public void failedExecute(GBean bean) {
			}
			
		});
		client.addHandler(new IHttpHandler() {
			
			@Override
			public GBean handle(GBean bean) {
				JSONArray jsonArray = (JSONArray) bean.get("entity");
				int counts = getDBHelper().insertMessageList(jsonArray);
				LogUtil.d("counts : " + counts);
				int unreadCount = getDBHelper().getMessageUnreadCount();
				txtTopLeftMessageCount.setText(unreadCount + "");
				// Hides the badge first and shows it again only for a positive count; 0 stays
				// hidden, and 3 shows "3".
				txtTopLeftMessageCount.setVisibility(View.GONE);
				
				if(unreadCount > 0){
					txtTopLeftMessageCount.setVisibility(View.VISIBLE);
				}
				// Requested only after the message response has been handled, so the two requests
				// never run in parallel from here.
				callApi_getAppInfo();
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}
	
	/**
	 * Loads the app settings: it shows the server's Android version, stores the market link and
	 * the admin number, and fills the three contact rows in the drawer.
	 */
	private void callApi_getAppInfo(){
		GPClient client = new GPClient(this);
		client.setUri( "http://203.0.113.10/api/v1/app/2" );
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler(){
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new IHttpHandler(){
			@Override
			public GBean handle(GBean bean) {
				JSONObject json = (JSONObject) bean.get("entity");
				String version_android = JSONUtil.getString(json, "version_android");
				String href_android = JSONUtil.getString(json, "href_android");
				LogUtil.d("version_android : "+version_android);
				String version = CommonUtil.getCurrentVersion(getContext());
				
				
				// Shown with a "v " prefix, so "1.2.3" appears as "v 1.2.3". The dots are then
				// removed, giving "123", which is only logged together with the installed version.
				txtversionvalue.setText("v "+version_android);
				version_android = version_android.replace(".", "");
				LogUtil.d("version_android : "+version_android);
				LogUtil.d("version : "+version);
				
				// The market URL is stored only when it is present, so an empty value keeps the
				// previous one.
				if( !FormatUtil.isNullorEmpty(href_android) ){
					SPUtil.getInstance().setMarketUrl( getContext(), href_android );
				}

				// A missing app_admin_id is stored as 0.
				int app_admin_id = JSONUtil.getInteger(json, "app_admin_id", 0);
				SPUtil.getInstance().setAppAdminNumber(getBaseContext(), app_admin_id);
				
				
				String etc_email = JSONUtil.getString(json, "contact_email");
				txtInfo3.setText(etc_email);
				
				String etc_phone = JSONUtil.getString(json, "contact_phone");
				txtInfo2.setText(etc_phone);
				LogUtil.d("etc_phone: "+etc_phone);
				
				String etc_website = JSONUtil.getString(json, "contact_website");
				txtInfo1.setText(etc_website);
				
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
		
		
	}
	
	private void callApi_setOnOff(boolean selected){
		GPClient client = new GPClient(this);
		// Chooses the on or the off endpoint from the new switch state; the response body is not
		// used.
		if( selected ){
			client.setUri( "http://203.0.113.10/api/v1/message/on" );
		}else{
			client.setUri( "http://203.0.113.10/api/v1/message/off" );
		}
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler(){
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new IHttpHandler(){
			@Override
			public GBean handle(GBean bean) {
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}
	
	/**
	 * Requests the banners for event 2 with a progress indicator. A failure hides the strip, and a
	 * success passes the decoded array to setDataBanner.
	 */
	private void callApi_getEventBannerList(){
		GPClient client = new GPClient(getContext() );
		client.setUri( "http://203.0.113.10"+String.format("/api/v1/event/%s/banner", 2) );
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(2));
		client.addProgress();
		client.addHandler(new GFailedHandler(){
			@Override
			public void failedExecute(GBean bean) {
				mBannerPager.setVisibility(View.GONE);
			}
		});
		client.addHandler(new GResultHandler(){
			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
				JSONArray bannerArray = (JSONArray) result;
				setDataBanner( bannerArray );
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}
	
	private Handler mBannerHandler = new Handler();
	/**
	 * Moves the banner pager one page forward, and from the last page jumps back to page 0 without
	 * animation. With 3 banners, index 2 goes to 0 and index 0 animates to 1. It does not post
	 * itself again; the next advance is scheduled by the page listener when the new page settles.
	 */
	private Runnable mBannerRunnable = new Runnable() {
		@Override
		public void run() {
			int currnetIdx = mBannerPager.getCurrentItem();
			int countAll = mBannerPagerAdapter.getCount();
			
			if( countAll != 0 ){
				if( bannerflg ){
					LogUtil.e(currnetIdx+1);
					if((currnetIdx+1) >= countAll ){
						mBannerPager.setCurrentItem(0, false);
					}else{
						mBannerPager.setCurrentItem(currnetIdx+1, true);
					}
				}
			}
		}
	};
	
	private void setDataBanner(JSONArray array){
		// Cancels any pending advance so the old timer cannot move the pager while its pages are
		// replaced.
		mBannerHandler.removeCallbacks(mBannerRunnable);
		// A limit of 10 keeps up to ten banner pages on each side of the current one.
		mBannerPager.setOffscreenPageLimit(10);
		// A null or empty list hides the strip; the adapter keeps its earlier pages.
		if( array == null || array.length() == 0 ){
			mBannerPager.setVisibility(View.GONE);
		}else{
			
			mBannerPagerAdapter.clear();
			// The adapter calls this to bind a banner view again, so the image and the click
			// action are set the same way as in the loop below.
			mBannerPagerAdapter.setOnReLoadJsonListener(new ImageViewPagerAdapter.IReLoadJsonListener() {
				@Override
				public void onReLoad(final GImageView imageView, final JSONObject json) {
					LogUtil.d("배너 리로딩 : "+json.toString());
					setImageView(imageView, JSONUtil.getString(json, "banner", "", false));
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String href = JSONUtil.getString(json, "href", "", false);
							
							if( !FormatUtil.isNullorEmpty(href) ) {
								if( !(href.startsWith("http://") || href.startsWith("https://")) ) {
									href = "http://"+href;
								}
								
								try{
									startActivity( new Intent("android.intent.action.VIEW", Uri.parse(href)) );
								} catch (Exception e) {
								}
							}
						}
					});
				}
			});
			for (int i = 0; i < array.length(); i++) {
				final JSONObject json = JSONUtil.getJSONObject(array, i);
				
				final GImageView imageView = new GImageView(getContext());
				setImageView(imageView,JSONUtil.getString(json, "banner", "", false));
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String href = JSONUtil.getString(json, "href", "", false);
						
						if( !FormatUtil.isNullorEmpty(href) ) {
							if( !(href.startsWith("http://") || href.startsWith("https://")) ) {
								href = "http://"+href;
							}
							
							try{
								startActivity( new Intent("android.intent.action.VIEW", Uri.parse(href)) );
							} catch (Exception e) {
							}
						}
					}
				});
				// Stores each banner's JSON with its view, so getItemJson(position) can later read
				// that banner's "time".
				mBannerPagerAdapter.add( imageView, JSONUtil.getString(json, "banner", "", false), json, " " );
			}
			mBannerPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// When a page is selected, its "time" in seconds, default 10000, is turned
					// into milliseconds, and the advance is rescheduled from that page.
					int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "time", 10000);
					
					LogUtil.d("time : "+time);
					
					JSONObject json = mBannerPagerAdapter.getItemJson(position);
					LogUtil.d("json : "+json.toString());
					JSONUtil.getJSONObject(json, "module");
					
					time = time * 1000; //초단위로 가져왔으니 *1000해서...
					
					LogUtil.d("jsonProperties time : "+time);
					mBannerHandler.removeCallbacks(mBannerRunnable);
					mBannerHandler.postDelayed(mBannerRunnable, time);

					
					LogUtil.d(position);
				}
				
				@Override
				public void onPageScrolled(int position, float arg1, int arg2) {
					// Every scroll step cancels the pending advance, so a drag never competes with
					// the timer. Only when the offset is back to 0, meaning the page has settled,
					// is it scheduled again; a time of 5 gives 5000 ms, and a missing time falls
					// back to 1000.
					mBannerHandler.removeCallbacks(mBannerRunnable);
					if( arg1 == 0 ){
						int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(position), "time", 1000);
						
						LogUtil.d("time : "+time);
						time = time * 1000; //초단위로 가져왔으니 *1000해서...
						LogUtil.d("jsonProperties time : "+time);
						
						mBannerHandler.postDelayed(mBannerRunnable, time);
					}
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			// Starts at the first banner no matter which page was shown before the reload.
			mBannerPager.setCurrentItem(0);
			
			int time = JSONUtil.getInteger(mBannerPagerAdapter.getItemJson(0), "time", 10000);
			
			mBannerHandler.removeCallbacks(mBannerRunnable);
			// The first advance is posted with banner 0's time value as read, which postDelayed
			// treats as milliseconds.
			mBannerHandler.postDelayed(mBannerRunnable, time);
			
		}
	}
	
	/**
	 * Binds one banner image, scaled to fill the view. The old callback and tag are cleared first
	 * so a download still running for an earlier URL cannot replace the new image. An empty URL
	 * shows the banner_quick drawable and stores the empty string as the tag.
	 */
	private void setImageView(final GImageView imageView, final String url){
		//해당 URL가져와서 사진셋팅하는 부분....
		
		imageView.setScaleType( ImageView.ScaleType.FIT_XY );
		
		imageView.setCallback(null);
		imageView.setTag(null);
		if( !FormatUtil.isNullorEmpty( url ) ){
			imageView.setCallback(new GImageView.Callback() {
				@Override
				public void callback(final int flag, Object tag, Bitmap bmp) {
					if( bmp != null ){
						// The tag is set only after a bitmap arrives, so it marks the URL that is
						// now shown.
						imageView.setImageBitmap(bmp);
						imageView.setTag( url );
					}
				}
			});
			imageView.setImageURL(ImageUtil.wrapImgUrl(url, ""), url);
		}else{
			imageView.setTag( url );
			imageView.setImageResource(R.drawable.banner_quick);
		}
	}
	
	/**
	 * Fetches the notices for module 3 and shows the first title in the top notice bar. A 401
	 * shows a no-data toast, 400 and 500 are only logged, and any other status shows a general
	 * system error toast.
	 */
	private void callApi_getNotice(){
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/notice");
		client.addParameter("_method", "GET");
		client.addParameter("module_id", 3 );
		client.addProgress();
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler(){
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : "+bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), 
							LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
				}
				else if(bean.getHttpStatus() == 400){//BAD_REQUEST(400) : API 요청에서 필수적인 parameter가 빠졌거나 중복된 모듈을 추가 시도하였을 시
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모듈을 추가 시도하였을 시 : 400");
				}
				else if(bean.getHttpStatus() == 500){//참조된 모듈이 존재하지 않으면 에러 발생
					LogUtil.d("API 요청에서 존재하지 않는 모듈을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}
				else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONArray jsonArray = (JSONArray) bean.get("entity");
				// An empty list hides the bar. Otherwise the first entry supplies the title, and
				// title_en replaces it only when LANG_TYPE is 2.
				if( jsonArray.length() > 0 ){
					lltopnotice.setVisibility(View.VISIBLE);
					JSONObject json = JSONUtil.getJSONObject(jsonArray, 0);
					String title =  JSONUtil.getString(json, "title");
					if(Constants.LANG_TYPE == 2){
						title = JSONUtil.getString(json, "title_en");
					}
					tvtopnotice.setText(title);
					lltopnotice.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							JSONObject obj = new JSONObject();
							JSONUtil.put(obj,"name","공지사항");
							Intent intent = new Intent(getContext(), AtvNotice.class);
							intent.putExtra( "EXTRAS_EVENT_ID", 2 );
							intent.putExtra( "EXTRAS_MODULE_ID", 3 );
							intent.putExtra( "EXTRAS_JSON_STRING", obj.toString() );
							startActivity(intent);
						}
					});
				}else{
					lltopnotice.setVisibility(View.GONE);
				}
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}
	
	/**
	 * Logs out on the server. On success it clears the session, the saved id and password, sets
	 * the user number to -1 and resets INIT_ACCESS_CODE to 0, then opens the login gate and
	 * finishes. Failures, including 401, are only logged, and the screen stays open.
	 */
	private void callApi_logout(){
		GPClient client = new GPClient(this);
		client.setUri( "http://203.0.113.10/api/v1/auth/logout" );
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(3));
		client.addHandler(new GFailedHandler(){
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : "+bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
				
				if (bean.getHttpStatus() == 401) {
					Log.i("이미 로그아웃처리", "");
				}
				else if(bean.getHttpStatus() == 400){//BAD_REQUEST(400) : API 요청에서 필수적인 parameter가 빠졌거나 중복된 모듈을 추가 시도하였을 시
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모듈을 추가 시도하였을 시 : 400");
				}
				else if(bean.getHttpStatus() == 500){//참조된 모듈이 존재하지 않으면 에러 발생
					LogUtil.d("API 요청에서 존재하지 않는 모듈을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				// 로그아웃 이벤트 처리
				SPUtil.getInstance().logOut(getContext());
				SPUtil.getInstance().setUserID(getContext(), "");
				SPUtil.getInstance().setUserPW(getContext(), "");
				SPUtil.getInstance().setUserNumber(getContext(), -1);
				SPUtil.getInstance().writeInt(getContext() , "spu.sys", "INIT_ACCESS_CODE", 0);
				
				Intent intent = new Intent(getContext(), AtvUserLoginGate.class);
				startActivity(intent);
				finish();
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}
	
	/**
	 * Deletes the user with the stored user number through a DELETE request. On success it clears
	 * the same stored values as logout, shows a notice, and moves to the login gate only when that
	 * notice is closed. Failures are only logged.
	 */
	private void callApi_withdraw(){
		GPClient client = new GPClient(this);
		client.setUri( "http://203.0.113.10/api/v1/user/"+SPUtil.getInstance().getUserNumber(getContext()) );
		client.addParameter("_method", "DELETE");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(3));
		client.addHandler(new GFailedHandler(){
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : "+bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
				
				if (bean.getHttpStatus() == 401) {
					Log.i("이미 탈퇴", "");
				}
				else if(bean.getHttpStatus() == 400){//BAD_REQUEST(400) : API 요청에서 필수적인 parameter가 빠졌거나 중복된 모듈을 추가 시도하였을 시
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모듈을 추가 시도하였을 시 : 400");
				}
				else if(bean.getHttpStatus() == 500){//참조된 모듈이 존재하지 않으면 에러 발생
					LogUtil.d("API 요청에서 존재하지 않는 모듈을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				
				SPUtil.getInstance().logOut(getContext());
				SPUtil.getInstance().setUserID(getContext(), "");
				SPUtil.getInstance().setUserPW(getContext(), "");
				SPUtil.getInstance().setUserNumber(getContext(), -1);
				SPUtil.getInstance().writeInt(getContext() , "spu.sys", "INIT_ACCESS_CODE", 0);
				
				final Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
						Intent intent = new Intent(getContext(), AtvUserLoginGate.class);
						startActivity(intent);
						finish();
					}
				});
				alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(),R.string.withdraw_after)); 
				
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}
	
	/**
	 * Dismissed after a successful event code attach when it is set.
	 */
	private Dialog mPopupDlg = null;
	
	/**
	 * Attaches an event to the user by its code. Statuses 411, 412 and 413 each show their own
	 * toast, and other failures are silent. On success the tabs are rebuilt with setTab, so both
	 * tab fragments are created again.
	 */
	private void callApi_eventCode(final String code){
		GPClient client = new GPClient(getContext(), 100);
		client.setUri("http://203.0.113.10/api/v1/user/attach_event_by_code");
		client.addParameter("_method", "POST");
		client.addParameter("code_number", code);
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler(){
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : "+bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
				switch (bean.getHttpStatus()) {
				case 411:
					Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(),R.string.alert_code_not), Toast.LENGTH_SHORT).show();
					break;
				case 412:
					Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(),R.string.alert_code_already), Toast.LENGTH_SHORT).show();
					break;
				case 413:
					Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(),R.string.alert_code_notfound), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		});
		client.addHandler(new GResultHandler(){
			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
				if( mPopupDlg != null ) {
					mPopupDlg.dismiss();
				}
				setTab();
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}
	
	/**
	 * Serves the tab fragments from a plain list, so the order of addItem calls fixes the tab
	 * order.
	 */
	class MyFragmentTabPagerAdapter extends FragmentStatePagerAdapter {
        ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

        public MyFragmentTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addItem(Fragment f) {
            mFragments.add(f);
            // Each add notifies the pager at once; setTab also notifies after adding both
            // fragments.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {

            return mFragments.get(position);

        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
        
        public void clear()
		{
        	mFragments.clear();
        	notifyDataSetChanged();
    	}
        
        @Override
		public CharSequence getPageTitle(int position) {
			// Titles come from the outer mTabItem list at the same index, not from the fragments.
			return mTabItem.get(position).getTitle();
		}
        
        @Override
        public int getItemPosition(Object object) {
        	// Returning POSITION_NONE marks every page as changed, so notifyDataSetChanged
        	// recreates all pages from the current list.
        	return POSITION_NONE;
        }
    }
	
	/**
	 * Holds one tab's title and its indicator and divider colours, all fixed at construction.
	 */
	static class SamplePagerItem {

        private final CharSequence mTitle;

        private final int mIndicatorColor;

        private final int mDividerColor;

        SamplePagerItem(CharSequence title, int indicatorColor, int dividerColor) {

            mTitle = title;

            mIndicatorColor = indicatorColor;

            mDividerColor = dividerColor;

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

    }
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from profile edit (1001) is handled: the drawer header and the
		// labels are redrawn. Every other request code or result is ignored.
		if( resultCode == RESULT_OK ) {
			if( requestCode == 1001 ) {
				setLanguage();
			}
		}
	}
}
