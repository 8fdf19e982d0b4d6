/*
 * Shows one exhibitor booth. getBundle reads an event id, a module id and a booth JSON from the
 * launching intent, and init fills the header, photo and text fields from that JSON before asking
 * the server for the same exhibitor by its id. On success the handler replaces mJsonBooth with the
 * returned entity, redraws the same fields and appends one tappable row per link under
 * mBaseScroll. A link is opened in the in-app document viewer, the photo viewer or an external app
 * depending on how its URL ends. The talk and user rows start other screens and read mJsonBooth
 * when tapped, so after a response they pass the server's copy.
 */
package com.calledor.kscpt.atv.module.booth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.atv.AtvWebView;
import com.calledor.kscpt.atv.module.AtvModuleSearchUser;
import com.calledor.kscpt.atv.module.talk.AtvTalkList;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.GImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvBoothInfo extends AtvBase {
	
	private GImageView mImgProfile = null;
	private TextView mTxtName = null;
	private TextView mTxtDesc = null;
	private LinearLayout mBaseBoothTalk = null;
	private TextView mtxtBoothNumber = null;
	private TextView mTxtLocation = null;
	private LinearLayout baseBooothUser = null;
	
	/**
	 * Starts as the intent's JSON and is swapped for the server entity on success; the click
	 * listeners read whichever object is current at click time.
	 */
	private JSONObject mJsonBooth = null;
	private int mEventID = 0;
	private int mModuleID = 0;
	
	private LinearLayout mBaseScroll = null;
	
	@Override
	protected boolean getBundle() {
		boolean isBundle = true;
		
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		mJsonBooth = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
		
		// A missing id extra defaults to 0 and makes getBundle return false, e.g. no
		// EXTRAS_MODULE_ID gives mModuleID 0 and false. The booth JSON itself is not checked here.
		if(mEventID >= 1 && mModuleID >= 1) {
			LogUtil.d("mEventID : " + mEventID);
			LogUtil.d("mModuleID : " + mModuleID);
			
			LogUtil.json(mJsonBooth);
		} else {
			isBundle = false;
		}
		
		return isBundle;
	}
	
	@Override
	protected void setView() {
		setView(R.layout.atv_booth_info);
	}
	
	@Override
	protected void findView() {
		
		mImgProfile = (GImageView)findViewById(R.id.imgProfile);
		mTxtName = (TextView)findViewById(R.id.txtName);
		mTxtDesc = (TextView)findViewById(R.id.txtDesc);
		
		mBaseBoothTalk = (LinearLayout)findViewById(R.id.baseBooothTalk);

		mtxtBoothNumber = (TextView)findViewById(R.id.txtBoothNumber);
		mTxtLocation = (TextView)findViewById(R.id.txtLocation);
		mBaseScroll = (LinearLayout)findViewById(R.id.baseScroll);
	
		baseBooothUser = (LinearLayout)findViewById(R.id.baseBooothUser);
		

	}
	
	@Override
	protected void init() {
		
		// Uses views looked up in findView, so findView must have run before init.
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.booth_title));
		
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		
		// photo_1 holds a path that is appended to the server host; an empty or missing value
		// shows the launcher icon instead.
		if(!FormatUtil.isNullorEmpty(JSONUtil.getString(mJsonBooth, "photo_1", ""))) {
			mImgProfile.setImageURL("http://203.0.113.10" + JSONUtil.getString(mJsonBooth, "photo_1", ""));
			
		} else {
			mImgProfile.setImageResource(R.drawable.ic_launcher);
		}
		
		
		mTxtName.setText(JSONUtil.getString(mJsonBooth, "name", ""));

		// The booth's summary is what fills the booth-number view, and the user-search screen
		// later uses the same value as its title.
		mtxtBoothNumber.setText(JSONUtil.getString(mJsonBooth, "summary", ""));
		
		mTxtLocation.setText(JSONUtil.getString(mJsonBooth, "location", ""));

		mTxtDesc.setText(JSONUtil.getString(mJsonBooth, "desc", ""));
		
		// Until the response arrives, the screen shows the intent's data; the success handler
		// redraws every one of these fields.
		callApi_getExhibitorInfo();
	}
	
	/**
	 * Does nothing for a null or empty array; otherwise adds one container to base and one row per
	 * link inside it. Each call appends a new container, so calling it twice shows the links
	 * twice.
	 */
	private void addLinks(ViewGroup base, JSONArray linkArray) {
		
		if(linkArray != null && linkArray.length() > 0) {
			// base
			View viewAddLinkBase = InflateUtil.inflate(this, R.layout.item_add_base, null);
			// The same params object, full width and wrapped height, is reused for the container
			// and every row.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			base.addView(viewAddLinkBase, layoutParams);
			
			for(int i = 0; i < linkArray.length(); i++) {
				JSONObject json = JSONUtil.getJSONObject(linkArray, i);
				
				View viewAddLink = InflateUtil.inflate(this, R.layout.item_add_link, null);
				((LinearLayout)viewAddLinkBase).addView(viewAddLink, layoutParams);
				
				LinearLayout baseRow = (LinearLayout)viewAddLink.findViewById(R.id.baseRow);
				TextView txtHomePageTitle = (TextView)viewAddLink.findViewById(R.id.txtHomePageTitle);
				TextView txtHomePage = (TextView)viewAddLink.findViewById(R.id.txtHomePage);
				
				// The URL view is filled but stays hidden, so each row shows only the link's name
				// while the whole row takes the tap.
				txtHomePage.setVisibility(View.GONE);
				
				
				txtHomePageTitle.setText(JSONUtil.getString(json, "name", ""));
				
				
				String href = JSONUtil.getString(json, "href", "");
				
				if(!href.startsWith("http://") && !href.startsWith("https://")) {
					href = "http://" + href;
				}
				
				// A final copy is needed so the anonymous click listener can capture the URL.
				final String link_url = href;
				txtHomePage.setText(link_url);
				baseRow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!("".equals(link_url))) {

							ArrayList<String> urlList = new ArrayList<String>();
							
							// 1: always open externally, 0: choose the viewer by file type
							final int setting_download=0;
							
							if (setting_download==1){
								try {
									Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(link_url));
									startActivity( browse );
								} catch( Exception e ) {
									Log.e("ACTION_VIEW 에러", e.toString());
								}
							}
							
							if (setting_download==0){
								
							// The match is on the URL's last characters and is case-sensitive
							// apart from PDF/pdf. A URL ending in .docx or .pptx matches the "x"
							// test and opens in AtvWebView, and so does any other URL ending in x.
							// A query string after the extension prevents a match and sends the
							// URL to the last branch.
							if(link_url.endsWith("PDF") || link_url.endsWith("pdf") || link_url.endsWith("hwp")|| link_url.endsWith("doc")|| link_url.endsWith("x")|| link_url.endsWith("ppt")){
								Intent intent;
			            		intent = new Intent(getContext(), AtvWebView.class);	
			            		intent.putExtra("link_url", link_url);	
				        		
				        		startActivity(intent);
				            }
			            	else if(link_url.endsWith("jpg") || link_url.endsWith("png")) {
			            		
			            		// An image link is wrapped in a one-element list, the form
			            		// AtvShowPhoto takes under EXTRAS_DATA.
			            		if(!FormatUtil.isNullorEmpty(link_url)) {
			            			urlList.add(link_url);
			            		}
		        			
		        				if(urlList != null && urlList.size() > 0) {
		        					Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
		        					intent.putExtra("EXTRAS_DATA", urlList);
		        					startActivity(intent);
		        				}
			            	} 
			            	else {
			            		// Every other URL goes to whatever app handles ACTION_VIEW; if
			            		// starting it throws, for example because no app can open it, the
			            		// error is only logged.
			            		try {
			            			Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(link_url));
		                        	startActivity( browse );
			            		} catch( Exception e ) {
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

	
	@Override
	protected void configureListener() {
		
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mBaseBoothTalk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(v.getContext(), AtvTalkList.class);
				intent.putExtra("EXTRAS_EVENT_ID", mEventID);
				intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
				intent.putExtra("EXTRAS_TITLE", "Chatting");
				// The component id is the booth's "id" read as an integer, defaulting to 0. The
				// type is fixed to "exhibitor".
				intent.putExtra("EXTRAS_COMPONENT_ID", JSONUtil.getInteger(mJsonBooth, "id", 0));
				intent.putExtra("EXTRAS_COMPONENT_TYPE", "exhibitor");
				startActivity(intent);
			}
		});
		
		
		baseBooothUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Log.i("부스유저조회", mJsonBooth.toString());
				Log.i("부스유저조회", Integer.toString(main_app.contact_module_id));
				
				Intent intent = new Intent(getApplicationContext(), AtvModuleSearchUser.class);
				intent.putExtra("EXTRAS_EVENT_ID", mEventID);
				intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
				// The whole booth JSON is passed as a string with type "booth", so the user-search
				// screen receives the intent's JSON or the server copy, whichever mJsonBooth
				// currently holds.
				intent.putExtra("EXTRAS_JSON_STRING", mJsonBooth.toString());
				intent.putExtra("EXTRAS_TYPE", "booth");
				intent.putExtra("EXTRAS_TITLE", JSONUtil.getString(mJsonBooth, "summary", ""));
				
				startActivity(intent);
				
				
			}
		});
		
	}
	
	private void callApi_getExhibitorInfo() {
		GPClient client = new GPClient(this, 200);
		// The booth id from the intent JSON is appended to the exhibitor path; the "_method"
		// parameter names the HTTP verb.
		client.setUri("http://203.0.113.10/api/v1/exhibitor/" + JSONUtil.getString(mJsonBooth, "id", ""));
		client.addParameter("_method", "GET");//방식
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));

		client.addHandler(new GFailedHandler() {//에러뜨나 판단
			@Override
			public void failedExecute(GBean b) {
				LogUtil.d("failedExecute bean.getHttpStatus() : " + b.getHttpStatus());
				// Only 401 and statuses other than 400 and 500 show a toast; 400 and 500 are just
				// logged, leaving the intent's data on screen.
				if(b.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
				} else if(b.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if(b.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});
		
		client.addHandler(new IHttpHandler() {
			@SuppressWarnings("static-access")
			@Override
			public GBean handle(GBean b) {//최종성공
				
				// The response entity becomes the booth object; if it is not a JSONObject this
				// cast throws ClassCastException.
				mJsonBooth = (JSONObject) b.get("entity");
				
				if(!FormatUtil.isNullorEmpty(JSONUtil.getString(mJsonBooth, "photo_1", ""))) {
					mImgProfile.setImageURL("http://203.0.113.10"+JSONUtil.getString(mJsonBooth, "photo_1", ""));
				} else {
					mImgProfile.setImageResource(R.drawable.ic_launcher);
				}
				
				
				mTxtName.setText(JSONUtil.getString(mJsonBooth, "name", ""));

				mtxtBoothNumber.setText(JSONUtil.getString(mJsonBooth, "summary", ""));
				
				mTxtLocation.setText(JSONUtil.getString(mJsonBooth, "location", ""));

				mTxtDesc.setText(JSONUtil.getString(mJsonBooth, "desc", ""));
				
				// setTextIsSelectable exists from API level 11, so newer devices get native
				// selection. Older ones get a long-click dialog whose single item copies the text
				// through the legacy android.text.ClipboardManager.
				if(Build.VERSION.SDK_INT > 10) {
					
					mTxtDesc.setTextIsSelectable(true);
					
				} else {
					mTxtDesc.setLongClickable(true);
					
					mTxtDesc.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							
							TextView tv=((TextView) v);
							// The text is read when the long click happens, so the copy matches
							// what is displayed at that moment.
							final String m=tv.getText().toString();
							AlertDialog.Builder dial=new AlertDialog.Builder(AtvBoothInfo.this);
							dial.setTitle("infomation copy");
							final CharSequence[] items={"coup"};
							dial.setItems(items, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {					
									android.text.ClipboardManager clip = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
									clip.setText(m); 
									dialog.dismiss();
								}
								
							});
							dial.show();
							
							return false;
						}
					});
				}
				
				
				// Links come only from the server entity; the intent's JSON never has its links
				// drawn.
				JSONArray linkArray = JSONUtil.getJSONArray(mJsonBooth, "links");
				
				addLinks(mBaseScroll, linkArray);
				
				return null;
			}
		});
		
		// The request is queued here, and both handlers run later when it completes.
		GExecutor.getInstance().execute(client);
	}
	
}
