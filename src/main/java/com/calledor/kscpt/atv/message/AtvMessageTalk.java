/*
 * Shows a one-to-one message conversation with one other user and uses a local SQLite copy as the
 * source for the list. getBundle resolves the partner's id. init then fetches the message list,
 * stores it through DBHelper, and initDataBinding rebuilds the list from the database.
 * initDataBinding also queues unread messages addressed to the current user and starts a chain of
 * per-message requests that marks them read. A Handler repeats the fetch every ten seconds until
 * isStop is set or the screen pauses. Sending posts the typed text and an optional cropped photo
 * whose file path lives in imgPhoto1's tag, then refetches.
 */
package com.calledor.kscpt.atv.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calledor.crop.Crop;
import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.common.Constants;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.DBHelper;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.ImageUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;
import com.calledor.kscpt.view.ResizableImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Implements IMakeView so mList calls makeView for every row inflated from row_message_talk.
 */
public class AtvMessageTalk extends AtvBase implements GListView.IMakeView {

	ImageLoader imageLoader;
	DisplayImageOptions options; // DisplayImageOptions 是用于设置图片显示的类

	private DBHelper mDbHelper = null;
	/**
	 * Created on first use and reused afterwards, so inserts, list reads and read updates all go
	 * through the same helper instance.
	 */
	private DBHelper getDBHelper(){
		if( mDbHelper == null ){
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}
	
	private GListView mList = null;
	private EditText mEdtInput = null;
	private Button mBtnSend = null;

	private ProgressBar pbProgress = null;
	private GImageView imgPhoto1 = null;

	private Crop mCrop = null;
	/**
	 * Set when the photo menu closes: -1 means the photo slot was empty at that moment, 1 means it
	 * already held a photo. onActivityResult reads it to decide whether a new crop may replace the
	 * existing one.
	 */
	private int mSelectIvIdx = -1;

	/**
	 * Holds either the intent's JSON or the partner profile loaded by callApi_getUserInfo, and is
	 * the source of the title. It stays null when the screen is opened from a notification or with
	 * only EXTRAS_ID until that call succeeds.
	 */
	private 					JSONObject		mJSON 		= null;

	/**
	 * Id of the other party: it is sent as receiver_id and filters the local message list.
	 * getBundle rejects the screen when it is below 1.
	 */
	private						int				m_sender_id	= 0;
	private						int				mMyUserNumber = 0;
	/**
	 * Starts at 1. init overwrites it from the saved event selection, and while it is still 1
	 * makeView copies event_id from a bound row. It is sent as event_id with every new message.
	 */
	private 					int 			m_event_id 	= 1;
	
	/**
	 * FIFO queue of unread message ids, consumed one at a time from the front by
	 * callApi_updateMessageRead.
	 */
	private ArrayList<String> mIDList = new ArrayList<String>();
	/**
	 * Set when the user leaves, so neither the refresh runnable nor onResume schedules another
	 * fetch.
	 */
	private boolean isStop = false;
	/**
	 * Copied from EXTRAS_TYPE. The value "module_main" changes where both the partner id and the
	 * title name are read from.
	 */
	String type = "";

	@Override
	protected boolean getBundle() {
		String jsonStr = getIntent().getExtras().getString("EXTRAS_JSON_STRING");
		if( "ACTION_NOTIFY".equals(getIntent().getAction()) == true ){
			String fromUserId = getIntent().getStringExtra("from_user_id");
			Log.i("AtvMessageTalk ACTION_NOTIFY",fromUserId);
			try {
				// A missing or non-numeric from_user_id is swallowed and leaves m_sender_id at 0,
				// so getBundle returns false and the screen does not open a conversation.
				m_sender_id = Integer.parseInt(fromUserId);
			}catch(Exception e){
			}
		}else if(FormatUtil.isNullorEmpty(jsonStr) == false) {
			mJSON = JSONUtil.createObject(jsonStr);
			m_sender_id = JSONUtil.getInteger(mJSON, "message_id");
			// type : module_main
			type = getIntent().getExtras().getString("EXTRAS_TYPE");

			if( "module_main".equals(type)) {

				String sender_id = getIntent().getStringExtra("user_id");
				Log.i("module_main에서 온경우", "type: "+type + " id:" + sender_id);
				try {
					// If user_id is absent or not numeric, the message_id value read above stays
					// in place.
					m_sender_id = Integer.parseInt(sender_id);
				}catch(Exception e){
					Log.e("user_id 에러",e.toString());
				}

			} else {
				Log.i("AtvMessageTalk jsonStr null 아님 ", Integer.toString(m_sender_id));
			}

		} else {
			m_sender_id = getIntent().getExtras().getInt("EXTRAS_ID");
			Log.i("AtvMessageTalk jsonStr null 일때 ", Integer.toString(m_sender_id));
		}
		// Both makeView and initDataBinding compare rows against this number to tell my messages
		// from the partner's and to find unread messages addressed to me.
		mMyUserNumber = SPUtil.getInstance().getUserNumber(getContext());
		
		return m_sender_id < 1 ? false : true;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_message_talk);

		imageLoader = ImageLoader.getInstance();
		// Recycled list rows reuse image views, so resetViewBeforeLoading keeps a previous row's
		// photo from showing while the new one loads. RGB_565 uses two bytes per pixel instead of
		// four.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build(); // 构建完成
	}

	@Override
	protected void findView() {
		mList = (GListView)findViewById(R.id.list);
		mEdtInput = (EditText)findViewById(R.id.edtInput);
		mBtnSend = (Button)findViewById(R.id.btnSend);
		pbProgress = (ProgressBar)findViewById(R.id.pbProgress);
		imgPhoto1 = (GImageView)findViewById(R.id.imgPhoto1);
	}

	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		// Opened from module_main, the JSON describes a user and carries name; otherwise it
		// describes a message and carries sender_name.
		if( "module_main".equals(type)) {
			mTxtTopTitle.setText(JSONUtil.getString(mJSON,"name"));
		} else {
			mTxtTopTitle.setText(JSONUtil.getString(mJSON,"sender_name"));
		}
		mBtnTopLeftImg.setVisibility(View.VISIBLE);

		mBtnTopRightImg3.setVisibility(View.VISIBLE);
		mBtnTopRightImg3.setBackgroundResource(R.drawable.btn_top_refresh);
		mBtnTopRightImg3.setBackgroundColor(Color.parseColor("#00000000"));

		mBtnSend.setText(LangUtil.getStringFromRes(getContext(), R.string.send));
		if (Constants.LANG_TYPE == 2) {
			mEdtInput.setHint("Write a message...");
		} else {
			mEdtInput.setHint("메시지를 작성해주세요~");
		}

		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		int back_button_bg_yn = 1;
		if (back_button_bg_yn == 0) {
			mBtnTopLeftImg.setBackground(null);
		}

		mBaseAll.setBackgroundColor(Color.parseColor("#ffffff"));

		// The row layout and maker must be registered before the first initDataBinding adds items.
		mList.setViewMaker(R.layout.row_message_talk, this);
		
		// With no JSON the partner's name is unknown. The title is cleared so that either
		// callApi_getUserInfo's handler or makeView's fallback for the partner's rows can fill it.
		if (mJSON == null) {
			mTxtTopTitle.setText("");
			callApi_getUserInfo();
		}
		
		// A saved event selection overrides the default of 1. Without one, makeView may take
		// event_id from the first row it binds.
		JSONObject jsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());
		if( jsonEvent != null ){
			LogUtil.d("jsonEvent : " + jsonEvent.toString());
			m_event_id = JSONUtil.getInteger(jsonEvent, "id");

			LogUtil.d("m_event_id : " + m_event_id);
		}
		
		// The photo button and onActivityResult both call mCrop, so it must exist before any user
		// interaction.
		mCrop = new Crop(this, 100);

		// The first fetch runs immediately, and autoRefresh then schedules the next one ten
		// seconds later.
		callApi_getMessageInfo(true);

		autoRefresh();
	}

	/**
	 * Rebuilds the whole list from SQLite for this partner, whether or not the network fetch
	 * succeeded. This is why the fetch's failure handler also calls it, which shows the cached
	 * messages. It then scrolls to the newest row.
	 */
	private void initDataBinding(){
		JSONArray list = getDBHelper().getMessageList(m_sender_id);
		LogUtil.d("sqlite message list : " + list);

		mList.removeAll();
		mList.addItems(list);
		mList.setSelection(mList.getCount() - 1);

		for(int i=0; i<list.length(); i++){
			JSONObject json = JSONUtil.getJSONObject(list, i);
			int receiver_read = JSONUtil.getInteger(json, "receiver_read");
			int receiver_id = JSONUtil.getInteger(json, "receiver_id");
			int id = JSONUtil.getInteger(json, "id");
			if(receiver_read == 0 && receiver_id == mMyUserNumber) {
				mIDList.add(String.valueOf(id));
			}
		}

		pbProgress.setVisibility(View.GONE);

		// Starts the read chain, which drains one queued id per request.
		callApi_updateMessageRead();

	}
	
	/**
	 * Created during field initialisation of the activity, so it posts to the main thread, where
	 * the runnable's UI work must run.
	 */
	private Handler mHandler = new Handler();
	private void autoRefresh(){
		// Removing first keeps at most one pending post, so calls from onResume, the send failure
		// path and the runnable itself never stack parallel timers.
		mHandler.removeCallbacks(mAutoRefreshRunnable);
		mHandler.postDelayed(mAutoRefreshRunnable, 1000 * 10);
	}
	private Runnable mAutoRefreshRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Each tick fetches and then reschedules itself; once isStop is true the chain simply
			// ends.
			if (isStop == false) {
				callApi_getMessageInfo(false);
				autoRefresh();
			}
		}
	};
	
	@Override
	protected void configureListener() {
		
		mEdtInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Keeps Send disabled while the field is empty; the click handler checks again
				// before sending.
				if (s.length() < 1) {
					mBtnSend.setEnabled(false);
				} else {
					mBtnSend.setEnabled(true);
				}
			}
		});
		
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String msg = mEdtInput.getText().toString();
				if (FormatUtil.isNullorEmpty(msg) == true) {
					Alert.toastLong(getContext(), "메시지를 입력해 주세요.");
				} else {
					callApi_sendMessage();
				}
			}
		});
		
		mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A manual refresh runs one extra fetch and leaves the timer's schedule unchanged.
				callApi_getMessageInfo(true);
			}
		});
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isStop is set before finish so that a pending tick or a late onResume does not
				// schedule another fetch.
				isStop = true;
				finish();
			}

		});
		imgPhoto1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu choices are 1 for camera, 2 for gallery and 3 for removing the photo.
				// Before a pick starts, mSelectIvIdx records whether the slot already held a path
				// in its tag.
				Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener(){
					@Override
					public void onClose(DialogInterface dialog, int which){
						switch(which){
							case 1:
								if(FormatUtil.isNullorEmpty((String)imgPhoto1.getTag()) == false){
									mSelectIvIdx = 1;
								} else {
									mSelectIvIdx = -1;
								}
								mCrop.takeCamera();
								break;

							case 2:
								if(FormatUtil.isNullorEmpty((String)imgPhoto1.getTag()) == false){
									mSelectIvIdx = 1;
								} else {
									mSelectIvIdx = -1;
								}
								mCrop.takeGallery();
								break;

							case 3:
								mSelectIvIdx = -1;
								setImageViewEmpty(imgPhoto1);
								break;
						}
						return;
					}
				});
				// Passes whether a photo is currently attached, judged by imgPhoto1's tag.
				alert.showSeletPhoto(getContext(), FormatUtil.isNullorEmpty((String)imgPhoto1.getTag()) == false);
			}
		});
	}
	
	/**
	 * Sends as a POST through the _method parameter, with the partner as receiver_id and the
	 * current input text as contents. photo_1 is attached only when imgPhoto1's tag holds a file
	 * path. Both outcomes refetch the list and clear the input and photo; the failure path also
	 * restarts the timer.
	 */
	private void callApi_sendMessage(){
		GPClient client = new GPClient(this);
		
		client.setUri("http://203.0.113.10/api/v1/message");
		client.addParameter("_method", "POST");
		client.addParameter("event_id", m_event_id);
		client.addParameter("receiver_id", m_sender_id);
		client.addParameter("contents", mEdtInput.getText().toString());
		String imagePath = (String)imgPhoto1.getTag();
		if (FormatUtil.isNullorEmpty(imagePath) == false) {
			client.addParameter("photo_1", ImageUtil.toFile(imagePath));
		}
		pbProgress.setVisibility(View.VISIBLE);
		
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler(){
		@Override public void failedExecute(GBean bean) {
			LogUtil.d("failedExecute bean : " + bean.toString());
			LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
			
			if( bean.getHttpStatus() == 401 ){
			}else if( bean.getHttpStatus() == 400 ){
				LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + 400);
			}else if( bean.getHttpStatus() == 500 ){
				LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + 500);
			}
			
			Alert.toastLong(getContext(), "메시지를 전송하지 못했습니다.");

			// Even after a failed send the list is reloaded, so the screen matches the stored
			// messages rather than the attempted one.
			callApi_getMessageInfo(true);
			autoRefresh();

			mEdtInput.setText("");
			setImageViewEmpty(imgPhoto1);
			pbProgress.setVisibility(View.GONE);
		}});
		client.addHandler(new IHttpHandler(){
		@Override public GBean handle (GBean bean) {
			JSONObject jsonRetMsgInfo = (JSONObject)bean.get("entity");
			callApi_getMessageInfo(true);

			mEdtInput.setText("");
			setImageViewEmpty(imgPhoto1);
			pbProgress.setVisibility(View.GONE);
			return null;}});
		GExecutor.getInstance().execute(client);

		// The text was already captured as a parameter, so the field is cleared right after
		// queuing. The TextWatcher then disables Send until the user types again.
		mEdtInput.setText("");
		
	}
	
	/**
	 * Loads the partner's profile, stores the entity as mJSON and shows its name as the title. A
	 * failure is ignored, and the title then stays empty until makeView fills it.
	 */
	private void callApi_getUserInfo(){
		GPClient client = new GPClient(this, 200);
		
		client.setUri("http://203.0.113.10/api/v1/user/" + m_sender_id);
		client.addParameter("_method", "GET");
		
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler(){
		@Override public void failedExecute(GBean bean) {
		}});
		client.addHandler(new IHttpHandler(){
		@Override public GBean handle (GBean bean) {
			mJSON = (JSONObject)bean.get("entity");
			LogUtil.e("callApi_getUserInfo mJSON " + mJSON.toString());
			mTxtTopTitle.setText(JSONUtil.getString(mJSON,"name"));
			return null;
		}});
		
		GExecutor.getInstance().execute(client);
		
	}
	
	/**
	 * Shows the progress bar, which initDataBinding hides again on both outcomes. On success the
	 * entity is read as a JSONArray and inserted into SQLite before the list is rebuilt from the
	 * database.
	 */
	private void callApi_getMessageInfo(boolean isProgress){
		pbProgress.setVisibility(View.VISIBLE);
		
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/message");
		client.addParameter("_method", "GET");

		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler(){
		@Override public void failedExecute(GBean bean) {
			initDataBinding();
		}});
		client.addHandler(new IHttpHandler(){
		@Override public GBean handle (GBean bean) {
			JSONArray jsonRetMessageInfo = (JSONArray)bean.get("entity");
			Log.i("메시지 리스트", jsonRetMessageInfo.toString());
			getDBHelper().insertMessageList(jsonRetMessageInfo);
			initDataBinding();
			return null;
		}});
		GExecutor.getInstance().execute(client);
	}

	// 읽지 않은 메시지를 하나씩 조회하여 읽음 처리한다
	private void callApi_updateMessageRead(){
		// Takes the head of the queue. An empty queue leaves id empty, which ends the chain.
		String id = "";
		if(mIDList.size() > 0) {
			id = mIDList.get(0);
			mIDList.remove(0);
		}

		if(FormatUtil.isNullorEmpty(id) == false){

			final int message_id = Integer.parseInt(id);

			// Requests run strictly one after another: on success the local row is marked read,
			// and both outcomes continue with the next id. A failed id is dropped rather than
			// retried. For example, a queue of 12 then 15 sends 12, then 15, then stops.
			GPClient client = new GPClient(this);
			client.setUri("http://203.0.113.10/api/v1/message/" + message_id);
			client.addParameter("_method", "GET");

			client.setDecoder(new GJSONDecoder(1));
			client.addHandler(new GFailedHandler(){
				@Override public void failedExecute(GBean bean) {
					callApi_updateMessageRead();
				}});
			client.addHandler(new IHttpHandler(){
				@Override public GBean handle (GBean bean) {
					getDBHelper().updateMessageRead(message_id);
					callApi_updateMessageRead();

					return null;
				}});
			GExecutor.getInstance().execute(client);
		}
	}

	@Override
	public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
		final JSONObject json = adapter.getItem(position);
		JSONObject json_pre = null;
		// The first row has no predecessor, so json_pre stays null for position 0.
		if( (position -1) >= 0){
			json_pre = adapter.getItem(position -1 );
		}
		
		TextView txtDate = (TextView)convertView.findViewById(R.id.txtDate);
		
		RelativeLayout baseMe = (RelativeLayout)convertView.findViewById(R.id.baseMe);
		TextView txtDateMe = (TextView)convertView.findViewById(R.id.txtDateMe);
		TextView txtContentMe = (TextView)convertView.findViewById(R.id.txtContentMe);
		final ResizableImageView ivContentMe = (ResizableImageView)convertView.findViewById(R.id.ivContentMe);

		LinearLayout baseYou = (LinearLayout)convertView.findViewById(R.id.baseYou);
		GImageView imgProfile = (GImageView)convertView.findViewById(R.id.imgProfile);
		TextView txtNickName = (TextView)convertView.findViewById(R.id.txtNickName);
		TextView txtDateYou = (TextView)convertView.findViewById(R.id.txtDateYou);
		TextView txtContentYou = (TextView)convertView.findViewById(R.id.txtContentYou);
		final ResizableImageView ivContentYou = (ResizableImageView)convertView.findViewById(R.id.ivContentYou);

		final 						int 			sender_id	= JSONUtil.getInteger(json, "sender_id");
		final 						int 			receiver_id = JSONUtil.getInteger(json, "receiver_id");
		final 						int 			message_id 	= JSONUtil.getInteger(json, "message_id");
		final 						int 			id 			= JSONUtil.getInteger(json, "id");
		// Only the first bound row with a saved default of 1 changes the event id; later rows see
		// a different value and leave it alone.
		if( m_event_id == 1 ){
			m_event_id = JSONUtil.getInteger(json, "event_id");
		}
		
		// Both dates are reduced to yy.MM.dd from updated_at. Two consecutive messages on the same
		// day give equal strings, which hides the second row's separator.
		String dt_pre = FormatUtil.FormatDateConvertString(JSONUtil.getString(json_pre, "updated_at", "", false) , "yy.MM.dd");
		String dt_cur = FormatUtil.FormatDateConvertString(JSONUtil.getString(json, "updated_at", "", false) , "yy.MM.dd");
		txtDate.setText(dt_cur);
		if( dt_cur.equals(dt_pre) == true ){
			txtDate.setVisibility(View.GONE);
		}else{
			txtDate.setVisibility(View.VISIBLE);
		}
		
		// Ownership is decided by sender_id alone, compared with the current user's number.
		if( mMyUserNumber == sender_id ){
			baseMe.setVisibility(View.VISIBLE);
			baseYou.setVisibility(View.GONE);


			txtContentMe.setText(JSONUtil.getString(json, "contents"));
			txtDateMe.setText(FormatUtil.convertTodayDisplyDate(JSONUtil.getString(json, "created_at")));

			final String msg_photo1 = JSONUtil.getString(json, "message_photo_1", "");
			Log.i("메시지이미지", msg_photo1);


			if( FormatUtil.isNullorEmpty( msg_photo1 ) == true ){

				ivContentMe.setVisibility(View.GONE);

			} else {

				ivContentMe.setVisibility(View.VISIBLE);

				// message_photo_1 is a server-relative path, so it is prefixed with the server
				// host before loading.
				String photo_url = "http://203.0.113.10"+msg_photo1;
				Log.i("메시지이미지 fullpath", photo_url);

				imageLoader.displayImage(photo_url, ivContentMe, options, new SimpleImageLoadingListener(){

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
														FailReason failReason) {
								String message = null;
								switch (failReason.getType()) {
									case IO_ERROR:
										message = "Input/Output error";
										break;
									case DECODING_ERROR:
										message = "Image can't be decoded";
										break;
									case NETWORK_DENIED:
										message = "Downloads are denied";
										break;
									case OUT_OF_MEMORY:
										message = "Out Of Memory error";
										break;
									case UNKNOWN:
										message = "Unknown error";
										break;
								}

							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
														  Bitmap loadedImage) {
							}
						}
				);

				// Opens AtvShowPhoto with a one-element list holding the relative path, not the
				// prefixed URL, and the photo_type "message".
				ivContentMe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final ArrayList<String> urlList = new ArrayList<String>();
						String url = msg_photo1;
						if( FormatUtil.isNullorEmpty(url) == false ){
							urlList.add(url);
						}

						if( urlList.size() > 0 ) {
							Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
							intent.putExtra("EXTRAS_DATA", urlList);
							intent.putExtra("photo_type", "message");
							startActivity(intent);
						}
					}
				});

			}
			
		}else{
			baseMe.setVisibility(View.GONE);
			baseYou.setVisibility(View.VISIBLE);
			
			// This fallback runs only while the title is empty, so the first partner row bound
			// fills it and later rows leave it unchanged.
			if( FormatUtil.isNullorEmpty(mTxtTopTitle.getText().toString()) == true ){
				mTxtTopTitle.setText(
						String.format(LangUtil.getStringFromRes(getContext(), R.string.talk)
								, JSONUtil.getString(json, "sender_name")));
			}
			txtNickName.setText(JSONUtil.getString(json, "sender_name"));
			txtContentYou.setText(JSONUtil.getString(json, "contents"));
			txtDateYou.setText(FormatUtil.convertTodayDisplyDate(JSONUtil.getString(json, "created_at")));
			
			final String user_photo_1 = JSONUtil.getString(json, "sender_photo_1_thumb", "");;
			// Uses the sender's thumbnail when present and the launcher icon otherwise. It also
			// clears any callback that setImageView left on this recycled view for an earlier row.
			if( FormatUtil.isNullorEmpty( user_photo_1 ) == false ){
				setImageView(imgProfile, user_photo_1);
			} else {
				imgProfile.setCallback(null);
				imgProfile.setImageResource(R.drawable.ic_launcher);
			}

			// 이미지 경로에서 ?v= 이후 부분과 + 문자를 제거
			String msg_photo1 = JSONUtil.getString(json, "message_photo_1", "");
			// Cuts everything from the last "?v=" to the end and then removes every '+'; paths
			// without "?v=" are left as they are. For example, "/img/a+b.jpg?v=3" becomes
			// "/img/ab.jpg". My own rows are not stripped this way.
			if(msg_photo1.contains("?v=") == true){
				String temp = msg_photo1.substring(msg_photo1.lastIndexOf("?v="), msg_photo1.length());
				msg_photo1 = msg_photo1.replace(temp,"");

				msg_photo1 = msg_photo1.replaceAll("\\+","");
			}
		Log.i("메시지이미지", msg_photo1);


			if( FormatUtil.isNullorEmpty( msg_photo1 ) == true ){


				ivContentYou.setVisibility(View.GONE);


			} else {

				ivContentYou.setVisibility(View.VISIBLE);

				String photo_url = "http://203.0.113.10"+msg_photo1;
				Log.i("메시지이미지 fullpath", photo_url);

				imageLoader.displayImage(photo_url, ivContentYou, options, new SimpleImageLoadingListener(){

							@Override
							 public void onLoadingStarted(String imageUri, View view) {
							 }

							@Override
							 public void onLoadingFailed(String imageUri, View view,
							 FailReason failReason) {
						 String message = null;
						 switch (failReason.getType()) {
							 case IO_ERROR:
								 message = "Input/Output error";
								 break;
							 case DECODING_ERROR:
								 message = "Image can't be decoded";
								 break;
							 case NETWORK_DENIED:
								 message = "Downloads are denied";
								 break;
							 case OUT_OF_MEMORY:
								 message = "Out Of Memory error";
								 break;
							 case UNKNOWN:
								 message = "Unknown error";
								 break;
						 }

					 }

							@Override
							 public void onLoadingComplete(String imageUri, View view,
														   Bitmap loadedImage) {
						 }
					 }
				);

				ivContentYou.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final ArrayList<String> urlList = new ArrayList<String>();
						// The viewer receives the unstripped message_photo_1 value from the row
						// JSON, not the cleaned path used for display.
						String url = JSONUtil.getString(json, "message_photo_1", "");
						if( FormatUtil.isNullorEmpty(url) == true){
							url = JSONUtil.getString(json, "message_photo_1", "");
						}
						if( FormatUtil.isNullorEmpty(url) == false ){
							urlList.add(url);
						}

						if( urlList.size() > 0 ) {
							Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
							intent.putExtra("EXTRAS_DATA", urlList);
							intent.putExtra("photo_type", "message");
							startActivity(intent);
						}
					}
				});

			}
			
		}
		return convertView;
	}

	/**
	 * Skips loading when the view's tag already equals this path, and also for the value "1". The
	 * tag is set only after a bitmap arrives, so a failed load is tried again the next time the
	 * row binds. The cache key is the file name FileUtil derives from the path.
	 */
	private void setImageView(final GImageView imageView, final String url){
		imageView.setCallback(null);
		if( url.equals( (String)imageView.getTag() ) == false ){
			if( url.equals("1") == false) {
				String fileName = FileUtil.getFileName(url);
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
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the periodic fetch on return, unless the user is already leaving.
		if (isStop == false) {
			autoRefresh();
		}
	}

	@Override
	protected void onPause() {
		// Stops the timer while the screen is not in the foreground; onResume restarts it.
		mHandler.removeCallbacks(mAutoRefreshRunnable);
		super.onPause();
	}

	@Override 
	public void onBackPressed() {
		// Keeps onResume and the runnable from rescheduling during the exit.
		isStop = true;

		super.onBackPressed();
	}

	/**
	 * A null tag marks the slot empty, which is what the send call and the photo menu check for.
	 */
	private void setImageViewEmpty(GImageView v){
		v.setTag(null);
		v.setImageResource(R.drawable.img_write_addimg);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The cropped image is stored as a path in the tag and shown as a scaled bitmap. If the
		// menu was opened with an empty slot (-1), the slot is filled only if it is still empty;
		// if it held a photo (1), the new crop always replaces it.
		mCrop.onActivityResult(requestCode, resultCode, data, new Crop.ICropCallBack() {
			@Override
			public void onResult(final String imagePath, final int width, final int height, final int degree) {
				String url;
				if( mSelectIvIdx < 0 ){
					// 이미지1이 비어있으면
					url = (String)imgPhoto1.getTag();
					if( FormatUtil.isNullorEmpty(url) == true ){
						imgPhoto1.setTag(imagePath);
						imgPhoto1.setImageBitmap(mCrop.getScaleBitmap(imagePath, width, height, degree));
					} 
				} else {
					imgPhoto1.setTag(imagePath);
					imgPhoto1.setImageBitmap(mCrop.getScaleBitmap(imagePath, width, height, degree));
				}
			}
		});
	}

	
}
