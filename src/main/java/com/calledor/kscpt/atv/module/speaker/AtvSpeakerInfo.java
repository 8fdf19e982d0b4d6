/*
 * Shows one speaker's profile from a JSON object passed in the launching Intent, then fetches the
 * speaker's full record to list their schedule entries and related links. The AtvBase lifecycle
 * calls getBundle to validate the extras, setView and findView to bind widgets, init to fill the
 * header and start the speaker request, and configureListener for the back and share buttons. The
 * speaker response is merged with local DBHelper rows before addEvents draws them, while addLinks
 * fills array_link, which the share button later joins into a text message. Toggling a schedule
 * row's check calls register or unregister, updates the database and that row's JSON, then reloads
 * the speaker so the list reflects the change.
 */
package com.calledor.kscpt.atv.module.speaker;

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
import com.calledor.kscpt.atv.AtvWebViewCust;
import com.calledor.kscpt.atv.module.schedule.AtvScheduleDetail;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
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

public class AtvSpeakerInfo extends AtvBase{
	/**
	 * These mirror AtvSpeaker's constants so callers can pass either value as the "EXTRAS_TYPE"
	 * extra read into mType.
	 */
	public static int TYPE_SPEAKER = AtvSpeaker.TYPE_SPEAKER;
	public static int TYPE_SCHEDULE = AtvSpeaker.TYPE_SCHEDULE;;
	/**
	 * The speaker object parsed from the "EXTRAS_JSON_STRING" extra. getBundle rejects the screen
	 * when it is null or has no keys, so init can read "name", "photo_1_thumb" and the other
	 * fields from it.
	 */
	private JSONObject mJsonSpeaker = null;
	private LinearLayout mHeader=null, mHeaderPaymentView=null;
	private GImageView mImgProfile=null;
	private TextView mTxtInstitution=null, mTxtPosition=null, mTxtDesc=null;
	private TextView mTxtName=null;
	private LinearLayout mBaseEvents=null, mBaseLinks = null;
	
	/**
	 * Both ids must be at least 1 for getBundle to accept the Intent. They are reused as the
	 * DBHelper event key and forwarded unchanged to AtvScheduleDetail.
	 */
	private int mEventID = 0;
	private int mModuleID = 0;
	private DBHelper mDbHelper = null;

	private String mModulename = "";
	private int mType = -1;
	/**
	 * One normalized href per link, in the server's link order, filled by addLinks and read by the
	 * share button.
	 */
	private String[] array_link;
	@Override
	protected boolean getBundle() {
		// The ids are checked first, so the module name and the JSON are only examined when both
		// ids are positive. For example, event 5 with module 0 returns false without reading the
		// name; both ids positive with an empty JSON object also returns false.
		boolean isValid = true;
		//이 화면(Activity)이 호출되면서 받아야 하는 데이터가 있다면, 이곳에서 꺼내서 처리한다.
		mJsonSpeaker  = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		mType = getIntent().getIntExtra("EXTRAS_TYPE", -1);
		if(mEventID<1 || mModuleID<1){
			isValid = false;
		}else{
			mModulename = getIntent().getStringExtra("EXTRAS_MODULE_IDname");
			LogUtil.d("mEventID : "+mEventID);
			LogUtil.d("mModuleID : "+mModuleID);
			if(mJsonSpeaker==null || mJsonSpeaker.length()<=0) {
				isValid = false;
			}
		}
		return isValid;
	}

	@Override
	protected void setView() {
		//해당 Activity에서 보여질 화면을 생성한다.
		//BaseActivity.setView()의 인자로 주어진 화면이 생성되어 보여진다.
		setView(R.layout.atv_speaker_info);
	}

	@Override
	protected void findView() {
		//생성된 view로부터  필요한  View 객체들을 java 측 변수에 할당한다.
		//findViewById()  를 사용하여 각  Vieww를 얻어오면 된다.
		mImgProfile  = (GImageView) findViewById(R.id.imgProfile);
		mTxtName  = (TextView) findViewById(R.id.txtName);
		mTxtInstitution = (TextView) findViewById(R.id.txtInstitution);
		mTxtPosition = (TextView) findViewById(R.id.txtPosition);
		mTxtDesc = (TextView) findViewById(R.id.txtDesc);
		mBaseEvents = (LinearLayout) findViewById(R.id.baseEvents);
		mBaseLinks = (LinearLayout) findViewById(R.id.baseLinks);
	}

	@Override
	protected void init() {
		//데이터를 로딩한후 view에 데이터를 바인딩하는 작업을 수행한다.
		//필요하다면 화면의 일부를 초기화 시킬 수 도 있다.
		mDbHelper= new DBHelper(this);
		// These top-bar widgets are inherited from AtvBase; the back image gets its click handler
		// in configureListener.
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		int back_button_bg_yn = 1;
		if (back_button_bg_yn == 0)
		{
			mBtnTopLeftImg.setBackground(null);
		}
		mTxtTopTitle.setText(JSONUtil.getString(mJsonSpeaker, "name"));
		// The thumbnail is preferred and the full photo is the fallback. If both are empty, the
		// default user image is shown without any network load.
		String photo_1_thumb = JSONUtil.getString(mJsonSpeaker, "photo_1_thumb", "");
		if(FormatUtil.isNullorEmpty(photo_1_thumb)){
			photo_1_thumb = JSONUtil.getString(mJsonSpeaker, "photo_1", "");
		}
		LogUtil.d("photo_1_thumb : "+photo_1_thumb);

		if(!FormatUtil.isNullorEmpty(photo_1_thumb)) {
			setImageView(mImgProfile, photo_1_thumb);

		} else {
			mImgProfile.setImageResource(R.drawable.img_default_user);
		}
		mTxtName.setText(JSONUtil.getString(mJsonSpeaker, "name"));
		mTxtInstitution.setText(JSONUtil.getString(mJsonSpeaker, "institution"));
		mTxtPosition.setText(JSONUtil.getString(mJsonSpeaker, "position"));

		mTxtDesc.setText(JSONUtil.getString(mJsonSpeaker, "desc"));

		// The lists stay empty here; callApi_getSpeakerInfo fills them asynchronously when its
		// response arrives.
		findViewById(R.id.txtEvents).setVisibility(View.INVISIBLE);
		callApi_getSpeakerInfo();
	}

	/**
	 * The view's tag holds the file name of the bitmap it currently shows. When the requested file
	 * name equals that tag, nothing is reloaded. Otherwise the default image is shown, a one-shot
	 * callback is registered, and a cached load is started from the fixed host prefix joined with
	 * the relative url.
	 */
	private void setImageView(final GImageView imageView, String url) {
		LogUtil.d("setImageView, url : "+url);
		// Dropping any earlier callback first stops a still-pending previous load from writing its
		// bitmap into this view.
		imageView.setCallback(null);
		if(FormatUtil.isNullorEmpty(url)){
			imageView.setTag(null);
			imageView.setImageResource(R.drawable.img_default_user);
		}else{
			String fileName = FileUtil.getFileName(url);
			LogUtil.d("setImageView, fileName : "+fileName);
			if (!fileName.equals(imageView.getTag())) {
				imageView.setTag(null);
				imageView.setImageResource(R.drawable.img_default_user);
				imageView.setCallback(new GImageView.Callback() {
					@Override
					public void callback(int id, Object tag, Bitmap bitmap) {
						imageView.setCallback(null);
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							// The tag is set only on success, so after a failed load the next call
							// with the same url tries again.
							imageView.setTag(tag);
						} else {
							imageView.setImageResource(R.drawable.img_default_user);
						}
					}
				});
				String imgurl = "http://203.0.113.10"+url;
				imageView.setImageURLCache(imgurl, fileName);
			}
		}
	}
	
	@Override
	protected void configureListener() {
		//뷰 각각에 대한 리스너 설정을 한다.
		//setOnClickListener() 등을 이용하여 각에 필요한 View의 리스너를 설정한다.
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mBtnTopRightTxt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Builds a header line and then one line per link; two links give three lines in
				// total.
				String shareBody= "["+LangUtil.getStringFromRes(getContext(),R.string.app_title)+"]에서 자료링크를 보냈습니다\n";
				for(int i=0; i<array_link.length; i++) {
					shareBody += array_link[i] + "\n";
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				shareIntent.setType("text/plain");
				startActivity(Intent.createChooser(shareIntent, LangUtil.getStringFromRes(getContext(),R.string.invite)));
			}
		});
	}
	/**
	 * Each schedule becomes a 57dp-tall row with a 5dp top margin, added to base in array order.
	 * An empty or null array hides the events container and the schedule icon instead.
	 */
	private void addEvents(final ViewGroup base, JSONArray schedules){
		if(schedules!=null && schedules.length()>0){
			findViewById(R.id.txtEvents).setVisibility(View.INVISIBLE);
			findViewById(R.id.ic_sche).setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ImageUtil.dipToPixel(getContext(), 57));
			layoutParams.topMargin = (int) ImageUtil.dipToPixel(getContext(), 5);
			for(int i=0; i<schedules.length(); i++){
				  final JSONObject json = JSONUtil.getJSONObject(schedules, i);
				final View baseView = InflateUtil.inflate(this, R.layout.item_datainfo_events, null);
				base.addView(baseView,layoutParams);
				final View baseRow = baseView.findViewById(R.id.baseRow);
				final ImageButton myscheCheck = (ImageButton) baseView.findViewById(R.id.myScheCheck);
				TextView txtEvent = (TextView) baseView.findViewById(R.id.txtEvent);
				TextView txtDatePlace = (TextView) baseView.findViewById(R.id.txtDatePlace);
				txtEvent.setText(JSONUtil.getString(json, "name", ""));
				// The date is reformatted from the yyyy-MM-dd pattern to yyyy.MM.dd. for display.
				String date = FormatUtil.FormatDateConvertString(JSONUtil.getString(json, "date", ""), "yyyy-MM-dd", "yyyy.MM.dd.");
				// This string always contains " ~ ", so it is never empty and is always appended.
				// Begin "09:00" with no end gives "09:00 ~ ".
				String time = JSONUtil.getString(json, "begin_at", "")+" ~ "+JSONUtil.getString(json, "end_at", "");
				String location = JSONUtil.getString(json, "location", "");
				boolean bookmark = JSONUtil.getBoolean(json, "bookmark", false);

				//스케줄 일정 아이템 bookmark
				if(bookmark){
					LogUtil.e("ic_schedule2_추가됨");
				}else{
					LogUtil.e("ic_schedule2_추가안됨");
				}

				// The selected state shows whether this entry is in the user's schedule, using the
				// database-merged is_my_schedule value rather than the raw server field.
				baseRow.setSelected(JSONUtil.getInteger(json, "is_my_schedule", 0)==1);
				// Date, time and location are joined with ", ", and empty parts are skipped
				// without leaving a stray separator. For example, an empty date with time "10:00 ~
				// 11:00" and location "Hall A" gives "10:00 ~ 11:00, Hall A".
				StringBuilder builder = new StringBuilder();
				if(!FormatUtil.isNullorEmpty(date)){
					builder.append(date);
				}
				if(!FormatUtil.isNullorEmpty(time)){
					if(builder.length()>0){
						builder.append(", ");
					}
					builder.append(time);
				}
				if(!FormatUtil.isNullorEmpty(location)){
					if(builder.length()>0){
						builder.append(", ");
					}
					builder.append(location);
				}
				txtDatePlace.setText(builder.toString());

				baseRow.setSelected(JSONUtil.getInteger(json, "is_my_schedule", 0)==1);
				baseRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the detail screen with the same ids and this entry's JSON. Any
						// RESULT_OK coming back is handled by onActivityResult, which reloads the
						// whole speaker.
						Intent i = new Intent(v.getContext(), AtvScheduleDetail.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("EXTRAS_MODULE_ID",mModuleID);
						i.putExtra("EXTRAS_EVENT_ID", mEventID);
						i.putExtra("EXTRAS_JSON_STRING", json.toString());
						i.putExtra("EXTRAS_MODULE_IDname",mModulename);
						startActivityForResult(i, 4452);
					}
				});

				myscheCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The direction is chosen from the entry's current is_my_schedule. The
						// register handlers rewrite that field after a response, so the next tap
						// flips it back.
						if(JSONUtil.getInteger(json, "is_my_schedule", 0)==1){
							callApi_getScheduleRegister(false, json);
						}else{
							callApi_getScheduleRegister(true, json);
						}
					}
				});
			}
		}else{
			mBaseEvents.setVisibility(View.GONE);
			findViewById(R.id.txtEvents).setVisibility(View.INVISIBLE);
			findViewById(R.id.ic_sche).setVisibility(View.GONE);
		}
	}
	/**
	 * All link rows go inside a single inflated item_add_base container. Each href is normalized,
	 * stored in array_link at the same index, and bound to a click handler that picks a viewer.
	 */
	private void addLinks(final ViewGroup base, JSONArray linkArray){
		array_link = new String[linkArray.length()];
		if(linkArray!=null && linkArray.length()>0){
			View viewAddLinkBase = InflateUtil.inflate(this, R.layout.item_add_base, null);
			TextView view = (TextView)viewAddLinkBase.findViewById(R.id.tvLinkBase);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			base.addView(viewAddLinkBase,layoutParams);
			for(int i=0; i<linkArray.length(); i++){
				final JSONObject json = JSONUtil.getJSONObject(linkArray, i);
				View viewAddLink  = InflateUtil.inflate(this, R.layout.item_add_link, null);
				final LinearLayout baseRow = (LinearLayout) viewAddLink.findViewById(R.id.baseRow);
				((LinearLayout)viewAddLinkBase).addView(viewAddLink,layoutParams);
				final   TextView txtHomePageTitle  = (TextView) viewAddLink.findViewById(R.id.txtHomePageTitle);
				final   TextView txtHomePage  = (TextView) viewAddLink.findViewById(R.id.txtHomePage);
				txtHomePage.setVisibility(txtHomePage.GONE);
				txtHomePageTitle.setText(JSONUtil.getString(json, "name", ""));
				String href = JSONUtil.getString(json, "href","");
				if(!href.startsWith("http://") && !href.startsWith("https://")) {
					href = "http://"+href;
				}
				if(href.startsWith("http://203.0.113.10")) {
					href = href.replace("http://203.0.113.10","");
				}
				final String link_url = href;
				array_link[i] = href;
				txtHomePage.setText(link_url);

				baseRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With this value fixed at 0, the second branch runs. It chooses a viewer
						// by URL suffix, and because the checks run in order and are
						// case-sensitive, only PDF also matches in upper case.
						int setting_download = 0;
						if(!"".equals(link_url)) {
							if(setting_download == 1) {
								//웹에서 보기
								try{
									Intent intentLink= new Intent(Intent.ACTION_VIEW,Uri.parse(link_url));
									startActivity(intentLink);
								}catch(Exception e){
									Log.e("ACTION_VIEW 에러", e.toString());
								}
							}
							else if(setting_download == 0) {
								// The plain "x" suffix matches any URL ending in x, so docx, pptx
								// and xlsx links also open in AtvWebView.
								if(link_url.endsWith("hwp") || link_url.endsWith("doc") || link_url.endsWith("x") || link_url.endsWith("ppt")) {
									Intent mIntent = new Intent(getContext(), AtvWebView.class);
									mIntent.putExtra("link_url", link_url);
									startActivity(mIntent);
								}
								else if(link_url.endsWith("PDF") ||link_url.endsWith("pdf")) {
									// A PDF is not opened from its href. It opens through the
									// show_pdf endpoint, using the link's "file" field as the
									// query value, which may be empty.
									String new_link_url = "http://203.0.113.10/api/v1/speaker/show_pdf?file=";
									new_link_url += JSONUtil.getString(json, "file","");
									Intent mIntent = new Intent(getContext(), AtvWebViewCust.class);
									mIntent.putExtra("linkaddr",new_link_url);
									startActivity(mIntent);
								}
								else if(link_url.endsWith("jpg") || link_url.endsWith("png")) {
									// AtvShowPhoto receives a one-element list holding this link.
									ArrayList<String> mList = new ArrayList<>();
									if (!FormatUtil.isNullorEmpty(link_url)) {
										mList.add(link_url);
									}
									if (mList.size() > 0) {
										LogUtil.e("AtvShowPhoto link "+mList);
										Intent it =new Intent(v.getContext(), AtvShowPhoto.class);
										it.putExtra("EXTRAS_DATA",mList);
										startActivity(it);
									}
								}else {
									//웹에서 보기
									try{
										// Any other link goes to an external ACTION_VIEW handler.
										// A failure to start it, for example when no app can
										// handle the URI, is only logged.
										Intent intentLink= new Intent(Intent.ACTION_VIEW,Uri.parse(link_url));
										startActivity(intentLink);
									}catch(Exception e){
										Log.e("ACTION_VIEW 에러", e.toString());
									}
								}
							}
						}
					}
				});
			}
		}else{
			mBaseLinks.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests the speaker by the id from mJsonSpeaker, with a progress indicator. Every failure
	 * status closes this screen after any toast or log message, while success rebuilds both lists.
	 */
	private void callApi_getSpeakerInfo(){
		GPClient client = new GPClient(this,200);
		client.setUri("http://203.0.113.10/api/v1/speaker/"+JSONUtil.getString(mJsonSpeaker, "id", ""));
		client.addParameter("_method", "GET");

		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));


		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean result) {
				LogUtil.d("failedExecute bean : "+result.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+result.getHttpStatus());

				if(result.getHttpStatus() == 401){
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
				}else if(result.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}else if(result.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}else{
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
				finish();
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean gBean) {

				try {
					// Clearing both containers first keeps repeated reloads, after a toggle or a
					// returning detail screen, from stacking duplicate rows.
					mBaseEvents.removeAllViews();
					mBaseLinks.removeAllViews();
				}catch (Exception e){
					Log.e("asd",e.toString());
				}


				JSONObject result =(JSONObject) gBean.get("entity");
				JSONArray schedules= JSONUtil.getJSONArray(result, "schedules");
				JSONArray links= JSONUtil.getJSONArray(result, "links");
				if(schedules!=null){


					// The server schedules are first stored in the database and then read back one
					// by one by id. Entries the database does not return, or that throw while
					// being read, are left out of the displayed list.
					mDbHelper.addSchedule(mEventID, schedules, false);
					JSONArray dbArray = new JSONArray();
					for(int i=0; i<schedules.length(); i++) {
						JSONObject temp = mDbHelper.getSchdule_scheduleID(mEventID, JSONUtil.getInteger(JSONUtil.getJSONObject(schedules, i), "id", -1));
						try{
							JSONObject s_temp = (JSONObject) schedules.get(i);
							if(temp != null && temp.length()>0 && s_temp!=null) {
								// A true bookmark from the server overrides the stored
								// is_my_schedule, using getInteger with a default of 1.
								if(JSONUtil.getBoolean(s_temp,"bookmark",false)) {
									temp.put("is_my_schedule",JSONUtil.getInteger(s_temp,"bookmark",1));
								} else if(JSONUtil.getBoolean(s_temp,"bookmark",true)) {
									temp.put("is_my_schedule",JSONUtil.getInteger(s_temp,"bookmark",0));
								}
								dbArray.put(temp);
							}
						} catch(Exception e) {}
					}
					addEvents(mBaseEvents, dbArray);
				}else{
					mBaseEvents.setVisibility(View.GONE);
				}
				// When links is null, the links container keeps its visibility but stays empty,
				// because it was cleared above.
				if(links!=null ){
					addLinks(mBaseLinks, links);
				}

				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);

	}
	/**
	 * isAdd selects between the register and unregister endpoints for the entry's id, with 0 used
	 * when the id is missing. A success, a 400 or a 500 all record the new state in the database
	 * and in the shared row JSON.
	 */
	private void callApi_getScheduleRegister(boolean isAdd, final JSONObject _json){
		final JSONObject json = _json;
		GPClient client = new GPClient(this,200);
		if(isAdd){
			client.setUri("http://203.0.113.10/api/v1/schedule/"+JSONUtil.getInteger(json, "id", 0)+"/register");
		}else{
			client.setUri("http://203.0.113.10/api/v1/schedule/"+JSONUtil.getInteger(json, "id", 0)+"/unregister");
		}
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(3));

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean result) {
				LogUtil.d("failedExecute bean.getHttpStatus() : "+result.getHttpStatus());

				if(result.getHttpStatus() == 401){
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
				}else if(result.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
					// A 400 is treated as if the change had already taken effect. Unlike success
					// and 500, it does not reload, so the row's selected state is not redrawn
					// until a later reload.
					if(isAdd){
						mDbHelper.updateSchedule_isMySchedule(JSONUtil.getInteger(json, "id", 0), 1);
						JSONUtil.put(json, "is_my_schedule", 1);
						Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.added));
					}else{
						mDbHelper.updateSchedule_isMySchedule(JSONUtil.getInteger(json, "id", 0), 0);
						JSONUtil.put(json, "is_my_schedule", 0);
						Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.delete));
					}
				}else if(result.getHttpStatus() == 500) {
					if(isAdd){
						mDbHelper.updateSchedule_isMySchedule(JSONUtil.getInteger(json, "id", 0), 1);
						JSONUtil.put(json, "is_my_schedule", 1);
						Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.added));
					}else{
						mDbHelper.updateSchedule_isMySchedule(JSONUtil.getInteger(json, "id", 0), 0);
						JSONUtil.put(json, "is_my_schedule", 0);
						Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.deleted));
					}
					// This reload rebuilds the rows from the server and database, which is how the
					// new selected state becomes visible.
					callApi_getSpeakerInfo();
				}else{
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}

			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean gBean) {

				if(isAdd){
					mDbHelper.updateSchedule_isMySchedule(JSONUtil.getInteger(json, "id", 0), 1);
					JSONUtil.put(json, "is_my_schedule", 1);
					Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.added));
				}else{
					mDbHelper.updateSchedule_isMySchedule(JSONUtil.getInteger(json, "id", 0), 0);
					JSONUtil.put(json, "is_my_schedule", 0);
					Alert.toastShort(getContext(), LangUtil.getStringFromRes(getContext(), R.string.deleted));
				}
				callApi_getSpeakerInfo();

				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result triggers a reload, whatever the request code, so the list picks up changes
		// made on the detail screen.
		if(resultCode == RESULT_OK){
			callApi_getSpeakerInfo();
		}

	}

	
}
