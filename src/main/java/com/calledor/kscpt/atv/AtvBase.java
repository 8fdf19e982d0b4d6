/*
 * Provides the shared screen frame for the activities that extend it. onCreate inflates a base
 * layout with top, content and bottom containers and a title bar. It tints the title bar and
 * status bar from the application's color settings, then runs the subclass hooks in a fixed order:
 * setView, a language lookup, getBundle, and only on success findView, init and configureListener.
 * Split touch is then disabled across the whole view tree. Helpers add views to the three
 * containers, open the settings screen for a result that can trigger onRefresh, and navigate with
 * clear-top flags.
 */
package com.calledor.kscpt.atv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.event.AtvEventMyEvent;
import com.calledor.kscpt.atv.event.AtvEventSettingMain;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

public abstract class AtvBase extends Activity {

	public MainApplication main_app;
	
	/**
	 * Hooks run by onCreate in declared order; findView, init and configureListener are skipped
	 * when getBundle returns false.
	 */
	protected abstract void setView();
	protected abstract void findView();
	protected abstract void init();
	protected abstract void configureListener();
	
	protected LinearLayout mBaseAll = null;
	protected LinearLayout mBaseTop = null;
	protected LinearLayout mBaseContent = null;
	protected LinearLayout mBaseBottom = null;
	
	protected LinearLayout llTopLeftMessage = null;
	protected ImageView imgTopLeftMessage = null;
	protected TextView txtTopLeftMessageCount = null;
	
	protected RelativeLayout mBaseTopTitle = null;
	protected ImageView mBtnTopLeftImg = null;
	protected ImageButton mBtnTopLeftImg2 = null;
	protected Button mBtnTopLeftTxt = null;
	protected ImageButton mBtnTopRightImg = null;
	protected Button mBtnTopRightTxt = null;
	protected Button mBtnTopRightTxt2 = null;
	protected ImageButton mBtnTopRightImg2 = null;
	protected ImageButton mBtnTopRightImg3 = null;
	protected ImageButton mBtnTopRightImg4 = null;
	protected TextView mTxtTopTitle = null;
	protected ImageView mImgTopTitle = null;
	
	protected View mViewShadow = null;
	
	/**
	 * Pixel width at index 0 and height at index 1; stays null until getDisplaySize is called.
	 */
	protected int[] mDeviceSize = null;
	/**
	 * Copied from Constants.LANG_TYPE in onCreate before getBundle, so every hook after setView
	 * can read it.
	 */
	protected int mLanguageType = 0;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.atv_base);
		
		mBaseAll = (LinearLayout) findViewById(R.id.baseAll);
		mBaseTop = (LinearLayout) findViewById(R.id.baseTop);
		mBaseContent = (LinearLayout) findViewById(R.id.baseContent);
		mBaseBottom = (LinearLayout) findViewById(R.id.baseBottom);
		mBaseTopTitle = (RelativeLayout) findViewById(R.id.baseTopTitle);
		mBtnTopLeftImg = (ImageView) findViewById(R.id.btnTopLeftImg);
		mBtnTopLeftImg2 = (ImageButton) findViewById(R.id.btnTopLeftImg2);
		mBtnTopRightImg = (ImageButton) findViewById(R.id.btnTopRightImg);
		mBtnTopLeftTxt = (Button) findViewById(R.id.btnTopLeftTxt);
		mBtnTopRightTxt = (Button) findViewById(R.id.btnTopRightTxt);
		mBtnTopRightTxt2 = (Button) findViewById(R.id.btnTopRightTxt2);
		mTxtTopTitle = (TextView) findViewById(R.id.txtTopTitle);
		mImgTopTitle = (ImageView) findViewById(R.id.imgTopTitle);
		llTopLeftMessage = (LinearLayout) findViewById(R.id.llTopLeftMessage);
		txtTopLeftMessageCount = (TextView) findViewById(R.id.txtTopLeftMessageCount);
		imgTopLeftMessage = (ImageView) findViewById(R.id.imgTopLeftMessage);
		mBtnTopRightImg2 = (ImageButton) findViewById(R.id.btnTopRightImg2);
		mBtnTopRightImg3 = (ImageButton) findViewById(R.id.btnTopRightImg3);
		mBtnTopRightImg4 = (ImageButton) findViewById(R.id.btnTopRightImg4);
		mViewShadow = (View) findViewById(R.id.viewShadow);
		
		main_app = MainApplication.application;

		MainApplication myApp = (MainApplication)this.getApplication();

		LogUtil.e("myApp.getMainColor():"+myApp.getMainColor()+",myApp.getSubColor():"+myApp.getSubColor());

		
		// The title bar is tinted only when the main color string has at least seven characters,
		// as in "#RRGGBB"; shorter strings give the status bar a fixed fallback color instead. In
		// both branches the status bar changes only on API 23 and above. An exception, such as
		// Color.parseColor rejecting a malformed string, is printed and skips the rest of this
		// block.
		try {
			if (myApp.getMainColor().length() >= 7) {
				mBaseTopTitle.setBackgroundColor(Color.parseColor(myApp.getMainColor()));
				if (Build.VERSION.SDK_INT >= 21) {
					Window window = getWindow();

					if (Build.VERSION.SDK_INT >= 23) {
						window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						window.setStatusBarColor(Color.parseColor(myApp.getMainColor()));
					}
				}
			}else{
				if (Build.VERSION.SDK_INT >= 21) {
					Window window = getWindow();

					if (Build.VERSION.SDK_INT >= 23) {
						window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						window.setStatusBarColor(Color.parseColor("#7a7aff"));
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Same seven-character rule for the title text. Its own try keeps a bad sub color from
		// affecting the main color handling above.
		try {
			if (myApp.getSubColor().length() >= 7) {
				mTxtTopTitle.setTextColor(Color.parseColor(myApp.getSubColor()));
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Must run before findView, because subclass views exist only after their layout has been
		// added to mBaseContent.
		setView();
		
		// Written both to the shared Constants field and to this instance, so Constants.LANG_TYPE
		// holds the value loaded by the most recently created screen.
		Constants.LANG_TYPE = SPUtil.getInstance().getLanguageType(getContext());
		mLanguageType = Constants.LANG_TYPE;
		
		if (getBundle()) {
			findView();
			init();
			configureListener();
			
			// Runs after init and configureListener so that views added there are covered as well.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				clearMultiTouchAll();
			}

		} else {
			getBundleFail();
		}
	}
	
	/**
	 * onCreate does not call this; a subclass must call it after findView. The left button acts as
	 * back. The right button opens settings with request code 99999, which onActivityResult
	 * checks.
	 */
	protected void initTopButtonConfigureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mBtnTopRightImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AtvBase.this, AtvEventSettingMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 99999);
			}
		});
	}

	/**
	 * Example: a 1080 by 1920 pixel display leaves mDeviceSize as {1080, 1920}.
	 */
	protected void getDisplaySize() {
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    display.getMetrics(metrics);
	    mDeviceSize = new int[2];
	    mDeviceSize[0] = metrics.widthPixels;
	    mDeviceSize[1] = metrics.heightPixels;
	}
	
	/**
	 * Ids of 0 or below are ignored; otherwise the inflated view goes through setView(View). Each
	 * call appends, so repeated calls stack views in mBaseContent.
	 */
	protected void setView(int layoutResId) {
		if(layoutResId > 0) {
			View view = InflateUtil.inflate(this, layoutResId, null);
			setView(view);
		}
	}
	
	/**
	 * A null view is ignored; otherwise the view fills the content container in both directions.
	 */
	protected void setView(View view) {
		if(view != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			mBaseContent.addView(view, lp);
		}
	}
	
	protected void setViewTop(int layoutResId) {
		if(layoutResId > 0) {
			View view = InflateUtil.inflate(this, layoutResId, null);
			setViewTop(view);
		}
	}
	
	/**
	 * Top and bottom views take full width but only their own height, which leaves the remaining
	 * space to the content container.
	 */
	protected void setViewTop(View view) {
		if(view != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mBaseTop.addView(view, lp);
		}
	}
	
	protected void setViewBottom(int layoutResId) {
		if(layoutResId > 0) {
			View view = InflateUtil.inflate(this, layoutResId, null);
			setViewBottom(view);
		}
	}
	
	protected void setViewBottom(View view) {
		if(view != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mBaseBottom.addView(view, lp);
		}
	}
	
	/**
	 * Subclasses override this to check incoming data. Returning false makes onCreate call
	 * getBundleFail instead of the remaining hooks.
	 */
	protected boolean getBundle() {
		return true;
	}
	
	/**
	 * Shows a short toast and closes the screen without running findView, init or
	 * configureListener.
	 */
	protected void getBundleFail() {
		Alert.toastShort(this, "다시 시도해 주세요.");
		finish();
	}
	
	/**
	 * Turns off motion event splitting on the given group and, recursively, on every nested
	 * ViewGroup. Touches are then not divided among sibling children. The argument is cast without
	 * a check, so callers must pass a ViewGroup; non-group children are skipped.
	 */
	@SuppressLint("NewApi")
	protected void clearMultiTouchAll(View view) {
		((ViewGroup) view).setMotionEventSplittingEnabled(false);
		
		int cnt = ((ViewGroup) view).getChildCount();
		
		for (int i=0; i<cnt; i++) {
			if ( ((ViewGroup) view).getChildAt(i) instanceof ViewGroup) {
				clearMultiTouchAll( (ViewGroup) ((ViewGroup) view).getChildAt(i) );
			}
		}
	}
	
	/**
	 * 하위 레벨로 멀티 터치를 해재한다. 
	 */
	protected void clearMultiTouchAll() {
		clearMultiTouchAll(getSuperBaseView());
	}
	
	/**
	 * 최상위 base영역
	 */
	protected View getSuperBaseView() {
		return (ViewGroup)findViewById(R.id.baseAll);
	}

	protected Activity getContext() {
		return this;
	}
	
	protected void goHome(boolean isFinish) {
		goSingleAndClearTop(AtvEventMyEvent.class, isFinish);
	}
	
	/**
	 * With CLEAR_TOP and SINGLE_TOP, an existing instance of the target in the task is kept, every
	 * activity above it is finished, and it gets the intent through onNewIntent instead of being
	 * recreated. When isFinish is true, this activity is also finished.
	 */
	protected void goSingleAndClearTop(Class<?> className, boolean isFinish) {
		Intent intent = new Intent(this, className);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		
		if (isFinish) {
			finish();
		}
	}
	
	/**
	 * Calls Activity.finish directly and bypasses any finish override in a subclass.
	 */
	public void superFinish() {
		super.finish();
	}
	
	/**
	 * Empty by default; subclasses override it to reload after the settings screen returns.
	 */
	protected void onRefresh() {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 99999 for request 99999, the request started by the right top button,
		// triggers onRefresh; every other result is ignored here.
		if (requestCode == 99999 && resultCode == 99999) {
			onRefresh();
		}
	}
	
}
