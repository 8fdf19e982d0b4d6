/*
 * Link viewer for custom pages. The "linkaddr" extra gets the stored user number appended when it
 * ends in "user_id=", and setData then routes it: http links and document files load directly in
 * the WebView, jpg/png links go to AtvShowPhoto, and anything else goes to ACTION_VIEW. On the
 * WebView path it installs a client that reloads clicked links after a delay. It also installs a
 * chrome client that hosts popup windows as child WebViews of wvMain and answers JavaScript alerts
 * with a native dialog. findView sets up the WebView and calls init, which sets the title from the
 * "title" extra and then calls setData.
 */
package com.calledor.kscpt.atv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calledor.kscpt.R;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class AtvWebViewCust extends AtvBase {

    /* Member Fields */
    private JSONObject mJsonBoard = null;

    /* Layout Views */
    private WebView wvMain = null;


    /* Member Variables */
    private String mDocumentID = "";
    private int mType = 0;
    private int mModuleID = 0;

    String link_url = null;
    String basic_code = null;

    int user_number = 0;
    String title = "";

    @Override
    protected boolean getBundle() {

        link_url = getIntent().getStringExtra("linkaddr");
        if (link_url.endsWith("user_id=")) {
            link_url = link_url + SPUtil.getInstance().getUserNumber(getApplicationContext());
        }

        LogUtil.d("link_url_cust: " + link_url);

        basic_code = getIntent().getStringExtra("basic_code");
        title = getIntent().getStringExtra("title");

        return true;

    }

    @Override
    protected void setView() {
        setView(R.layout.atv_webview);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void findView() {

        wvMain = (WebView) findViewById(R.id.wvMain);
        WebSettings webSettings = wvMain.getSettings();
        //※자바스크립트 사용을 위한
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // DOM storage lets loaded pages use localStorage and sessionStorage.
        webSettings.setDomStorageEnabled(true);

        //웹뷰 플러그인 사용에 대한 설정
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        //window.open 사용에 대한 설정
        webSettings.setSupportMultipleWindows(true);
        //특정 페이지에 대한 줌을 제공하는지 여부를 설정합니다.
        webSettings.setSupportZoom(true);
//		내장 줌 컨트롤러 사용 여부
        webSettings.setBuiltInZoomControls(true);
        //그림을 보기 좋게 하기 위한 설정(이미지 리사이즈)
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        //캐시를 사용하지 않음
        webSettings.setCacheMode(2);
        // init loads the link, so all settings above must already be in place.
        init();
    }


    @Override
    protected void init() {
        // 텍스트뷰 보이기

//        공통 타이틀 설정
        mTxtTopTitle.setVisibility(View.VISIBLE);
        // A missing or empty "title" extra falls back to the fixed default text.
        if (title != null && title.length() > 0) {
            mTxtTopTitle.setText(title);
        } else {
            mTxtTopTitle.setText("세부내용");
        }

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

        int back_button_bg_yn = 1;
        if (back_button_bg_yn == 0) {
            mBtnTopLeftImg.setBackground(null);
        }

        user_number = SPUtil.getInstance().getUserNumber(getApplicationContext());

//		디폴트 화면 설정
        setData();

    }

    /**
     * 데이터 설정
     */
    public void setData() {
        if (!"".equals(link_url)) {

            LogUtil.d("link_url_level: " + link_url);
            if (link_url.startsWith("http://") ||
                    link_url.endsWith("PDF") ||
                    link_url.endsWith("pdf") ||
                    link_url.endsWith("hwp") ||
                    link_url.endsWith("doc") ||
                    link_url.endsWith("x") ||
                    link_url.endsWith("ppt")) {

                LogUtil.d("link_url_level wvMain.loadUrl");

                wvMain.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        // The url is copied into a final local so the Runnable can use it.
                        final String urls = url;

                        // Returning true cancels the WebView's own navigation, and the load runs
                        // 500 ms later on the UI thread through the view's message queue. Two
                        // clicks inside that window schedule two loads, and the later one wins.
                        wvMain.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                wvMain.loadUrl(urls);
                            }
                        }, 500);

                        return true;
                    }
                });

                // <start> popup window
                wvMain.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        // Runs for window.open or a link with a new target. The new WebView starts
                        // with default settings, so JavaScript is off in it.
                        WebView newWebView = new WebView(AtvWebViewCust.this);
                        newWebView.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onCloseWindow(WebView window) {
                                window.setVisibility(View.GONE);
                                wvMain.removeView(window);
                            }
                        });
                        // Added as a child of wvMain so it overlays the page; onCloseWindow hides
                        // it and removes it again when the page calls window.close().
                        wvMain.addView(newWebView);
                        // Window creation completes only when the new WebView is handed back
                        // through the transport and the message is sent; returning true reports
                        // that a window was made.
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(newWebView);
                        resultMsg.sendToTarget();
                        return true;
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                        // The dialog cannot be cancelled, so the page's script stays blocked until
                        // OK calls result.confirm().
                        new AlertDialog.Builder(AtvWebViewCust.this)
                                .setTitle("AlertDialog")
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.confirm();
                                            }
                                        })
                                .setCancelable(false)
                                .create()
                                .show();

                        return true;
                    }
                    // <end> popup window
                });

                wvMain.getSettings().setJavaScriptEnabled(true);

                //Enable Local Storage
                wvMain.getSettings().setDomStorageEnabled(true);

                wvMain.loadUrl(link_url);
            } else if (link_url.endsWith("jpg") ||
                    link_url.endsWith("png")) {
                LogUtil.d("link_url_level showphoto");

                ArrayList<String> urlList = new ArrayList<String>();
                if (!FormatUtil.isNullorEmpty(link_url)) {
                    urlList.add(link_url);
                }

                if (urlList.size() > 0) {
                    Intent intent = new Intent(AtvWebViewCust.this, AtvShowPhoto.class);
                    // The list carries the single link as a serializable extra under
                    // "EXTRAS_DATA".
                    intent.putExtra("EXTRAS_DATA", urlList);
                    startActivity(intent);
                }
            } else {
                LogUtil.d("link_url_level ACTION_VIEW");
                try {
                    // The raw link is parsed unchanged; a launch failure, such as no matching app,
                    // is logged and this screen stays open.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("ACTION_VIEW 에러", e.toString());
                }
            }
        }
    }    // setData()

    @Override
    protected void configureListener() {
//		리스너 설정
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button in the title bar closes this activity.
                finish();
            }
        });
    }


}    // end of class
