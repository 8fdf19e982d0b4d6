/*
 * Builds the same screen frame as AtvBase on FragmentActivity with the atv_base_main_frag layout,
 * so subclasses can host support fragments. onCreate binds the title bar views and colors the
 * title and status bar from application settings. It then adds the subclass content through
 * setView and reads the language type. It runs findView, init and configureListener only when
 * getBundle returns true, and finally disables split touch through the tree. Unlike AtvBase, the
 * language type stays in this instance only, and the settings button starts its screen without
 * waiting for a result.
 */
package com.calledor.kscpt.atv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

public abstract class AtvFragmentBase extends FragmentActivity {

	/**
	 * Run by onCreate in this order; the last three are skipped when getBundle returns false.
	 */
	protected abstract void setView();
	protected abstract void findView();
	protected abstract void init();
	protected abstract void configureListener();

	protected LinearLayout mBaseAll = null;
	protected LinearLayout mBaseTop = null;
	protected LinearLayout mBaseContent = null;
	protected LinearLayout mBaseBottom = null;

	protected RelativeLayout mBaseTopTitle = null;
	protected ImageView mBtnTopLeftImg = null;
	protected Button mBtnTopLeftTxt = null;
	protected ImageButton mBtnTopRightImg = null;
	protected Button mBtnTopRightTxt = null;
	protected TextView mTxtTopTitle = null;
	protected ImageView mImgTopTitle = null;
	private String link_url = null;

	protected View mViewShadow = null;

	/**
	 * Pixel width at index 0 and height at index 1; null until getDisplaySize runs.
	 */
	protected int[] mDeviceSize = null;

	protected LinearLayout llTopLeftMessage = null;
	protected ImageView imgTopLeftMessage = null;
	protected TextView txtTopLeftMessageCount = null;

	protected ImageButton mBtnTopLeftImg2 = null;
	protected Button mBtnTopRightTxt2 = null;
	protected ImageButton mBtnTopRightImg2 = null;
	protected ImageButton mBtnTopRightImg3 = null;

	/**
	 * Loaded from SPUtil in onCreate after setView; it is not written to Constants.LANG_TYPE.
	 */
	protected int mLanguageType = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.atv_base_main_frag);

		mBaseAll = (LinearLayout) findViewById(R.id.baseAll);
		mBaseTop = (LinearLayout) findViewById(R.id.baseTop);
		mBaseContent = (LinearLayout) findViewById(R.id.baseContent);
		mBaseBottom = (LinearLayout) findViewById(R.id.baseBottom);
		mBaseTopTitle = (RelativeLayout) findViewById(R.id.baseTopTitle);
		mBtnTopLeftImg = (ImageView) findViewById(R.id.btnTopLeftImg);
		mBtnTopRightImg = (ImageButton) findViewById(R.id.btnTopRightImg);
		mBtnTopLeftTxt = (Button) findViewById(R.id.btnTopLeftTxt);
		mBtnTopRightTxt = (Button) findViewById(R.id.btnTopRightTxt);
		mTxtTopTitle = (TextView) findViewById(R.id.txtTopTitle);
		mImgTopTitle = (ImageView) findViewById(R.id.imgTopTitle);
		mBtnTopLeftImg2 = (ImageButton) findViewById(R.id.btnTopLeftImg2);
		mBtnTopRightTxt2 = (Button) findViewById(R.id.btnTopRightTxt2);
		llTopLeftMessage = (LinearLayout) findViewById(R.id.llTopLeftMessage);
		txtTopLeftMessageCount = (TextView) findViewById(R.id.txtTopLeftMessageCount);
		imgTopLeftMessage = (ImageView) findViewById(R.id.imgTopLeftMessage);
		mBtnTopRightImg2 = (ImageButton) findViewById(R.id.btnTopRightImg2);
		mBtnTopRightImg3 = (ImageButton) findViewById(R.id.btnTopRightImg3);
		mViewShadow = (View) findViewById(R.id.viewShadow);

		MainApplication myApp = (MainApplication)this.getApplication();

		LogUtil.e("myApp.getMainColor():"+myApp.getMainColor()+",myApp.getSubColor():"+myApp.getSubColor());

		// The title bar is colored only for a main color of seven or more characters; otherwise
		// the status bar gets a fixed fallback color. The status bar changes only on API 23 and
		// above. A parse failure or other exception is printed and the rest of the block is
		// skipped.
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

		// Kept in a separate try so that a bad sub color cannot undo the main color handling.
		try {
			if (myApp.getSubColor().length() >= 7) {
				mTxtTopTitle.setTextColor(Color.parseColor(myApp.getSubColor()));
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Must precede findView so that the subclass layout is already inside mBaseContent when
		// its views are looked up.
		setView();

		mLanguageType = SPUtil.getInstance().getLanguageType(getContext());

		if (getBundle()) {
			findView();
			init();
			configureListener();

			// Placed after the hooks so that views created in init are also covered.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				clearMultiTouchAll();
			}

		} else {
			getBundleFail();
		}
	}

	/**
	 * onCreate does not call this; subclasses call it after findView. The left image triggers back
	 * navigation. The right image opens settings with a plain startActivity, so returning from
	 * settings triggers no refresh here.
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
				Intent intent = new Intent(AtvFragmentBase.this, AtvEventSettingMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * For a 720 by 1280 pixel display, mDeviceSize becomes {720, 1280}.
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
	 * Nothing is added for ids of 0 or less; each valid call appends another view to the content
	 * area.
	 */
	protected void setView(int layoutResId) {
		if(layoutResId > 0) {
			View view = InflateUtil.inflate(this, layoutResId, null);
			setView(view);
		}
	}

	/**
	 * A null view is ignored; otherwise the view is stretched to fill the content container.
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
	 * Views placed above and below take full width and their own height only.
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
	 * Override to validate incoming data. Returning false makes onCreate call getBundleFail and
	 * skip the remaining hooks.
	 */
	protected boolean getBundle() {
		return true;
	}

	/**
	 * Shows a short toast message and finishes this activity.
	 */
	protected void getBundleFail() {
		Alert.toastShort(this, "다시 시도해 주세요.");
		finish();
	}

	/**
	 * Disables motion event splitting on this group and recurses into each child that is itself a
	 * ViewGroup. The parameter must be a ViewGroup, because it is cast without a check.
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
	 * An existing instance of the target in the task is reused: the activities above it are
	 * cleared and the intent reaches its onNewIntent. isFinish decides whether this activity
	 * closes too.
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
	 * Reaches Activity.finish directly, even if a subclass overrides finish.
	 */
	public void superFinish() {
		super.finish();
	}

}
