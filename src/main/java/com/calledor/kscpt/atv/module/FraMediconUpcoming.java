/*
 * Shows a list of events in a fragment, with a header row of region tabs that filter it. Once the
 * view is built, regions are fetched first; their reply builds the tabs and starts loading event
 * pages, which accumulate in eventAllJsonArray. Each tab click or loaded page re-runs setList,
 * which keeps events not yet ended for the selected region, puts top events first and hands them
 * to the list. makeView then fills each row with dates, a day countdown, an icon and a favourite
 * star. Scrolling to the end fetches further pages, and becoming visible or registering a
 * favourite reloads from page 1.
 */
package com.calledor.kscpt.atv.module;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.common.Constants;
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
import com.calledor.kscpt.util.SPUtil;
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

public class FraMediconUpcoming extends Fragment implements GListView.IMakeView {
	private int mLanguageType = 0;
	private View mBase = null;
	private LinearLayout mHeader = null;
	private LinearLayout mHeaderBase = null;
	private GListView mList = null;
	private LinearLayout mBaseNodata = null;
	/**
	 * Tab views, filled in onCreateView from tvtab_id by the same index; index 0 is the All tab
	 * and index i holds region i-1 of tabList.
	 */
	private TextView [] tvtab = new TextView[11];
	/**
	 * One-based page number for the event request; each reload sets it back to 1, and page 1
	 * replaces the stored events instead of appending to them.
	 */
	private int pagingcount = 1;
	private boolean lastitemVisibleFlag = false;
	private boolean notmoredata = true;
	private int selectTap = 0;
	/**
	 * Region id per tab index, built by setTab; the 0 at index 0 means no region filter. It stays
	 * null until regions have loaded, and setList does nothing while it is null.
	 */
	private int[] regions_id = null;
	private int[] tvtab_id = new int[] {
			R.id.tvtaball, R.id.tvtab1, R.id.tvtab2, R.id.tvtab3, R.id.tvtab4, R.id.tvtab5,
			R.id.tvtab6, R.id.tvtab7, R.id.tvtab8, R.id.tvtab9, R.id.tvtab10
	};
	protected int[] mDeviceSize = null;
	private JSONArray tabList = null;
	/**
	 * Bitmaps already downloaded, keyed by the same "RS"+size+file name key used for the image
	 * cache, so recycled rows show them at once.
	 */
	private HashMap<String, Bitmap> mImgMap = new HashMap<String, Bitmap>();
	/**
	 * Every event loaded so far across pages; setList filters it afresh on each call.
	 */
	JSONArray eventAllJsonArray= null;
	JSONArray myEventListArray= null;
	private DBHelper mDbHelper = null;

	/**
	 * Created on first use rather than at construction, since it needs the activity from
	 * getActivity().
	 */
	private DBHelper getDBHelper()
	{
		if( mDbHelper == null )
		{
			mDbHelper = new DBHelper(getActivity());
		}
		return mDbHelper;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLanguageType = SPUtil.getInstance().getLanguageType(getActivity());

		DisplayMetrics displayMetrics = new DisplayMetrics();
		@SuppressWarnings("static-access")
		Display display = ((WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(displayMetrics);

		mDeviceSize = ImageUtil.getDisplaySize(getActivity());

		mBase = inflater.inflate(R.layout.fra_medicon_upcoming, null);
		mList = (GListView)mBase.findViewById(R.id.list);

		// The tab strip sits in a list header so that it scrolls with the rows; mBaseNodata lives
		// in it too, so the empty message shows under the tabs.
		mHeader = new LinearLayout(getActivity());
		mList.addHeaderView(mHeader);
		mHeaderBase = (LinearLayout)InflateUtil.inflate(getActivity(), R.layout.item_tab_upcoming, null);
		mHeader.addView(mHeaderBase,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mBaseNodata = ((LinearLayout)mHeaderBase.findViewById(R.id.baseNodata));

		// Relies on tvtab and tvtab_id having the same length of 11.
		for(int i = 0 ; i < tvtab.length ; i++)
		{
			tvtab[i] = (TextView)mHeaderBase.findViewById(tvtab_id[i]);
		}
		init();
		return mBase;
	}

	public void init()
	{
		mList.setViewMaker(R.layout.row_event, this);


		mList.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// True when the final adapter item, header included, is on screen;
				// onScrollStateChanged reads it to decide on the next page.
				lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
				if( totalItemCount > 0 )
					LogUtil.e("lastitemVisibleFlag:" + firstVisibleItem + ":" +visibleItemCount + ":" + totalItemCount);

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page is asked for once each page so far has brought 30 events. notmoredata
				// turns false after an empty page arrives, which stops further requests until a reset.
				if(eventAllJsonArray != null && eventAllJsonArray.length() >= pagingcount * 30)
				{
					if( lastitemVisibleFlag )
					{
						if( notmoredata )
						{
							pagingcount = pagingcount + 1;
							callApi_eventList_All();
						}
					}
				}
			}
		});

		// Events are loaded from the regions reply, so that the tabs and regions_id exist before
		// setList runs.
		callApi_getRegions();
	}

	@Override
	final public View makeView(final GListView.GListAdapter adapter,
			int position,
			View convertView,
			ViewGroup parent)
	{
		// Items are the event objects that setList passed to addItems.
		final JSONObject json = (JSONObject) adapter.getItem(position);
		LogUtil.i("json_view: " + json.toString());

		GImageView imgProfile =
				(GImageView) convertView.findViewById(R.id.imgProfile);
		TextView txtTitle =
				(TextView) convertView.findViewById(R.id.txtTitle);
		TextView txtDate =
				(TextView) convertView.findViewById(R.id.txtDate);
		TextView txtPlace =
				(TextView) convertView.findViewById(R.id.txtPlace);
		TextView txtexpire =
				(TextView) convertView.findViewById(R.id.txtexpire);

		ImageView ivstar = (ImageView) convertView.findViewById(R.id.ivstar);
		LinearLayout lleventframe = (LinearLayout) convertView.findViewById(R.id.lleventframe);

		String imgUrl = JSONUtil.getString(json, "icon", "", false);
		LogUtil.i("imgUrl_event: "+imgUrl);

		int isMy = JSONUtil.getInteger(json, "isMy", 0);
		LogUtil.d("isMy_event: " + isMy);

		final int id = JSONUtil.getInteger(json, "id", 0);
		final int mainEvent = JSONUtil.getInteger(json,"is_main_event", -1);
		final int sub_id = JSONUtil.getInteger(json, "id", -1);
		int is_top = JSONUtil.getInteger(json, "is_top", 0 );
		final int is_favorite = JSONUtil.getInteger(json, "is_favorite", 0);

		// Top events get the blue frame; setList also sorts them to the front.
		if( is_top == 1 )
		{
			lleventframe.setBackgroundResource(R.drawable.bg_textbox_blue);
		}
		else
		{
			lleventframe.setBackgroundResource(R.drawable.bg_textbox_gray);
		}

		if(is_favorite == 0)
			ivstar.setImageResource(R.drawable.btn_star);
		else
			ivstar.setImageResource(R.drawable.btn_star_on);

		// Only a star that is not yet a favourite opens the confirm dialog; tapping a filled star
		// does nothing. Closing the dialog with which equal to 1 registers the event, and
		// callApi_registEvent then reloads the list.
		ivstar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Alert alert = new Alert();
				if(is_favorite == 0)
				{
					alert.setOnCloseListener(new Alert.OnCloseListener() {
						@Override
						public void onClose(DialogInterface dialog, int which) {
							if( which == 1 )
							{
								callApi_registEvent(id,is_favorite);
							}
						}
					});
					alert.showAlert(getActivity(),
							LangUtil.getStringFromRes(getActivity(), R.string.alert_favorites), true,
							new String[] {
							LangUtil.getStringFromRes(getActivity(), R.string.ok),
							LangUtil.getStringFromRes(getActivity(), R.string.cancel)});
				}
			}
		});

		LogUtil.i("mainEvent_view: "+mainEvent);

		txtTitle.setText(JSONUtil.getString(json, "name"));
		txtPlace.setText(JSONUtil.getString(json,"location"));
		String begin_at = JSONUtil.getString(json,"begin_at","",false);
		String end_at = JSONUtil.getString(json,"end_at","",false);
		String begin_date = getDateDay(begin_at, "yyyy-MM-dd");

		String end_date = getDateDay(end_at, "yyyy-MM-dd");

		// The date fields are cut by position, so begin_at and end_at must start with yyyy-MM-dd;
		// a shorter or empty string throws here.
		String begin_year = begin_at.substring(0,4); //년만추출
		String begin_month = begin_at.substring(5,7); //월만추출
		String begin_day = begin_at.substring(8,10);  //일만추출

		Calendar calendar = Calendar.getInstance();

		int dYear = Integer.parseInt(begin_year); //int형변환
		int dMonth = Integer.parseInt(begin_month); // int형변환
		int dDay = Integer.parseInt(begin_day);     // int형변환

		String end_year = end_at.substring(0,4); //년만추출
		String end_month = end_at.substring(5,7); //월만추출
		String end_day = end_at.substring(8,10);  //일만추출

		int eYear = Integer.parseInt(end_year); //int형변환
		int eMonth = Integer.parseInt(end_month); // int형변환
		int eDay = Integer.parseInt(end_day);     // int형변환

		// Calendar.MONTH is zero-based, so today's month goes back into set() as it is, while the
		// parsed months below are reduced by one to match.
		int tYear = calendar.get(Calendar.YEAR);          // 오늘날짜로 부터 년도 추출
		int tMonth = calendar.get(Calendar.MONTH);        // 오늘날짜로 부터 월 추출
		int tDay = calendar.get(Calendar.DAY_OF_MONTH);   // 오늘날짜로 부터 일 추출

		// Clearing drops the time of day, so today and the event dates all sit at midnight and
		// their difference is a whole number of days.
		calendar.clear(); // Calendar 초기화
		calendar.set(tYear, tMonth, tDay); // 오늘 날짜로 설정

		Log.i("오늘 year",Integer.toString(tYear));
		Log.i("오늘 month",Integer.toString(tMonth));
		Log.i("오늘 day",Integer.toString(tDay));

		//디데이 계산을 위한 문자열로 들어온 문자열을 Calendar객체로 기록함.

		Calendar dCalendar = Calendar.getInstance();
		dCalendar.clear(); //Calendar 초기화.

		dCalendar.set(dYear,dMonth-1,dDay); //경기예정일자를 설정해놓음.
		long today_millis = calendar.getTimeInMillis();
		// Days from today to the start. Example: today Jan 10, begin Jan 13 gives 3 and the label
		// "D-3".
		long result_millis = ((dCalendar.getTimeInMillis() - today_millis) / (24 * 60 * 60 *1000));
		Log.i("디데이 결과값 millis", Long.toString(result_millis));
		int resultNumber = (int) result_millis;
		Log.i("디데이 결과값 int", Integer.toString(resultNumber));

		Calendar eCalendar = Calendar.getInstance();
		eCalendar.clear(); //Calendar 초기화.
		eCalendar.set(eYear,eMonth-1,eDay); //종료 일자를 설정해놓음.
		long endday_millis = eCalendar.getTimeInMillis();
		// Days from today to the end, only logged; the branch below compares the end millis with
		// today directly to tell a running event from an ended one.
		long result_end_millis = ((endday_millis - today_millis) / (24 * 60 * 60 *1000));
		Log.i("종료일자기준 결과값 ", Integer.toString((int)result_end_millis+1));

		txtexpire.setText("");

		String d_day;
		// Negative days mean the event has started. Example: begin Jan 8, end Jan 12 on Jan 10
		// gives -2 and "D+2"; if the end were Jan 9, its millis fall before today and the ended
		// text is shown instead.
		if (resultNumber > 0) {
			Log.i("resultNumber",String.format("D-%d", resultNumber));
			d_day = "D-"+Integer.toString(resultNumber);
		} else if (resultNumber == 0) {
			d_day = "D-Day";
		} else {
			int absR = Math.abs(resultNumber);
			Log.i("resultNumber",String.format("D+%d", absR));

			if (endday_millis < today_millis) {
				d_day = LangUtil.getStringFromRes(getContext(),R.string.ended_event);
				Log.i("행사날짜 지남",String.format("D+%d", absR));
			} else {
				d_day = "D+"+Integer.toString(absR);
				Log.i("행사중",String.format("D+%d", absR));
			}
		}

		txtexpire.setText(d_day);
		// Each date string is followed by its weekday label from getDateDay, which is empty when
		// the string does not parse.
		txtDate.setText(begin_at+begin_date+" ~ "+end_at+end_date);


		// "100" is the size passed both into the cache key and to ImageUtil.wrapImgUrl.
		setImageView_Icon(imgProfile, imgUrl, "100", R.drawable.ic_launcher);

		Log.i("목록 event id ",Integer.toString(id));

		// The row opens the module screen with the whole event JSON and its id as extras.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getContext(), AtvModuleMain.class);
				i.putExtra("EXTRAS_JSON_STRING", json.toString());
				i.putExtra("EXTRAS_ID", id);
				startActivity(i);

			}
		});

		return convertView;
	}

	/**
	 * Builds one tab per region plus the All tab from tabList and fills regions_id in step. The
	 * All label's total is the sum of the parsed event_count values; a count that does not parse
	 * is left out of the sum but still shown on its own tab.
	 */
	private void setTab()
	{
		int allcount = 0;
		regions_id = new int[tabList.length()+1];
		for(int i = 0; i < tabList.length() + 1 ; i++)
		{
			if(i == 0)
			{
				tvtab[i].setText("All");
				regions_id[i] = 0;
			}
			else
			{
				JSONObject tab = JSONUtil.getJSONObject(tabList, i-1);
				String tabName = JSONUtil.getString(tab, "name");
				// With language type 2 the English name is shown instead.
				if (Constants.LANG_TYPE == 2)
				{
					tabName = JSONUtil.getString(tab, "name_en");
				}
				String event_count = JSONUtil.getString(tab, "event_count", "0");

				try
				{
					allcount += Integer.parseInt(event_count);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				tvtab[i].setText(tabName+"/"+event_count);
				regions_id[i] = JSONUtil.getInteger(tab, "id", 0);
			}
			// Copied to a final local so each listener keeps its own tab index.
			final int num = i;
			tvtab[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marks only the tapped tab as selected, then refilters the stored events for
					// its region without a new request.
					for(int j = 0 ; j < tvtab.length ; j++)
					{
						tvtab[j].setSelected((j==num)?true:false);
					}
					selectTap = num;
					setList(selectTap);
				}
			});
		}

		tvtab[0].setText("All\n("+allcount+")");

	}

	/**
	 * Rebuilds the rows from all loaded events for the tab at index id. An event is kept when
	 * today's yyyy-MM-dd is not after its end_at string and its region matches, or the tab is All.
	 * Example: on 2020-05-03 an end_at of "2020-05-03 18:00" compares as greater, since the
	 * shorter equal prefix sorts first, so the event stays listed through its last day.
	 */
	private void setList(int id)
	{
		if( regions_id == null )
			return;
		if( eventAllJsonArray == null )
			return;
		mList.removeAll();

		JSONArray upcoming_array = new JSONArray();
		ArrayList<JSONObject> upcoming_list = new ArrayList<JSONObject>();

		long now = System.currentTimeMillis(); // 1970년 1월1일 0시 0분 0초 이후의 시간을 타임스탬프 형식으로 표현
		Date date = new Date(now); // Date 타입으로 변환
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd");// 형식 지정
		String nowdate = sdfNow.format(date);

		for(int j = 0 ; j < eventAllJsonArray.length() ; j++)
		{
			JSONObject list = JSONUtil.getJSONObject(eventAllJsonArray, j);

			String begin_at = JSONUtil.getString(list, "begin_at");
			String end_at = JSONUtil.getString(list, "end_at");
			int region_id = JSONUtil.getInteger(list, "region_id",0);
			String is_top = JSONUtil.getString(list, "is_top");

			LogUtil.e("now "+nowdate + ", begin_at " + begin_at + ", end_at " + end_at + ", is_top " + is_top );

			if( nowdate.compareTo(end_at) <= 0)
			{
				LogUtil.e("upcoming_array insert");
				if( regions_id[id] == 0 )
				{
					upcoming_list.add(list);
				}
				else if(regions_id[id] == region_id)
				{
					upcoming_list.add(list);
				}
				else
				{
					LogUtil.e("upcoming_array insert fail region_id " + region_id + ", insert id " + regions_id[id]);
				}
			}
		}

		// Compares the is_top strings with the arguments swapped, giving descending order so "1"
		// comes before "0"; Collections.sort is stable, so events keep their loaded order within
		// each group.
		Collections.sort(upcoming_list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject arg0, JSONObject arg1) {
				String fristDate = JSONUtil.getString(arg1, "is_top","0");
				String secondDate = JSONUtil.getString(arg0, "is_top","0");
				return fristDate.compareTo(secondDate);
			}
		});

		mList.addItems(upcoming_list);

		// The empty message follows the filtered count, so a tab with no current events shows it
		// even when other tabs have events.
		if(upcoming_list.size() == 0)
		{
			mBaseNodata.setVisibility(View.VISIBLE);
		}
		else
		{
			mBaseNodata.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests one page of events at pagingcount. Page 1 replaces eventAllJsonArray and later
	 * pages are appended to it; an empty page turns notmoredata false so scrolling stops asking.
	 * Each page is also handed to the database helper, then the current tab is refiltered. A
	 * failed request does nothing.
	 */
	private void callApi_eventList_All() {
		GPClient client = new GPClient(getActivity());
		client.setUri("http://203.0.113.10/api/v1/event/all");
		client.addParameter("_method", "GET");
		client.addParameter("page", pagingcount);
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new GResultHandler(){
			@Override
			public GBean result(GBean header, Object object,
					int resultCode, String resultMessage, JSONObject jsonObject){
				JSONArray jsonArray = (JSONArray) object;
				LogUtil.e("이벤트 리스트 결과 jsonArray : " + jsonArray.length());

				if(pagingcount == 1)
				{
					eventAllJsonArray = jsonArray;
				}
				else
				{
					for(int i = 0 ; i < jsonArray.length() ;i++)
					{
						JSONObject obj = JSONUtil.getJSONObject(jsonArray,i);
						eventAllJsonArray.put(obj);
					}
				}

				if(jsonArray.length() == 0)
					notmoredata = false;

				getDBHelper().insertEventList(jsonArray);

				setList(selectTap);

				return null;
			}
		});

		GExecutor.getInstance().execute(client);
	}


	/**
	 * Loads the regions; on success it builds the tabs, selects All and starts event loading from
	 * page 1 with paging enabled. A failure shows a toast and leaves regions_id null, so
	 * setUserVisibleHint asks for regions again next time.
	 */
	private void callApi_getRegions() {
		GPClient client = new GPClient(getActivity());
		client.setUri("http://203.0.113.10/api/v1/event/get_regions");
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				Alert.toastLong(getActivity(), LangUtil.getStringFromRes(getActivity(), R.string.alert_system));
			}
		});
		client.addHandler(new GResultHandler(){
			@Override
			public GBean result(GBean header, Object object,
					int resultCode, String resultMessage, JSONObject jsonObject){
				tabList = (JSONArray) object;
				LogUtil.e("callApi_getRegions " + tabList.toString());

				setTab();

				tvtab[0].setSelected(true);

				pagingcount = 1;
				notmoredata = true;
				callApi_eventList_All();

				return null;
			}
		});

		GExecutor.getInstance().execute(client);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		// A reload starts each time the page becomes visible. It begins from page 1 and allows
		// paging again. Regions that failed to load are asked for again, and they load the events.
		if( isVisibleToUser )
		{
			pagingcount = 1;
			notmoredata = true;
			if( regions_id == null && mBase != null )
				callApi_getRegions();
			else
				callApi_eventList_All();
		}

		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Shows the icon at url in v, falling back to noImgResID while loading, on failure or when url
	 * is empty. The callback is cleared first so a recycled row does not receive the reply for its
	 * earlier image; a reply is applied only when its tag matches this file name, and successful
	 * bitmaps are kept in mImgMap.
	 */
	private void setImageView_Icon(GImageView v, String url, String size, int noImgResID)
	{
		final String fileName = "RS" + size + FileUtil.getFileName(url);
		v.setCallback(null);
		if( FormatUtil.isNullorEmpty(url) )
		{
			v.setImageResource(noImgResID);
		}
		else
		{
			if( mImgMap.containsKey(fileName) )
			{
				v.setImageBitmap(mImgMap.get(fileName));
			}
			else
			{
				v.setImageResource(noImgResID);
				final GImageView finalV = v;
				final String finalUrl = url;
				final int finalNoImgResID = noImgResID;
				v.setCallback(new GImageView.Callback(){
					@Override
					public void callback(int resultCode, Object tag, Bitmap bitmap) {
						finalV.setCallback(null);
						if(resultCode == 1 && fileName.equals((String)tag) && bitmap != null )
						{
							finalV.setImageBitmap(bitmap);
							finalV.setTag(finalUrl);

							mImgMap.put(fileName, bitmap);
						}
						else
						{
							finalV.setImageResource(finalNoImgResID);
						}
					}});
				v.setImageURLCache(ImageUtil.wrapImgUrl(url, size), fileName);
			}
		}
	}

	/**
	 * Calls the register path when status is 0 and the unregister path otherwise, with a progress
	 * indicator. Its handler, when run, resets paging and reloads the event list from page 1.
	 */
	private void callApi_registEvent(final int id, int status){ //  이벤트 등록
		GPClient gp = new GPClient(getContext(),200);
		if(status == 0)
			gp.setUri("http://203.0.113.10/api/v1/event/"+id+"/register");
		else
			gp.setUri("http://203.0.113.10/api/v1/event/"+id+"/unregister");

		gp.addParameter("_method", "GET");
		gp.addProgress();
		gp.setDecoder(new GJSONDecoder(1));
		gp.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		gp.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				pagingcount = 1;
				notmoredata = true;
				callApi_eventList_All();
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(gp);
	}

	/**
	 * Returns the weekday of date, parsed with dateType, as a parenthesised Korean short weekday,
	 * from Sunday for DAY_OF_WEEK 1 through Saturday for 7. Returns an empty string when parsing
	 * fails.
	 */
	public static String getDateDay(String date, String dateType) {
		String day = "" ;
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateType);
		try {
			Date nDate = dateFormat.parse(date);
			Calendar cal = Calendar.getInstance();
			cal.setTime(nDate);
			int dayNum = cal.get(Calendar.DAY_OF_WEEK);
			switch (dayNum) {
			case 1:
				day = "(일)";
				break;
			case 2:
				day = "(월)";
				break;
			case 3:
				day = "(화)";
				break;
			case 4:
				day = "(수)";
				break;
			case 5:
				day = "(목)";
				break;
			case 6:
				day = "(금)";
				break;
			case 7:
				day = "(토)";
				break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return day;
	}
}
