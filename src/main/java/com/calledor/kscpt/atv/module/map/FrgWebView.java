/*
 * Shows one web page inside a fragment. The address travels in the argument bundle under
 * "link_url". onCreateView inflates the layout, reads the address and configures the WebView
 * settings before setData installs the client and starts loading.
 */
package com.calledor.kscpt.atv.module.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calledor.kscpt.R;

public class FrgWebView extends Fragment {
	 
	private View mBase = null;
	
	private WebView wvMain = null;
	String link_url = "";
	
	public FrgWebView(){
	}
	
	public FrgWebView(String _url){
		this.link_url = _url;
		Bundle args = new Bundle();
		args.putString("link_url", _url);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("FrgWebView", "onCreateView");
		
		mBase = inflater.inflate(R.layout.atv_webview_slide, null);
		wvMain = (WebView)mBase.findViewById(R.id.wvMain);
		// Reading from the arguments rather than the field keeps the address when the system
		// recreates the fragment through the no-argument constructor.
		link_url = getArguments().getString("link_url");
		
		//Init WebSettings
		WebSettings webSettings = wvMain.getSettings();
		webSettings.setJavaScriptEnabled(true);//자바스크립트 사용
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(true);//화면 줌인 줌아웃 설정
		webSettings.setBuiltInZoomControls(true);//줌인 줌아웃 버튼 설정
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);//wide viewport사용설정.
		// With caching off, every load fetches the page again from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //캐시 사용하지 않음
		
		setData();
		
		return mBase;
	}
	
	public void setData() {
		// WebViewClient내에서 상세한 이벤트 핸들링이 가능하다.
	    wvMain.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// Returning true after loading the link here keeps navigation inside this WebView
	        	// instead of handing the link to another app.
	        	view.loadUrl(url);// 다른 페이지로 넘어가더라도 웹뷰에서 실행
	        	return true;
	        }
	 
	        @Override
	        public void onPageFinished(WebView view, String url) {}
	    });
	    // loading 경로 설정!
	    wvMain.loadUrl(link_url);

	}
	
}
