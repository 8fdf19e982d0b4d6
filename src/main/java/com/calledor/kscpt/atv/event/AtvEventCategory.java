/*
 * Shows seven event-category tiles with participant counts and lets the user search locally stored
 * events and register for them. On start it fetches every event from the server and stores the
 * array through DBHelper. Whether that request succeeds or fails, the tiles are then drawn from
 * the database's grouped counts. A search reads the database into a GListView whose rows are built
 * by makeView. A row not marked as the user's offers a button that, after confirmation, calls the
 * register API, records the event locally and reruns the search. A progress dialog is driven by
 * Handler messages and closes on the second stop message.
 */
package com.calledor.kscpt.atv.event;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.common.InterfaceSet;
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
import com.calledor.kscpt.util.ProgressDialogUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvEventCategory extends AtvBase implements GListView.IMakeView {
	
	private LinearLayout mTab1 = null;
	
	private ImageView mImgSearch = null;
	private EditText mEdtSearch = null;
	private ImageView mBtnSearch = null;
	
	private ScrollView mBaseNodata = null;
	private GListView mList = null;
	private DBHelper mDbHelper = null;
	/**
	 * Bitmap cache keyed by "RS" plus size plus file name, filled by the icon callback and checked
	 * before any download so a reused row shows its icon at once; entries are never removed.
	 */
	private HashMap<String, Bitmap> mImgMap = new HashMap<String, Bitmap>();
	
	/**
	 * The add order in findView fixes the mapping: list index i is server category id i + 1, used
	 * both when counts are shown and when a tile is tapped.
	 */
	private ArrayList<LinearLayout> mBaseList = null;
	
	private static final int PROGRESS_SHOW = 1;
	private static final int PROGRESS_STOP = 2;
	private Dialog mProgressDownLoad = null;
	/**
	 * Counts stop messages since the last show; the dialog is dismissed when this reaches 2.
	 */
	private int mProgressHitCount = 0;
	
	/**
	 * Built without a Looper, so it binds to the thread that creates the activity; network
	 * callbacks and the delayed timer reach the dialog only through these messages.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == PROGRESS_SHOW) {
				showDownLoad();
			} else if (msg.what == PROGRESS_STOP) {
				stopDownLoad();
			}
		}
	};
	
	/**
	 * Created lazily on first use; every database read and write in this class goes through here.
	 */
	private DBHelper getDBHelper() {
		if (mDbHelper == null) mDbHelper = new DBHelper(this);
		return mDbHelper;
	}
	
	@Override
	protected void setView() {
		setView(R.layout.atv_event_category);
	}

	@Override
	protected void findView() {
		
		// Adds the search bar layout to the top container inherited from AtvBase.
		View view = InflateUtil.inflate(getContext(), R.layout.item_search_category, null);
		mBaseTop.addView(view);
		
		mList = (GListView) findViewById(R.id.list);
		mBaseNodata = (ScrollView)findViewById(R.id.baseNodata);
		
		mBaseList = new ArrayList<LinearLayout>();
		mBaseList.add((LinearLayout) findViewById(R.id.base0));
		mBaseList.add((LinearLayout) findViewById(R.id.base1));
		mBaseList.add((LinearLayout) findViewById(R.id.base2));
		mBaseList.add((LinearLayout) findViewById(R.id.base3));
		mBaseList.add((LinearLayout) findViewById(R.id.base4));
		mBaseList.add((LinearLayout) findViewById(R.id.base5));
		mBaseList.add((LinearLayout) findViewById(R.id.base6));
		
		mTab1 = (LinearLayout) findViewById(R.id.tab1);
		mImgSearch = (ImageView) findViewById(R.id.imgSearch);
		mEdtSearch = (EditText) findViewById(R.id.edtSearch);
		mBtnSearch = (ImageView) findViewById(R.id.btnSearch);
	}

	/**
	 * Also run by onRefresh, so a refresh repeats the full server fetch and tile redraw.
	 */
	@Override
	protected void init() {
		
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_event_search));
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		
		((InterfaceSet.IRefresh)findViewById(R.id.txtCategory)).refresh();
		
		mEdtSearch.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_event_search));
		
		// Rows are built by makeView from row_event, and mBaseNodata is shown while the list has
		// no items.
		mList.setViewMaker(R.layout.row_event, this);
		mList.setNoData(mBaseNodata);
		mList.setNoDataVisibility(true);
		
		// 이벤트 리스트 얻기
		callApi_eventList_All();
	}
	
	/**
	 * Both handlers end in initDataBinding, so the tiles are drawn from the database even when the
	 * request fails, using whatever it already holds.
	 */
	private void callApi_eventList_All() {
		
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10/api/v1/event/all");
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean gBean) {
				initDataBinding();
			}
		});
		client.addHandler(new GResultHandler() {

			@Override
			public GBean result(GBean task, Object result, int flag_result, String msg, JSONObject dataJson) {
				// The success result is cast to JSONArray before it is stored.
				JSONArray jsonArray = (JSONArray)result;
				LogUtil.e("jsonArray : " + jsonArray.length());
				
				getDBHelper().insertEventList(jsonArray);
				initDataBinding();
				
				return null;
			}
		});
		
		GExecutor.getInstance().cancelAndExecute(client);
	}
	
	/**
	 * First resets every tile to zero, then overwrites tiles from the grouped rows. Tile 6 shows
	 * an event count and a participant count; the others show participants only.
	 */
	private void initDataBinding() {
		
		JSONArray json = getDBHelper().getEventGroupByCount();
		
		int i = 0;
		for (i=0; i<mBaseList.size(); i++) {
			setCount(mBaseList.get(i), 0);
			if (i == 6) {
				String c1 = String.format(LangUtil.getStringFromRes(getContext(), R.string.event_count), FormatUtil.toPriceFormat(0.0));
				String c2 = String.format(LangUtil.getStringFromRes(getContext(), R.string.participation), FormatUtil.toPriceFormat(0.0));
				((TextView)mBaseList.get(i).findViewById(R.id.txtPerson)).setText(c1 + " / " + c2);
			}
		}
		
		for (i=0; i<json.length(); i++) {
			JSONObject row = JSONUtil.getJSONObject(json, i);
			int category_id = JSONUtil.getInteger(row, "category_id", 0);
			int counts = JSONUtil.getInteger(row, "counts", 0);
			int num_user = JSONUtil.getInteger(row, "num_user", 0);
			// Server ids are 1-based. A row with category_id 3 and num_user 12 becomes index 2, so
			// base2 shows 12 participants; ids outside 1 to 7 are ignored.
			category_id -= 1;
			
			if (category_id >= 0 && category_id > -1 && category_id < mBaseList.size()) {
				// For category_id 7, both counts and num_user go into base6.
				if (category_id == 6) {
					String c1 = String.format(LangUtil.getStringFromRes(getContext(), R.string.event_count), FormatUtil.toPriceFormat(counts));
					String c2 = String.format(LangUtil.getStringFromRes(getContext(), R.string.participation), FormatUtil.toPriceFormat(num_user));
					((TextView)mBaseList.get(6).findViewById(R.id.txtPerson)).setText(c1 + " / " + c2);
				} else {
					setCount(mBaseList.get(category_id), num_user);
				}
			}
		}
	}
	
	private void setCount(LinearLayout base, int num_user) {
		TextView tv = (TextView)base.findViewById(R.id.txtPerson);
		tv.setText(String.format(LangUtil.getStringFromRes(getContext(), R.string.participation), FormatUtil.toPriceFormat(num_user)));
	}
	
	@Override
	protected void configureListener() {

		initTopButtonConfigureListener();
		
		// Each iteration captures its own final id, so base0 opens the list with EXTRAS_ID 1 and
		// base6 with 7; request code 1111 is matched in onActivityResult.
		int i = 0;
		for (i=0; i<mBaseList.size(); i++) {
			final int id = i + 1;
			mBaseList.get(i).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AtvEventCategory.this, AtvEventList.class);
					intent.putExtra("EXTRAS_ID", id);
					startActivityForResult(intent, 1111);
				}
			});
		}
		
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String search = mEdtSearch.getText().toString();
				// Empty input only shows a toast. searchEvent reads the text again itself.
				if (FormatUtil.isNullorEmpty(search)) {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_search));
					return;
				}
				searchEvent();
			}
		});
		
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * When nothing matches, only a toast is shown and the current list stays as it was. Otherwise
	 * the list contents are replaced and the no-data view is hidden.
	 */
	private void searchEvent() {
		String search = mEdtSearch.getText().toString();
		JSONArray data = getDBHelper().getEventList_All_Search(search);
		if (data == null || data.length() < 1) {
			Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data));
			return;
		}
		mList.removeAll();
		mList.addItems(data);
		mList.setNoDataVisibility(false);
	}
	
	@Override
	public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
		
		JSONObject json = adapter.getItem(position);
		GImageView imgProfile = ((GImageView)convertView.findViewById(R.id.imgProfile));
		TextView txtTitle = ((TextView)convertView.findViewById(R.id.txtTitle));
		TextView txtDate = ((TextView)convertView.findViewById(R.id.txtDate));
		TextView txtPlace = ((TextView) convertView.findViewById(R.id.txtPlace));
		Button btnDelete = ((Button) convertView.findViewById(R.id.btnDelete));
		ImageView imgArrow = ((ImageView) convertView.findViewById(R.id.imgArrow));
		
		String image = JSONUtil.getString(json, "icon", "", false);
		int isMy = JSONUtil.getInteger(json, "isMy", 0);
		final int id = JSONUtil.getInteger(json, "id", 0);
		
		txtTitle.setText(JSONUtil.getString(json, "name"));
		txtPlace.setText(JSONUtil.getString(json, "location"));
		
		String date1 = JSONUtil.getString(json, "begin_at", "", false);
		String date2 = JSONUtil.getString(json, "end_at", "", false);
		// replace removes every occurrence of the start string's first five characters from the
		// end string, so a prefix the two share, such as a common year, is shown only once.
		date2 = date2.replace(date1.substring(0, 5), "");
		
		txtDate.setText(date1 + " ~ " + date2);
		
		setImageView_Icon(imgProfile, image, "100", R.drawable.ic_launcher);
		
		// Rows with isMy 1 show an arrow, and tapping them closes this screen; other rows show the
		// register button.
		if (isMy == 1) {
			btnDelete.setVisibility(View.GONE);
			imgArrow.setVisibility(View.VISIBLE);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
		} else {
			btnDelete.setVisibility(View.VISIBLE);
			imgArrow.setVisibility(View.GONE);
			// The listener is cleared because a reused row view may still carry the finish
			// listener from an earlier isMy row.
			convertView.setOnClickListener(null);
		}
		
		// Set on every row but visible only when isMy is not 1. Registration runs only when the
		// dialog reports which == 1.
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					
					@Override
					public void onClose(DialogInterface dialog, int which) {
						if (which == 1) {
							callApi_addEvent(id);
						}
					}
				});
				
				alert.showAlert(getContext(), 
						LangUtil.getStringFromRes(getContext(), R.string.event_download),
						true,
						new String[]{
							LangUtil.getStringFromRes(getContext(), R.string.confirm), 
							LangUtil.getStringFromRes(getContext(), R.string.cancel)
						});
			}
		});
		
		return convertView;
	}
	
	/**
	 * A bitmap already cached under the key is shown directly. Otherwise the placeholder is shown
	 * while the image downloads. With size "100", the key is "RS100" followed by
	 * FileUtil.getFileName(url).
	 */
	private void setImageView_Icon(final GImageView v, final String url, final String size, final int noImgResID) {
		final String fileName = "RS" + size + FileUtil.getFileName(url);
		// Clearing the callback first stops a pending download from a reused view writing into
		// this row.
		v.setCallback(null);
		
		if(FormatUtil.isNullorEmpty(url)) {
			v.setImageResource(noImgResID);
		} else {
			if(mImgMap.containsKey(fileName)) {
				v.setImageBitmap(mImgMap.get(fileName));
			} else {
				v.setImageResource(noImgResID);
				v.setCallback(new GImageView.Callback() {
					
					@Override
					public void callback(int flag, Object tag, Bitmap bmp) {
						v.setCallback(null);
						// The tag must equal this row's key, so a bitmap delivered for another
						// file is not shown; a failure or null bitmap restores the placeholder.
						if(flag == GImageView.COMPLETE && fileName.equals(tag) && bmp != null) {
							v.setImageBitmap(bmp);
							v.setTag(url);
							mImgMap.put(fileName, bmp);
						} else {
							v.setImageResource(noImgResID);
						}
					}
				});
				
				v.setImageURLCache(ImageUtil.wrapImgUrl(url, size), fileName);
			}
		}
	}
	
	/**
	 * Sends one stop message after 4000 ms and another when the request ends. The dialog is
	 * dismissed on the second stop, so it stays up until both have arrived.
	 */
	private void callApi_addEvent(final int id) {

		mHandler.sendEmptyMessage(PROGRESS_SHOW);
		mHandler.sendEmptyMessageDelayed(PROGRESS_STOP, 4000);
		
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/event/" + id + "/register");
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean gBean) {
				mHandler.sendEmptyMessage(PROGRESS_STOP);
			}
		});
		// On success the event is recorded as the user's and the search reruns with the current
		// text, so the row switches to the arrow layout.
		client.addHandler(new IHttpHandler() {

			@Override
			public GBean handle(GBean gBean) {
				getDBHelper().insertEvent_My(id);
				searchEvent();
				mHandler.sendEmptyMessage(PROGRESS_STOP);
				return null;
			}
		});
		
		GExecutor.getInstance().cancelAndExecute(client);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the event list opened from a tile returns RESULT_OK, this screen closes as well.
		if(requestCode == 1111 && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	private void showDownLoad() {
		// The counter resets on every show, so stop messages from an earlier registration before
		// this show do not count.
		mProgressHitCount = 0;
		mProgressDownLoad = ProgressDialogUtil.showCustom(getContext(), mProgressDownLoad);
	}

	/**
	 * Runs on the Handler's thread and counts one stop message; it dismisses the dialog only once
	 * two have arrived since the last show.
	 */
	private synchronized void stopDownLoad() {
		mProgressHitCount++;
		if (mProgressHitCount >= 2) {
			ProgressDialogUtil.dismiss(mProgressDownLoad);
		}
	}
	
	@Override
	protected void onRefresh() {
		init();
	}
}
