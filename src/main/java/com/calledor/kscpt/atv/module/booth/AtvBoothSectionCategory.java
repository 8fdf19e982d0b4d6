/*
 * Lists booth categories as section headers with subcategory rows, and hands the chosen
 * subcategory back to the calling screen as an activity result. getBundle takes a serializable
 * list of maps keyed category_1 and category_2. getData removes duplicate pairs, orders them by
 * category_1, moves two named categories to the end and builds the row list that setData gives to
 * an EntryAdapter. Tapping a row or pressing back finishes with RESULT_OK, back sending empty
 * strings for both categories.
 */
package com.calledor.kscpt.atv.module.booth;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.EntryAdapter;
import com.calledor.kscpt.adapter.EntryItem;
import com.calledor.kscpt.adapter.Item;
import com.calledor.kscpt.adapter.SectionItem;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtvBoothSectionCategory extends AtvBase implements AdapterView.OnItemClickListener {
	
	private int mEventID = 0;
	private int mModuleID = 0;
	
	
	private JSONArray totalJsonArray = null;
	
	
	
	private ListView mList = null;
	private LinearLayout mBaseNodata = null;
	private TextView mTxtNoData = null;
	
	public EntryAdapter adapter;
	ArrayList<String> category1_arr = new ArrayList<String>();
	ArrayList<String> category2_arr = new ArrayList<String>();
	ArrayList<HashMap<String, String>>  category12_arr = null;
	
	/**
	 * Holds one JSON object per unique category pair in display order; getData fills it and
	 * moveToEnd reorders it.
	 */
	ArrayList<JSONObject> jsonArrayTemp = new ArrayList<JSONObject>();
	ArrayList<JSONObject> jsonArrayTemp2 = new ArrayList<JSONObject>();
	
	/**
	 * Holds headers and entries at the same positions as the list rows, which lets onItemClick
	 * index it by position.
	 */
	ArrayList<Item> items = new ArrayList<Item>() ;
	
	@SuppressWarnings("unused")
	String title = "";
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected boolean getBundle() {
		category12_arr = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("EXTRAS_JSON_STRING");
		
		
		Log.i("getBundle", category12_arr.toString());
		
		// Always reports success; the received list is not validated before getData reads it.
		return true;
		
	}
	
	@Override
	protected void setView() {
		setView(R.layout.atv_section_category_list);
	}
	
	@Override
	protected void findView() {
		mList = (ListView)findViewById(R.id.list);
		mBaseNodata = (LinearLayout)findViewById(R.id.baseNodata);
		mTxtNoData = (TextView)findViewById(R.id.txtNoData);
		
	}
	
	@Override
	protected void init() {
		
		
		findViewById(R.id.baseList).setBackgroundColor(Color.WHITE);
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mTxtTopTitle.setText("카테고리");

		mList = (ListView)findViewById(R.id.list);
		
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		
		try {
			// Any error while building the list is caught and logged, leaving the list without
			// rows.
			getData();
		
		} catch(Exception e) {
			Log.e("카테고리섹션 init에러", e.toString());
		}
				
	}
	
	
	
	@Override
	protected void configureListener() {
		
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	
	@Override
	public void onBackPressed() {

	    Intent intent = new Intent(getContext(), FrgBoothList.class);

	    intent.putExtra("category1", "");
	    intent.putExtra("category2", "");
	    
	    // Empty category strings are returned to mean no filter. The result is set before
	    // super.onBackPressed finishes the activity.
	    setResult(RESULT_OK, intent);
	    super.onBackPressed();

	    finish();
	    
	    overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	   

	}
	
	
	private void setData() {
		// The adapter is built over the same items list that onItemClick reads, so row positions
		// and list indexes match.
		EntryAdapter adapter = new EntryAdapter(this, items);
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// position indexes items directly because the adapter was built from that list.
		EntryItem item = (EntryItem) items.get(position);
		Intent intent = new Intent(view.getContext(), FrgBoothList.class);
		intent.putExtra("category1", item.category1);
		// The row's category1 holds the entry's category_2, so both extras carry the chosen subcategory.
		intent.putExtra("category2", item.category1);
		setResult(RESULT_OK, intent);
		finish();
		
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}
	
	
	
	public void getData(){
		
		// HashMap equality compares entries, so the set collapses duplicate pairs, e.g. two maps
		// {category_1=A, category_2=x} become one. The set's order is arbitrary, which is why the
		// list is sorted afterwards.
		ArrayList<HashMap<String, String>> uniqueItems12 = new ArrayList<HashMap<String, String>>(new HashSet<HashMap<String, String>>(category12_arr));
		
		for(int i = 0 ; i < uniqueItems12.size() ; i++){

			try {
				HashMap<String, String> map = new HashMap<String, String>();
				
				HashMap<String , String> category_item = uniqueItems12.get(i);
				
				String category_1 = category_item.get("category_1");
				String category_2 = category_item.get("category_2");
				
				JSONObject json_obj = new JSONObject();
				json_obj.put("category_1", category_1);
				json_obj.put("category_2", category_2);
				
				jsonArrayTemp.add(json_obj);
				
				Collections.sort(jsonArrayTemp, new Comparator<JSONObject>() {

					
					@Override
					public int compare(JSONObject lhs, JSONObject rhs) {
						return JSONUtil.getString(lhs, "category_1", "").compareTo(JSONUtil.getString(rhs, "category_1", ""));
						
					}
					
				});
			} catch (JSONException e) {

				Log.i("데이터 에러", e.toString());
			}
		}

		// Sorting compares category_1 only, and Collections.sort is stable, so subcategories under
		// one header keep the arbitrary order they had after the HashSet.
		Collections.sort(jsonArrayTemp, new Comparator<JSONObject>() {

			
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				return JSONUtil.getString(lhs, "category_1", "").compareTo(JSONUtil.getString(rhs, "category_1", ""));
				
			}
			
		});
		
		
		// these two categories are moved to the end of the list, all entries of each name in their order
		moveToEnd("서울시");
		moveToEnd("서울관광마케팅");
		
		
		for(int i = 0 ; i < jsonArrayTemp.size() ; i++){
			JSONObject js = jsonArrayTemp.get(i);
			String category_1 = JSONUtil.getString(js, "category_1", "");
			String category_2 = JSONUtil.getString(js, "category_2", "");
			
			
			// A header is added whenever category_1 differs from the row before.
			if(i != 0) {
				JSONObject js_pre = jsonArrayTemp.get(i-1);
				String category_1_pre = JSONUtil.getString(js_pre, "category_1", "");
				if(category_1.equals(category_1_pre)) {
					
				} else {
					items.add(new SectionItem(category_1));
				}
				
			} else {
				items.add(new SectionItem(category_1));
			}
			
			// E.g. sorted pairs (A,x), (A,y), (B,z) give header A, x, y, header B, z: five rows.
			items.add(new EntryItem(category_2, category_1));
			
			}
		
		setData();
	}
	
	
	/**
	 * Matches are collected first and removed afterwards, so the list is not changed while it is
	 * being iterated. removeAll and addAll keep the moved entries in their relative order, and a
	 * later call places its category after the earlier one.
	 */
	private void moveToEnd(String category) {
		ArrayList<JSONObject> moved = new ArrayList<JSONObject>();
		for(JSONObject js : jsonArrayTemp) {
			if(category.equals(JSONUtil.getString(js, "category_1", ""))) moved.add(js);
		}
		jsonArrayTemp.removeAll(moved);
		jsonArrayTemp.addAll(moved);
	}
	
	@SuppressWarnings("deprecation")
	private void setNodata(boolean isNo) {
		
		
		// true shows the no-data notice in place of the list; false shows the list and hides the
		// notice.
		if(isNo) {
			mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_notice));
			
			
			mList.setVisibility(View.GONE);
			mBaseNodata.setVisibility(View.VISIBLE);
			
			
			
		} else {
			mList.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);
			
		}
	}
	
}
