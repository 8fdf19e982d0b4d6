/*
 * Lists notices passed in the intent as a JSON array string, without any network request for them.
 * getBundle parses the array, init installs the row renderer through setData, and
 * callApi_getNotice adds the parsed items and switches the empty-state panel. Tapping a row opens
 * AtvNoticeDetail with that row's JSON, which the detail screen uses for the id of the full record
 * it loads. The intent must carry event and module ids of at least 1, or getBundle fails.
 */
package com.calledor.kscpt.atv.module.notice;

import android.content.Intent;
import android.util.Log;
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
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GListView;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class AtvNoticeRowLevel extends AtvBase {

    private int mEventID = 0;
    private int mModuleID = 0;

    private JSONObject mJsonEvent = null;
    private JSONObject mJsonBoard = null;
    /**
     * Parsed from the JSON_ARRAY extra; stays null if parsing throws.
     */
    private JSONArray totalJsonArray = null;

    private GListView mList = null;
    private LinearLayout mBaseNodata = null;
    private TextView mTxtNoData = null;
    String title = "";

    @Override
    protected boolean getBundle() {

        // Succeeds unless either id is below 1. A missing extra reads as 0, so leaving out either
        // id makes this return false.
        boolean result = true;
        String jsonStr = getIntent().getStringExtra("JSON_ARRAY");
        
        Log.i("jsonStr",jsonStr);
        try {
			totalJsonArray = JSONUtil.createArray(jsonStr);
		} catch (Exception e) {
			 Log.e("getIntent array변환 에러",e.toString());
		}

        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
        // The toolbar title comes from this extra; it is null when the extra is absent.
        title = getIntent().getStringExtra("title");
        
        mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());

        if (mEventID >= 1 && mModuleID >= 1) {
            LogUtil.d("mEventID : " + mEventID);
            LogUtil.d("mModuleID : " + mModuleID);
            LogUtil.d("mJsonEvent : " + mJsonEvent.toString());
        } else {
            result = false;
        }

        return result;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_list);
    }

    @Override
    protected void findView() {
        mList = (GListView) findViewById(R.id.list);
        mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
        mTxtNoData = (TextView) findViewById(R.id.txtNoData);
    }

    @Override
    protected void init() {

        findViewById(R.id.baseList).setBackgroundColor(0xFFFFFFFF);

        mTxtTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        
        int back_button_bg_yn = 1;
        if(back_button_bg_yn ==0 ) mBtnTopLeftImg.setBackground(null);
        
        mTxtTopTitle.setText( title );
        // setData must run before callApi_getNotice so the list has its row renderer before items
        // are added.
        setData();

        callApi_getNotice();

    }

    @Override
    protected void configureListener() {

        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AtvNoticeRowLevel.this.finish();

            }

        });
    }

    private void setData() {
        // Each row shows the notice title at 16 and its summary at 12, taken from that row's JSON
        // object.
        mList.setViewMaker(R.layout.row_module_sponsor, new GListView.IMakeView() {

            @Override
            public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
                final JSONObject json = adapter.getItem(position);

                TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle1);
                TextView txtDate = (TextView) convertView.findViewById(R.id.txtTitle2);
                LinearLayout baseTitle = (LinearLayout) convertView.findViewById(R.id.baseTitle);
                
                txtTitle.setTextSize(16);
                txtTitle.setText(JSONUtil.getString(json, "title"));
                txtDate.setTextSize(12);
                txtDate.setText(JSONUtil.getString(json, "summary"));

                baseTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), AtvNoticeDetail.class);
                        // The detail screen reads the JSON under this same key and fetches the
                        // full notice by its id. No module id or type is passed alongside it.
                        intent.putExtra("EXTRAS_JSON_STRING", json.toString());
                        startActivity(intent);
                    }

                });

                return convertView;
            }

        });

    }

    /**
     * Builds a GET request for the module with mModuleID; both handlers take no action, whether
     * the request succeeds or fails.
     */
    private void callApi_getModuleInfo() {

        GPClient client = new GPClient(this);
        client.setUri("http://203.0.113.10" + String.format("/api/v1/module/%s", mModuleID));
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean bean) {

            }

        });
        client.addHandler(new GResultHandler() {

            @Override
            public GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData) {
                return null;
            }

        });
        GExecutor.getInstance().execute(client);

    }

    /**
     * No request is made here: the items come from the intent's array, and the empty state follows
     * the list's total count after adding them.
     */
    private void callApi_getNotice() {

        mList.addItems(totalJsonArray);
        
        setNodata(mList.getCountAll() == 0);

    }

    
    /**
     * true hides the list and shows the no-data panel with the notice-specific message; false does
     * the reverse.
     */
    private void setNodata(boolean isNo){

        if (isNo) {
            mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_notice));
            mList.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }
    
}
