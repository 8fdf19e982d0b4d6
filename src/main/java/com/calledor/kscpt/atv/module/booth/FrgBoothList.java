/*
 * Shows a searchable, sortable list of booths held as JSON objects, with a category picker
 * launched as a separate activity. addSortList with first_list true stores the full array in
 * mArray, and the search watcher and category button both read mArray, so that call must come
 * first. Typed text is matched case-insensitively against names, summaries and categories. When
 * category1 is set, matches are narrowed further to those whose category_2 equals category2. Both
 * sort methods split entries into digit, Hangul and other buckets, sort each bucket, and append
 * the buckets in an order chosen by the sort index.
 */
package com.calledor.kscpt.atv.module.booth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.adapter.Item;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrgBoothList extends Fragment implements View.OnClickListener {

	// Setting
	private GListView mList = null;
	private EditText mEdtSearch = null;
	private Button mBtnSearch = null;
	private LinearLayout mBaseNodata = null;
	private TextView mTxtNoData = null;

	// data
	private int mEventID = 0;
	private int mModuleID = 0;
	private JSONArray mBoothList = null;
	/**
	 * Full unfiltered booth array. Only addSortList with first_list true replaces it, so search
	 * results passed back into addSortList never overwrite it.
	 */
	private JSONArray mArray = null;
	/**
	 * Sort mode: 0 sorts by summary and shows Hangul first, 1 sorts by name and shows other
	 * characters first, 2 classifies by summary, sorts by id and shows digits first.
	 */
	private int mSortIdx = 0;
	/**
	 * Picker results from the request 2222 result. A non-empty category1 makes the search watcher
	 * use categorySortList, which keeps only entries whose category_2 equals category2.
	 */
	String category1 = "";
	String category2 = "";
	boolean  first_in = true;
	View base = null;
	ArrayList<String> category1_arr = new ArrayList<String>();
	ArrayList<String> category2_arr = new ArrayList<String>();
	ArrayList<HashMap<String, String>> category12_arr = new ArrayList<HashMap<String, String>>();
	ArrayList<JSONObject> jsonArrayTemp = new ArrayList<JSONObject>();
	ArrayList<JSONObject> jsonArrayTemp2 = new ArrayList<JSONObject>();
	ArrayList<Item> items = new ArrayList<Item>();

	/** Constructor **/
	public FrgBoothList() {
	}

	/**
	 * The ids are kept only in fields, not in an arguments bundle, so an instance made through the
	 * empty constructor leaves both at 0.
	 */
	@SuppressLint("ValidFragment")
	public FrgBoothList(int eventID, int moduleID) {
		this.mEventID = eventID;
		this.mModuleID = moduleID;
	}

	/**
	 * - override method - if call this view, run this method first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Every view lookup below depends on this layout providing the list, search box, button
		// and no-data ids.
		base = inflater.inflate(R.layout.atv_list_search, null);

		mList = (GListView) base.findViewById(R.id.list);
		mEdtSearch = (EditText) base.findViewById(R.id.edtSearch);
		mBtnSearch = (Button) base.findViewById(R.id.btnSearch);
		mBaseNodata = (LinearLayout) base.findViewById(R.id.baseNodata);
		mTxtNoData = (TextView) base.findViewById(R.id.txtNoData);

		// set default
		mEdtSearch.setHint(LangUtil.getStringFromRes(getActivity(),
				R.string.search_input));
		
		
		mBtnSearch.setText(LangUtil.getStringFromRes(getActivity(),
				R.string.btn_category));

		mBtnSearch.setOnClickListener(this);

		// The watcher runs on every edit, including the programmatic setText calls in
		// onActivityResult, so setting text there is also how the list gets rebuilt.
		mEdtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable edit) {
				String s = edit.toString();

				// Non-empty text filters mArray. mArray must already be set here, because the loop
				// reads its length.
				if (s.length() > 0) {
					String searchValue = mEdtSearch.getText().toString();
					searchValue = searchValue.toLowerCase();

					// filter
					JSONArray jsonArray = new JSONArray();
					for (int idx = 0; idx < mArray.length(); idx++) {
						JSONObject json = JSONUtil.getJSONObject(mArray, idx);
						String name = JSONUtil.getString(json, "name", "");
						String name_en = JSONUtil.getString(json, "name_en", "");
						String summary = JSONUtil.getString(json, "summary", "");
						String summary_en = JSONUtil.getString(json, "summary_en", "");
						String category_1 = JSONUtil.getString(json, "category_1", "");
						String category_2 = JSONUtil.getString(json, "category_2", "");
						// Lowercasing both the fields and the query makes the contains checks
						// case-insensitive. For example, "cafe" matches a name of "Café Lounge"
						// only if the accented letter also matches, because only case is folded.
						name = name.toLowerCase();
						name_en = name_en.toLowerCase();
						summary = summary.toLowerCase();
						summary_en = summary_en.toLowerCase();
						category_1 = category_1.toLowerCase();
						category_2 = category_2.toLowerCase();
						
						//검색어비교
						if (name.contains(searchValue) || summary.contains(searchValue) || 	category_2.contains(searchValue) ||
							name_en.contains(searchValue) || summary_en.contains(searchValue)|| category_1.contains(searchValue)) {
							jsonArray.put(json);
						}
					}

					//검색결과 없을 경우 . 
					if (jsonArray.length() < 1) {
						// With no matches the toast is shown and the list is left unchanged,
						// because removeAll runs only in the branch below.
						Alert.toastLong(FrgBoothList.this.getActivity(),
								LangUtil.getStringFromRes(
										FrgBoothList.this.getActivity(),
										R.string.alert_no_data));
					} else {

						// add sort array
						mList.removeAll();

						if (jsonArray.length() > 0){
							Log.i("검색된 결과가 있을 때 category1", category1);
							// When a picker category is active, the text-matched entries are
							// further restricted to category2. Otherwise they are sorted as they
							// are.
							if(category1.equals("")){
								addSortList(mSortIdx, jsonArray, false);
							}else{
								categorySortList(mSortIdx, jsonArray);
							}
						}else{
							Log.i("검색창된 결과가 없을 경우 category1", category1);
							category1 = "";
							addSortList(mSortIdx, mArray, false);
						}
						
					}
				} else {
					// Clearing the box also drops the picked category1 and restores the full
					// mArray in the current sort mode.
					category1 = "";
					Log.i("검색창이 비었을 경우","");
					mList.removeAll();
					addSortList(mSortIdx, mArray, false);
				}
			}
		});

		// data list 출력
		setData(true);

		return base;
	}

	// ///////////////////////////////////////////////////////////
	// - setting method
	// ///////////////////////////////////////////////////////////

	/**
	 * set rows
	 * */
	public void setData(boolean isSelection) {

		// Empties the list and installs the row builder that binds each JSON object to a row_booth
		// view. Items are added later by the sort methods.
		mList.removeAll();
		mList.setViewMaker(R.layout.row_booth,
				new GListView.IMakeView() {
					@Override
					public View makeView(GListView.GListAdapter adapter,
							int position, View convertView,
							final ViewGroup parent) {

						// The JSON object captured here is the one sent to the detail screen when
						// the row is clicked.
						final JSONObject json = adapter.getItem(position);

						final GImageView imgProfile = (GImageView) convertView
								.findViewById(R.id.imgProfile);
						TextView txtName = (TextView) convertView
								.findViewById(R.id.txtName);
						TextView txtCompany = (TextView) convertView
								.findViewById(R.id.txtCompany);
						TextView txtPosition = (TextView) convertView
								.findViewById(R.id.txtPosition);
						LinearLayout baseRow = (LinearLayout) convertView
								.findViewById(R.id.baseRow);

						// set data
						txtName.setText(JSONUtil.getString(json, "name", ""));
						txtCompany.setText(JSONUtil.getString(json, "summary",
								""));
						// The summary goes into the company field and the position field is
						// hidden, so each row shows a name and a summary.
						txtPosition.setVisibility(View.GONE);

						// 이미지 출력
						String url = JSONUtil.getString(json, "photo_1_thumb",
								"", false);

						// Drops any callback from an earlier binding of this view before deciding
						// whether to load an image for this row.
						imgProfile.setCallback(null);

						if (!FormatUtil.isNullorEmpty(url)) {
							imgProfile
									.setCallback(new GImageView.Callback() {
										@Override
										public void callback(int flag,
												Object tag, Bitmap bmp) {
											// The callback removes itself after one delivery. A
											// null bitmap leaves whatever image the view already
											// shows.
											imgProfile.setCallback(null);
											if (bmp != null) {
												imgProfile
														.setImageBitmap(bmp);
											}
										}
									});
							imgProfile
									.setImageURL("http://203.0.113.1" + url);
						} else {
							imgProfile
									.setImageResource(R.drawable.ic_launcher);
						}

						// Opens the detail activity with request code 3333. An OK result there
						// leads onActivityResult to rebuild the rows.
						baseRow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Select Data
								Intent intent = new Intent(v.getContext(),
										AtvBoothInfo.class);
								intent.putExtra("EXTRAS_EVENT_ID", mEventID);
								intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
								intent.putExtra("EXTRAS_JSON_STRING",
										json.toString());
								FrgBoothList.this.startActivityForResult(
										intent, 3333);
							}
						});

						return convertView;
					}
				});
	}

	/**
	 * Shows the no-data view when the list is empty.
	 */
	public void setNodata() {
		// Switches between the list and the no-data panel based on the total item count in mList.
		if (mList.getCountAll() == 0) {
			mTxtNoData.setText(LangUtil.getStringFromRes(getActivity(),
					R.string.nodata_booth));
			mList.setVisibility(View.GONE);
			mBaseNodata.setVisibility(View.VISIBLE);
		} else {
			mList.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 
	 * @param sortIdx
	 * @param array
	 * @param first_list
	 */
	public void addSortList(int sortIdx, JSONArray array, boolean first_list) {
		// The sort mode is stored even for filtered calls, so later searches reuse the last chosen
		// mode.
		this.mSortIdx = sortIdx;
		
		// Only the first, full load stores the array. Filtered arrays from the search watcher pass
		// false.
		if(first_list) this.mArray = array;

		ArrayList<JSONObject> originNumList = new ArrayList<JSONObject>();
		ArrayList<JSONObject> originEngList = new ArrayList<JSONObject>();
		ArrayList<JSONObject> originHanList = new ArrayList<JSONObject>();

		for (int i = 0; i < array.length(); i++) {
			JSONObject json = JSONUtil.getJSONObject(array, i);
			String name = "";
			
			// In mode 2 the summary decides the bucket. In the other modes the name decides it.
			if (sortIdx == 2){
		    	name = JSONUtil.getString(json, "summary","");
		    }else{
		    	name = JSONUtil.getString(json, "name", "");
		    }

			// An empty key goes to the bucket shown second in modes 0 and 1, and to the first
			// bucket in mode 2.
			if (FormatUtil.isNullorEmpty(name)) {
				switch (sortIdx) {
				case 0:
					originEngList.add(json);
					break;
				case 1:
					originHanList.add(json);
					break;
				case 2:
					originNumList.add(json);
					break;
				}
			} else {
				// Only the first character decides the bucket. For example, in mode 1 the names
				// "Apple", "가게" and "3D" give Eng=[Apple], Han=[가게] and Num=[3D], shown as Apple,
				// 가게, 3D.
				char c = name.charAt(0);

				boolean isNum = ('0' <= c && c <= '9');
				// This range covers the precomposed Hangul syllable block, so standalone jamo and
				// other scripts fall into the "Eng" bucket.
				boolean isHan = ('가' <= c && c <= '힣');
				LogUtil.e(isNum + "/" + isHan);

				if (isNum) {
					originNumList.add(json);
				} else if (isHan) {
					originHanList.add(json);
				} else {
					originEngList.add(json);
				}

			}
		}

		// In mode 0 the buckets come from the name but are ordered by summary, so within a bucket
		// the order need not follow the name.
		if (sortIdx == 0) {
			Collections.sort(originHanList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "summary","").compareTo(JSONUtil.getString(rhs, "summary",""));
				}
			});
			Collections.sort(originNumList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "summary","").compareTo(JSONUtil.getString(rhs, "summary",""));

				}
			});
			Collections.sort(originEngList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "summary","").compareTo(JSONUtil.getString(rhs, "summary",""));

				}
			});
		} else if (sortIdx == 1) {
			Collections.sort(originHanList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "name", "").compareTo(JSONUtil.getString(rhs, "name", ""));

				}
			});
			Collections.sort(originNumList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "name", "").compareTo(JSONUtil.getString(rhs, "name", ""));

				}
			});
			Collections.sort(originEngList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "name", "").compareTo(JSONUtil.getString(rhs, "name", ""));

				}
			});
		} else {
			// Ids are compared as strings, so for example "10" sorts before "9".
			Collections.sort(originHanList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "id", "").compareTo(JSONUtil.getString(rhs, "id", ""));

				}
			});
			Collections.sort(originNumList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "id", "").compareTo(JSONUtil.getString(rhs, "id", ""));

				}
			});
			Collections.sort(originEngList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "id", "").compareTo(JSONUtil.getString(rhs, "id", ""));

				}
			});
		}

		///// ADD
		mList.removeAll();
		LogUtil.e("sortIdx : " + sortIdx);
		// The bucket order sets which group appears first. Any sortIdx other than 0, 1 or 2 adds
		// nothing, leaving the list empty.
		switch (sortIdx) {
		case 0: // 한
			mList.addItems(originHanList);
			mList.addItems(originEngList);
			mList.addItems(originNumList);
			break;
		case 1: // E
			mList.addItems(originEngList);
			mList.addItems(originHanList);
			mList.addItems(originNumList);
			break;
		case 2: // #
			mList.addItems(originNumList);
			mList.addItems(originEngList);
			mList.addItems(originHanList);
			break;
		}
		
		first_in = false;
		if(first_in){
			category1 = "";
			category2 = "";
 
			if(mArray != null){
				JSONArray totalJsonArray = mArray;
		
				try{
					LogUtil.d("totalJsonArray : "+totalJsonArray.toString());
					
					jsonArrayTemp.clear();
					jsonArrayTemp2.clear();
					category1_arr.clear();
					category2_arr.clear();
					category12_arr.clear();
					items.clear();
					
					for(int i=0; i<totalJsonArray.length(); i++){
						try{	
							JSONObject js = (JSONObject) totalJsonArray.get(i);
							final String category_1 = JSONUtil.getString(js, "category_1");
							final String category_2 = JSONUtil.getString(js, "category_2");
							
							category1_arr.add(category_1);
							category2_arr.add(category_2);
							
							HashMap<String, String> cg_item = new HashMap<String, String>();
							cg_item.put("category_1", category_1);
							cg_item.put("category_2", category_2);
							
							category12_arr.add(cg_item);
							
						}catch(JSONException e){
							Log.i("데이터 에러", e.toString());
						}
					}
				
				}catch(Exception e){
					Log.e("섹션카테고리 getBundle error", e.toString());
				}
				Intent intent = new Intent(base.getContext(), AtvBoothSectionCategory.class);
				intent.putExtra("EXTRAS_JSON_STRING", category12_arr);
				startActivityForResult(intent, 2222);
				
			first_in = false;
			}	
		}
	}
	
	/**
	 * Same bucketing, sorting and append order as addSortList, applied only to entries whose
	 * category_2 equals category2. This method changes neither mSortIdx nor mArray.
	 */
	public void categorySortList(int sortIdx, JSONArray array) {

		ArrayList<JSONObject> originNumList = new ArrayList<JSONObject>();
		ArrayList<JSONObject> originEngList = new ArrayList<JSONObject>();
		ArrayList<JSONObject> originHanList = new ArrayList<JSONObject>();

		for (int i = 0; i < array.length(); i++) {
			JSONObject json = JSONUtil.getJSONObject(array, i);
			String name = JSONUtil.getString(json, "category_2","");
			
			// Because the kept entries all share the same category_2 value, which is also the
			// bucket key, a non-empty category2 puts every kept entry in a single bucket.
			if(category2.equals(name)){			
		
				if (FormatUtil.isNullorEmpty(name)) {
					switch (sortIdx) {
					case 0:
						originEngList.add(json);
						break;
					case 1:
						originHanList.add(json);
						break;
					case 2:
						originNumList.add(json);
						break;
					}
				} else {
					char c = name.charAt(0);
	
					boolean isNum = ('0' <= c && c <= '9');
					boolean isHan = ('가' <= c && c <= '힣');
					LogUtil.e(isNum + "/" + isHan);
	
					if (isNum) {
						originNumList.add(json);
					} else if (isHan) {
						originHanList.add(json);
					} else {
						originEngList.add(json);
					}
	
				}		
			}else{
				Log.i("카테고리 이름과 다를 경우", category2 +":"+name);
			}
		}

		if (sortIdx == 0) {
			Collections.sort(originHanList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "summary","").compareTo(JSONUtil.getString(rhs, "summary",""));
				}
			});
			Collections.sort(originNumList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "summary","").compareTo(JSONUtil.getString(rhs, "summary",""));

				}
			});
			Collections.sort(originEngList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "summary","").compareTo(JSONUtil.getString(rhs, "summary",""));

				}
			});
		} else if (sortIdx == 1) {
			Collections.sort(originHanList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "name", "").compareTo(JSONUtil.getString(rhs, "name", ""));

				}
			});
			Collections.sort(originNumList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "name", "").compareTo(JSONUtil.getString(rhs, "name", ""));

				}
			});
			Collections.sort(originEngList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "name", "").compareTo(JSONUtil.getString(rhs, "name", ""));

				}
			});
		} else {
			Collections.sort(originHanList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "id", "").compareTo(JSONUtil.getString(rhs, "id", ""));

				}
			});
			Collections.sort(originNumList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "id", "").compareTo(JSONUtil.getString(rhs, "id", ""));

				}
			});
			Collections.sort(originEngList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					return JSONUtil.getString(lhs, "id", "").compareTo(JSONUtil.getString(rhs, "id", ""));

				}
			});
		}

		///// ADD
		mList.removeAll();
		LogUtil.e("sortIdx : " + sortIdx);
		// The result replaces the whole list. When no entry's category_2 equals category2, the
		// list ends up empty.
		switch (sortIdx) {
		case 0: // 한
			mList.addItems(originHanList);
			mList.addItems(originEngList);
			mList.addItems(originNumList);
			break;
		case 1: // E
			mList.addItems(originEngList);
			mList.addItems(originHanList);
			mList.addItems(originNumList);
			break;
		case 2: // #
			mList.addItems(originNumList);
			mList.addItems(originEngList);
			mList.addItems(originHanList);
			break;
		}
	}

	/**
	 * return result
	 * */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the detail screen returns OK, setData clears and rebinds the rows, and resetting
		// the same text fires the watcher to refill them. An empty box restores the full mArray.
		if (requestCode == 3333 && resultCode == Activity.RESULT_OK) {

			/** 데이터를 다시 Load를 해야 하는 경우. **/
			setData(false);
			// Setting the text to its current value is what triggers afterTextChanged to refill
			// the list.
			mEdtSearch.setText(mEdtSearch.getText().toString());

		} else if(requestCode == 2222) {
				try{
					// If data is null this call throws, and the catch falls back to an empty
					// category.
					category1 = data.getStringExtra("category1");
				}catch(Exception e){
					Log.e("category1 null", e.toString());
					category1 = "";
				}
	
				try{
					category2 = data.getStringExtra("category2");
				}catch(Exception e){
					Log.e("category2 null", e.toString());
					category2 = "";
				}
			// Putting category1 into the search box fires the watcher. That matches category1 text
			// across the fields, then narrows the results to category2 through categorySortList.
			mEdtSearch.setText(category1);
		}
	}

	
	// ###################################################################
	// - Controller
	// ###################################################################

	public JSONArray getDataArray() {
		// Returns the full array stored by the first addSortList call, or null before that call.
		return mArray;
	}

	public void setBoothList(JSONArray array) {
		this.mBoothList = array;
	}

	public int getSortIdx() {
		return mSortIdx;
	}

	// ###################################################################
	// - Event
	// ###################################################################
	/** onclick **/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:{
			// Clearing both categories first means that cancelling or failing out of the picker
			// leaves no category filter in effect.
			category1 = "";
			category2 = "";
			
			JSONArray totalJsonArray = mArray;
		
			try{
				LogUtil.d("totalJsonArray : "+totalJsonArray.toString());
				
				jsonArrayTemp.clear();
				jsonArrayTemp2.clear();
				category1_arr.clear();
				category2_arr.clear();
				category12_arr.clear();
				items.clear();
				
				// Builds one map per booth, duplicates included, holding its category_1 and
				// category_2. A JSONException drops only that entry. A null mArray throws, the
				// outer catch handles it, and the picker then opens with an empty list.
				for(int i=0; i<totalJsonArray.length(); i++){
					try{	
						JSONObject js = (JSONObject) totalJsonArray.get(i);
						final String category_1 = JSONUtil.getString(js, "category_1");
						final String category_2 = JSONUtil.getString(js, "category_2");
						
						category1_arr.add(category_1);
						category2_arr.add(category_2);
						
						HashMap<String, String> cg_item = new HashMap<String, String>();
						cg_item.put("category_1", category_1);
						cg_item.put("category_2", category_2);
						
						category12_arr.add(cg_item);
						
					}catch(JSONException e){
						Log.i("데이터 에러", e.toString());
					}
				}
			
			}catch(Exception e){
				Log.e("섹션카테고리 getBundle error", e.toString());
			}
			
			Intent intent = new Intent(v.getContext(), AtvBoothSectionCategory.class);
			// ArrayList of HashMap is Serializable, so the whole list travels as one extra. The
			// picker's answer returns under request code 2222.
			intent.putExtra("EXTRAS_JSON_STRING", category12_arr);
			startActivityForResult(intent, 2222);
			
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
