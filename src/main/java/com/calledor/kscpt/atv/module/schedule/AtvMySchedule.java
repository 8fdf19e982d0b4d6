/*
 * Shows the signed-in user's schedule entries for one event module in a list, and lets the user
 * set or clear a reminder alarm for each entry. The event ID, module ID and module JSON come from
 * the launching intent, and init relies on getBundle and findView having filled those fields and
 * views. The schedule request loads the entries and saves them through DBHelper. It then pads and
 * sorts them by date and start time and rebuilds the GListView, which calls makeView once per row.
 * A long press on a row offers reminder lead times, schedules or cancels AlarmManager broadcasts
 * to AlarmReceiver keyed by the schedule id, records the choice in DBHelper and reloads the list.
 */
package com.calledor.kscpt.atv.module.schedule;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.PopupDialogListAdapter;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.module.talk.AtvMySessionTalk;
import com.calledor.kscpt.common.AlarmSetDTO;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.start.AlarmReceiver;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Implements GListView.IMakeView so that the list, once registered through setViewMaker in init,
 * asks makeView to fill each row of row_module_schedule_my.
 */
public class AtvMySchedule extends AtvBase implements GListView.IMakeView {
    private GListView mList = null;
    /**
     * Event and module IDs read from the intent extras in getBundle; getBundle returns true only
     * when both are at least 1, and both are forwarded to the talk and detail screens.
     */
    private int mEventID = 0;
    private int mModuleID = 0;
    private LinearLayout    mBaseNodata     = null;
    private TextView        mTxtNoData      = null;// 데이터가 없을경우

    /**
     * Module description parsed from the EXTRAS_JSON_STRING extra; its "name" becomes the top
     * title and its "id" is sent as the component id to the talk screen.
     */
    private JSONObject mJsonModule = null;
    private TextView tvInfo = null;

    /**
     * Created in init and shared by the response handler, makeView and the alarm dialog; it holds
     * the stored schedules and each schedule's alarm setting number.
     */
    private DBHelper mDbHelper = null;

    /**
     * Returns true only when the JSON extra is neither null nor empty and both ID extras are at
     * least 1; a missing ID extra defaults to 0 and so makes it return false.
     */
    @Override
    protected boolean getBundle() {
        // EXTRAS
        String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");
        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);

        if (!FormatUtil.isNullorEmpty(jsonStr) && mEventID >= 1 && mModuleID >= 1) {
            // The module JSON is parsed only on the accepted path, so mJsonModule keeps its null
            // value whenever false is returned.
            mJsonModule = JSONUtil.createObject(jsonStr);


            LogUtil.d("mEventID : " + mEventID);
            LogUtil.d("mModuleID : "+ mModuleID);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_my_schedule_list);
    }

    @Override
    protected void findView() {
        mList = (GListView)findViewById(R.id.list);
        mBaseNodata = (LinearLayout)findViewById(R.id.baseNodata);
        mTxtNoData = (TextView)findViewById(R.id.txtNoData);

        tvInfo = (TextView)findViewById(R.id.tvInfo);
    }

    /**
     * Must run after findView, because it writes to the views that findView looks up, and after
     * getBundle, because the title comes from mJsonModule.
     */
    @Override
    protected void init() {
        // The helper is built before the requests start, because the schedule response handler
        // calls addSchedule on it.
        mDbHelper = new DBHelper(AtvMySchedule.this);
        mTxtTopTitle.setText(JSONUtil.getString(mJsonModule, "name", ""));
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopRightTxt2.setVisibility(View .VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        mBtnTopRightTxt2.setBackgroundResource(R.drawable.btn_white_bg);
        mBtnTopRightTxt2.setText("내글보기");

        // Registers this activity as the row builder for the list, so each row added in the
        // response handler is rendered through makeView.
        mList.setViewMaker(R.layout.row_module_schedule_my, this);
        tvInfo.setText(LangUtil.getStringFromRes(getContext(), R.string.long_click_alarm_use));


        boolean back_button_bg_yn = true;
        if (!back_button_bg_yn) {
            mBtnTopRightImg3.setBackground(null);
        }

        // Only the schedule request fills the list; its handlers reload the rows and switch the
        // no-data view.
        callApi_getUserScheduleInfo();
        callApi_getModuleInfo();
    }

    @Override
    protected void configureListener() {
        // Opens the session talk screen for this event and module, tagging it with component type
        // "schedule" and the module JSON's "id" (0 if absent).
        mBtnTopRightTxt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), AtvMySessionTalk.class);
                intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                int module_id = JSONUtil.getInteger(mJsonModule, "module_id", 0);
                intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                intent.putExtra("EXTRAS_TITLE", "Session Talk");
                intent.putExtra("EXTRAS_COMPONENT_ID", JSONUtil.getInteger(mJsonModule, "id", 0));
                intent.putExtra("EXTRAS_COMPONENT_TYPE", "schedule");
                startActivity(intent);
            }
        });

        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void callApi_getModuleInfo() {
        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.170" + String.format("/api/v1/module/%s", mModuleID));
        client.addParameter("_method", "GET");

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean bean) {

            }
        });

        client.addHandler(new GResultHandler() {

            @Override
            public GBean result(GBean bean, Object result, int returnCode,
                                String returnMessage, JSONObject responseData) {

                return null;
            }
        });
        GExecutor.getInstance().execute(client);
    }

    /**
     * Fetches the module's data with a JSON decoder and rebuilds the whole list from its
     * "schedule" array. It is called again after an alarm change and after the detail screen
     * returns RESULT_OK, so each call must fully replace the rows.
     */
    private void callApi_getUserScheduleInfo() {
        GPClient client = new GPClient(this, 200);
        client.setUri("http://203.0.113.170/api/v1/module/" + mModuleID);
        client.addParameter("_method", "GET");
        client.addProgress();

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean bean) {
                // 실패처리 프로세스

                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // A 401 response shows the "no data for this module" toast. A 400 or 500 response
                // is only logged, and any other status shows the generic system error toast.
                if (bean.getHttpStatus() == 401) {
                    Alert.toastLong(
                            getContext(),
                            LangUtil.getStringFromRes(getContext(),
                                    R.string.alert_no_data_module));

                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");

                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");

                } else {
                    Alert.toastLong(
                            getContext(),
                            LangUtil.getStringFromRes(getContext(),
                                    R.string.alert_system));
                }
            }
        });

        client.addHandler(new IHttpHandler() {

            @Override
            public GBean handle(GBean bean) {
                int event_schedule_id = SPUtil.getInstance().getEventScheduleID(getContext());

                // The response's decoded "entity" object is expected to contain "entities", which
                // in turn holds the "schedule" array.
                JSONObject jsonEntities = JSONUtil.getJSONObject((JSONObject)bean.get("entity"), "entities");

                JSONArray schedule = JSONUtil.getJSONArray(jsonEntities, "schedule");
                // The raw array is handed to DBHelper before the padding below changes begin_at
                // and end_at, and makeView later reads each schedule's alarm setting back from
                // that store.
                mDbHelper.addSchedule(mEventID, schedule, false);

                // The old rows are cleared first; otherwise each reload would append a second copy
                // of every schedule.
                mList.removeAll();

                ArrayList<JSONObject> schedule_array_temp = new ArrayList<JSONObject>();

                for (int i=0; i<schedule.length(); i++) {
                    JSONObject scheInfo = JSONUtil.getJSONObject(schedule, i);

                    // 시작시간 앞에 0 붙여주기
                    String begin_at_temp = JSONUtil.getString(scheInfo, "begin_at", "");
                    // A four-character time such as "9:30" becomes "09:30". Without the padding,
                    // string comparison would sort "9:30" after "10:00", because '9' is greater
                    // than '1'.
                    if(begin_at_temp.length() == 4) {
                        begin_at_temp = "0"+begin_at_temp;
                    }
                    // 종료시간 앞에 0 붙여주기
                    String end_at_temp = JSONUtil.getString(scheInfo, "end_at", "");
                    if(end_at_temp.length() == 4) {
                        end_at_temp = "0"+end_at_temp;
                    }
                    try {
                        // The padded values are written back into the same JSONObject, so the sort
                        // and the rows both see "09:30" rather than "9:30".
                        scheInfo.put("begin_at", begin_at_temp);
                        scheInfo.put("end_at", end_at_temp);
                    } catch (Exception ex) {
                    }


                    schedule_array_temp.add(scheInfo);
                }

                Collections.sort(schedule_array_temp, new Comparator<JSONObject>()
                {
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        return JSONUtil.getString(lhs, "date", "").compareTo(JSONUtil.getString(rhs, "date", ""));
                    }
                });

                // Orders by the "date" string and breaks ties by the padded "begin_at" string. For
                // example, two entries on the same date starting at "09:30" and "10:00" keep that
                // order. The ordering is lexical, so it matches time order only for zero-padded
                // yyyy-MM-dd dates and HH:mm times.
                Collections.sort(schedule_array_temp, new Comparator<JSONObject>()
                {
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        String l_date = JSONUtil.getString(lhs, "date", "");
                        String r_date = JSONUtil.getString(rhs, "date", "");

                        String l_begin_at = JSONUtil.getString(lhs, "begin_at", "");
                        String r_begin_at = JSONUtil.getString(rhs, "begin_at", "");


                        if(l_date.equals(r_date)) {
                            return JSONUtil.getString(lhs, "begin_at", "").compareTo(JSONUtil.getString(rhs, "begin_at", ""));
                        }
                        else  {
                            return JSONUtil.getString(lhs, "date", "").compareTo(JSONUtil.getString(rhs, "date", ""));
                        }
                    }
                });

                // Rows are added in sorted order; makeView depends on this when it compares each
                // row's date with the row above to decide whether to show a date header.
                for (int i=0; schedule_array_temp!=null && i<schedule_array_temp.size(); i++) {

                    Log.i("for문 시작 ", "" + i);

                    JSONObject scheInfo = schedule_array_temp.get(i);
                    Log.i("scheInfo", scheInfo.toString());


                    mList.addItem(scheInfo);
                }

                Log.i("리스트 카운트 ", "" + mList.getCountAll());
                // An empty schedule array leaves the list empty, which hides it and shows the
                // no-data panel instead.
                setNodata(mList.getCountAll() == 0);

                return null;
            }
        });

        GExecutor.getInstance().execute(client);
    }




    /**
     * Fills one recycled row view. Each row needs the previous item's date to group rows under
     * date headers, the stored alarm setting to label the reminder, and listeners that capture
     * this row's schedule values for the detail screen and the alarm dialog.
     */
    @Override
    public View makeView(GListView.GListAdapter adapter, int position, View view, ViewGroup parent) {
        // 여기서 리스트뷰의 각 Row Layout 을 붙여 본다.
        final JSONObject json_pre = position == 0 ? null : adapter.getItem(position - 1);
        final JSONObject json = adapter.getItem(position);

        Log.i("마이스케쥴 json", json.toString());

        View lineTop = (View)view.findViewById(R.id.lineTop);
        TextView txtDate = (TextView)view.findViewById(R.id.txtDate);
        TextView tvAlarm = (TextView)view.findViewById(R.id.tvAlarm);

        LinearLayout baseRow = (LinearLayout) view.findViewById(R.id.baseRow);

        TextView txtEvent = (TextView)view.findViewById(R.id.txtEvent);
        TextView txtDatePlace = (TextView)view.findViewById(R.id.txtDatePlace);
        final ImageView imgCheck = (ImageView) view.findViewById(R.id.imgCheck);

        final String date_pre = JSONUtil.getString(json_pre, "date", "");
        final String date_cur = JSONUtil.getString(json, "date", "");

        // A date header and top line appear only on the first row of each date; for example, three
        // rows on the same date show the header once, on the first of them.
        if (!date_cur.equals(date_pre)) {
            lineTop.setVisibility(View.VISIBLE);
            txtDate.setVisibility(View.VISIBLE);
        } else {
            lineTop.setVisibility(View.GONE);
            txtDate.setVisibility(View.GONE);
        }

        // The first row still shows its date but never shows the separator line above it.
        if (position == 0) {
            lineTop.setVisibility(View.GONE);
        }

         final int my_schedule_no = JSONUtil.getInteger(json, "id", 0);
         // The stored alarm setting number is used directly as an index into
         // AlarmSetDTO.getAlarmSetList(), so it must be a valid position in that list.
         final int my_alarm_setting = mDbHelper.getScheduleAlarm(my_schedule_no);
         final AlarmSetDTO alarm_set_dto = AlarmSetDTO.getAlarmSetList().get(my_alarm_setting);
         String alarm_set_name = alarm_set_dto.getName();

         tvAlarm.setText("알람설정 시간 : " +  alarm_set_name);

        String date = FormatUtil.FormatDateConvertString(JSONUtil.getString(json, "date", ""), "yyyy-MM-dd", "yyyy.MM.dd.");
        final String time = JSONUtil.getString(json, "begin_at", "") + " ~ " + JSONUtil.getString(json, "end_at", "");
        final String location = JSONUtil.getString(json, "location", "");

        final String sch_name = JSONUtil.getString(json, "name", "");
        final String sch_loc = JSONUtil.getString(json, "location", "");
        final String s_date = JSONUtil.getString(json, "date", "");
        String begin_at = JSONUtil.getString(json, "begin_at", "");
        String end_at = JSONUtil.getString(json, "end_at", "");
        // The label stays visible only when the setting's name ends with "전", as the dialog's
        // lead-time names such as "5분전" do; the "없음" name does not, so rows with no alarm show an
        // empty label.
        if(alarm_set_name.endsWith("전")) {
            tvAlarm.setText("알람설정 시간 : " +  alarm_set_name);
        } else {
            tvAlarm.setText("");
        }

        // The same padding as in the response handler, repeated on this row's own copies of the
        // start and end times so that start_date and the message use "09:30" rather than "9:30".
        if(begin_at.length() == 4) {
            begin_at = "0" + begin_at;
        }
        if(end_at.length() == 4) {
            end_at = "0" + end_at;
        }
        // 알람 계산에 쓰는 시작 일시 (yyyy-MM-dd HH:mm:ss)
        final String start_date = s_date + " " + begin_at + ":00";

        // 글자 만들기
        final String message = "알림:" + sch_name + "이 " + sch_loc + "에서 " + begin_at + "에 시작합니다.";


        // Joins the formatted date, the "begin ~ end" time range and the location with ", ",
        // skipping empty parts so that no leading or doubled separators appear.
        StringBuilder builder = new StringBuilder();
        if (!FormatUtil.isNullorEmpty(date)) {
            builder.append(date);
        }
        if (!FormatUtil.isNullorEmpty(time)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(time);
        }
        if (!FormatUtil.isNullorEmpty(location)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(location);
        }

        txtDate.setText(date);
        txtDatePlace.setText(builder.toString());
        txtEvent.setText(JSONUtil.getString(json, "name", ""));



        // Marks the item with is_my_schedule 1 and opens the detail screen with request code 4452;
        // onActivityResult reloads the list when that screen returns RESULT_OK.
        baseRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONUtil.put(json, "is_my_schedule", 1);

                Intent intent = new Intent(v.getContext(), AtvScheduleDetail.class);
                intent.putExtra("EXTRAS_JSON_STRING", json.toString());
                intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                intent.putExtra("EXTRAS_TYPE", 101);
                startActivityForResult(intent, 4452);
            }
        });
        // Parses start_date as yyyy-MM-dd HH:mm:ss. If the start is already past, it shows a
        // toast; otherwise it opens a dialog of lead times that fit before the start. Returning
        // true consumes the long press, so the row's click listener does not also open the detail
        // screen.
        baseRow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Calendar now_calendar1 = Calendar.getInstance();
                SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);

                try {
                    Date startDate = dataFormat.parse(start_date);
                    // Milliseconds from now until the start, converted to whole minutes by integer
                    // division; for example, 1,230,000 ms gives 1230 s and then 20 minutes.
                    long duration = startDate.getTime() - now_calendar1.getTimeInMillis();
                    long minute = (duration/1000)/60;
                    long hours = minute/60;

                    // Any negative difference counts as already past, even one of a few seconds; a
                    // difference of exactly 0 still opens the dialog.
                    if(duration < 0) {
                        Toast.makeText(AtvMySchedule.this, "이미 지난 일정입니다.", Toast.LENGTH_SHORT).show();
                    } else {

                        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AtvMySchedule.this, AlertDialog.THEME_HOLO_LIGHT);
                        alertBuilder.setTitle("알람시간을 설정하세요.");

                        final ArrayList<AlarmSetDTO> menu_list = new ArrayList<AlarmSetDTO>();

                        AlarmSetDTO newMenuDto = new AlarmSetDTO();
                        newMenuDto.setNo(0);
                        newMenuDto.setName("없음");
                        newMenuDto.setTime("");
                        menu_list.add(newMenuDto);

                        // Only lead times strictly shorter than the remaining minutes are offered.
                        // With 20 minutes left, the menu holds "없음", 5 and 15 minutes; with
                        // exactly 5 minutes left, it holds only "없음".
                        if(minute > 5) {
                            AlarmSetDTO newMenuDto2 = new AlarmSetDTO();
                            newMenuDto2.setNo(1);
                            newMenuDto2.setName("5분전");
                            newMenuDto2.setTime("-5 minute");
                            menu_list.add(newMenuDto2);
                        }

                        if(minute > 15) {
                            AlarmSetDTO newMenuDto3 = new AlarmSetDTO();
                            newMenuDto3.setNo(2);
                            newMenuDto3.setName("15분전");
                            newMenuDto3.setTime("-15 minute");
                            menu_list.add(newMenuDto3);

                        }

                        if(minute > 30) {
                            AlarmSetDTO newMenuDto4 = new AlarmSetDTO();
                            newMenuDto4.setNo(3);
                            newMenuDto4.setName("30분전");
                            newMenuDto4.setTime("-30 minute");
                            menu_list.add(newMenuDto4);
                        }

                        // The adapter shows menu_list as built here, so the position passed to the
                        // item listener is an index into menu_list. Each entry's getNo value (0 to
                        // 3) then picks the setting from AlarmSetDTO.getAlarmSetList().
                        final PopupDialogListAdapter dialogAdpater =  new PopupDialogListAdapter(AtvMySchedule.this, menu_list);



                        alertBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alertBuilder.setAdapter(dialogAdpater, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                AlarmSetDTO selectedAlarm = dialogAdpater.getItem(id);
                                // Choosing number 0 ("없음") cancels any existing alarm, stores the
                                // schedule with 0 and 0 through updateSchedule_isMySchedule, and
                                // reloads the list.
                                if(selectedAlarm.getNo() == 0) {
                                    int my_alarm_setting = mDbHelper.getScheduleAlarm(my_schedule_no);
                                    if(my_alarm_setting > 0) {
                                        /* 나의 스케줄 취소(알람 제거) 하는 부분 시작 */
                                        try
                                        {
                                            // 알림 예약한것 없애기
                                            AlarmManager mManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                            // Cancelling works only if this PendingIntent matches
                                            // the one used to set the alarm. AlarmManager matches
                                            // on the same receiver component and the same request
                                            // code, my_schedule_no; extras are not compared, so
                                            // leaving out "message" here does not matter.
                                            Intent intent = new Intent(AtvMySchedule.this, AlarmReceiver.class);
                                            intent.putExtra("type", "alarm");
                                            intent.putExtra("schedule_id", my_schedule_no);
                                            PendingIntent sender = PendingIntent.getBroadcast(AtvMySchedule.this, my_schedule_no, intent, 0);
                                            mManager.cancel(sender);
                                        }
                                        catch(Exception e)
                                        {
                                            Log.e("알람 등록 취소 에러 ",e.toString());
                                        }
                                        /* 나의 스케줄 취소(알람 제거) 하는 부분 끝 */
                                    }
                                    // Runs whether or not an alarm existed, so choosing "없음"
                                    // always writes 0 and 0 for this schedule.
                                    mDbHelper.updateSchedule_isMySchedule(my_schedule_no, 0, 0);

                                    callApi_getUserScheduleInfo();
                                } else {
                                    // Any earlier alarm is cancelled and reset to setting 0 before
                                    // the new one is tried. If the new time is rejected below, the
                                    // schedule is left stored with 1 and 0 and has no alarm.
                                    if(mDbHelper.getScheduleAlarm(my_schedule_no) > 0) {
                                        try
                                        {
                                            // 알림 예약한것 없애기
                                            AlarmManager mManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                            Intent intent = new Intent(AtvMySchedule.this, AlarmReceiver.class);
                                            intent.putExtra("type", "alarm");
                                            intent.putExtra("schedule_id", my_schedule_no);
                                            PendingIntent sender = PendingIntent.getBroadcast(AtvMySchedule.this, my_schedule_no, intent, 0);
                                            mManager.cancel(sender);
                                        }
                                        catch(Exception e)
                                        {
                                            Log.e("알람 등록 취소 에러 ",e.toString());
                                        }
                                        mDbHelper.updateSchedule_isMySchedule(my_schedule_no, 1, 0);
                                    }

                                    // Looks up the chosen number in the shared alarm-setting list
                                    // and stores that entry's own number, which is the same index
                                    // later read back in makeView.
                                    int alarm_set_no = AlarmSetDTO.getAlarmSetList().get(selectedAlarm.getNo()).getNo();
                                    /* 나의 스케줄 추가(알람 등록) 하는 부분 시작 */
                                    AlarmManager mManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                    Intent intent = new Intent(AtvMySchedule.this, AlarmReceiver.class);
                                    intent.putExtra("type", "alarm");
                                    intent.putExtra("schedule_id", my_schedule_no);
                                    intent.putExtra("message", message);
                                    intent.putExtra("push_type_id", "11");
                                    // Request code my_schedule_no keys the alarm per schedule so
                                    // the cancel paths above can find it; an existing intent has
                                    // its extras replaced with the current ones.
                                    PendingIntent sender = PendingIntent.getBroadcast(AtvMySchedule.this, my_schedule_no, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Calendar calendar = Calendar.getInstance();
                                    Calendar now_calendar = Calendar.getInstance();

                                    // getAlarmTimeTrans is expected to return the reminder time
                                    // with its first twelve characters laid out as yyyyMMddHHmm.
                                    // The substrings below split out year, month, day, hour and
                                    // minute; a shorter string would throw
                                    // StringIndexOutOfBoundsException.
                                    String alarm_start_time = mDbHelper.getAlarmTimeTrans(start_date, alarm_set_no);
                                    String ssYear2 = alarm_start_time.substring(0,4);
                                    String ssMonth2= alarm_start_time.substring(4,6);
                                    String ssDay2 = alarm_start_time.substring(6,8);
                                    String ssHour2 = alarm_start_time.substring(8,10);
                                    String ssMinute2= alarm_start_time.substring(10,12);

                                    int iiYear2 = Integer.parseInt(ssYear2);
                                    int iiMonth2= Integer.parseInt(ssMonth2);
                                    int iiDay2 = Integer.parseInt(ssDay2);
                                    int iiHour2 = Integer.parseInt(ssHour2);
                                    int iiMinute2= Integer.parseInt(ssMinute2);
                                    // Calendar months are zero-based, so a parsed month of 05 is
                                    // set as 4. Seconds are set to 0, so the alarm fires at the
                                    // start of the computed minute.
                                    calendar.set(iiYear2, iiMonth2-1, iiDay2, iiHour2, iiMinute2, 0);
                                    calendar.add(Calendar.SECOND, 0);

                                    // The reminder is set only if its own time, not just the
                                    // schedule start, is still in the future. A schedule starting
                                    // in 6 minutes with a 5-minute lead time passes this check,
                                    // but only until the next minute.
                                    if(now_calendar.getTimeInMillis() < calendar.getTimeInMillis()) {
                                        String c_date = JSONUtil.getString(json, "date", "");
                                        String c_begin_at = JSONUtil.getString(json, "begin_at", "");
                                        if(c_begin_at.length() == 4) {
                                            c_begin_at = "0" + c_begin_at;
                                        }
                                        // Refuses a second reminder for the same date and
                                        // zero-padded start time when DBHelper reports one already
                                        // exists. In that case only a toast is shown and no alarm
                                        // is set.
                                        if(mDbHelper.getScheduleStartTimeCheckAlarm(c_date, c_begin_at) > 0) {

                                            Toast.makeText(AtvMySchedule.this, "같은 시간대의 미리 알림이 있습니다. 확인해주세요", Toast.LENGTH_SHORT).show();

                                        } else {

                                            mDbHelper.updateSchedule_isMySchedule(my_schedule_no, 1, alarm_set_no);
                                            // RTC_WAKEUP fires at wall-clock time and wakes the
                                            // device. The setting is stored first and the list is
                                            // reloaded afterwards, so the row's label picks up the
                                            // new setting.
                                            mManager.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), sender);
                                            callApi_getUserScheduleInfo();

                                        }


                                    } else {
                                        Toast.makeText(AtvMySchedule.this, "알람설정시간이 현재시간보다 이전입니다.", Toast.LENGTH_SHORT).show();
                                    }


                                    /* 나의 스케줄 추가(알람 등록) 하는 부분 끝 */
                                }
                            }
                        });
                        // The dialog is shown only on the not-yet-past path; every choice made in
                        // it runs in the item listener above.
                        alertBuilder.show();

                    }

                } catch (Exception e) {
                    // Parse failures in start_date and errors raised while building the dialog end
                    // here and are shown to the user in a toast with the exception text.
                    Log.e("날짜 차이 에러 ",e.toString());
                    Toast.makeText(v.getContext(), "시간차이에러 "+e.toString(), Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });

        return view;
    }

    // 데이터가 없을경우
    private void setNodata(boolean isNo) {
        // Switches between the list and the no-data panel; when there is no data, it also fills
        // the panel's text from the nodata_schedule resource.
        if (isNo) {
            mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_schedule));
            mList.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);

        } else {
            mList.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores the request code, so any screen started for a result that returns RESULT_OK triggers
     * a full reload from the server.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            callApi_getUserScheduleInfo();
        }
    }
}
