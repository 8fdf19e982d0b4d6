/*
 * Shows the attendance sessions of one module and lets the user open a session's detail screen,
 * but only between its begin and end times. getBundle reads the intent, findView binds the views,
 * and init installs the row builder before it starts two requests. The attendance request keeps
 * the full response in totalJsonArray and lists only the rows whose parent_id matches
 * parent_notice_id. setNodata then posts a one-second message. Each tick recomputes the elapsed
 * time of sessions that are checked in but not out, rebuilds the list and calls setNodata again,
 * so the ticks repeat until onDestroy sets activityend.
 */
package com.calledor.kscpt.atv.module.attendance;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvAttendance extends AtvBase
{
	/**
	 * Read from the intent; getBundle only succeeds when both ids are at least 1. mModuleID forms
	 * the path of both requests.
	 */
	private int          mEventID      = 0    ;
	private int          mModuleID     = 0    ;
	private JSONObject   mJsonEvent    = null ;
	/**
	 * Parsed from EXTRAS_JSON_STRING; its "name" becomes the top title. It stays null if parsing
	 * fails.
	 */
	private JSONObject   mJsonBoard    = null ;
	/**
	 * Unfiltered rows from the last response. Each tick replaces it with a copy that holds updated
	 * durations, and the success handler, setNodata and the tick all share it.
	 */
	private JSONArray    totalJsonArray= null ;
	private LinearLayout baseList      = null ;
	private GListView    mList         = null ;
	private LinearLayout mBaseNodata   = null ;
	private TextView     mTxtNoData    = null ;
	/**
	 * Compared as a string with each row's parent_id in both filters. It defaults to "0" so that
	 * those equals calls never see null.
	 */
	private String       parent_notice_id = "0" ;

	/**
	 * Passed unchanged to the detail screen with each session.
	 */
	String phone = null;
	String title = "";

	/**
	 * Set in onDestroy; once true, handleMessage does nothing and posts no further message, which
	 * ends the tick chain.
	 */
	private Boolean activityend = false;

	@Override
	protected boolean getBundle()
	{
		// Returns true only when the JSON string is non-empty and both ids are at least 1. For
		// example, EXTRAS_EVENT_ID 3 with EXTRAS_MODULE_ID 0 gives false, and the optional extras
		// then keep their defaults.
		boolean bundleValid = false ;
		String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING"   ) ;
		mEventID       = getIntent().getIntExtra   ("EXTRAS_EVENT_ID"   , 0) ;
		mModuleID      = getIntent().getIntExtra   ("EXTRAS_MODULE_ID"  , 0) ;
		mJsonEvent     = SPUtil.getInstance().getSelectedEventInfo(getContext()) ;

		if(!FormatUtil.isNullorEmpty(jsonStr) && mEventID >= 1 && mModuleID >= 1)
		{
			parent_notice_id = getIntent().getStringExtra("parent_id") ;
			phone            = getIntent().getStringExtra("phone") ;
			LogUtil.e("AtvAttendance phone " + phone);
			// getStringExtra gives null when the extra is absent, so this resets the id to "0"
			// before any equals call.
			if(parent_notice_id == null)
			{
				parent_notice_id = "0" ;
			}
			title = getIntent().getStringExtra("title") ;

			try
			{
				// A parse failure is only logged; the bundle is still reported as valid with
				// mJsonBoard left null.
				mJsonBoard = JSONUtil.createObject(jsonStr) ;
			}
			catch (Exception e)
			{
				LogUtil.e("mJsonBoard createObject 에러 " + e.toString());
			}

			LogUtil.d("mEventID : " + mEventID);
			LogUtil.d("mModuleID : " + mModuleID);
			LogUtil.d("parent_notice_id : " + parent_notice_id);
			bundleValid = true ;
		}

		return bundleValid ;
	}

	@Override
	protected void setView()
	{
		setView(R.layout.atv_list);
	}

	@Override
	protected void findView()
	{
		baseList    = (LinearLayout)findViewById(R.id.baseList   ) ;
		mList       = (GListView   )findViewById(R.id.list       ) ;
		mBaseNodata = (LinearLayout)findViewById(R.id.baseNodata ) ;
		mTxtNoData  = (TextView    )findViewById(R.id.txtNoData  ) ;
	}

	@Override
	protected void init()
	{
		baseList.setBackgroundResource(R.drawable.bg_attendance_detail);
		mTxtTopTitle.setVisibility(View.VISIBLE ) ;
		mBtnTopLeftImg .setVisibility(View.VISIBLE ) ;
		mBtnTopLeftImg .setImageResource(R.drawable.btn_top_prev);

		boolean back_button_bg_yn = true ;
		if(!back_button_bg_yn)
		{
			mBtnTopLeftImg .setBackground(null) ;		
		}


		mTxtTopTitle.setText(JSONUtil.getString(mJsonBoard, "name"));

		// The row builder must be installed before the requests, so that rows arriving from the
		// response can be drawn.
		setData() ;

		callApi_getNotice() ;
		callApi_getModuleInfo();


	}

	@Override
	protected void configureListener()
	{
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
				
			}
		});
	}

	private void setData()
	{
		// 데이터 초기화
		mList.setViewMaker(R.layout.row_module_notice, new GListView.IMakeView()
		{
			@Override
			public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent)
			{
				final JSONObject json                = adapter.getItem(position) ;
				LinearLayout     llbase         = (LinearLayout     )convertView.findViewById(R.id.llbase         ) ;
				GImageView       imgPhoto       = (GImageView       )convertView.findViewById(R.id.imgPhoto       ) ;
				TextView         txtTitle       = (TextView         )convertView.findViewById(R.id.txtTitle1      ) ;
				TextView         txtDate        = (TextView         )convertView.findViewById(R.id.txtTitle2      ) ;
				TextView         txtIn        = (TextView           )convertView.findViewById(R.id.txtIn          ) ;
				TextView         txtOut        = (TextView           )convertView.findViewById(R.id.txtOut        ) ;
				TextView         tvCalTime      = (TextView         )convertView.findViewById(R.id.tvCalTime      ) ;
				TextView         txtCalTime     = (TextView         )convertView.findViewById(R.id.txtCalTime     ) ;
				LinearLayout     baseTitle      = (LinearLayout     )convertView.findViewById(R.id.baseTitle      ) ;
				LinearLayout     llattendance  = (LinearLayout      )convertView.findViewById(R.id.llattendance  ) ;

				// The row layout has an attendance block and a photo and date area. This screen
				// forces the attendance block visible and hides the photo and date.
				llattendance.setVisibility(View.VISIBLE);
				llbase.setPadding(
						(int) ImageUtil.dipToPixel(getContext(), 10),
						(int) ImageUtil.dipToPixel(getContext(), 10),
						(int) ImageUtil.dipToPixel(getContext(), 10),
						(int) ImageUtil.dipToPixel(getContext(), 10)
				);
				txtTitle.setTextSize(20);
				txtTitle.setText(JSONUtil.getString(json, "title")) ;
				txtDate.setVisibility(View.GONE);

				String attendance = JSONUtil.getString(json, "user_attendance", "");
				// On first use of a view, its original text colors are stored in the tag. Recycled
				// rows without attendance restore them in the else branch; without this, a
				// recycled row that was painted red would stay red.
				if(tvCalTime.getTag() == null) tvCalTime.setTag(tvCalTime.getTextColors());
				if(txtCalTime.getTag() == null) txtCalTime.setTag(txtCalTime.getTextColors());

				// A length of more than 2 treats both "" and "{}" as no attendance. For example,
				// "{}" has length 2, so it clears the fields instead of parsing.
				if(attendance.length() > 2) {
					JSONObject user_attendance = JSONUtil.createObject(attendance);

					txtIn.setText(JSONUtil.getString(user_attendance, "set_attendance_time_in", ""));

					txtOut.setText(JSONUtil.getString(user_attendance, "set_attendance_time_out", ""));

					// For open sessions, the tick rewrites duration_time every second, so this
					// text keeps counting up.
					txtCalTime.setText(JSONUtil.getString(user_attendance, "duration_time"));

					tvCalTime.setTextColor(Color.RED);
					txtCalTime.setTextColor(Color.RED);


				} else {
					txtIn.setText("");
					txtOut.setText("");
					txtCalTime.setText("");
					tvCalTime.setTextColor((ColorStateList) tvCalTime.getTag());
					txtCalTime.setTextColor((ColorStateList) txtCalTime.getTag());
				}

				JSONUtil.getString(json, "title") ;
				imgPhoto .setVisibility(View.GONE);

				String id 		     = JSONUtil.getString(json, "id") ;
				String module_id               = JSONUtil.getString(json, "module_id") ;
				String parent_notice = JSONUtil.getString(json, "parent_notice") ;

				baseTitle.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						String begin_at = JSONUtil.getString(json,    "begin_at"  ) ;
						String end_at = JSONUtil.getString(json,       "end_at"  ) ;


						// isaftertime is false both when begin_at cannot be parsed and when now is
						// not yet past it, so a missing begin_at blocks the click. For example,
						// begin 10:00:00 with now at 09:59:59 shows the alert.
						if(!isaftertime(begin_at)){
							LogUtil.e("AtvAttendance 시간이 아직 안됨 begin_at "+begin_at);
							Alert alert = new Alert();
							alert.showAlert(getContext(), "출석체크하실수 없습니다.\n일자를 확인해주세요\n(담당자 또는 사무국에 문의해주세요.\n감사합니다.)");
							return;
						}
						// An unparseable end_at gives false here, so it never blocks the click.
						if(isaftertime(end_at)){
							LogUtil.e("AtvAttendance 시간이 지남 end_at "+end_at);
							Alert alert = new Alert();
							alert.showAlert(getContext(), "출석체크하실수 없습니다.\n일자를 확인해주세요\n(담당자 또는 사무국에 문의해주세요.\n감사합니다.)");
							return;
						}

						Intent intent = new Intent(v.getContext(), AtvAttendanceDetail.class);
						intent.putExtra("EXTRAS_JSON_STRING", json.toString()) ;
						intent.putExtra("phone", phone);
						// onActivityResult looks only at resultCode, so request code 200 is not
						// checked on return.
						startActivityForResult(intent, 200);
					}
				});


				return convertView ;
			}
		}) ;


	}


	/**
	 * Sends a GET for the module. Both handlers are empty, so neither the response nor a failure
	 * changes the screen.
	 */
	private void callApi_getModuleInfo()
	{
		// API
		GPClient client = new GPClient(this);
		client.setUri(String.format("http://203.0.113.10/api/v1/module/%s", mModuleID));
		client.addParameter("_method"    , "GET") ;
		client.setDecoder(new GJSONDecoder(1));

		client.addHandler(new GFailedHandler()
		{
			@Override
			public void failedExecute(GBean bean)
			{
			}
		});

		client.addHandler(new GResultHandler()
		{
			@Override
			public GBean result(GBean bean, Object result, int code, String message, JSONObject data)
			{
				return null;
			}
		});

		GExecutor.getInstance().execute(client);
	}
	private void callApi_getNotice()
	{
		GPClient client = new GPClient(this, 200) ;
		client.setUri("http://203.0.113.10/api/v1/attendance/"+mModuleID) ;
		client.addParameter("_method"    , "GET"                                           ) ;

		client.addProgress();
		client.setDecoder(new GJSONDecoder(2)) ;

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean)
			{
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				// Status 401 shows the no-data toast. 400 and 500 are only logged, and any other
				// status shows the system toast.
				if(bean.getHttpStatus() == 401)
				{
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(),R.string.alert_no_data_module));
				}

				else if(bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + bean.getHttpStatus());
				}
				else if(bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + bean.getHttpStatus());
				}
				else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(),R.string.alert_system));
				}

			}
		});

		// 성공 핸들러
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean)
			{
				// The entity is expected to be a JSONArray; it is stored unfiltered so that later
				// ticks can rebuild the list from it.
				JSONArray jsonArray = (JSONArray) bean.get("entity");
				totalJsonArray  = jsonArray;
				LogUtil.i("totalJsonArray: "+ totalJsonArray.toString());
				JSONArray jsonArrayTemp = new JSONArray();

				//-----------------------------------------필터(begin)----------------------------------
				for(int i = 0; i < totalJsonArray.length(); i++){
					try {
						JSONObject js = (JSONObject) totalJsonArray.get(i);
						String row_parent_notice_id = JSONUtil.getString(js, "parent_id") ;      //data.parent_id
						LogUtil.i("row_parent_notice_id: "+ row_parent_notice_id);
						String title  = JSONUtil.getString(js, "title") ;
						if(parent_notice_id.equals(row_parent_notice_id)){   //필터1: 해당 notice_module의 데이터만 필터링한다.
							jsonArrayTemp.put(js);
							LogUtil.i("공지 parent id: "+ row_parent_notice_id + " 인 데이터 " + title);
						}

					} catch (JSONException e) {
						LogUtil.i("공지 array 데이터 에러 " + e.toString());
					}
				}
				//-----------------------------------------필터(end)----------------------------------
				mList.removeAll() ;
				mList.addItems(jsonArrayTemp) ;
				// Besides toggling the empty state, this call starts the one-second tick.
				setNodata(mList.getCountAll() == 0) ;

				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Shows the no-data text or the list. It schedules a tick whenever the unfiltered array is
	 * non-empty, even if the filtered list is empty.
	 */
	private void setNodata(boolean isNo)
	{
		if(isNo)
		{
			mTxtNoData.setText(LangUtil.getStringFromRes(getContext(),R.string.nodata_notice));
			mList .setVisibility(View.GONE   ) ;
			mBaseNodata.setVisibility(View.VISIBLE) ;
		} else {
			mList .setVisibility(View.VISIBLE) ;
			mBaseNodata.setVisibility(View.GONE) ;
		}
		// The tick calls setNodata itself, so this delayed send repeats about every second for as
		// long as totalJsonArray has rows.
		if(this.totalJsonArray.length() > 0) {
			handler.sendMessageDelayed(handler.obtainMessage(), 1*1000);

		}
	}

	/**
	 * A Handler built with no arguments uses the Looper of the thread that creates the activity,
	 * so handleMessage runs where the list views can be touched.
	 */
	final Handler handler = new Handler() {


		@Override
		public void handleMessage(Message msg) {
			LogUtil.e("handler run");
			if (!activityend) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH시간 mm분 ss초");
				long nowtime = System.currentTimeMillis();
				JSONArray array = new JSONArray();
				JSONArray filtered = new JSONArray();

				for (int i = 0; i < totalJsonArray.length(); i++) {
					JSONObject obj = JSONUtil.getJSONObject(totalJsonArray, i);
					try {
						String user_attendance = JSONUtil.getString(obj, "user_attendance");

						if (user_attendance.length() > 2) {

							JSONObject attendance = JSONUtil.createObject(user_attendance);
							String time_in = JSONUtil.getString(attendance, "in_time");
							String time_out = JSONUtil.getString(attendance, "set_attendance_time_out");

							// Only sessions with an in_time and an empty set_attendance_time_out
							// get a new duration; other rows pass through unchanged.
							if (time_in.length() > 0 && time_out.length() == 0) {
								long starttime = 0; //출석체크 시작시간 유닉스타임
								// in_time is parsed in the default time zone. A ParseException is
								// caught below and leaves the row as it was.
								starttime = sdf.parse(time_in).getTime();
								long duration = nowtime - starttime;
								String edit_duration = "";
								// Example: a duration of 3,723,000 ms gives 1 hour (3,600,000 ms).
								// The remainder of 123,000 ms gives 2 minutes, and the last 3,000
								// ms gives 3 seconds. Hours are not wrapped at 24.
								edit_duration += (duration / (1000 * 60 * 60)) + "시간 ";
								duration = duration % (1000 * 60 * 60);
								edit_duration += (duration / (1000 * 60)) + "분 ";
								duration = duration % (1000 * 60);
								edit_duration += (duration / (1000)) + "초";
								attendance.remove("duration_time");
								attendance.put("duration_time", edit_duration);
								obj.remove("user_attendance");
								obj.put("user_attendance", attendance);
							}
						}

					} catch (Exception e) {

						e.printStackTrace();
					}finally {
						// Because this runs in finally, every row is copied to array even after an
						// exception, so totalJsonArray never loses rows. filtered applies the same
						// parent_id rule as the success handler.
						array.put(obj);
						if (parent_notice_id.equals(JSONUtil.getString(obj, "parent_id"))) filtered.put(obj);
					}
				}
				mList.removeAll();
				mList.addItems(filtered);
				// The swap happens only after the loop, so the loop reads the old array
				// throughout.
				totalJsonArray = array;
				setNodata(mList.getCountAll() == 0);
			}

		}
	};
	@Override
	protected void onDestroy() {
		// The flag is set before super so that any tick still queued becomes a no-op.
		activityend = true;
		super.onDestroy();
	}
	/**
	 * Formats the current time and parses it back, which drops milliseconds, so the comparison is
	 * to the second. It returns true only when now is strictly later than server_time. For
	 * example, now at 10:00:00.900 against "10:00:00" compares equal, so the result is false.
	 */
	private boolean isaftertime(String server_time) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date1 = null;
		Date date2 = null;
		// 기준 시간
		long time = System.currentTimeMillis();
		SimpleDateFormat dayTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nowText = dayTime.format(new Date(time));

		try {
			date1 = dateFormat.parse(server_time);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		try {
			date2 = dateFormat.parse(nowText);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (date1 == null || date2 == null) return false;
		return date2.after(date1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK reloads the list, whatever the requestCode.
		switch (resultCode){
			case RESULT_OK:
				callApi_getNotice() ;
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
