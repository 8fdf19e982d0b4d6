/*
 * Builds a sorted list of distinct summary values from a JSON array passed in the intent and
 * returns the tapped one to the caller. getBundle parses the array and refuses to open when the
 * extra is missing or empty. init installs the row builder with setData before getData fills the
 * list, because rows are rendered through that maker. getData collects every entry's summary,
 * removes duplicates, sorts them, and wraps each in a one-field JSONObject. Tapping a row sets
 * RESULT_OK with that summary under category_name and closes the screen.
 */
package com.calledor.kscpt.atv.module.booth;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.GListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtvBoothCategory extends AtvBase {

    private int			mEventID	= 0;
    private int			mModuleID	= 0;

    private JSONObject	mJsonEvent	= null;
    private JSONObject	mJsonBoard	= null;

    /**
     * Raw entries from the intent; only their summary field is used.
     */
    private JSONArray totalJsonArray = null;

    private GListView 			mList 		= null;
    private LinearLayout        mBaseNodata = null;
    private TextView            mTxtNoData = null;

    String title = "";

    @Override
    protected boolean getBundle()
    {
        boolean ret = false;

        String temp = getIntent().getStringExtra("EXTRAS_JSON_STRING");

        // A null or empty extra makes getBundle return false, leaving totalJsonArray null.
        if (FormatUtil.isNullorEmpty(temp)) {
            ret = false;
        } else {
            totalJsonArray = JSONUtil.createArray(temp);
            ret = true;

            LogUtil.d("totalJsonArray : " + totalJsonArray.toString());

            LogUtil.d("mEventID : " + mEventID);
            LogUtil.d("mModuleID : " + mModuleID);
        }

        return ret;
    }

    @Override
    protected void setView()
    {
        setView(R.layout.atv_category_list);
    }

    @Override
    protected void findView()
    {
        mList = (GListView)findViewById(R.id.list);
        mBaseNodata = (LinearLayout)findViewById(R.id.baseNodata);
        mTxtNoData = (TextView)findViewById(R.id.txtNoData);
    }

    @Override
    protected void init()
    {
        findViewById(R.id.baseList).setBackgroundColor(Color.WHITE);
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        mTxtTopTitle.setText("카테고리");
        setData();
        getData();
    }

    @Override
    protected void configureListener()
    {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void setData()
    {
        // Each row shows one summary, and the click listener is attached on every bind so it
        // captures the JSON of the row currently shown.
        mList.setViewMaker(R.layout.row_booth_category, new GListView.IMakeView() {
            @Override
            public View makeView(GListView.GListAdapter adapter, int position, View view, ViewGroup parent)
            {
                JSONObject json = adapter.getItem(position);
                TextView tvCategory = (TextView)view.findViewById(R.id.tvCategory);
                LinearLayout baseTitle = (LinearLayout)view.findViewById(R.id.baseTitle);
                tvCategory.setText(JSONUtil.getString(json, "summary"));

                baseTitle.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String sum = JSONUtil.getString(json, "summary");
                        // This intent only carries the chosen summary back through setResult; its
                        // target class is never started from here.
                        Intent i = new Intent(v.getContext(), FrgBoothList.class);
                        i.putExtra("category_name", sum);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
                return view;
            }
        });
    }

    public void getData()
    {
        ArrayList<String> summary_arr = new ArrayList<String>();
        ArrayList<JSONObject> jsonArrayTemp2 = new ArrayList<JSONObject>();

        // Every entry is read, and repeated summaries are kept here to be removed in the next
        // step.
        for (int i = 0; i < totalJsonArray.length(); i++)
        {
            try
            {
                JSONObject jo = (JSONObject)totalJsonArray.get(i);
                String summary = JSONUtil.getString(jo,  "summary");
                summary_arr.add(summary);

            } catch (JSONException e)
            {
                Log.i("데이터 에러", e.toString());
            }
        }

        // ArrayList 에 저장된 값들 중복 없이 추출하기
        ArrayList<String> uniqueItems = new ArrayList<String>(new HashSet<String>(summary_arr));

        // HashSet drops duplicates but loses the original order, so the list is sorted below. For
        // example, summaries B, A, B become the rows A, B.
        for (int i=0; i<uniqueItems.size(); i++)
        {
            try
            {
                String summary = uniqueItems.get(i);
                JSONObject json_obj = new JSONObject();
                json_obj.put("summary", summary);
                jsonArrayTemp2.add(json_obj);

                // The sort runs after each insertion, so the final order equals a single ascending
                // sort by String.compareTo. That comparison is case-sensitive, so uppercase ASCII
                // letters come before lowercase ones.
                Collections.sort(jsonArrayTemp2, new Comparator<JSONObject>()
                {
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs)
                    {
                        // A missing summary is read with the empty-string default, so it sorts
                        // before any text.
                        return JSONUtil.getString(lhs, "summary", "").compareTo(JSONUtil.getString(rhs, "summary", "")) ;
                    }
                });

            } catch (JSONException e)
            {
                Log.i("데이터 에러", e.toString());
            }
        }

        mList.addItems(jsonArrayTemp2);
        // An input array with no entries leaves the list empty, and the no-data notice is shown
        // instead.
        setNodata(mList.getCountAll() == 0 ? true : false);
    }

    private void setNodata(boolean isNo) {
        // The notice text is set only for the empty state, and the list and the notice panel are
        // toggled so exactly one of them is visible.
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
