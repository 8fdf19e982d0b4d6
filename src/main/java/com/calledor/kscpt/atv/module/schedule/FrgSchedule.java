/*
 * Shows one day's schedule rows in a list, either the top-level rows or the children of one parent
 * schedule. Rows come from the array given to the seven-argument constructor or, without it, from
 * DBHelper, filtered by parent id and date and sorted by start time. Each row shows its time
 * range, name and location. It is highlighted when its id is in the activity's my_sch_list or,
 * after a detail result, when its is_my_schedule flag is 1. Tapping an enabled row opens
 * AtvSchedule for its children or AtvScheduleDetail, and a successful detail result refreshes the
 * user's schedule through the activity and redraws the list.
 */
package com.calledor.kscpt.atv.module.schedule;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.GListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ValidFragment lint check is suppressed because of the argument constructors; after
 * recreation only the no-argument constructor and the saved-state bundle supply the fields.
 */
@SuppressLint("ValidFragment")
public class FrgSchedule extends Fragment {

    private GListView mList = null;
    private LinearLayout mBaseNodata = null;
    private TextView mTxtNoData = null;
    private int mFragmentResId = 0;
    private String mDate = "";
    private int mModuleID = 0;
    private int mEventID = 0;
    private String mModulename = "";

    String mParentSchedule = "";
    int mTabPosition = 0;

    /**
     * Rows for this page when supplied; kept across recreation as a JSON string.
     */
    private JSONArray mainArray = null;
    /**
     * Taken from the static AtvSchedule.atvsch when the fragment is constructed.
     */
    AtvSchedule myActivity= null;
    /**
     * Ids of the user's own schedules, copied from the activity in setData and compared with each
     * row id.
     */
    ArrayList<Integer> mylist = new ArrayList<Integer>();

    // Used by the system to recreate the fragment; onCreate then restores the rest from the saved state.
    public FrgSchedule() {
        mFragmentResId = R.layout.atv_list;
    }

    /**
     * The shorter constructors leave the parent schedule and module name as "", the tab position 0
     * and mainArray null.
     */
    public FrgSchedule(String date, int event_id, int module_id) {
        mFragmentResId = R.layout.atv_list;
        mEventID = event_id;
        mModuleID = module_id;
        mDate = date;
        myActivity = AtvSchedule.atvsch;
    }

    public FrgSchedule(String date, int event_id, int module_id, String parent_schedule, int tab_position){
        mFragmentResId = R.layout.atv_list;
        mEventID = event_id;
        mModuleID = module_id;
        mDate = date;
        mParentSchedule = parent_schedule;
        mTabPosition = tab_position;
        myActivity = AtvSchedule.atvsch;
    }

    public FrgSchedule(String date, int event_id, int module_id, String parent_schedule, int tab_position, String modulename){
        mFragmentResId = R.layout.atv_list;
        mEventID = event_id;
        mModuleID = module_id;
        mDate = date;
        mParentSchedule = parent_schedule;
        mTabPosition = tab_position;
        mModulename = modulename;
        myActivity = AtvSchedule.atvsch;
    }
    public FrgSchedule(String date, int event_id, int module_id, String parent_schedule, int tab_position, String modulename, JSONArray array){
        mFragmentResId = R.layout.atv_list;
        mEventID = event_id;
        mModuleID = module_id;
        mDate = date;
        mParentSchedule = parent_schedule;
        mTabPosition = tab_position;
        mModulename = modulename;
        mainArray=array;
        myActivity = AtvSchedule.atvsch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment receives a bundle; the values written in onSaveInstanceState
        // replace the defaults left by the no-argument constructor.
        if (savedInstanceState != null) {
            mDate = savedInstanceState.getString("date");
            mEventID = savedInstanceState.getInt("event_id");
            mModuleID = savedInstanceState.getInt("module_id");
            mParentSchedule = savedInstanceState.getString("parent_schedule");
            mTabPosition = savedInstanceState.getInt("tab_position");
            mModulename = savedInstanceState.getString("modulename");
            mainArray = JSONUtil.createArray(savedInstanceState.getString("array"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("date", mDate);
        outState.putInt("event_id", mEventID);
        outState.putInt("module_id", mModuleID);
        outState.putString("parent_schedule", mParentSchedule);
        outState.putInt("tab_position", mTabPosition);
        outState.putString("modulename", mModulename);
        outState.putString("array", mainArray == null ? null : mainArray.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated fragment reads the activity only now: during its onCreate the new AtvSchedule
        // has not yet set atvsch, which still holds the destroyed one.
        if (savedInstanceState != null) {myActivity = AtvSchedule.atvsch;}
        final View base = inflater.inflate(mFragmentResId, null);
        mList = (GListView) base.findViewById(R.id.list);
        mBaseNodata = (LinearLayout) base.findViewById(R.id.baseNodata);
        mTxtNoData = (TextView) base.findViewById(R.id.txtNoData);

        // First build: scroll to the top and take highlights from mylist.
        setData(true, false);
        return base;
    }

    /**
     * isSelection scrolls to the first row after filling. detailafter picks the highlight source:
     * true uses each row's is_my_schedule, false uses mylist from the activity.
     */
    public void setData(boolean isSelection, final boolean detailafter) {

        // Any failure reading the activity's list, such as a null myActivity, is ignored and the
        // previous mylist stays.
        try {   mylist = myActivity.my_sch_list; }catch (Exception e) {}

        mList.removeAll();
        mList.setViewMaker(R.layout.row_module_schedule, new GListView.IMakeView() {
            @Override
            public View makeView(final GListView.GListAdapter adapter, final int position, View convertView, ViewGroup parent) {
                // The previous row is read so that a run of rows with the same begin_at shows the
                // time range only on the first of them.
                final JSONObject json_pre = position == 0 ? null : adapter.getItem(position - 1);
                final JSONObject json = adapter.getItem(position);

                TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                final View baseRow = convertView.findViewById(R.id.baseRow);
                TextView txtEvent = (TextView) convertView.findViewById(R.id.txtEvent);
                TextView txtDatePlace = (TextView) convertView.findViewById(R.id.txtDatePlace);
                final ImageView imgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);

                txtDate.setText(JSONUtil.getString(json, "begin_at", "") + " ~ " + JSONUtil.getString(json, "end_at", ""));
                txtEvent.setText(JSONUtil.getString(json, "name", ""));
                txtDatePlace.setText(JSONUtil.getString(json, "location", ""));
                // The check image appears only on enabled rows, and only enabled rows respond to a
                // tap.
                if(JSONUtil.getString(json, "enabled", "0").equals("1")){
                    imgCheck.setVisibility(View.VISIBLE);
                }else{
                    imgCheck.setVisibility(View.GONE);
                }

                String date_pre = JSONUtil.getString(json_pre, "begin_at", "");
                String date_cur = JSONUtil.getString(json, "begin_at", "");
                if (!date_cur.equals(date_pre)) {
                    txtDate.setVisibility(View.VISIBLE);
                } else {
                    txtDate.setVisibility(View.GONE);
                }

                // A missing id becomes "0", which parses to 0; a missing parent_schedule becomes
                // "0", the top-level marker tested in the click handler.
                final String schedule_id = JSONUtil.getString(json, "id","0");
                final String parent_schedule = JSONUtil.getString(json, "parent_schedule","0");
                final int i_schedule_id = Integer.parseInt(schedule_id);
                final int childScheduleCnt = JSONUtil.getJSONArray(json, "child_schedule").length();

                // Rows with children show the more arrow in place of the check; the image stays
                // hidden on rows that aren't enabled.
                if(childScheduleCnt > 0 ) {
                    imgCheck.setImageResource(R.drawable.s_row_list_more);
                }else{
                    imgCheck.setImageResource(R.drawable.s_ic_schedule_check);
                }

                if(detailafter) {
                    if (JSONUtil.getInteger(json, "is_my_schedule", 0) == 1) {
                        baseRow.setBackgroundResource(R.drawable.bg_schedule_over);
                    } else {
                        baseRow.setBackgroundResource(R.drawable.bg_event_list);
                    }
                    baseRow.setSelected(JSONUtil.getInteger(json, "is_my_schedule", 0) == 1);

                }else{
                    // The row ends up selected only if its id is in mylist: a match sets the
                    // highlight and stops the loop, and each earlier miss resets it. With an empty
                    // mylist the background isn't touched.
                    if (mylist.size() > 0) {
                        for (int j = 0; j < mylist.size(); j++) {
                            if (i_schedule_id == mylist.get(j)) {
                                baseRow.setBackgroundResource(R.drawable.bg_schedule_over);
                                baseRow.setSelected(true);
                                break;
                            } else {

                                baseRow.setBackgroundResource(R.drawable.bg_event_list);
                                baseRow.setSelected(false);
                            }
                        }
                    }
                }

                baseRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(mParentSchedule==null){
                            mParentSchedule="";
                        }
                        JSONArray array=JSONUtil.getJSONArray(json,"child_schedule");
                        LogUtil.e("child array:"+array.length()+":"+ array.toString());
                        if(JSONUtil.getString(json, "enabled", "0").equals("1")) {
                            // A top-level row with children opens another AtvSchedule carrying the
                            // child rows as EXTRAS_DATA, this row's id as parent_schedule and this
                            // page's date and tab position. Every other enabled row opens
                            // AtvScheduleDetail for result 4452.
                            if (parent_schedule.equals("0")) {
                                if (childScheduleCnt > 0) {
                                    Intent intent = new Intent(v.getContext(), AtvSchedule.class);
                                    intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                                    intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                                    intent.putExtra("EXTRAS_JSON_STRING", json.toString());
                                    intent.putExtra("parent_schedule", schedule_id);
                                    intent.putExtra("prev_page_position", mTabPosition);
                                    intent.putExtra("prev_page_date", mDate);
                                    intent.putExtra("user_sch_id", myActivity.user_sch_id);
                                    intent.putExtra("EXTRAS_MODULE_IDname", mModulename);
                                    intent.putExtra("EXTRAS_DATA", array.toString());

                                    startActivity(intent);
                                } else {

                                    Intent intent = new Intent(v.getContext(), AtvScheduleDetail.class);
                                    intent.putExtra("EXTRAS_JSON_STRING", json.toString());
                                    intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                                    intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                                    intent.putExtra("EXTRAS_MODULE_IDname", mModulename);
                                    intent.putExtra("user_sch_id", myActivity == null ? 0 : myActivity.user_sch_id);

                                    startActivityForResult(intent, 4452);
                                }
                            } else {
                                Intent intent = new Intent(v.getContext(), AtvScheduleDetail.class);
                                intent.putExtra("EXTRAS_JSON_STRING", json.toString());
                                intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                                intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                                intent.putExtra("EXTRAS_MODULE_IDname", mModulename);
                                intent.putExtra("user_sch_id", myActivity == null ? 0 : myActivity.user_sch_id);

                                startActivityForResult(intent, 4452);
                            }

                        }
                    }
                });
                return convertView;
            }
        });

        // A top-level page asks for rows whose parent is "0"; a child page asks for the children
        // of mParentSchedule.
        if(mParentSchedule.equals("")) {
            mList.addItems(getSchedule("0", mDate));
        }else{
            mList.addItems(getSchedule(mParentSchedule, mDate));
        }

        if (isSelection) {mList.setSelection(0);}
        setNodata();
    }

    public void setNodata() {
        if (mList.getCountAll() == 0) {
            mTxtNoData.setText(LangUtil.getStringFromRes(getActivity(), R.string.nodata_schedule2));

            mList.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4452:
                // RESULT_OK is the static Activity constant read through the instance. The
                // activity refreshes the user's schedule, and the list is redrawn without
                // scrolling and highlighted from is_my_schedule.
                if (resultCode == getActivity().RESULT_OK) {

                    myActivity.callApi_getUserScheduleInfo();
                    setData(false, true);
                }
                break;
        }
    }

    /**
     * Keeps the rows whose parent_schedule and date equal the arguments, then sorts them by
     * begin_at.
     */
    public JSONArray getSchedule(String myParentScheduleId, String date){
        JSONObject json;
        List preList = new ArrayList<JSONObject>();
        // mainArray is set only by the seven-argument constructor (and kept across recreation); the others read the rows stored in tblSchedule.
        if (mainArray == null) {
            return new DBHelper(getActivity()).getScheduleParentZeroList_Date(mEventID, myParentScheduleId, date);
        }
        try {
            for (int i = 0; i < mainArray.length(); i++) {
                json = mainArray.getJSONObject(i);

                String parent_schedule = JSONUtil.getString(json, "parent_schedule");
                String parent_date = JSONUtil.getString(json, "date");

                if(parent_schedule.equals(myParentScheduleId) && parent_date.equals(date)){
                    preList.add(json);
                }

            }
        } catch (JSONException e) {
            // A malformed element ends the scan; rows matched before it are still sorted and
            // returned.
            e.printStackTrace();
        }

        Collections.sort(preList, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {

                String start_1 = JSONUtil.getString(a, "begin_at", "");
                String start_2 = JSONUtil.getString(b, "begin_at", "");
                // Times shorter than five characters get a leading zero so that string order
                // matches clock order: "9:30" becomes "09:30" and sorts before "10:00", whereas
                // unpadded it would sort after it.
                if(start_1.length()<5){
                    start_1="0"+start_1;
                }
                if(start_2.length()<5){
                    start_2="0"+start_2;
                }
                return start_1.compareTo(start_2);
            }
        });

        JSONArray array = new JSONArray();
        for(int i = 0;i<preList.size();i++){
            array.put(preList.get(i));
        }
        return array;

    }

}
