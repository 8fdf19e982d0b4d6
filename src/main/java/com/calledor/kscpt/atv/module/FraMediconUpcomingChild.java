/*
 * Shows a list of event rows built from a JSON array string, and opens a detail screen for the row
 * the user taps. The string comes in through the constructor and is also stored in the arguments,
 * so onCreate can parse it again when the system recreates the fragment. onCreateView inflates the
 * layout, sets up the row maker in setList and then fills the list from jsonArray through
 * initDataLoading. Each row shows a name, a location, a shortened date range and an icon, and
 * icons are kept in mImgMap once loaded. callApi_eventList_All fetches events, replaces jsonArray,
 * saves a title-filtered copy to the database and refills the list.
 */
package com.calledor.kscpt.atv.module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class FraMediconUpcomingChild extends Fragment {

	private int mLanguageType = 0;
	private View mBase = null;
	private GListView mList = null;
	private LinearLayout mBaseNodata = null;
	protected int[] mDeviceSize = null;
	private String search = "";
	public JSONArray jsonArray = new JSONArray();
	private JSONObject jsonObj = null;
	/**
	 * Loaded icon bitmaps keyed as "RS" + size + file name, so a row that scrolls back into view
	 * reuses the bitmap and skips another download; the map lives as long as this fragment
	 * instance.
	 */
	private HashMap<String, Bitmap> mImgMap = new HashMap<String, Bitmap>();

	public FraMediconUpcomingChild() {

	}

	/**
	 * The raw string is both parsed now and kept under EXTRAS_DATA, so a copy rebuilt with the
	 * no-arg constructor gets the same rows in onCreate.
	 */
	public FraMediconUpcomingChild(String listarray) {
		jsonArray = JSONUtil.createArray(listarray);
		Bundle args = new Bundle();
		args.putString("EXTRAS_DATA", listarray);
		setArguments(args);
	}

	/**
	 * A fragment the system recreates through the no-arg constructor gets the row data back from
	 * the arguments; without arguments jsonArray stays as it is.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			jsonArray = JSONUtil.createArray(getArguments().getString("EXTRAS_DATA"));
		}
	}

	private DBHelper mDbHelper = null;

	/**
	 * Created on first use with the current activity and reused afterwards, so it needs the
	 * fragment to be attached.
	 */
	private DBHelper getDBHelper() {
		if (mDbHelper == null) {
			mDbHelper = new DBHelper(getActivity());
		}
		return mDbHelper;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// default language type ------------------------
		mLanguageType = SPUtil.getInstance().getLanguageType(getActivity());
		DisplayMetrics outMetrics = new DisplayMetrics();
		Display display = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(outMetrics);

		mDeviceSize = ImageUtil.getDisplaySize(getActivity());

		// Inflated without a parent; the returned view is attached by the fragment framework.
		mBase = inflater.inflate(R.layout.fra_medicon_favorites_child, null);
		mList = (GListView) mBase.findViewById(R.id.list);
		mBaseNodata = (LinearLayout) mBase.findViewById(R.id.baseNodata);
		// Giving the list its no-data view lets initDataLoading switch between rows and the empty
		// message with setNoDataVisibility.
		mList.setNoData(mBaseNodata);

		// The row maker has to be in place before init adds items, because it builds each row
		// view.
		setList();

		init();

		return mBase;
	}

	public void init() {
		initDataLoading();
	}

	private void setList() {
		mList.setViewMaker(R.layout.row_event, new GListView.IMakeView() {
			@Override
			public View makeView(GListView.GListAdapter adapter, int index,
					View convertView, ViewGroup parent) {
				// Final so that the click listener below can pass this row's JSON on.
				final JSONObject json = adapter.getItem(index);

				LogUtil.i("json_view: " + json.toString());
				GImageView gImgRow = (GImageView) convertView
						.findViewById(R.id.imgProfile);

				TextView txtTitle = (TextView) convertView
						.findViewById(R.id.txtTitle);
				TextView txtDate = (TextView) convertView
						.findViewById(R.id.txtDate);
				TextView txtPlace = (TextView) convertView
						.findViewById(R.id.txtPlace);

				String imgUrl = JSONUtil.getString(json, "icon", "", false);
				LogUtil.i("imgUrl_event: " + imgUrl);

				int isMy = JSONUtil.getInteger(json, "isMy", 0);
				LogUtil.d("isMy_event: " + isMy);

				final int id = JSONUtil.getInteger(json, "id", 0);

				int mainEvent = JSONUtil.getInteger(json, "is_main_event", -1);

				int event_id = JSONUtil.getInteger(json, "id", -1);
				LogUtil.i("mainEvent_view: " + mainEvent);

				txtTitle.setText(JSONUtil.getString(json, "name"));

				txtPlace.setText(JSONUtil.getString(json, "location"));

				String date = "";
				String begin_at = JSONUtil.getString(json, "begin_at", "",
						false);
				String end_at = JSONUtil.getString(json, "end_at", "", false);
				// drop the leading part shared with the start date from the end date
				if (begin_at.length() >= 5) {
					end_at = end_at.replace(begin_at.substring(0, 5), "");
				}
				date = begin_at + " ~ " + end_at;
				txtDate.setText(date);

				setImageView_Icon(gImgRow, imgUrl, "100",
						R.drawable.ic_launcher);

				Log.i("목록 event id ", Integer.toString(id));

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A row without "id" sends EXTRAS_ID as 0, the default read above.
						Intent EventNext = new Intent(getContext(),
								AtvModuleMainNew.class);
						EventNext.putExtra("EXTRAS_JSON_STRING",
								json.toString());
						EventNext.putExtra("EXTRAS_ID", id);
						startActivity(EventNext);
					}
				});

				return convertView;
			}
		});
	}

	private void setImageView_Icon(final GImageView imageView,
			final String url, String size, final int noImgResID) {
		// With size "100" and a file name "a.png" the key becomes "RS100a.png"; the same key is
		// passed to setImageURLCache and compared with the tag in the callback.
		final String fileName = "RS" + size
				+ FileUtil.getFileName(url);

		// A recycled row view may still hold the callback of an earlier load, so it is cleared
		// before any case is chosen.
		imageView.setCallback(null);
		if (FormatUtil.isNullorEmpty(url)) {
			imageView.setImageResource(noImgResID);
		} else if (mImgMap.containsKey(fileName)) {
			imageView.setImageBitmap(mImgMap.get(fileName));
		} else {
			imageView.setImageResource(noImgResID);
			// The placeholder shows until the callback runs; the bitmap is used and cached only
			// when whatFlag is 1, the tag matches this file name and a bitmap arrived, otherwise
			// the placeholder stays.
			imageView.setCallback(new GImageView.Callback() {
				@Override
				public void callback(int whatFlag, Object tag, Bitmap bmp) {
					imageView.setCallback(null);
					if (whatFlag == 1
							&& fileName.equals((String) tag) && bmp != null) {
						imageView.setImageBitmap(bmp);
						imageView.setTag(url);
						mImgMap.put(fileName, bmp);
					} else {
						imageView.setImageResource(noImgResID);
					}
				}
			});
			imageView.setImageURLCache(ImageUtil.wrapImgUrl(url, size),
					fileName);
		}
	}

	/**
	 * Loads the full image without a size or the mImgMap cache; with an empty url the banner
	 * drawable is shown instead.
	 */
	private void setImageView(final GImageView imageView, final String url) {
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setCallback(null);
		imageView.setTag(null);
		if (!FormatUtil.isNullorEmpty(url)) {

			imageView.setCallback(new GImageView.Callback() {
				@Override
				public void callback(int whatFlag, Object tag, Bitmap bmp) {
					if (bmp != null) {
						imageView.setImageBitmap(bmp);
						imageView.setTag(url);
					}
				}
			});
			imageView.setImageURL(ImageUtil.wrapImgUrl(url, ""), url);
		} else {
			imageView.setTag(url);
			imageView.setImageResource(R.drawable.banner_quick);
		}
	}

	/**
	 * get all of events.
	 */
	private void callApi_eventList_All() {
		GPClient client;
		client = new GPClient(getActivity());
		client.setUri("http://203.0.113.10/api/v1/event/all");
		client.addParameter("_method", "GET");
		// Decoder type 2 makes the result an array, which the result handler casts to JSONArray.
		client.setDecoder(new GJSONDecoder(2)); // array

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				// On failure the list is refilled from whatever jsonArray already holds.
				initDataLoading();
			}
		});

		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object result, int resultCode,
					String resultMessage, JSONObject jsonReturn) {
				// The whole response replaces the rows shown; the search filter below only decides
				// what goes into saveArray.
				jsonArray = (JSONArray) result;

				JSONArray saveArray = new JSONArray();

				LogUtil.e("jsonArray : " + jsonArray.length());
				LogUtil.e("jsonArray_list : " + jsonArray.toString());

				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						jsonObj = jsonArray.getJSONObject(i);

						LogUtil.i("jsonObj_index : " + jsonObj.toString());

						String title = JSONUtil.getString(jsonObj, "title");

						// An empty search keeps every row; otherwise String.contains does a
						// case-sensitive match on the title.
						if (search.length() > 0) {
							if (title.contains(search)) {
								saveArray.put(jsonObj);
							}
						} else {
							saveArray.put(jsonObj);
						}

					} catch (JSONException e) {
						// An element that isn't an object is skipped and the loop goes on.
						e.printStackTrace();
					}
				}

				// The filtered rows are stored before the list is refilled from the unfiltered
				// jsonArray.
				getDBHelper().insertEventList(saveArray);

				initDataLoading();

				return null;
			}

		});

		GExecutor.getInstance().execute(client);
	}

	private void initDataLoading() {

		// Rows are replaced only when there is data; with an empty array just the no-data view is
		// shown.
		if (jsonArray.length() > 0) {
			mList.removeAll();
			mList.addItems(jsonArray);
			mList.setNoDataVisibility(false);
		} else {
			mList.setNoDataVisibility(true);
		}

	}

	public void reload() {
		// Detaching and reattaching makes onCreateView run again, so the language type is read
		// again, the layout is inflated again and the list is filled again from jsonArray; the
		// fragment must already be added to a fragment manager.
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.detach(this).attach(this).commit();

	}

}
