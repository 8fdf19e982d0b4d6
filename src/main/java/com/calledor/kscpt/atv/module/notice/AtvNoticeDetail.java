/*
 * Shows one notice in full. The notice JSON passed in the intent is used only for its id: init
 * immediately reloads the whole record from the notice API, and setData renders it as title,
 * summary, body, an optional photo, an optional attached file and a list of link rows. setData is
 * the only rendering path and runs after every successful load. Each run rebuilds the listeners
 * and swaps out the previous link block, so reloads never stack views. Edit opens AtvNoticeWrite
 * for a result that triggers another load. Delete asks for confirmation, calls the delete API and
 * closes with RESULT_OK.
 */
package com.calledor.kscpt.atv.module.notice;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.atv.AtvWebView;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvNoticeDetail extends AtvBase {

    private TextView mTxtTitle = null;
    private TextView mTxtDate = null;
    private TextView mTxtReCount = null;
    private TextView mTxtContnet = null;
    /**
     * Current notice record. It starts as the intent's JSON, is replaced by each successful API
     * response, and is read again by every click handler at click time, so handlers always act on
     * the latest load.
     */
    private JSONObject mJsonBoard = null;
    private LinearLayout mBaseScroll = null;
    private GImageView mImgContent = null;
    private LinearLayout llFileDownload = null;
    private TextView tvFileDownload = null;
    /**
     * Container that holds the link rows added by addLinks. It is kept so the next setData call
     * can remove it before adding a fresh one.
     */
    private View mViewLinkBase = null;
    
    ImageButton btnEdit = null;
    ImageButton btnDelete = null;
    
    /**
     * Filled from SPUtil in getBundle; stays -1 until then.
     */
    int user_level = -1;

    private String mDocumentID = "";
    private int mType = 0;
    /**
     * Passed to the edit screen; 0 when the record has no module_id.
     */
    private int mModuleID = 0;

    @Override
    protected boolean getBundle() {

        boolean result = false;

        // Without this extra the method returns false, and only user_level is set.
        String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");

        user_level = SPUtil.getInstance().getUserLevel(getBaseContext());
        
        if (!FormatUtil.isNullorEmpty(jsonStr)) {
            mJsonBoard = JSONUtil.createObject(jsonStr);
            mType = getIntent().getIntExtra("EXTRAS_TYPE", 0);
            LogUtil.i("mTalkInfo123: " + mJsonBoard);

            // This id is what callApi_getNotice appends to the request path, so a missing id
            // requests the bare notice path.
            mDocumentID = JSONUtil.getString(mJsonBoard, "id", "");
            mModuleID = JSONUtil.getInteger(mJsonBoard, "module_id", 0);

            result = true;
        }

        return result;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_board_info);
    }

    @Override
    protected void findView() {
        mTxtTitle = (TextView) findViewById(R.id.txtTitle);
        mTxtDate = (TextView) findViewById(R.id.txtDate);
        mTxtReCount = (TextView) findViewById(R.id.txtReCount);
        mTxtContnet = (TextView) findViewById(R.id.txtContent);
        mBaseScroll = (LinearLayout) findViewById(R.id.baseScroll);
        mImgContent = (GImageView) findViewById(R.id.imgContent);
        llFileDownload = (LinearLayout) findViewById(R.id.llFileDownload);
        tvFileDownload = (TextView) findViewById(R.id.tvFileDownload);
        
        // The download row label is a fixed literal rather than a resource, so it does not follow
        // LANG_TYPE the way the title does.
        tvFileDownload.setText("자료다운로드");
        
        btnEdit = (ImageButton) findViewById(R.id.btnEdit);
        btnDelete = (ImageButton) findViewById(R.id.btnDelete);
    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_detail));

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        // Nothing from the intent is shown directly; content appears only after this request
        // succeeds and its handler calls setData.
        callApi_getNotice();

    }

    public void setData() {

        // RESULT_OK is set on every render, so the caller gets RESULT_OK after any successful load
        // even when nothing changed.
        setResult(RESULT_OK);

        String title = JSONUtil.getString(mJsonBoard, "title");
        String summary = JSONUtil.getString(mJsonBoard, "summary");
        String contents = JSONUtil.getString(mJsonBoard, "contents");
        
        // When LANG_TYPE is 2, the _en variants replace all three fields together; any other value
        // keeps the base keys.
        if(Constants.LANG_TYPE == 2){
        	title = JSONUtil.getString(mJsonBoard, "title_en");
        	summary = JSONUtil.getString(mJsonBoard, "summary_en");
        	contents = JSONUtil.getString(mJsonBoard, "contents_en");
        }
        mTxtTitle.setText(title);
        mTxtDate.setText(summary);

        // A summary of only whitespace hides the date row. Nothing here makes it visible again, so
        // once hidden it stays hidden across reloads.
        if (summary.trim().length() == 0) {
            mTxtDate.setVisibility(View.GONE);
        }

        mTxtReCount.setVisibility(View.GONE);
        mTxtContnet.setText(contents);

        // The photo view is shown only when photo_1 is non-empty. Its height is set later, in the
        // callback, once the bitmap arrives.
        if (!FormatUtil.isNullorEmpty(JSONUtil.getString(mJsonBoard, "photo_1", ""))) {
            mImgContent.setVisibility(View.VISIBLE);
            mImgContent.setCallback(new GImageView.Callback() {
                @Override
                public void callback(int flag, Object tag, Bitmap bmp) {
                    if (bmp != null) {
                        int height = bmp.getHeight();
                        int width = bmp.getWidth();
                        // Keeps the bitmap's aspect ratio against the first element of
                        // getDisplaySize. For example, a 600-high, 800-wide bitmap with 1080 there
                        // gives 0.75 × 1080 = 810 pixels.
                        mImgContent.getLayoutParams().height = (int) (((float) height / width) * ImageUtil.getDisplaySize(AtvNoticeDetail.this.getContext())[0]);
                        mImgContent.setImageBitmap(bmp);
                    }
                }
            });
            // photo_1 is appended to the fixed server base, so it must hold a path on that server
            // rather than a full URL.
            mImgContent.setImageURL("http://203.0.113.10" + JSONUtil.getString(mJsonBoard, "photo_1", ""), "");
        } else {
            mImgContent.setVisibility(View.GONE);
        }
        
        
        // An empty file_1 hides the download row. The listener below is attached either way.
        String file_1 = JSONUtil.getString(mJsonBoard, "file_1", "");
        if("".equals(file_1)){
        	llFileDownload.setVisibility(View.GONE);
        }else{
        	llFileDownload.setVisibility(View.VISIBLE);
        }
        
        llFileDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String link_url = JSONUtil.getString(mJsonBoard, "file_1", "");
				
				// With setting_download at 0, the routing by file ending below is taken. A value
				// of 1 would send every file straight to ACTION_VIEW.
				int setting_download = 0;
				
				if("".equals(link_url) == false){
					
					if(setting_download ==1){
					 try {
			                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
			                startActivity(intent);
			            } catch (Exception e) {
			                Log.e("ACTION_VIEW 에러", e.toString());
			            }
					}else if(setting_download == 0){
						
						// Suffix checks are case-sensitive and run in order. hwp, doc and anything
						// ending in x (such as docx or xlsx) open in AtvWebView. For example, a
						// file ending in DOC matches none of the checks and falls through to
						// ACTION_VIEW.
						if(link_url.endsWith("hwp") ||link_url.endsWith("doc") ||link_url.endsWith("x") ||link_url.endsWith("ppt") ){
							Intent intent1 = new Intent(getContext(), AtvWebView.class);
	            			intent1.putExtra("link_url", link_url);
	            			startActivity(intent1);
							
						}else if(link_url.endsWith("PDF") ||link_url.endsWith("pdf")){
							// PDF files are not opened from the file download row
							
						}else if(link_url.endsWith("jpg") ||link_url.endsWith("png")){

		            		// AtvShowPhoto gets a one-element list of URLs. link_url is already
		            		// known to be non-empty, so the list always has that one entry.
		            		ArrayList<String> urlList = new ArrayList<String>();
		            		if(!FormatUtil.isNullorEmpty(link_url))urlList.add(link_url);
		            		if(urlList.size() >0){
		            			Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
		            			intent.putExtra("EXTRAS_DATA", urlList);
		            			startActivity(intent);
		            		}

						}else{
							// Any other ending goes to the system viewer. If starting it throws,
							// for example because no app can handle the URI, the error is only
							// logged.
							try {
				                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
				                startActivity(intent);
				            } catch (Exception e) {
				                Log.e("ACTION_VIEW 에러", e.toString());
				            }
						}
						
					}
					
				}
			
			}

        });
        
       // Edit passes the whole current record and the module id. onActivityResult does not check
       // request code 1004; it reacts to RESULT_OK alone.
       btnEdit.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(v.getContext(), AtvNoticeWrite.class);
			intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
			intent.putExtra("EXTRAS_JSON_STRING",  mJsonBoard.toString());
			startActivityForResult(intent, 1004);
		}
	});
       
    
    btnDelete.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Alert alert = new Alert();
	        alert.setOnCloseListener(new Alert.OnCloseListener() {
	
	            @Override
	            public void onClose(DialogInterface dialog, int which) {
	                if (1 == which) {
	                	// Only the callback value 1 starts the deletion, and it uses the id of the
	                	// currently loaded record.
	                	callApi_deleteDocumentList(JSONUtil.getString(mJsonBoard, "id", "", false));
	                }
	            }
	        });
	        // The button labels are passed in the order delete, cancel. This order is what the
	        // which value above is compared against.
	        alert.showAlert(v.getContext(), LangUtil.getStringFromRes(getContext(), R.string.write_delete), true, new String[] { LangUtil
	                .getStringFromRes(getContext(), R.string.delete), LangUtil.getStringFromRes(getContext(), R.string.cancel) });
	
		}
	});

        // A null or empty links array still removes the previous link block, so links dropped by
        // an edit disappear after the reload.
        addLinks(mBaseScroll, JSONUtil.getJSONArray(mJsonBoard, "links"));

    }

    /**
     * Builds one container holding one tappable row per link, placed under base. Calling it again
     * replaces the earlier container rather than adding a second one.
     */
    private void addLinks(ViewGroup base, JSONArray linkArray) {

        if (mViewLinkBase != null) {
            base.removeView(mViewLinkBase);
            mViewLinkBase = null;
        }

        if (linkArray != null && linkArray.length() > 0) {

            View viewAddLinkBase = InflateUtil.inflate(AtvNoticeDetail.this, R.layout.item_add_base, null);
            // The same params object is reused for the container and for every row: full width,
            // height fitted to content.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            base.addView(viewAddLinkBase, layoutParams);
            mViewLinkBase = viewAddLinkBase;

            for (int i = 0; i < linkArray.length(); i++) {

                // Rows are added in array order; each row's click handler keeps its own JSON and
                // URL.
                final JSONObject json = JSONUtil.getJSONObject(linkArray, i);

                View viewAddLink = InflateUtil.inflate(AtvNoticeDetail.this, R.layout.item_add_link, null);
                ((LinearLayout) viewAddLinkBase).addView(viewAddLink, layoutParams);

                LinearLayout baseRow = (LinearLayout) viewAddLink.findViewById(R.id.baseRow);
                TextView txtHomePageTitle = (TextView) viewAddLink.findViewById(R.id.txtHomePageTitle);
                TextView txtHomePage = (TextView) viewAddLink.findViewById(R.id.txtHomePage);

                // The URL is set on this view but it stays hidden; only the link name is shown.
                txtHomePage.setVisibility(View.GONE);

                txtHomePageTitle.setText(JSONUtil.getString(json, "name", ""));

                String href = JSONUtil.getString(json, "href", "");

                if (!href.startsWith("http://") && !href.startsWith("https://")) {
                    href =  "http://" + href;
                }

                final String link_url = href;
                txtHomePage.setText(link_url);

                // Uses the same routing as the file download row, except that PDF links open in
                // AtvNormalWebView instead of being ignored.
                baseRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int setting_download = 0;
        				
        				if("".equals(link_url) == false){
        					
        					if(setting_download ==1){
        					 try {
        			                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
        			                startActivity(intent);
        			            } catch (Exception e) {
        			                Log.e("ACTION_VIEW 에러", e.toString());
        			            }
        					}else if(setting_download == 0){
        						
        						if(link_url.endsWith("hwp") ||link_url.endsWith("doc") ||link_url.endsWith("x") ||link_url.endsWith("ppt") ){
        							Intent intent1 = new Intent(getContext(), AtvWebView.class);
        	            			intent1.putExtra("link_url", link_url);
        	            			startActivity(intent1);
        							
        						}else if(link_url.endsWith("PDF") ||link_url.endsWith("pdf")){
        							
        							Intent intent1 = new Intent(getContext(), AtvNormalWebView.class);
        	            			intent1.putExtra("link_url", link_url);
        	            			startActivity(intent1);
        							
        						}else if(link_url.endsWith("jpg") ||link_url.endsWith("png")){

                            		ArrayList<String> urlList = new ArrayList<String>();
                            		if(!FormatUtil.isNullorEmpty(link_url))urlList.add(link_url);
                            		if(urlList.size() >0){
                            			Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
                            			intent.putExtra("EXTRAS_DATA", urlList);
                            			startActivity(intent);
                            		}

        						}else{
        							try {
        				                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
        				                startActivity(intent);
        				            } catch (Exception e) {
        				                Log.e("ACTION_VIEW 에러", e.toString());
        				            }
        						}
        						
        					}
        					
        				}

                    }
                });

            }

        }

    }

    /**
     * Fetches the current notice by the id in mJsonBoard. It is used for the first load, after an
     * edit, and after a delete that fails with 401.
     */
    private void callApi_getNotice() {

        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10" + "/api/v1/notice/" + JSONUtil.getString(mJsonBoard, "id", ""));
        client.addParameter("_method", "GET");
        client.addProgress();
        client.setDecoder(new GJSONDecoder(1));
        // Every failure ends in finish(), so a notice that cannot be loaded never stays on screen.
        // Only 401 and unmatched statuses show a toast; 400 and 500 are only logged.
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if (bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));

                }

                finish();

            }

        });
        client.addHandler(new IHttpHandler() {
    		
            @Override
            public GBean handle(GBean bean) {
                // The response entity replaces the whole record before re-rendering. A null entity
                // leaves the screen as it was.
                final JSONObject json = (JSONObject) bean.get("entity");
                if (json != null) {
                    mJsonBoard = (JSONObject) bean.get("entity");
                    setData();
                }
                return null;
            }

        });

        GExecutor.getInstance().cancelAndExecute(client);

    }

    @Override
    protected void configureListener() {

        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AtvNoticeDetail.this.finish();
            }
        });

    }
    
    /**
     * Deletes the notice with the given id, using the same request setup as callApi_getNotice but
     * with the DELETE method.
     */
    private void callApi_deleteDocumentList(String id) {

    	GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.10" + "/api/v1/notice/" + id);
        client.addParameter("_method", "DELETE");
        client.addProgress();
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                // Unlike a failed load, a failed delete keeps the screen open. A 401 here
                // re-fetches the notice, and that fetch closes the screen if it also fails.
                if (bean.getHttpStatus() == 401) {
                    callApi_getNotice();
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));

                }
            }

        });
        client.addHandler(new IHttpHandler() {
    		
            @Override
            public GBean handle(GBean bean) {
            	// Sets RESULT_OK so the caller can refresh its list, then closes this screen.
            	setResult(RESULT_OK);
        		finish();
                return null;
            }

        });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK from a child screen is passed on to this screen's caller and triggers a
        // fresh load. Other result codes are ignored.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            callApi_getNotice();
        }
    }

}
