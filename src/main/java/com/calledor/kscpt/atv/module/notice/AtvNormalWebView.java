/*
 * Shows the link passed in the "link_url" extra in one of three ways, chosen by how the link ends:
 * document files load in this screen's WebView through a server-side viewer, images open in
 * AtvShowPhoto, and anything else goes to an outside app. setData reads wvMain from findView and
 * link_url from getBundle, so both must run before init.
 */
package com.calledor.kscpt.atv.module.notice;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.LangUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class AtvNormalWebView extends AtvBase {

	private JSONObject mJsonBoard                     = null;
	private WebView    wvMain                         = null;
	private String     mDocumentID                    = "";
	private int        mType                          = 0;
	private int        mModuleID                      = 0;
	
	String link_url = "";

	@Override
	protected void setView() {
		setView(R.layout.atv_webview);
	}

	@Override
	protected boolean getBundle() {
		// setData picks its whole path from this value.
		link_url = getIntent().getStringExtra("link_url");
		Log.i("link_url", link_url);
		return true;
	}

	@Override
	protected void findView() {
		wvMain = (WebView) findViewById(R.id.wvMain);

		// JavaScript and multiple windows are allowed for pages in the viewer, and LOAD_NO_CACHE
		// makes each load fetch a fresh copy.
		WebSettings webSettings = wvMain.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
	

	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_detail));
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		setData();
	}

	public void setData() {
		
		// An empty link takes no branch, so the screen stays on a blank WebView.
		if(!"".equals(link_url)){
			// Documents are shown through the server-side PDF viewer
			if(link_url.endsWith("pdf")||link_url.endsWith("hwp")||link_url.endsWith("doc")||link_url.endsWith("x")||link_url.endsWith("ppt")){
				// Returning true after loadUrl keeps links opened inside the viewer in this
				// WebView instead of handing them to a browser.
				wvMain.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
					@Override
					public void onPageFinished(WebView view, String url) {

					}
				});
				// The link gets one known host swapped before it is used; the image and fallback
				// branches repeat the same step.
				String viewUrl = link_url;
				if(link_url.contains("203.0.113.10")){
					viewUrl = link_url.replace("203.0.113.10", "guide.example");
				}else if(link_url.contains("guide.example")){
					viewUrl = link_url.replace("guide.example", "guide.example");
				}
				// The link is appended as the file parameter without encoding, so any ? or & it
				// holds goes to the viewer unchanged.
				wvMain.loadUrl("http://203.0.113.20/pdfViewer?file="+viewUrl);
			}else if(link_url.endsWith("jpg")||link_url.endsWith("png")) {
				String viewUrl = link_url;
				if(link_url.contains("203.0.113.10")){
					viewUrl = link_url.replace("203.0.113.10", "guide.example");
				}else if(link_url.contains("guide.example")){
					viewUrl = link_url.replace("guide.example", "guide.example");
				}
				// AtvShowPhoto takes a list under EXTRAS_DATA; the size check skips the launch
				// when the rewritten link is empty.
				ArrayList<String> urlList = new ArrayList<>();
				if (!FormatUtil.isNullorEmpty(viewUrl)) {
					urlList.add(viewUrl);
				}

				if (urlList.size() > 0) {
					Intent intent = new Intent(AtvNormalWebView.this, AtvShowPhoto.class);
					intent.putExtra("EXTRAS_DATA", urlList);
					startActivity(intent);
				}
			}else{
				// Any other link goes to whatever app handles the URI; if none does, the error is
				// only logged and the screen stays open.
				try{
					String viewUrl = link_url;
					if(link_url.contains("203.0.113.10")){
						viewUrl = link_url.replace("203.0.113.10", "guide.example");
					}else if(link_url.contains("guide.example")){
						viewUrl = link_url.replace("guide.example", "guide.example");
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl));
					startActivity(intent);
				}catch (Exception e){
					Log.e("ACTION_VIEW 에러", e.toString());
				}
			}
		}


	}

	@Override
	protected void configureListener() {
		// The top-left button closes this screen.
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
