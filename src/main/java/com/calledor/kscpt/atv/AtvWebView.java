/*
 * Shows one link passed by intent. Document files are shown through the Google document viewer
 * inside the WebView, jpg/png images go to AtvShowPhoto, and anything else goes to the system with
 * ACTION_VIEW. The extra is read in getBundle. findView configures the WebView and then calls
 * init, which sets the title bar and calls setData, so routing runs only after the WebView exists.
 * In every branch the link is first matched against two known hosts and rewritten into viewUrl,
 * and only that rewritten value is used.
 */
package com.calledor.kscpt.atv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calledor.kscpt.R;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.LangUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class AtvWebView extends AtvBase {

    /* Member Fields */
    private JSONObject mJsonBoard = null;

    /* Layout Views */
    private WebView wvMain = null;


    /* Member Variables */
    private String mDocumentID = "";
    private int mType = 0;
    private int mModuleID = 0;

    /**
     * Set from the "link_url" extra; setData reads it without a null check.
     */
    String link_url = "";

    @Override
    protected boolean getBundle() {

        link_url = getIntent().getStringExtra("link_url");


        Log.i("link_url", link_url);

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
        // Lets page scripts open windows without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //웹뷰 플러그인 사용에 대한 설정
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        //window.open 사용에 대한 설정
        webSettings.setSupportMultipleWindows(true);
        //특정 페이지에 대한 줌을 제공하는지 여부를 설정합니다.
        webSettings.setSupportZoom(true);
        //내장 줌 컨트롤러 사용 여부
        webSettings.setBuiltInZoomControls(true);
        //그림을 보기 좋게 하기 위한 설정(이미지 리사이즈)
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        //캐시를 사용하지 않음
        webSettings.setCacheMode(2);
        // init loads the URL, so it must run after the settings above are applied.
        init();
    }

    @Override
    protected void init() {
        // 텍스트뷰 보이기

//        공통 타이틀 설정
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_detail));

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);


//		디폴트 화면 설정
        setData();

    }

    /**
     * 데이터 설정
     */
    public void setData() {
        // Only the empty string is skipped, which leaves the screen blank; the endsWith calls
        // below need link_url to be non-null.
        if (!"".equals(link_url)) {
            // Matching is by suffix and is case-sensitive except for PDF: "a.docx", "a.xlsx" and
            // "a.pptx" all match through the "x" test, while "a.DOC" does not.
            if (link_url.endsWith("PDF") ||
                    link_url.endsWith("pdf") ||
                    link_url.endsWith("hwp") ||
                    link_url.endsWith("doc") ||
                    link_url.endsWith("x") ||
                    link_url.endsWith("ppt")) {
                // Links clicked inside the viewer load in this same WebView instead of being
                // handed to another app.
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
                // <start> 구글 문서 뷰어로 열기

                String domain = "";
                String viewUrl = "";
                // Only links on the two known hosts produce a viewUrl, and replace swaps every
                // occurrence of the host in the string; for any other host viewUrl stays empty and
                // the viewer gets an empty url parameter.
                if (link_url.contains("203.0.113.10")) {
                    domain = "203.0.113.10";
                    viewUrl = link_url.replace(domain, "guide.example");
                } else if (link_url.contains("guide.example")) {
                    domain = "guide.example";
                    viewUrl = link_url.replace(domain, "guide.example");
                }

                // The link is appended unencoded, so any query string in it becomes part of the
                // viewer's own query.
                wvMain.loadUrl("http://docs.google.com/gview?embedded=true&url=" + viewUrl);
                wvMain.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                wvMain.getSettings().setLoadWithOverviewMode(true);
                wvMain.getSettings().setUseWideViewPort(true);
                // <end>
            } else if (link_url.endsWith("jpg") ||
                    link_url.endsWith("png")) {
                String domain = "";
                String viewUrl = "";
                if (link_url.contains("203.0.113.10")) {
                    domain = "203.0.113.10";
                    viewUrl = link_url.replace(domain, "guide.example");
                } else if (link_url.contains("guide.example")) {
                    domain = "guide.example";
                    viewUrl = link_url.replace(domain, "guide.example");
                }

                // For an unknown host viewUrl is empty, the list stays empty and no photo screen
                // opens, so this activity shows a blank WebView.
                ArrayList<String> urlList = new ArrayList<String>();
                if (!FormatUtil.isNullorEmpty(viewUrl)) {
                    urlList.add(viewUrl);
                }

                if (urlList.size() > 0) {
                    Intent intent = new Intent(AtvWebView.this, AtvShowPhoto.class);
                    // ArrayList is Serializable, so the list travels as a serializable extra under
                    // "EXTRAS_DATA".
                    intent.putExtra("EXTRAS_DATA", urlList);
                    startActivity(intent);
                }
            } else {
                // Launch failures, such as no app that handles the URI, are caught and logged, and
                // this screen stays open.
                try {
                    String domain = "";
                    String viewUrl = "";
                    if (link_url.contains("203.0.113.10")) {
                        domain = "203.0.113.10";
                        viewUrl = link_url.replace(domain, "guide.example");
                    } else if (link_url.contains("guide.example")) {
                        domain = "guide.example";
                        viewUrl = link_url.replace(domain, "guide.example");
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("ACTION_VIEW 에러", e.toString());
                }
            }
        }
    }	// setData()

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

}	// end of class
