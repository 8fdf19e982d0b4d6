/*
 * Shows the user's own events as a list fetched from the server, mirrors them into the local
 * database and tracks the unread inquiry count, all behind one Activity. onResume runs init, which
 * sizes the thumbnails and starts callApi_getMyEventList; that call fills the list through
 * addSortList, stores the rows, then always chains callApi_getMessageInfo for the badge. GListView
 * calls makeView for each row, which computes a D-day label, loads images through the shared
 * mImgMap cache and wires delete and open actions. Delete goes through callApi_removeEvent, which
 * re-runs the list fetch. finish is turned into a double-press exit whose real exit, superFinish,
 * first cancels an alarm.
 */
package com.calledor.kscpt.atv.event;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.message.AtvMessage;
import com.calledor.kscpt.atv.message.AtvMessageTalk;
import com.calledor.kscpt.atv.module.AtvModuleMain;
import com.calledor.kscpt.atv.module.talk.AtvTalkDetail;
import com.calledor.kscpt.atv.user.AtvUserLoginGate;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.start.AlarmReceiver;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvEventMyEvent extends AtvBase implements GListView.IMakeView {
	/**
	 * Static reference to the most recently created instance, set in onCreate; nothing in this
	 * class clears it.
	 */
	public static AtvEventMyEvent myeventActivity = null;
	private GListView mList = null;
	private LinearLayout mBaseNodata = null;
	/**
	 * Bitmap cache keyed by the raw image URL, not the size-wrapped URL. setImageView and
	 * setImageView_Icon share it, and no entry is ever removed here.
	 */
	private HashMap<String, Bitmap> mImgMap = new HashMap<String, Bitmap>();
	/**
	 * Square size for the three content thumbnails per row. It is computed in init before the list
	 * fetch starts, and makeView reads it for every row.
	 */
	private LinearLayout.LayoutParams mImgParam = null;
	
	private ImageView	mImgMessage = null;
	private TextView	mTxtMessageCount = null;
	
	private TextView		tvMessage = null;
	
	private DBHelper mDbHelper = null;
	/**
	 * Creates the helper on first use so every database call in this screen shares one instance.
	 */
	private DBHelper getDBHelper() {
		if(mDbHelper == null) mDbHelper = new DBHelper(this);
		return mDbHelper;
	}
	
	
	private TextView 		mTxtMyevent = null;
	Calendar calendar = Calendar.getInstance();
	/**
	 * These public fields are shadowed by locals of the same names in makeView and are never
	 * written in this class.
	 */
	public int tYear, tMonth, tDay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stored before checkPush so the static reference is already set when the notification
		// target opens.
		myeventActivity = this;
		
		// 노티 메세지를 통한 실행
  		checkPush();
	}
	
	@Override
	protected void setView() {
		setView(R.layout.atv_event_myevent);
	}

	@Override
	protected void findView() {
		// Adds the tab header into the base top bar, then looks up its title inside mBaseTop
		// rather than the content view.
		View v = InflateUtil.inflate(getContext(), R.layout.item_tab_myevent, null);
		mBaseTop.addView(v);
		mTxtMyevent = (TextView) mBaseTop.findViewById(R.id.txtMyevent);
		
		mList = (GListView) findViewById(R.id.list);
		
		mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
		mImgMessage = (ImageView) findViewById(R.id.imgMessage);
		mTxtMessageCount = (TextView) findViewById(R.id.txtMessageCount);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		tvMessage.setText("문의");
		
	}

	@Override
	protected void init() {
		// onResume calls init, so every return to this screen repeats this setup and fetches the
		// list again.
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(R.string.app_title);
		
		int event_search_yn = 0;
		if(event_search_yn == 0)
		{
			mBtnTopLeftTxt.setVisibility(View.GONE);
		}
		else
		{
			mBtnTopLeftTxt.setVisibility(View.VISIBLE);
			mBtnTopLeftImg.setImageResource(R.drawable.btn_top_search);
			mBtnTopLeftImg.setVisibility(View.GONE);
			mBtnTopLeftTxt.setText(LangUtil.getStringFromRes(getContext(), R.string.event_search));
			mBtnTopLeftTxt.setBackgroundDrawable(null);
		}
		
		mBtnTopRightImg3.setVisibility(View.VISIBLE);
		mBtnTopRightImg3.setImageResource(R.drawable.btn_top_setting);
		
		// Hides the unread badge on every init. callApi_getMessageInfo only ever shows it, so this
		// is where a zero count gets hidden again.
		mTxtMessageCount.setVisibility(View.INVISIBLE);
		
		mViewShadow.setVisibility(View.GONE);
			
		mTxtMyevent.setText(LangUtil.getStringFromRes(getContext(), R.string.myevent));
		
		mList.setViewMaker(R.layout.row_event_myevent, this);
		
		mList.setNoData(mBaseNodata);
		// Keeps the no-data view hidden until the list itself decides to show it.
		mList.setNoDataVisibility(false);
		
		if(mDeviceSize == null) {
			// Fills mDeviceSize, whose index 0 is used below as the width.
			getDisplaySize();
		}
		int height;
		// Width minus 45dp of margins, divided by three thumbnails. For example, a 1080 px width
		// with 45dp converting to 135 px gives (1080 - 135) / 3 = 315 px squares.
		height = (int)((mDeviceSize[0] - ImageUtil.dipToPixel(this, 45.0f)) / 3.0);
		mImgParam = new LinearLayout.LayoutParams(height, height);
		// Must come after mImgParam is set, because makeView reads it as soon as rows are added.
		callApi_getMyEventList();
	}
	
	private void checkPush() {
		LogUtil.intent("checkPush", getIntent());
		
		// Only launches from a notification carry this action; a normal launch falls through and
		// just shows the list.
		if("ACTION_NOTIFY".equals(getIntent().getAction())) {
			String push_type_id = getIntent().getStringExtra("push_type_id");
			
			// Types 1 and 2 both open AtvTalkDetail, and type 3 opens AtvMessageTalk. The
			// launching extras are copied whole and the action is kept, so the target sees the
			// same notification data. Any other type stays on this screen.
			if("1".equals(push_type_id)) {
				Intent i = new Intent();
				i.setAction("ACTION_NOTIFY");
				i.putExtras(getIntent().getExtras());
				i.setClass(this, AtvTalkDetail.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			
			else if("2".equals(push_type_id)) {
				Intent i = new Intent();
				i.setAction("ACTION_NOTIFY");
				i.putExtras(getIntent().getExtras());
				i.setClass(this, AtvTalkDetail.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			
			else if("3".equals(push_type_id)) {
				Intent i = new Intent();
				i.setAction("ACTION_NOTIFY");
				i.putExtras(getIntent().getExtras());
				i.setClass(this, AtvMessageTalk.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A LOGOUT intent sent to this running instance opens the login gate and then closes
		// through superFinish, which skips the double-press guard in finish.
		if("LOGOUT".equals(intent.getAction())) {
			startActivity(new Intent(getContext(), AtvUserLoginGate.class));
			superFinish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		init();
	}

	@Override
	protected void configureListener() {
		
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AtvEventMyEvent.this, AtvEventList.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});
		
		mBtnTopLeftTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AtvEventMyEvent.this, AtvEventList.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});
		
		mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AtvEventMyEvent.this, AtvEventSettingMain.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});
		
		mImgMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AtvEventMyEvent.this, AtvMessage.class);
				startActivity(i);
			}
		});
		
		//문의
		tvMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AtvEventMyEvent.this, AtvMessage.class);
				startActivity(i);
			}
		});
	}

	/**
	 * The local my-event table is emptied before the request. It stays empty if the request fails,
	 * and is refilled only on success.
	 */
	private void callApi_getMyEventList() {
		//나의 이벤트 삭제
		getDBHelper().deleteEventMy();
		
		GPClient c = new GPClient(this);
		c.setUri("http://203.0.113.10/api/v1/event");
		c.addParameter("_method", "GET");
		// Expects the response body to carry the array under "entity", which the success handler
		// casts to JSONArray.
		c.setDecoder(new GJSONDecoder(2));
		c.addHandler(new GFailedHandler() {
			@Override public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				
				// A 401 is reported to the user as having no registered events. 400 and 500 are
				// only logged, and any other status shows the generic system alert.
				if(bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 이벤트가  없습니다.");
				} else if(bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if(bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
				// The message fetch runs after both failure and success, so the inquiry badge is
				// refreshed either way.
				callApi_getMessageInfo();
			}
		});
		c.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {

				JSONArray jsonArray = (JSONArray)bean.get("entity");
				 
				LogUtil.d("jsonArray : " + jsonArray.toString());
				
				// Fills the visible list before the database insert, so the rows show even while
				// storage is still in progress.
				addSortList(jsonArray);
				
				getDBHelper().insertEventList_My(jsonArray);

				callApi_getMessageInfo();
					
				return null;
			}
		});
		
		GExecutor.getInstance().cancelAndExecute(c);
	}

	private void callApi_getMessageInfo() {
		// The extra 200 argument is passed the same way as in callApi_removeEvent; its meaning is
		// defined by GPClient.
		GPClient c2 = new GPClient(this, 200);
		c2.setUri("http://203.0.113.10/api/v1/message");
		c2.addParameter("_method", "GET");
		c2.setDecoder(new GJSONDecoder(2));
		c2.addHandler(new GFailedHandler() {
			@Override public void failedExecute(GBean b) {}
		});
		c2.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONArray array = (JSONArray)bean.get("entity");

				// Stores the fetched messages first, so the unread count read next includes them.
				int counts = getDBHelper().insertMessageList(array); 
				LogUtil.d("counts : " +counts);
				
				//문의 count
				int counts_unread = getDBHelper().getMessageUnreadCount();
				// The text is set even when the count is zero; only visibility decides whether the
				// badge shows.
				mTxtMessageCount.setText(String.valueOf(counts_unread));
				if(counts_unread > 0) { 
					mTxtMessageCount.setVisibility(View.VISIBLE);
				}
				
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(c2);
	}
	

	/**
	 * Copies the array into a list, sorts it by "begin_at" descending, then replaces the list
	 * content. The old rows are removed first, so repeated fetches never duplicate entries.
	 */
	private void addSortList(JSONArray array) {
		ArrayList<JSONObject> originList = new ArrayList<JSONObject>();
		
		for(int i=0; i<array.length(); i++) {
			JSONObject j = JSONUtil.getJSONObject(array, i);
			originList.add(j);				
		}
		
		Collections.sort(originList, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs,
					JSONObject rhs) {
				// A plain string comparison. It is chronological only while "begin_at" keeps a
				// fixed-width year-month-day layout. A missing value becomes "" and sorts last in
				// this descending order.
				return JSONUtil.getString(rhs, "begin_at", "").compareTo(JSONUtil.getString(lhs, "begin_at", ""));
			}  
		});
		
		mList.removeAll();
		mList.refresh();
		
		mList.addItems(originList);
	}

	/**
	 * Inflates a single image view and loads one fixed upload path through setImageView with the
	 * launcher icon as placeholder.
	 */
	public View makeFooter() {
		LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.atv_img_temp, null, false);
		
		
		GImageView img = (GImageView) v.findViewById(R.id.img);
		String img_url = "/data/uploaded/asdfdsafdsfdsfasfsfsd/sample.user@mail.example.png";
		setImageView(img, img_url, "100", R.drawable.ic_launcher); 
		
		
	    return v;
	}
	
	@Override
	public View makeView(GListView.GListAdapter a, int position, View v, ViewGroup parent) {
		final JSONObject json = a.getItem(position);
		
		// Captured as final so the delete and open click handlers below use this row's id.
		final int id = JSONUtil.getInteger(json, "id");
		
		GImageView imgIcon = (GImageView) v.findViewById(R.id.imgIcon);
		
		GImageView imgContent0 = (GImageView) v.findViewById(R.id.imgContent0);
		GImageView imgContent1 = (GImageView) v.findViewById(R.id.imgContent1);
		GImageView imgContent2 = (GImageView) v.findViewById(R.id.imgContent2);
		
		((View)imgContent0.getParent()).getLayoutParams().height = mImgParam.height;
		((View)imgContent1.getParent()).getLayoutParams().height = mImgParam.height;
		((View)imgContent2.getParent()).getLayoutParams().height = mImgParam.height;
		((View)imgContent0.getParent()).getLayoutParams().width = mImgParam.width;
		((View)imgContent1.getParent()).getLayoutParams().width = mImgParam.width;
		((View)imgContent2.getParent()).getLayoutParams().width = mImgParam.width;
		

		TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
		TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
		TextView txtPlace = (TextView) v.findViewById(R.id.txtPlace);
		final TextView txtDelete = (TextView) v.findViewById(R.id.txtDelete);
		TextView txtDetail = (TextView) v.findViewById(R.id.txtDetail);
		TextView txtDDay = (TextView) v.findViewById(R.id.txtDDay);
		
		final LinearLayout llAll = (LinearLayout) v.findViewById(R.id.llAll);
		LinearLayout layoutGo = (LinearLayout) v.findViewById(R.id.layoutGo);
		
		final TextView txtCountDesc = (TextView) v.findViewById(R.id.txtCountDesc);
		
		txtTitle.setText(JSONUtil.getString(json, "name")); 
		txtPlace.setText(JSONUtil.getString(json, "location"));
		
		// Both dates must have at least ten characters, with year at 0–4, month at 5–7 and day at
		// 8–10. A shorter value throws StringIndexOutOfBoundsException and non-digits throw
		// NumberFormatException, both of which stop the row from binding.
		String begin_at = JSONUtil.getString(json, "begin_at", "" , false);
		String end_at = JSONUtil.getString(json, "end_at", "", false);
		
		Log.i("begin_at", begin_at);
		Log.i("end_at ", end_at);
		
		// Removes the first five characters of begin_at, for example "YYYY-", from the end text,
		// so a range within one year shows the year only once. The original end value is read
		// again below for the end-date math.
		end_at = end_at.replace(begin_at.substring(0, 5), "");
		Log.i("end_at substring후", end_at);
		
		
		// Re-read because end_at was just shortened and can no longer be parsed by fixed
		// positions.
		String end_date = JSONUtil.getString(json, "end_at", "", false);
		
		String begin_year = begin_at.substring(0, 4);   //년
		String begin_month = begin_at.substring(5, 7);  //월
		String begin_day = begin_at.substring(8, 10);   //일
		Calendar calendar = Calendar.getInstance();   //오늘날자 가져오기 객체
		//디데이 구하는 년, 월, 일
		
		int dYear = Integer.parseInt(begin_year);
		int dMonth = Integer.parseInt(begin_month);
		int dDay = Integer.parseInt(begin_day);
		
		
		String end_year = end_date.substring(0, 4);   //년
		String end_month = end_date.substring(5, 7);  //월
		String end_day = end_date.substring(8, 10);   //일
		
		//행사종료일자기준 년, 월, 일
		int eYear = Integer.parseInt(end_year);
		int eMonth = Integer.parseInt(end_month);
		int eDay = Integer.parseInt(end_day);
		
		int tYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is already zero-based, so it is passed straight to set below, unlike the
        // parsed months, which get minus one.
        int tMonth = calendar.get(Calendar.MONTH);
        int tDay = calendar.get(Calendar.DAY_OF_MONTH);
        
        //오늘날자
        calendar.clear();
        calendar.set(tYear, tMonth, tDay);
        
        Log.i("오늘 year", Integer.toString(tYear));
        Log.i("오늘 month", Integer.toString(tMonth));
        Log.i("오늘 day", Integer.toString(tDay));
        
        //디데이
        Calendar dCalendar = Calendar.getInstance();
        dCalendar.clear();
        dCalendar.set(dYear, dMonth -1, dDay);
        
        long today_millis = calendar.getTimeInMillis(); //오늘 millis 가져오기
        long day_millis = dCalendar.getTimeInMillis();  //디데이 millis 가져오기
        
        // Whole days from today to the start, using integer division. For example, a start three
        // days ahead gives 3 and the label "D-3"; a start two days ago gives -2.
        long result_millis = (day_millis - today_millis) / (24 * 60 * 60 * 1000);
        Log.i("디데이 결과값 millis", Long.toString(result_millis));
        
        int resultNumber = (int) result_millis;
        Log.i("디데이 결과값 int", Integer.toString(resultNumber));
        
        //종료 년월일
        Calendar eCalendar = Calendar.getInstance();
        eCalendar.clear();
        eCalendar.set(eYear, eMonth -1, eDay);
        
        long endday_millis = eCalendar.getTimeInMillis();  //종료일기준 millis 가져오기
        
        // Days from today to the end. This value is only logged; the ended check below compares
        // the raw millis instead.
        long result_end_millis = (endday_millis - today_millis) / (24 * 60 * 60 * 1000);
        Log.i("종료일자기준 결과값 ", Integer.toString((int) result_end_millis + 1));
        
        String string_set_result = "";
        
        txtDDay.setText("");
        // Positive means the start is ahead and shows "D-n"; zero means it starts today. A
        // negative value is turned positive and becomes either the ended label or "D+n".
        if (resultNumber > 0){
        	Log.i("resultNumber", String.format("D-%d", resultNumber));       	
        	string_set_result = "D-" + Integer.toString(resultNumber);
        } else {
        	if(resultNumber == 0)
        	{
        		string_set_result = "D-Day";
        	}
        	else
        	{
        		resultNumber = resultNumber < 0 ? resultNumber * -1 : resultNumber;
        		Log.i("resultNumber", String.format("D+%d", resultNumber));
        		// The ended label applies only once the end day is strictly before today. An event
        		// ending today, started two days ago, still shows "D+2".
        		if(endday_millis < today_millis )
        		{
        			string_set_result = "종료";
        			Log.i("행사날짜 지남", String.format("D+%d", resultNumber));
        		}
        		else
        		{
        			string_set_result = "D+" + Integer.toString(resultNumber);
        			Log.i("행사중", String.format("D+%d", resultNumber));
        		}
        	}
        }
        
        txtDDay.setText(string_set_result);
        txtDate.setText(begin_at + " ~ " + end_at);
		
		// Fills the participation format string with "num_user", defaulting to 0 and formatted
		// with thousands grouping.
		txtCountDesc.setText(String.format(LangUtil.getStringFromRes(getContext(), R.string.participation), FormatUtil.toPriceFormat(JSONUtil.getInteger(json, "num_user", 0))));
		
		String imgUrl = JSONUtil.getString(json, "icon", "", false);
		
		String photo_1_thumb = JSONUtil.getString(json, "photo_1_thumb", "", false);
		String photo_2_thumb = JSONUtil.getString(json, "photo_2_thumb", "", false);
		String photo_3_thumb = JSONUtil.getString(json, "photo_3_thumb", "", false);
		
		// When a thumbnail URL is null or empty, the full photo URL is used instead. If both are
		// empty, setImageView shows the placeholder.
		if(FormatUtil.isNullorEmpty(photo_1_thumb)) photo_1_thumb = JSONUtil.getString(json, "photo_1", "", false);
		if(FormatUtil.isNullorEmpty(photo_2_thumb)) photo_2_thumb = JSONUtil.getString(json, "photo_2", "", false);
		if(FormatUtil.isNullorEmpty(photo_3_thumb)) photo_3_thumb = JSONUtil.getString(json, "photo_3", "", false);
		
		setImageView_Icon(imgIcon, imgUrl, "100", R.drawable.ic_launcher);
				
		setImageView(imgContent0, photo_1_thumb, "100", R.drawable.ic_launcher);
		setImageView(imgContent1, photo_2_thumb, "100", R.drawable.ic_launcher);
		setImageView(imgContent2, photo_3_thumb, "100", R.drawable.ic_launcher);

		txtDetail.setText(LangUtil.getStringFromRes(getContext(), R.string.detail));
		txtDelete.setText(LangUtil.getStringFromRes(getContext(), R.string.edu_delete));

		
		txtDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Alert a = new Alert();
				a.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
						// Removal starts only when the Alert reports which == 1; any other close
						// does nothing.
						if(which == 1) {
							callApi_removeEvent(id);
						}
					}
				});
				a.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.event_delete)
						,true,new String[]{LangUtil.getStringFromRes(getContext(), R.string.confirm)
						   ,LangUtil.getStringFromRes(getContext(), R.string.cancel)});
			}
		});
		
		// Tapping the go area or the whole row opens AtvModuleMain with the full event JSON and
		// its id.
		layoutGo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), AtvModuleMain.class);
				i.putExtra("EXTRAS_JSON_STRING", json.toString());
				i.putExtra("EXTRAS_ID", id);
				startActivity(i);
			}
		});
		
		llAll.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), AtvModuleMain.class);
				i.putExtra("EXTRAS_JSON_STRING", json.toString());
				i.putExtra("EXTRAS_ID", id);
				startActivity(i);
			}
			
		});
		return v;
	}

	/**
	 * Clears any callback left from an earlier bind of this recycled view, so an earlier row's
	 * load result is no longer delivered through it. Then one of three cases runs: no URL shows
	 * the placeholder, a cached URL shows the cached bitmap, and otherwise the placeholder shows
	 * while the image loads.
	 */
	private void setImageView(final GImageView v, final String url, final String size, final int noImgResID) {
		v.setCallback(null);
		if(FormatUtil.isNullorEmpty(url)) {
			// The placeholder is stretched with FIT_XY, while real images use CENTER_CROP to fill
			// the square cell.
			v.setScaleType(ImageView.ScaleType.FIT_XY);		
			v.setImageResource(noImgResID);
		} else if(mImgMap.containsKey(url)) {
			v.setScaleType(ImageView.ScaleType.CENTER_CROP);		
			v.setImageBitmap(mImgMap.get(url));

		} else {
			v.setScaleType(ImageView.ScaleType.FIT_XY);		
			v.setImageResource(noImgResID);
			
			v.setCallback(new GImageView.Callback() {
				@Override public void callback(int flag, Object tag, Bitmap bmp) {
					// The callback removes itself before handling, so each load applies its result
					// at most once.
					v.setCallback(null);
					if(flag == GImageView.COMPLETE && bmp != null) {
						v.setScaleType(ImageView.ScaleType.CENTER_CROP);
						v.setImageBitmap(bmp);
						v.setTag(url);
						// Cached under the raw url, so the next bind of the same image skips the
						// network.
						mImgMap.put(url, bmp);
					} else {
						v.setScaleType(ImageView.ScaleType.FIT_XY);		
						v.setImageResource(noImgResID);
					}
				}
			});
			// The server-side size is applied only to the requested address; the raw url is passed
			// along as well.
			v.setImageURL(ImageUtil.wrapImgUrl(url, size), url);
		}
	}
	

	/**
	 * Same three cases as setImageView and the same cache, but it never changes the scale type, so
	 * the layout's setting applies to the icon.
	 */
	private void setImageView_Icon(final GImageView v, final String url, final String size, final int noImgResID) {
		v.setCallback(null);
		if(FormatUtil.isNullorEmpty(url)) {
			v.setImageResource(noImgResID);
		} else if(mImgMap.containsKey(url)) {
			v.setImageBitmap(mImgMap.get(url));

		} else {
			v.setImageResource(noImgResID);
			
			v.setCallback(new GImageView.Callback() {
				@Override public void callback(int flag, Object tag, Bitmap bmp) {
					v.setCallback(null);
					if(flag == GImageView.COMPLETE && bmp != null) {
						v.setImageBitmap(bmp);
						v.setTag(url);
						mImgMap.put(url, bmp);
					} else {
						v.setImageResource(noImgResID);
					}
				}
			});
			v.setImageURL(ImageUtil.wrapImgUrl(url, size), url);
		}
	}

	private void callApi_removeEvent(final int id) {
		GPClient c = new GPClient(this, 200);
		// The event id is put into the path; the "_method" parameter asks for GET as in the other
		// calls.
		c.setUri("http://203.0.113.10/api/v1/event/"+id+"/unregister");
		c.addParameter("_method", "GET");
		c.addProgress();	
		c.setDecoder(new GJSONDecoder(1));
		c.addHandler(new GFailedHandler() {
			@Override public void failedExecute(GBean b) {}
		});
		c.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				// Removes the row from the local table, then fetches the whole list again, which
				// rebuilds both the screen and the table.
				getDBHelper().deleteEvent_My(id);
				callApi_getMyEventList();
					
				return null;
			}
		});
		
		GExecutor.getInstance().cancelAndExecute(c);
	}
	
	@Override
	public void finish() {
		// Every finish call, including back presses, goes through the double-press guard;
		// superFinish is the real exit.
		alertFinish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * True during the three seconds after the first press, when a second press exits.
	 */
	private boolean IS_READY_KILL = false;
	
	public void alertFinish() {
		Handler fiHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				IS_READY_KILL = false;
			}
		};

		// The first press sets the flag, shows the guide toast and posts a message that clears the
		// flag after 3000 ms. A second press within that window exits.
		if(IS_READY_KILL) {
			fiHandler.removeMessages(0);//카운터하는 메시지 삭제
			superFinish();
		} else {
			IS_READY_KILL= !IS_READY_KILL;
			Alert.toastShort(this, R.string.txt_guide_app_finish);			
			fiHandler.sendEmptyMessageDelayed(0, 3000);//3초 카운트 메시지 전송
		}
	}

	// 알람을 해제한 뒤 종료
	@Override
	public void superFinish(){
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class);
		// To cancel, this PendingIntent must match the scheduled one in request code 1010 and in
		// the intent's target class, AlarmReceiver. Otherwise cancel finds nothing to remove.
		PendingIntent sender = PendingIntent.getBroadcast(this, 1010, intent, 0);
		alarmManager.cancel(sender); 
		
		// Calls the base finish directly, bypassing the override that routes through alertFinish.
		super.finish();
	}

	// 모듈 카운트 가져오기
	private void callApi_getMyEventModuleCount() {
		// For each module entry it stores the entry's "id" as that module's last id, then
		// refreshes the event list.
		GPClient c = new GPClient(this);
		c.setUri("http://203.0.113.10/api/v1/event/moduleCount");
		c.addParameter("_method", "GET");
		c.setDecoder(new GJSONDecoder(2));
		c.addHandler(new GFailedHandler() {
			@Override public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				
				if(bean.getHttpStatus() == 401) {
					Log.i("실패", "401에러");
				} else if(bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if(bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Log.i("기타에러", "");
				}
			}
		});
		c.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONArray jsonArray = (JSONArray)bean.get("entity");
				
				int json_obj_cnt = jsonArray.length();  //json객체 갯수 가져오기
				Log.i("모듈 카운트 데이터 수", Integer.toString(json_obj_cnt));
				
				// 모듈별 마지막 id 를 저장
				for(int i=0;i<json_obj_cnt;i++){
					JSONObject moduleJson = JSONUtil.getJSONObject(jsonArray, i);
					// Entries that are not JSON objects are skipped, so one bad item does not stop
					// the rest.
					if(moduleJson == null) continue;
					
					String obj_module_id = JSONUtil.getString(moduleJson, "module_id");
					String obj_last_id = JSONUtil.getString(moduleJson, "id");
					
					//기존의 데이터 가져오기
					String cur_last_id = SPUtil.getInstance().readString(AtvEventMyEvent.this, "spu.sys", "module_id:" + obj_module_id + "-last_id", "0");
					String cur_prev_last_id = SPUtil.getInstance().readString(AtvEventMyEvent.this, "spu.sys", "module_id:" + obj_module_id + "-prev_last_id", "0");
					
					// Overwrites any earlier value, so only the id from the latest response is
					// kept for each module.
					SPUtil.getInstance().writeString(AtvEventMyEvent.this, "spu.sys", "module_id:" + obj_module_id + "-last_id", obj_last_id);
				}
				
				//리스트 갱신
				callApi_getMyEventList();
				
				return null;
			}
		});
		GExecutor.getInstance().execute(c);
	}
	
}
