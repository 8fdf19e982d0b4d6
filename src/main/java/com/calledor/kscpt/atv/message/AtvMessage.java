/*
 * Shows the user's message conversations, read from a local database and grouped per message_id,
 * and keeps them current by fetching from the server every ten seconds while the screen is active.
 * Each fetch stores the response in the database, and initDataBinding then rebuilds the list from
 * the database, never from the raw response. The search box filters the cached grouped rows by
 * sender name. Deleting a conversation queues every local message id in that group and sends one
 * delete request at a time. Each response, success or failure, starts the next request, and when
 * the queue is empty the list is redrawn.
 */
package com.calledor.kscpt.atv.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvMessage extends AtvBase implements GListView.IMakeView {
	/**
	 * Created lazily by getDBHelper, and every database access goes through that method.
	 */
	private DBHelper mDbHelper = null;
	
	private LinearLayout mTab1 = null;
	
	private ImageView mImgSearch = null;
	private EditText mEdtSearch = null;
	private ImageView mBtnSearch = null;
	private GListView mList = null;
	private LinearLayout mBaseNodata = null;
	
	/**
	 * Ids waiting for server deletion. The delete dialog appends to it and callApi_deleteMessage
	 * takes ids from the front.
	 */
	private ArrayList<String> mIDList = new ArrayList<String>();

	/**
	 * Grouped rows from the last database read. Search filters this copy rather than querying
	 * again.
	 */
	private JSONArray mJonArrayMsg = null;
	/**
	 * When non-empty, initDataBinding reapplies this filter, so auto-refreshes keep showing the
	 * searched rows.
	 */
	private String mSearchValue = null;
	/**
	 * Set in onPause and onBackPressed and cleared in onResume. It decides whether the refresh
	 * runnable keeps rescheduling itself.
	 */
	private boolean isStop = false;
	private Handler mHandler = new Handler();
	
	private DBHelper getDBHelper() {
		if (mDbHelper == null) {
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}
	
	@Override
	protected void setView() {
		setView(R.layout.atv_message);
	}
	
	@Override
	protected void findView() {
		View view = InflateUtil.inflate(getContext(), R.layout.item_search_category, null);
		mBaseTop.addView(view);
		mBaseTop.setBackgroundColor(Color.WHITE);
		
		mList = (GListView) findViewById(R.id.list);
		mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);

		mTab1 = (LinearLayout) findViewById(R.id.tab1);
		
		mImgSearch = (ImageView) findViewById(R.id.imgSearch);
		mEdtSearch = (EditText) findViewById(R.id.edtSearch);
		mBtnSearch = (ImageView) findViewById(R.id.btnSearch);
	}
	
	@Override
	protected void init() {
		mEdtSearch.setHint(LangUtil.getStringFromRes(this, R.string.user_search));
		
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(LangUtil.getStringFromRes(this, R.string.title_message));
		
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		int back_button_bg_yn = 1;
		if(back_button_bg_yn == 0){
			mBtnTopLeftImg.setBackground(null);
		}
		
		mBtnTopRightImg3.setVisibility(View.VISIBLE);
		mBtnTopRightImg3.setImageResource(R.drawable.btn_top_refresh);
		mBtnTopRightImg3.setBackground(null);
		
		mList.setViewMaker(R.layout.row_message, this);
		mList.setNoData(mBaseNodata);
		mList.setNoDataVisibility(false);
		
		// Starts a fetch and then schedules the repeating refresh. initDataBinding shows the
		// stored rows at once, before the network answers.
		callApi_getMessageInfo();
		autoRefresh();
		initDataBinding();
	}
	
	//자동 새로고침
	private void autoRefresh() {
		// Removing before posting keeps at most one pending callback, so calls from both init and
		// onResume do not start two timers.
		mHandler.removeCallbacks(mAutoRefreshRunnable);
		mHandler.postDelayed(mAutoRefreshRunnable, 10000);
	}
	
	//자동 새로고침 쓰레드
	private Runnable mAutoRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Once isStop is true the runnable neither fetches nor reposts itself, which ends the
			// chain until onResume starts it again.
			if (!isStop) {
				Log.i("autoRefresh", "실행");
				callApi_getMessageInfo();
				autoRefresh();
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		isStop = false;
		autoRefresh();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isStop = true;
	}
	
	private void initDataBinding() {
		/**
		 * getMessageGroupByCount : message_id에 대해 count 함
		 */
		mJonArrayMsg = getDBHelper().getMessageGroupByCount();;
		// For example, after searching "kim", each refresh shows only rows whose sender_name
		// contains "kim".
		JSONArray items = FormatUtil.isNullorEmpty(mSearchValue) ? mJonArrayMsg : filterBySender(mJonArrayMsg, mSearchValue);
		mList.removeAll();
		mList.addItems(items);
		mList.setNoDataVisibility((items == null || items.length() < 1));
	}
	
	/**
	 * Case-sensitive substring match on sender_name. A null source returns null. Otherwise it
	 * builds a new array holding the same JSONObject references.
	 */
	private JSONArray filterBySender(JSONArray source, String searchValue) {
		if (source == null) {
			return null;
		}
		JSONArray result = new JSONArray();
		for (int idx = 0; idx < source.length(); idx++) {
			JSONObject json = JSONUtil.getJSONObject(source, idx);
			if (JSONUtil.getString(json, "sender_name").contains(searchValue)) {
				result.put(json);
			}
		}
		return result;
	}
	
	@Override
	protected void configureListener() {
		/** topbar **/
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the search term so the next binding shows every row. The text in the
				// search box is left as it is.
				mSearchValue = null;
				callApi_getMessageInfo();
			}
		});

		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchValue = mEdtSearch.getText().toString();
				if (FormatUtil.isNullorEmpty(searchValue)) {
					Alert.toastLong(getContext(), "검색어를 입력해 주세요.");
				} else {
					JSONArray jsonArray = filterBySender(mJonArrayMsg, searchValue);
					
					// An empty result only shows a toast, leaving both the list and mSearchValue
					// unchanged.
					if (jsonArray.length() < 1) {
						Alert.toastLong(getContext(), "검색된 데이터가 없습니다.");
					} else {
						mSearchValue = searchValue;
						mList.removeAll();
						mList.addItems(jsonArray);
					}
				}
			}
		});
	}
	
	@Override
	public View makeView(final GListView.GListAdapter adapter, int position, View v, ViewGroup parent) {
		// v is a reused row view, so every widget and listener is set on each call to avoid
		// showing data from a previous row.
		final JSONObject json = adapter.getItem(position);
		
		GImageView imgProfile = (GImageView) v.findViewById(R.id.imgProfile);
		TextView txtMessageCount = (TextView) v.findViewById(R.id.txtMessageCount);
		TextView txtNickName = (TextView) v.findViewById(R.id.txtNickName);
		TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
		TextView txtContent = (TextView) v.findViewById(R.id.txtContent);
		Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
		LinearLayout baseBody = (LinearLayout) v.findViewById(R.id.baseBody);
		
		final int newCount = JSONUtil.getInteger(json, "newCount");
		final int message_id = JSONUtil.getInteger(json, "message_id");
		final int sender_id = JSONUtil.getInteger(json, "sender_id");
		
		txtMessageCount.setText(FormatUtil.toPriceFormat(newCount));
		btnDelete.setText(LangUtil.getStringFromRes(getContext(), R.string.delete));
		
		final String user_photo_1 = JSONUtil.getString(json, "sender_photo_1_thumb", "");
		if (!FormatUtil.isNullorEmpty(user_photo_1)) {
			setImageView(imgProfile, user_photo_1);
		} else {
			// Dropping the callback stops a download started for an earlier row from replacing the
			// default icon.
			imgProfile.setCallback(null);
			imgProfile.setImageResource(R.drawable.ic_launcher);
		}
		
		if (newCount > 0) {
			txtMessageCount.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the badge's space, so the row layout stays aligned.
			txtMessageCount.setVisibility(View.INVISIBLE);
		}
		
		txtNickName.setText(JSONUtil.getString(json, "sender_name", "", false));
		txtContent.setText(JSONUtil.getString(json, "contents"));
		txtDate.setText(FormatUtil.convertTodayDisplyDate(JSONUtil.getString(json, "created_at")));
		
		baseBody.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AtvMessage.this, AtvMessageTalk.class);
				// The whole row is passed to the talk screen as a JSON string extra.
				intent.putExtra("EXTRAS_JSON_STRING", json.toString());
				startActivity(intent);
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {

					@Override
					public void onClose(DialogInterface dialog, int which) {
						
						// Only which == 1 goes on to delete. Any other button closes the dialog
						// without changes.
						if (which == 1) {
							// Gathers every stored message of this conversation into the queue
							// before the deletion chain starts.
							JSONArray list = getDBHelper().getMessageList(message_id);
							LogUtil.d("list : " + list.length());
							for (int i = 0; i < list.length(); i++) {
								JSONObject data = JSONUtil.getJSONObject(list, i);
								String id = JSONUtil.getString(data, "id");
								mIDList.add(id);
							}
							
							callApi_deleteMessage();
							// Redraws from the database right away. Rows disappear only as each
							// server delete succeeds and its local row is removed.
							initDataBinding();
						}
						
					}
					
				});
				alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.message_delete), true, new String[] {LangUtil.getStringFromRes(getContext(), R.string.confirm)
						, LangUtil.getStringFromRes(getContext(), R.string.cancel)});
				
			}
		});
		
		return v;
	}
	
	private void setImageView(final GImageView imageView, final String url) {
		// The tag holds the URL of the bitmap already shown, so an equal tag skips reloading. The
		// tag is set only after a bitmap arrives.
		imageView.setCallback(null);
		
		if (!url.equals((String) imageView.getTag())) {
			LogUtil.e("setImageView url "+url);
			// A url of "1" loads nothing, leaving the image as it was.
			if (!url.equals("1")) {
				final String fileName = FileUtil.getFileName(url);
				imageView.setCallback(new GImageView.Callback() {
					@Override
					public void callback(int flag, Object tag, Bitmap bmp) {
						if (bmp != null) {
							imageView.setImageBitmap(bmp);
							imageView.setTag(url);
						}
					}
				});
				imageView.setImageURLCache("http://203.0.113.10" + url, fileName);
			}
		}
	}
	
	private void callApi_deleteMessage(){
		String id = "";
		// Shown on every step of the chain, including the final empty-queue call.
		Alert.toastLong(getContext(), "삭제 중입니다.");
		
		if(mIDList.size() > 0){
			id = mIDList.get(0);
			mIDList.remove(0);
		}
		
		// With the queue [5, 7], the chain deletes 5, removes it locally and recurses, does the
		// same for 7, then finds the id empty and rebuilds the list.
		if(FormatUtil.isNullorEmpty(id)){
			// 작업 완료 후 결과 :
			// db select -> draw
			initDataBinding();
		}else{

			// Ids come from the database as strings. A non-numeric id would throw
			// NumberFormatException here.
			final int delete_id = Integer.parseInt(id);
			
			GPClient client = new GPClient(this);
			client.setUri("http://203.0.113.10/api/v1/message/"+id);
			client.addProgress();
			client.addParameter("_method", "DELETE");
			client.setDecoder(new GJSONDecoder(1));
			client.addHandler(new GFailedHandler() {
				
				@Override
				public void failedExecute(GBean bean) {
					// Failure still moves on, so the failed id is dropped from the queue and its
					// local row is kept.
					callApi_deleteMessage();
				}
			});
			client.addHandler(new IHttpHandler() {
				@Override
				public GBean handle(GBean bean) {
					// The local row is removed only after the server request succeeds, then the
					// next id is sent.
					getDBHelper().deleteMessage(delete_id);
					callApi_deleteMessage();
					return null;
				}
			});
			GExecutor.getInstance().cancelAndExecute(client);
		}
	}
	
	private void callApi_getMessageInfo() {
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/message");
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(2));	
		client.addHandler(new GFailedHandler() {
			
			@Override
			public void failedExecute(GBean bean) {
				// A failed fetch still binds the stored rows, so earlier messages remain visible.
				initDataBinding();
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				JSONArray jsonArray = (JSONArray) bean.get("entity");
				LogUtil.d("jsonArray : "+jsonArray);
				// The response entity is stored first, and the list is then rebuilt from the
				// database's grouped counts.
				int counts = getDBHelper().insertMessageList(jsonArray);
				
				LogUtil.d("counts : "+counts);
				
				getDBHelper().getMessageUnreadCount();
				initDataBinding();
				return null;
			}
		});
		
		GExecutor.getInstance().cancelAndExecute(client);
	}
	
	@Override
	public void onBackPressed() {
		// Setting isStop before leaving means a pending refresh callback will not fetch or
		// reschedule.
		isStop = true;
		super.onBackPressed();
	}
}
