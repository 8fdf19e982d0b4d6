/*
 * Shows a searchable, paged list of events fetched from a server for one of three state tabs,
 * where each row shows its dates, a day countdown and a favorite star. The inherited lifecycle
 * hooks run in order: getBundle reads the extra, findView builds the search bar, tabs and row
 * maker, and init sends the first page request. Each response replaces or extends jsonArray.
 * initDataLoading then filters that array by the search text, puts top-pinned events first and
 * hands the result to mList. Tab clicks, scrolling to the end and a successful register call reset
 * or advance pagingcount and notmoredata before asking the server again.
 */
package com.calledor.kscpt.atv.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvFragmentBase;
import com.calledor.kscpt.atv.module.AtvModuleMain;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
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
import com.calledor.kscpt.view.GListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvEventList extends AtvFragmentBase {

	private JSONObject jsonObj = null;
	private int mCategoryID = 0;
	/**
	 * Every event received for the current tab so far; the page 1 response replaces it and later
	 * pages are appended to it, and initDataLoading filters it for display.
	 */
	private JSONArray jsonArray = null;
	private EditText edtSearch = null;
	private Button btnSearch = null;
	/**
	 * Tabs line up index by index with event_id, and tab i sends type i + 1 to the server.
	 */
	private TextView[] tvevent = new TextView[3];
	private int[] event_id = {R.id.tveventcom, R.id.tveventprogress, R.id.tveventend};
	private GListView mList = null;
	private LinearLayout mBaseNodata = null;
	/**
	 * 1-based page number sent as the page parameter; the scroll listener expects 30 items per
	 * page before it asks for the next one.
	 */
	private int pagingcount = 1;
	/**
	 * Rewritten on every scroll callback; true while the last row is on screen.
	 */
	private boolean lastitemVisibleFlag = false;
	/**
	 * True means more pages may exist; it turns false once a page comes back empty and goes back
	 * to true whenever paging restarts at page 1.
	 */
	private boolean notmoredata = true;
	/**
	 * Bitmaps keyed by the cache file name built in setImageView_Icon, so rows scrolled back into
	 * view reuse a loaded icon; this class never removes entries.
	 */
	private HashMap<String, Bitmap> mImgMap = new HashMap<String, Bitmap>();
	/**
	 * Value of the type parameter, 1 to 3, following the selected tab; it starts at 1 to match the
	 * first tab, which findView selects.
	 */
	private int mStateTypeID = 1;
	private int nowpage = 0;
	private DBHelper mDbHelper = null;
	
	/**
	 * Creates the helper on first use and returns that same instance afterwards.
	 */
	private DBHelper getDBHelper(){
		if(mDbHelper == null){
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}
	
	@Override
	protected boolean getBundle() {
		// A missing extra yields 0, so the check below fails only for a negative id passed in
		// explicitly.
		mCategoryID = this.getIntent().getIntExtra("EXTRAS_ID", 0);
		return mCategoryID >= 0;
	}
	
	@Override
	protected void setView() {
		setView(R.layout.atv_event_list);
	}
	
	@Override
	protected void findView(){
		// 상단 검색창
		View searchview = InflateUtil.inflate(getContext(), R.layout.item_search_new, null);
		// Added before the findViewById calls below so that the views inside it are part of the
		// hierarchy those calls search.
		mBaseTop.addView(searchview);
		
		edtSearch = (EditText) findViewById(R.id.edtSearch);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		
		// 탭 메뉴
		for(int i= 0; i < tvevent.length; i++){
			tvevent[i] =(TextView)findViewById(event_id[i]);
		}
		
		// The first tab starts selected, matching the initial mStateTypeID of 1.
		tvevent[0].setBackgroundResource(R.drawable.bg_tab);
		tvevent[0].setSelected(true);
		tvevent[0].setText(LangUtil.getStringFromRes(getContext(), R.string.event_com));
		tvevent[1].setText(LangUtil.getStringFromRes(getContext(), R.string.event_progress));
		tvevent[2].setText(LangUtil.getStringFromRes(getContext(), R.string.event_end));
		
		
		mList = (GListView) findViewById(R.id.list);
		mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
		mList.setNoData(mBaseNodata);
		setList();
	}

	@Override
	protected void init() {
		
		// 상단
		mImgTopTitle.setVisibility(View.GONE);
		mImgTopTitle.setImageResource(R.drawable.img_top_logo);
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText("행사검색");
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		
		edtSearch.setHint(LangUtil.getStringFromRes(getContext(), R.string.search_event));
		btnSearch.setText(LangUtil.getStringFromRes(getContext(), R.string.search));
		
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last adapter row is visible, e.g. first 20 + visible 10 >= total
				// 30; an empty list never counts.
				lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
				if(totalItemCount > 0){
					LogUtil.e("lastitemVisibleFlag:" + firstVisibleItem + ":" + visibleItemCount + ":" + totalItemCount);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// 마지막 항목이 보이고 한 페이지(30개)가 가득 찼으면 다음 페이지 요청
				if(jsonArray != null && jsonArray.length() >= pagingcount * 30 && lastitemVisibleFlag && notmoredata)
				{
					// Fires on a scroll state change only when the last row is visible, no empty
					// page has come back, and the array holds a full 30 per page so far; e.g. on
					// page 2 it needs 60 items before page 3 is requested.
					pagingcount++;
					callApi_eventList_All();
				}
				
			}
			
		});
		// A fresh screen starts from page 1 with paging enabled before its first request.
		pagingcount = 1;
		notmoredata = true;
		callApi_eventList_All();
	}
	
	private void setList(){
		mList.setViewMaker(R.layout.row_event, new GListView.IMakeView() {

			@Override
			public View makeView(GListView.GListAdapter adapter, final int position, View convertView, ViewGroup parent) {

				// The same row object feeds both the display and, serialized whole, the detail
				// screen opened on click.
				final JSONObject json = adapter.getItem(position);
				LogUtil.e("row_event "+json.toString());
				GImageView imgProfile = (GImageView)convertView.findViewById(R.id.imgProfile);
				TextView txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
				TextView txtDate = (TextView)convertView.findViewById(R.id.txtDate);
				TextView txtPlace = (TextView)convertView.findViewById(R.id.txtPlace);
				TextView txtexpire = (TextView)convertView.findViewById(R.id.txtexpire);
				ImageView ivstar = (ImageView)convertView.findViewById(R.id.ivstar);
				LinearLayout lleventframe = (LinearLayout)convertView.findViewById(R.id.lleventframe);
				
				String imgUrl = JSONUtil.getString(json, "icon", "", false);
				LogUtil.i("imgUrl_event: " + imgUrl);
				final int isMy = JSONUtil.getInteger(json, "isMy", 0);
				LogUtil.d("isMy_event: "+isMy);
				
				final int id = JSONUtil.getInteger(json, "id",0);
				final int mainEvent = JSONUtil.getInteger(json, "is_main_event",-1);
				JSONUtil.getInteger(json, "id",-1);
				final int is_top = JSONUtil.getInteger(json, "is_top",0);
				final int is_favorite = JSONUtil.getInteger(json, "is_favorite",0);
				if (is_top == 1) {
					lleventframe.setBackgroundResource(R.drawable.bg_textbox_blue); // 상단 고정 행사
				} else {
					lleventframe.setBackgroundResource(R.drawable.bg_textbox_gray); // 일반 행사
				}
				
				if(is_favorite == 0){
					ivstar.setImageResource(R.drawable.btn_star);
				}else{
					ivstar.setImageResource(R.drawable.btn_star_on);
				}
				
				// The listener captures this binding's id and is_favorite. Only an unfavorited
				// event opens the confirm dialog, and a which value of 1 from the Alert triggers
				// registration.
				ivstar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Alert alert = new Alert();
						if(is_favorite == 0){
							alert.setOnCloseListener(new Alert.OnCloseListener() {
								@Override
								public void onClose(DialogInterface dialog, int which) {
									if(which == 1){
										// is_favorite is 0 here, so callApi_registEvent takes its
										// register branch.
										callApi_registEvent(id, is_favorite);
									}
								}
							});
							alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_favorites), true, new String[]{LangUtil.getStringFromRes(getContext(), R.string.ok),LangUtil.getStringFromRes(getContext(), R.string.cancel)});
						}
					}
				});
				
				LogUtil.i("mainEvent_view: " + mainEvent);
				

				txtTitle.setText(JSONUtil.getString(json, "name"));
				txtPlace.setText(JSONUtil.getString(json, "location"));
				String begin_at = JSONUtil.getString(json, "begin_at", "", false);
				String end_at = JSONUtil.getString(json, "end_at", "", false);
				
				// 시작 날짜 년,월,일 추출
				String begin_year = begin_at.substring(0, 4);
				// Dates are cut at fixed positions: characters 0-3 give the year, 5-6 the month
				// and 8-9 the day, so begin_at and end_at must start in yyyy-MM-dd form.
				String begin_month = begin_at.substring(5, 7);
				String begin_day= begin_at.substring(8, 10);
				// 현재 날짜 설정
				Calendar calendar = Calendar.getInstance();
				int dYear = Integer.parseInt(begin_year);//년
				int dMonth = Integer.parseInt(begin_month);//월
				int dDay = Integer.parseInt(begin_day);//일
				
				// 종료 날짜 년,월,일 추출
				String end_year = end_at.substring(0, 4);
				String end_month = end_at.substring(5, 7);
				String end_day= end_at.substring(8, 10);
				int eYear = Integer.parseInt(end_year);//년
				int eMonth = Integer.parseInt(end_month);//월
				int eDay = Integer.parseInt(end_day);//일
				
				int tYear =calendar.get(Calendar.YEAR);
				int tMonth =calendar.get(Calendar.MONTH);
				int tDay =calendar.get(Calendar.DAY_OF_MONTH);
				calendar.clear();
				// clear() drops the time of day, so today becomes local midnight. tMonth comes
				// straight from the 0-based Calendar.MONTH and is passed back unchanged, while the
				// parsed months below need minus one.
				calendar.set(tYear, tMonth, tDay); // 현재 날짜의 밀리세컨드 구함
				Log.i("오늘 year",Integer.toString(tYear));
				Log.i("오늘 month",Integer.toString(tMonth));
				Log.i("오늘 day",Integer.toString(tDay));
				
				// 디데이 날짜 타임 밀리세컨드 나오게
				Calendar dCalendar = Calendar.getInstance();
				dCalendar.clear();
				dCalendar.set(dYear, dMonth - 1, dDay); // 시작 날짜의 밀리세컨드 구함
				long today_millis = calendar.getTimeInMillis();
				// Both calendars hold midnight, so dividing the difference by 86,400,000 ms counts
				// days; e.g. an event starting three days from today gives 3, shown as D-3.
				long result_millis =  (dCalendar.getTimeInMillis() - today_millis)/(1000*60*60*24);
				Log.i("디데이 결과값 millis",Long.toString(result_millis));
				int resultNumber = Long.valueOf(result_millis).intValue();
				Log.i("디데이 결과값 int",Integer.toString(resultNumber));
				
				// 종료일자 밀리세컨드로 나오게
				Calendar eCalendar = Calendar.getInstance();
				eCalendar.clear();
				eCalendar.set(eYear, eMonth - 1, eDay); // 종료 날짜의 밀리세컨드 구함
				long endday_millis = eCalendar.getTimeInMillis();
				long result_end_millis =  (endday_millis - today_millis)/(1000*60*60*24);
				Log.i("종료일자기준 결과값 ",Integer.toString((Long.valueOf(result_end_millis).intValue()+1)));
				
				txtexpire.setText("");
				
				String d_day = "";
				// Positive means the start is still ahead and zero means it starts today. Negative
				// means it has started: an end before today shows the ended text, otherwise D+n
				// counts days since the start, e.g. started 2 days ago and ending tomorrow gives
				// D+2.
				if( resultNumber > 0 )//행사일자가 남았을때 양수
				{
					
					Log.i("resultNumber", String.format("D-%d", resultNumber));
					d_day = "D-" + Integer.toString(resultNumber);
				}
				else if( resultNumber == 0 )//행사날짜가 당일일때
				{
					d_day = "D-Day";
				}
				else//행사날짜가 지났을때 음수로 처리
				{
					resultNumber = Math.abs(resultNumber);
					Log.i("resultNumber", String.format("D+%d", resultNumber));
					
					// 종료일자가 오늘보다 이전이면 종료된 행사로 표시
					if( endday_millis < today_millis )
					{
						d_day = LangUtil.getStringFromRes(getContext(), R.string.ended_event);
						Log.i("행사날짜 지남", String.format("D+%d", resultNumber));
					}
					else
					{
						d_day = "D+" + Integer.toString(resultNumber);
						Log.i("행사중", String.format("D+%d", resultNumber));
					}
				}

				txtexpire.setText(d_day);
				
				
				
				txtDate.setText(begin_at + " ~ " + end_at);
				
				// Icons are requested at size "100", which also becomes part of the cache key in
				// setImageView_Icon.
				setImageView_Icon(imgProfile, imgUrl, "100", R.drawable.ic_launcher);
				Log.i("목록 event id ",Integer.toString(id));
				
				
				//상세보기
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Opens AtvModuleMain with the full row JSON and its id, under the same
						// EXTRAS_ID key that getBundle reads.
						Intent intent = new Intent(getContext(), AtvModuleMain.class);
						intent.putExtra("EXTRAS_JSON_STRING", json.toString());
						intent.putExtra("EXTRAS_ID", id);
						startActivity(intent);
					}
				});
				
				return convertView;
			}
			
		});
	}
	
	private void setImageView_Icon(final GImageView v, final String url, String size, final int noImgResID){
		
		// The key joins the size with the name taken from the URL; e.g. if getFileName returns
		// a.png, size 100 gives RS100a.png, so the same image at another size is cached
		// separately.
		final String fileName = "RS"+ size + FileUtil.getFileName(url);
		// Any callback left by an earlier binding of this recycled view is dropped first, so a
		// late download for another row cannot overwrite this one.
		v.setCallback(null);
		
		if(FormatUtil.isNullorEmpty(url)){
			//Empty image!
			v.setImageResource(noImgResID);
		}else if(mImgMap.containsKey(fileName)){
			v.setImageBitmap(mImgMap.get(fileName));
		}else{
			//show placeholder icon
			v.setImageResource(noImgResID);
			
			//try to load the image from url
			v.setCallback(new GImageView.Callback() {
				
				@Override
				public void callback(int flag, Object tag, Bitmap bmp) {
					
					v.setCallback(null);
					//if succeed to download, 
					if(flag == GImageView.COMPLETE && fileName.equals(tag) && bmp != null){
						v.setImageBitmap(bmp);
						v.setTag(url);
						mImgMap.put(fileName, bmp);
					}else{
						v.setImageResource(noImgResID);
					}
				}
			});
			v.setImageURLCache(ImageUtil.wrapImgUrl(url, size), fileName);
		}
	}
	
	private void initDataLoading(){
		
		// The term is trimmed, lower-cased and matched as a substring; String.contains returns
		// true for a zero-length term, so a blank box keeps every loaded event.
		String seatch = edtSearch.getText().toString().trim().toLowerCase();
		LogUtil.e("initDataLoading on "+ seatch);
		ArrayList<JSONObject> upcoming_list = new ArrayList<JSONObject>();
		
		
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd");
		String nowdate = sdfNow.format(date);
		
		for(int j = 0; jsonArray != null && j < jsonArray.length(); j++){
			JSONObject list = JSONUtil.getJSONObject(jsonArray, j);

			String begin_at = JSONUtil.getString(list, "begin_at");
			String end_at = JSONUtil.getString(list, "end_at");
			String is_top = JSONUtil.getString(list, "is_top");
				LogUtil.e("now "+ nowdate +", begin_at "+ begin_at + ", end_at "+ end_at + ", is_top " + is_top);
			
				String name = JSONUtil.getString(list, "name");
				String location = JSONUtil.getString(list, "location");
				String address = JSONUtil.getString(list, "address");
				String code_number = JSONUtil.getString(list, "code_number", "", false);
				
				LogUtil.e("jsonArray(" + j + ") name "+ name + ", location "+ location + ", address "+ address + ", code_number "+ code_number);
				
				// Fields are tried in the order name, location, address, code_number. The first
				// field containing the term adds the event once, and an event matching none is
				// skipped.
				if (name.toLowerCase().contains(seatch)){
					LogUtil.e("jsonArray(" + j + ") insert name");
				} else if(location.toLowerCase().contains(seatch)) {
					LogUtil.e("jsonArray(" + j + ") insert location");
				} else if(address.toLowerCase().contains(seatch)) {
					LogUtil.e("jsonArray(" + j + ") insert address");
				} else if(code_number.toLowerCase().contains(seatch)) {
					LogUtil.e("jsonArray(" + j + ") insert code_number");
				} else {
					continue;
				}
				
				upcoming_list.add(list);
			
		}
		
		// 상단 고정(is_top) 행사가 먼저 오도록 정렬
		Collections.sort(upcoming_list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {

				// Comparing rhs to lhs sorts descending, so with values 0 and 1 an is_top of 1
				// comes first; Collections.sort is stable, so events keep server order within each
				// group.
				return JSONUtil.getString(rhs, "is_top", "0").compareTo(JSONUtil.getString(lhs, "is_top", "0"));
			}

		});
		
		// Rows are replaced only when something matched; otherwise the empty-state view is turned
		// on.
		if(upcoming_list.size() > 0){
			mList.removeAll();
			mList.addItems(upcoming_list);
			mList.setNoDataVisibility(false);
		}else{
			mList.setNoDataVisibility(true);
		}
	}
	
	@Override
	protected void configureListener() {
		initTopButtonConfigureListener();
		
		edtSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only a cleared box reloads the list, bringing back the unfiltered view; typed
				// text filters only once btnSearch is pressed.
				try {
					if (edtSearch.getText().toString().trim().length() == 0) {
						initDataLoading();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initDataLoading();
			}
		});
		
		
		for(int i = 0;i < tvevent.length;i++){
			// Copied into a final local so each listener keeps its own tab index.
			final int num = i;		        	
        	tvevent[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for(int j = 0; j < tvevent.length; ++ j)
		        	{
		        		tvevent[j].setSelected(num == j);
		        		if (num==j) {
		        			tvevent[j].setBackgroundResource(R.drawable.bg_tab);
						}else{
							tvevent[j].setBackground(null);
						}
		        	}
					// Maps tab index 0-2 to type 1-3 and restarts paging, so the page 1 response
					// replaces jsonArray instead of being appended to it.
					mStateTypeID = num + 1;
					pagingcount = 1;
					notmoredata = true;
					
					callApi_eventList_All();
				}
			});
        }
		
		
	}
	

private void callApi_eventList_All(){

		
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/event/all");
		client.addParameter("_method", "GET");
		// type and page are read from the fields at call time, so callers must set mStateTypeID
		// and pagingcount before calling.
		client.addParameter("type", mStateTypeID);
		client.addParameter("page", pagingcount);
		client.addProgress();
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			
			@Override
			public void failedExecute(GBean bean) {
				// On failure the list is rebuilt from whatever jsonArray already holds.
				initDataLoading();
			}
		});
		client.addHandler(new GResultHandler() {

			@Override
			public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
				// Page 1, or a first response, replaces the accumulated array; later pages are
				// appended item by item, e.g. 30 + 30 gives 60 rows after page 2.
				JSONArray page = (JSONArray)result;
				if(pagingcount == 1 || jsonArray == null){
					jsonArray = page;
				}else{
					for(int k = 0; k < page.length(); k++){
						jsonArray.put(page.opt(k));
					}
				}
				
				// An empty page stops scroll-triggered requests until something resets paging to
				// page 1.
				if(page.length() == 0){
					notmoredata = false;
				}
				if(!notmoredata){
					LogUtil.e("notmoredata set false");
				}
				LogUtil.e("jsonArray_list("+ jsonArray.length() +") : "+ jsonArray.toString());
				// Every response, even an empty page, re-runs the filter so the current search
				// text applies to the updated array.
				initDataLoading();
				return null;
			}
		});

		GExecutor.getInstance().execute(client);
	}

	private void callApi_registEvent(final int id, final int status){
		GPClient client = new GPClient(getContext(), 200);
		// status 0 selects the register path and any other value the unregister path; both are
		// sent with a _method of GET, like the list call.
		if(status == 0) {
			// 행사등록
			client.setUri("http://203.0.113.10/api/v1/event/" + id + "/register");
		} else {
			// 행사취소
			client.setUri("http://203.0.113.10/api/v1/event/" + id + "/unregister");
		}
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			
			@Override
			public void failedExecute(GBean bean) {
				// 실패
			}
		});
		client.addHandler(new IHttpHandler() {
			
			@Override
			public GBean handle(GBean bean) {
				//성공
				pagingcount = 1;
				notmoredata = true;
				
				callApi_eventList_All();
				return null;
			}
		});
		
		GExecutor.getInstance().cancelAndExecute(client);
	}
}
