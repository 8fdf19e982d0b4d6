/*
 * Shows a schedule module as one page per event day, with a slide tab strip kept in step with a
 * ViewPager. getBundle reads the event and module ids, the schedule JSON and the optional parent
 * schedule and previous page from the intent. init then builds the day pages from the event's
 * begin_at and end_at and requests the module's schedule list. The schedule reply is stored
 * through DBHelper before setData rebuilds the pages, so each FrgSchedule reads the fresh rows. A
 * failed request toasts or logs its status and closes the screen.
 */
package com.calledor.kscpt.atv.module.schedule;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.MyFragmentPagerAdapter;
import com.calledor.kscpt.atv.AtvFragmentBase;
import com.calledor.kscpt.common.InterfaceSet;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.SlideTabView;

import java.util.Calendar;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.codec.IHttpDecoder;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvScheduleSub extends AtvFragmentBase {

    private View mBaseData = null;
    private View mBaseNodata = null;
    private SlideTabView mTab = null;
    private ViewPager mPager = null;
    private MyFragmentPagerAdapter mAdapter = null;

    private int mEventID = 0;                       // 위에서 넘어오는 eventID
    private int mModuleID = 0;
    private JSONObject mEventInfo = null;           // 위에서 넘어오는 이벤트 소보
    private JSONObject mJsonSchedule = null;       // 위에서 넘어오는 일정 정보

    private DBHelper mDbHelper = null;

    /**
     * Schedule id of the parent row, or "" on a top-level screen; setData uses it to decide which
     * days get a page.
     */
    String parent_schedule = "";
    /**
     * Tab index to reopen on; 0 makes setData fall back to today's tab.
     */
    int prev_page_position = 0;
    String prev_page_date = "";

    @Override
    protected boolean getBundle() {
        boolean hasBundle = false;
        String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");
        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);

        parent_schedule = getIntent().getStringExtra("parent_schedule");
        // A missing extra becomes "" so the equals("") checks in setData never meet null.
        if(FormatUtil.isNullorEmpty(parent_schedule)){
            parent_schedule="";
        }
        Log.i("부모스케쥴 아이디가 넘어올때", parent_schedule);

        prev_page_position = getIntent().getIntExtra("prev_page_position", 0);
        // prev_page_date is normalised to "" in the same way. An empty value matches no date, so
        // a child schedule gets no page.
        prev_page_date = getIntent().getStringExtra("prev_page_date");
        if(FormatUtil.isNullorEmpty(prev_page_date)){
            prev_page_date="";
        }


        // Returns true only when a non-empty schedule JSON arrives with both ids at least 1;
        // absent ids default to 0 and so fail the check.
        if (!FormatUtil.isNullorEmpty(jsonStr) && mEventID >= 1 && mModuleID >= 1) {
            mJsonSchedule = JSONUtil.createObject(jsonStr);
            // Event info comes from SPUtil rather than the intent; setData reads its begin_at and
            // end_at.
            mEventInfo = SPUtil.getInstance().getSelectedEventInfo(this);
            LogUtil.d("mEventID : " + mEventID);
            LogUtil.d("mModuleID : " + mModuleID);
            LogUtil.json("mEventInfo", mEventInfo);
            LogUtil.d("getBundle  mJsonSchedule : " + mJsonSchedule);
            hasBundle = true;
        }

        return hasBundle;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_tab_slide);
    }

    @Override
    protected void findView() {
        mBaseData = findViewById(R.id.baseData);
        mBaseNodata = findViewById(R.id.baseNodata);

        mTab = (SlideTabView) findViewById(R.id.slideTab);
        mPager = (ViewPager) findViewById(R.id.pager);
        // Only the pager is shown; tabs are still built in setData and highlighted in step with
        // the pager.
        mTab.setVisibility(View.GONE);
    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText(JSONUtil.getString(mJsonSchedule, "name", ""));

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

        int back_button_bg_yn = 1;
        if(back_button_bg_yn == 0) mBtnTopLeftImg.setBackground(null);

        // The helper has to exist before callApi_getScheduleInfo runs, because that call's decoder
        // writes the reply through it.
        mDbHelper = new DBHelper(AtvScheduleSub.this);

        mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        // setData runs first with the stored event info, so pages appear before any reply; the
        // schedule call's success handler runs it again.
        setData();
        callApi_getScheduleInfo();
        callApi_getModuleInfo();
    }

    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTab.setOnClickJsonListener(new InterfaceSet.OnClickJsonListener() {
            @Override
            public void onClick(View view, final int pos, final JSONObject jsonData) {
                mTab.setTabOn(pos);
                mPager.setCurrentItem(pos);
            }
        });

        // Swiping moves the tab highlight and tapping a tab moves the pager, so either control
        // keeps the other in sync.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTab.setTabOn(position);


            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setData() {
        // Both the tabs and the adapter are emptied because setData runs a second time after the
        // download; without this each run would append another set of days.
        mTab.clearTab();
        mAdapter.clear();

        String today = FormatUtil.getCurrentDate();
        // Stays 0 when today lies outside the event range, so the first day is selected.
        int todayIndex = 0;

        String begin_at = JSONUtil.getString(mEventInfo, "begin_at", "", false);
        String end_dt = JSONUtil.getString(mEventInfo, "end_at", "", false);
        LogUtil.e(begin_at + "//" + end_dt);
        // If either date is missing, the no-data view is shown and no tabs are built.
        if (FormatUtil.isNullorEmpty(begin_at) || FormatUtil.isNullorEmpty(end_dt)) {
            setNodata(true);

        } else {
            Calendar c_begin_at = FormatUtil.FormatStringGetCalendar(begin_at, "yyyy-MM-dd");
            Calendar c_end_dt = FormatUtil.FormatStringGetCalendar(end_dt, "yyyy-MM-dd");
            LogUtil.i(c_begin_at.getMaximum(Calendar.DAY_OF_YEAR));
            LogUtil.i(c_end_dt.getMaximum(Calendar.DAY_OF_YEAR));
            LogUtil.i(""+c_begin_at.get(Calendar.DAY_OF_YEAR)+"//"+c_end_dt.get(Calendar.DAY_OF_YEAR));
            LogUtil.i(c_end_dt.compareTo(c_begin_at));


            // Walks day by day from begin_at to end_at inclusive: the first pass adds no days,
            // later passes add one. An end three days after the begin gives four tabs, positions 0
            // to 3, and i is also the tab position handed to FrgSchedule.
            for (int i = 0;;i++) {
                c_begin_at.add(Calendar.DATE, i == 0 ? 0 : 1);

                String date = FormatUtil.FormatCalendarGetString(c_begin_at, "yyyy-MM-dd");
                String title = FormatUtil.FormatCalendarGetString(c_begin_at, "MM.dd") + "\n" + FormatUtil.FormatCalendarGetDayOfWeek(c_begin_at);

                mTab.addTab(new JSONObject(), title);
                // With no parent schedule, every day gets a page. Otherwise a page is added only
                // for the day matching prev_page_date, so the tab strip can hold more tabs than the
                // adapter has pages.
                if(parent_schedule.equals("")){
                    mAdapter.addItem(new FrgSchedule(date, mEventID, mModuleID, parent_schedule, i));
                }else{
                    if(date.equals(prev_page_date)) {
                        mAdapter.addItem(new FrgSchedule(date, mEventID, mModuleID, parent_schedule, i));
                    }
                }


                if (today.equals(date)) {
                    todayIndex = i;
                }

                // Stops after the day on which c_end_dt is no longer later than the current day;
                // if begin is after end, the body still runs once and one tab is built.
                if(!(c_end_dt.compareTo(c_begin_at) > 0)){
                    break;
                }
            }


            // A positive prev_page_position takes priority over today's tab. setAdapter must come
            // before setCurrentItem so the pager has pages, and ViewPager clamps a position beyond
            // its page count to the last page.
            if (prev_page_position > 0) {
                mTab.setTabOn(prev_page_position);
                mPager.setAdapter(mAdapter);
                mPager.setCurrentItem(prev_page_position);


            } else{ //현재 위치를 오늘 날짜로 맞춘다.
                mTab.setTabOn(todayIndex);
                mPager.setAdapter(mAdapter);
                mPager.setCurrentItem(todayIndex);
            }
        }
    }

    /**
     * true swaps in the no-data view with the schedule message; false shows the pager area again.
     */
    private void setNodata(boolean isNo) {
        if (isNo) {
            TextView txtNoData = (TextView) findViewById(R.id.txtNoData);
            txtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_schedule1));
            mBaseData.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);
        } else {
            mBaseData.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }


    //=======================================================
    // API CALL
    //=======================================================
    private void callApi_getModuleInfo() {
        // Fetches the module record by id; neither handler acts on the reply, so the pages depend
        // only on the schedule call.
        GPClient client = new GPClient(this);
        String url = "http://203.0.113.1" + String.format("/api/v1/module/%s", mModuleID);
        client.setUri(url);
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean data) {
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean data, Object jsonObjectResult, int returnCode, String returnMessage, JSONObject returnJson) {
                return null;
            }
        });
        GExecutor.getInstance().execute(client);
    }

    private void callApi_getScheduleInfo() {
        GPClient client = new GPClient(this, 200);
        String url = "http://203.0.113.1/api/v1/schedule";
        client.setUri(url);
        client.addParameter("_method", "GET");
        // Filtered by module only; the event id is used later, when the rows are stored.
        client.addParameter("module_id", mModuleID);
        client.addProgress();
        // The decoder runs before the handlers and keeps the raw text. A non-empty body is parsed
        // as a JSON array and saved through mDbHelper.addSchedule, whose return value becomes
        // returnCode. An empty body carries only the cookies, and a body that isn't a JSON array,
        // or a failing save, is stored with putException.
        client.setDecoder(new IHttpDecoder() {
            @Override
            public GBean decode(String responseString, Cookie[] cookies) {
                LogUtil.d("GHTTP file 원본", responseString);
                GBean data = new GBean();
                data.put("responseText", responseString);
                if (FormatUtil.isNullorEmpty(responseString)) {            data.put("cookies", cookies);
                } else {
                    try {
                        JSONArray myReturn = new JSONArray(responseString);
                        if (myReturn != null) {   LogUtil.i("GHTTP file 가공",myReturn.toString());             }

                        int returnCode = mDbHelper.addSchedule(mEventID, myReturn, true);
                        data.put("returnCode", returnCode);             data.put("returnMessage", "");
                        data.put("entity", myReturn);
                    } catch (Exception e) {
                        data.putException(e);
                    }
                }
                return data;
            }
        });
        // Every failure ends by closing the screen. Statuses 400 and 500 are only logged; 401 and
        // any other status show a toast first.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean data) {
                LogUtil.d("failedExecute data : " + data.toString());
                LogUtil.d("failedExecute data.getHttpStatus() : " + data.getHttpStatus());
                if(data.getHttpStatus()==401){//401 error
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
                }else if(data.getHttpStatus()==400){//400 error
                    //필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                }else if(data.getHttpStatus()==500){//500 error
                    //존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }else {//그 외 system error
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }

                finish();
            }
        });
        // On success the pages are rebuilt, so each new FrgSchedule reads the rows the decoder
        // just stored.
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean data) {
                setData();
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

}
