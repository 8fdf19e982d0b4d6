/*
 * Shows the server's password-reminder page in an embedded WebView instead of a native form. init
 * sets the title, configures the view, and then loads the page. No listeners are registered.
 */
package com.calledor.kscpt.atv.user;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.util.LangUtil;

public class AtvUserPWFind extends AtvBase{
	
	private WebView mWebView = null;
	
	@Override
	protected void setView() {
		setView(R.layout.atv_user_pw_find);
	}

	@Override
	protected void findView() {
		mWebView = (WebView)findViewById(R.id.webView);
	}

	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_find_pw));
		
		WebSettings settings = mWebView.getSettings();
		// Wide viewport combined with overview mode fits the page to the screen width; zoom and
		// its controls are switched off, and JavaScript is enabled for the page.
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(true);
		
		mWebView.loadUrl("http://203.0.113.10/auth/reminder?app_id=2");  
	}

	@Override
	protected void configureListener() {
	}

}
