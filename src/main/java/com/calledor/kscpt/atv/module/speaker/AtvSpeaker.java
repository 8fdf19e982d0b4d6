/*
 * Shows a searchable list of speakers, either for one event module or for one schedule entry, and
 * lets the user bookmark speakers and open their attached files. getBundle reads the intent extras
 * and picks the mode from EXTRAS_TYPE. findView must run before init, because init uses the search
 * views it looks up, and init starts the first server load. Each load clears the list, keeps the
 * full response array in mJSONArray, and shows either every speaker or only bookmarked ones,
 * depending on all_search. Text search filters mJSONArray locally, while the favorites toggle and
 * each bookmark change reload from the server.
 */
package com.calledor.kscpt.atv.module.speaker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.atv.AtvWebView;
import com.calledor.kscpt.atv.AtvWebViewCust;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
import com.calledor.kscpt.net.http.GResultHandler;
import com.calledor.kscpt.util.Alert;
import com.calledor.kscpt.util.FileUtil;
import com.calledor.kscpt.util.FormatUtil;
import com.calledor.kscpt.util.InflateUtil;
import com.calledor.kscpt.util.JSONUtil;
import com.calledor.kscpt.util.LangUtil;
import com.calledor.kscpt.util.LogUtil;
import com.calledor.kscpt.util.SPUtil;
import com.calledor.kscpt.view.GImageView;
import com.calledor.kscpt.view.GListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Implements GListView.IMakeView so the list calls makeView to bind each row_speaker row from one
 * speaker JSON object.
 */
public class AtvSpeaker extends AtvBase implements GListView.IMakeView {

	/**
	 * Values expected in EXTRAS_TYPE: 100 selects module mode and 200 selects schedule mode; any
	 * other non-negative value makes getBundle return false.
	 */
	public static int TYPE_SPEAKER = 100;
	public static int TYPE_SCHEDULE = 200;

	private GListView mList = null;

	/**
	 * Stays -1 until getBundle reads EXTRAS_TYPE; every later branch compares it against
	 * TYPE_SPEAKER or TYPE_SCHEDULE.
	 */
	private int mType = -1;
	private int mEventID = 0;
	private int mModuleID = 0;
	/**
	 * Read only in schedule mode, where it becomes the last path segment of the schedule request.
	 */
	private int mScheduleID = 0;

	/**
	 * mJsonEvent and mJsonModule are filled only in module mode; mJsonModule supplies the screen
	 * title and the module name passed to the detail screen.
	 */
	private JSONObject mJsonEvent = null;
	private JSONObject mJsonModule = null;
	/**
	 * In module mode this comes from the module JSON's "speakers" key; in schedule mode the whole
	 * string extra is parsed as an array.
	 */
	private JSONArray mSpeakerArray = null;

	private LinearLayout mBaseNodata = null;
	private TextView mTxtNoData = null;

	private LinearLayout mTab1 = null;
	private ImageView mImgSearch = null;
	private EditText mEdtSearch = null;
	private Button mBtnSearch = null;

	/**
	 * Full, unfiltered speaker array from the latest server response; search and the clear-search
	 * restore read it, so it stays null until a load completes.
	 */
	private JSONArray mJSONArray = null;

	@Override
	protected boolean getBundle() {
		// Starts false, so an unknown type or invalid module-mode extras report failure to the
		// caller.
		boolean result = false;
		mType = getIntent().getIntExtra("EXTRAS_TYPE", -1);
		if (mType >= 0) {
			if (mType == TYPE_SPEAKER) {
				String jsonstring = getIntent().getStringExtra("EXTRAS_JSON_STRING");
				mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
				mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
				LogUtil.d("mEventID : " + mEventID);
				LogUtil.d("mModuleID : " + mModuleID);
				// Module mode needs a non-empty JSON string and positive event and module ids; a
				// missing EXTRAS_MODULE_ID defaults to 0 and falls into the empty branch, leaving
				// result false.
				if ((FormatUtil.isNullorEmpty(jsonstring) || mEventID < 1 || mModuleID < 1)) {
				} else {
					mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());
					LogUtil.d("mJsonEvent: " + mJsonEvent);
					mJsonModule = JSONUtil.createObject(jsonstring); 
					mSpeakerArray = JSONUtil.getJSONArray(mJsonModule, "speakers");
					result = true;
				}
			} else if (mType == TYPE_SCHEDULE) { // 스케쥴 옵션
				// Schedule mode does no validation; a missing schedule id stays 0 and is still
				// used in the request path.
				mSpeakerArray = JSONUtil.createArray(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
				mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
				mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
				mScheduleID = getIntent().getIntExtra("EXTRAS_SCHEDULE_ID", 0);
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_list);
	}

	@Override
	protected void findView() {
		// The search bar is added to mBaseTop before edtSearch and btnSearch are looked up, so
		// those lookups can find its views.
		View view = InflateUtil.inflate(getContext(), R.layout.item_search_new, null);
		mBaseTop.addView(view);
		mList = (GListView) findViewById(R.id.list);
		mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
		mTxtNoData = (TextView) findViewById(R.id.txtNoData);
		mTab1 = (LinearLayout) findViewById(R.id.tab1);
		mEdtSearch = (EditText) findViewById(R.id.edtSearch);
		mBtnSearch = (Button) findViewById(R.id.btnSearch);
	}

	@Override
	protected void init() {

		findViewById(R.id.baseList).setBackgroundColor(Color.WHITE);
		mEdtSearch.setHint(LangUtil.getStringFromRes(this, R.string.hint_search_speaker));
		mBtnSearch.setText(LangUtil.getStringFromRes(this, R.string.search));
		mEdtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Restores the list only when the box has just become empty and data has
					// loaded; it copies every entry of mJSONArray without checking all_search, so
					// favorites mode also gets the full list back.
					if (mEdtSearch.getText().toString().length() == 0 && mJSONArray != null && mJSONArray.length() != 0) {
						mList.removeAll();
						ArrayList<JSONObject> temp_arr = new ArrayList<JSONObject>();
						for (int i = 0; i < mJSONArray.length(); i++) {
							JSONObject json = JSONUtil.getJSONObject(mJSONArray, i);
							temp_arr.add(json);
						}
						mList.addItems(temp_arr);
					}

				} catch (Exception e) {
					e.printStackTrace();
 				}
			}
		});

		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		boolean back_button_bg_yn = true;

		if(back_button_bg_yn == false) {
			mBtnTopLeftImg.setBackground(null);
		}

		// Module mode titles the screen with the module's name; schedule mode then overwrites it
		// with the localized speaker string.
		mTxtTopTitle.setText(JSONUtil.getString(mJsonModule, "name"));

		if(mType == TYPE_SCHEDULE) {
			mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.speaker));
		}
		// The row builder must be registered before the load below, because the load's handler
		// adds items that the list renders through makeView.
		mList.setViewMaker(R.layout.row_speaker, this);

		// Only module mode shows the favorites toggle button; its text is cleared here, and
		// configureListener sets its label.
		if (mType == TYPE_SCHEDULE) {
			callApi_getScheduleSpeakerInfo();
		} else if(mType == TYPE_SPEAKER) {
			mBtnTopRightTxt2.setVisibility(View.VISIBLE);
			mBtnTopRightTxt2.setBackgroundResource(R.drawable.btn_white_bg);
			mBtnTopRightTxt2.setText("");
			callApi_getSpeakerInfo();
		}

	}

	@Override
	protected void configureListener() {
		// The top-left back button simply closes the screen.
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
 			}
		});

		mBtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty query only shows an alert; otherwise each speaker is matched
				// case-insensitively as a substring against name, position, institution and desc
				// in that order, and the else-if chain adds it once even if several fields match.
				String searchValue = mEdtSearch.getText().toString();
				if(FormatUtil.isNullorEmpty(searchValue)) {
					Alert alert = new Alert();
					alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.search_input));
				} else {
					JSONArray jsonArray = new JSONArray();

					// Always searches every loaded speaker in mJSONArray, even when favorites mode
					// shows only bookmarked rows.
					for(int i = 0; i < mJSONArray.length(); i++) {
						JSONObject json = JSONUtil.getJSONObject(mJSONArray, i);
						String name = JSONUtil.getString(json, "name");
						String position = JSONUtil.getString(json, "position");
						String institution = JSONUtil.getString(json, "institution");
						String desc = JSONUtil.getString(json, "desc");

						if(name.toLowerCase().contains(searchValue.toLowerCase())) {
							jsonArray.put(json);
						} else if(position.toLowerCase().contains(searchValue.toLowerCase())) {
							jsonArray.put(json);
						} else if(institution.toLowerCase().contains(searchValue.toLowerCase())) {
							jsonArray.put(json);
						} else if(desc.toLowerCase().contains(searchValue.toLowerCase())) {
							jsonArray.put(json);
						}
					}

					// With no match, a toast is shown and the current list is left as it was.
					if(jsonArray == null || jsonArray.length() < 1) {
						Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data));
					} else {
						mList.removeAll();
						mList.addItems(jsonArray);
						mList.setNoDataVisibility(false);
					}
				}
			}
		});

		mBtnTopRightTxt2.setText(LangUtil.getStringFromRes(getContext(), R.string.favorites));
		// When all_search is true, a tap switches to favorites-only and relabels the button "view
		// all"; the next tap switches back. Both directions reload from the server rather than
		// filtering what is already shown.
		mBtnTopRightTxt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(all_search) {
					mBtnTopRightTxt2.setText(LangUtil.getStringFromRes(getContext(), R.string.view_all));
					all_search = false;
					if(mType == TYPE_SCHEDULE) {
						callApi_getScheduleSpeakerInfo();
					} else if(mType == TYPE_SPEAKER) {
						callApi_getSpeakerInfo();
					}
				} else {
					mBtnTopRightTxt2.setText(LangUtil.getStringFromRes(getContext(), R.string.favorites));
					all_search = true;
					if(mType == TYPE_SCHEDULE) {
						callApi_getScheduleSpeakerInfo();
					} else if(mType == TYPE_SPEAKER) {
						callApi_getSpeakerInfo();
					}
				 }
 			}
		});
	}

	/**
	 * True shows every speaker and false shows only entries whose "bookmark" is true; both load
	 * handlers read it while building the list.
	 */
	boolean all_search = true;

	@Override
	public View makeView(final GListView.GListAdapter adapter, final int position, View convertView, ViewGroup parent) {
		// Looks up child views on convertView directly, so GListView must hand over an already
		// inflated row_speaker view.
		final JSONObject json = adapter.getItem(position);
		LogUtil.e("speaker json " + json.toString());

		GImageView imgProfile = (GImageView) convertView.findViewById(R.id.imgProfile);
		TextView txtName = (TextView) convertView.findViewById(R.id.txtName); 
		TextView txtCompany = (TextView) convertView.findViewById(R.id.txtCompany);
		TextView txtPosition = (TextView) convertView.findViewById(R.id.txtPosition);
 		LinearLayout baseRow = (LinearLayout) convertView.findViewById(R.id.baseRow);
		ImageButton btnStarred = (ImageButton) convertView.findViewById(R.id.btnStarred);
		ImageView ivdownload = (ImageView) convertView.findViewById(R.id.ivdownload);
		// The bookmark state is captured when the row is bound. The star click uses this snapshot
		// to choose mark or unmark, and the reload after the call rebinds the row with the
		// server's new value.
		final boolean mIsStarred = JSONUtil.getBoolean(json, "bookmark");
		if (mIsStarred) {
			btnStarred.setBackgroundResource(R.drawable.btn_star_on);
		} else {
			btnStarred.setBackgroundResource(R.drawable.btn_star);
		}

		// The speaker's "id" is sent as the path segment of the markSpeaker and unmarkSpeaker
		// requests.
		final int id = JSONUtil.getInteger(json,"id");
		btnStarred.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsStarred) {
					callApi_UnStarredSpeaker(id);
					// The toast appears as soon as the request is queued, before the server
					// answers.
					Toast.makeText(getContext(), "즐겨찾기가 해제 되었습니다.", Toast.LENGTH_SHORT).show();

				} else {
					callApi_StarredSpeaker(id);
					Toast.makeText(getContext(), "즐겨찾기에 추가 되었습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		txtName.setText(JSONUtil.getString(json, "name", ""));
		txtCompany.setText(JSONUtil.getString(json, "institution", ""));
		txtPosition.setText(JSONUtil.getString(json, "position", ""));

		// The position text is filled but the row always hides it; only name and institution are
		// shown.
		txtPosition.setVisibility(View.GONE);

		// Prefers the thumbnail and falls back to the full photo; if both are empty, setImageView
		// shows the default user image.
		String photo_1_thumb = JSONUtil.getString(json, "photo_1_thumb", "");
		if (FormatUtil.isNullorEmpty(photo_1_thumb)) {
			photo_1_thumb = JSONUtil.getString(json, "photo_1", "");
		}
		
		setImageView(imgProfile, photo_1_thumb);
		final JSONArray links = JSONUtil.getJSONArray(json, "links");
		// The download icon appears only when the speaker has at least one link.
		if(links.length() > 0) {
			ivdownload.setVisibility(View.VISIBLE);
  		} else {
			ivdownload.setVisibility(View.GONE);
 		}

		ivdownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				String link_url = JSONUtil.getString(JSONUtil.getJSONObject(links, 0), "href", "");
  				if(!link_url.startsWith("http://") && !link_url.startsWith("https://")) {
					link_url = "http://" + link_url;
 				}

				if(link_url.startsWith("http://203.0.113.10")) {
					link_url = link_url.replace("http://203.0.113.10", "");
				}

				// Suffix checks are case-sensitive and the first match wins; the "x" test catches
				// any URL ending in x, such as .docx, .xlsx or .pptx, and all of these open in
				// AtvWebView under the "link_url" extra.
				if(link_url.endsWith("hwp") || link_url.endsWith("doc") || link_url.endsWith("x") || link_url.endsWith("ppt")) {
					Intent intent = new Intent(AtvSpeaker.this.getContext(), AtvWebView.class);
					intent.putExtra("link_url", link_url);
					startActivity(intent);
				} else if(link_url.endsWith("PDF") || link_url.endsWith("pdf")) {
					String new_link_url = "http://203.0.113.10";

					new_link_url += "/api/v1/speaker/show_pdf?file=";
					new_link_url += JSONUtil.getString(JSONUtil.getJSONObject(links, 0), "file", "");

					Intent intent = new Intent(AtvSpeaker.this.getContext(), AtvWebViewCust.class);
					intent.putExtra("linkaddr", new_link_url);

					startActivity(intent);
  				} else if(link_url.endsWith("jpg") || link_url.endsWith("png")) {
					ArrayList<String> urlList = new ArrayList<>();
					for (int i = 0; i < links.length(); i++) {
						String link = JSONUtil.getString(JSONUtil.getJSONObject(links, i), "href", "");

						if(!link.startsWith("http://") && !link.startsWith("https://")) {
							link = "http://" + link;
						}

						if(link.startsWith("http://203.0.113.10")) {
							link = link.replace("http://203.0.113.10", "");
						}

						if(!FormatUtil.isNullorEmpty(link)) {
							urlList.add(link);
						}
					}

					if(urlList.size() > 0) {
						LogUtil.e("AtvShowPhoto link " + urlList);
						Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
						intent.putExtra("EXTRAS_DATA", urlList);
						AtvSpeaker.this.startActivity(intent);
					}
				} else {
					// Any other URL is handed to the system ACTION_VIEW. If no app can handle it,
					// startActivity throws, and the exception is logged instead of crashing.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
						startActivity(intent);
					} catch (Exception e) {
						Log.e("ACTION_VIEW 에러", e.toString());
					}
				}
 			}
		});

		baseRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.d("EXTRAS_JSON_STRING : " + json.toString());
				LogUtil.d("EXTRAS_MODULE_ID : " + mModuleID);
				LogUtil.d("EXTRAS_EVENT_ID : " + mEventID);
				// Opens the detail screen with FLAG_ACTIVITY_CLEAR_TOP and passes the row's JSON,
				// both ids, the current mode and the module name.
				Intent intent = new Intent(v.getContext(), AtvSpeakerInfo.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				intent.putExtra("EXTRAS_JSON_STRING", json.toString());
				intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
				intent.putExtra("EXTRAS_EVENT_ID", mEventID);
				intent.putExtra("EXTRAS_TYPE", mType);
				intent.putExtra("EXTRAS_MODULE_IDname", JSONUtil.getString(mJsonModule, "name"));
				startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * The view's tag holds what the last successful load reported as its subject. The callback is
	 * cleared first so a callback from an earlier bind of a reused view is not left attached.
	 */
	private void setImageView(final GImageView imageView, String url) {
		LogUtil.d("setImageView, url : " + url);
		imageView.setCallback(null);
		if (FormatUtil.isNullorEmpty(url)) {
			imageView.setTag(null);
			imageView.setImageResource(R.drawable.img_default_user);
		} else {
			final String fileName = FileUtil.getFileName(url);
			// When the tag already equals this URL's file name, the loaded image is kept and no
			// request is made; otherwise the default image shows until the callback delivers a
			// bitmap.
			if (!fileName.equals((String) imageView.getTag())) {
				imageView.setTag(null);
				imageView.setImageResource(R.drawable.img_default_user);
				imageView.setCallback(new GImageView.Callback() {
					@Override
					public void callback(int what, Object subject, Bitmap bitmap) {
						imageView.setCallback(null);
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							imageView.setTag(subject);
						} else {
							imageView.setImageResource(R.drawable.img_default_user);
						}
					}
				});
 				// The URL is treated as a server-relative path appended to the host, and the file
 				// name serves as the cache key.
 				imageView.setImageURLCache("http://203.0.113.10" + url, fileName);
 			}
		}
	}

	/**
	 * Requests the module by id and only logs the returned entity; failures are ignored.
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
			public GBean result(GBean bean, Object obj, int resultCode, String resultMessage, JSONObject resultEntity) {
		        JSONObject json = (JSONObject) bean.get("entity");
		        Log.i("스케쥴에서 넘어올때 모듈정보json", json.toString());
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}

	/**
	 * Clears the list first so stale rows never mix with the new response. It then sends a GET
	 * with module_id and a progress indicator, and decoder mode 2 yields an array entity.
	 */
	private void callApi_getSpeakerInfo() {
		mList.removeAll();
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/speaker");
		client.addParameter("_method", "GET");
		client.addParameter("module_id", mModuleID);
		client.addProgress();
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
 				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				// Every failure ends by closing the screen; 401 and unlisted statuses show a toast
				// first, while 400 and 500 are only logged.
				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
				finish();
			}
		});

		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				// Keeps the full array for search, then adds either all entries or only bookmarked
				// ones, and switches to the no-data panel when nothing was added.
				mJSONArray = (JSONArray) bean.get("entity");
				ArrayList<JSONObject> temp_arr = new ArrayList<JSONObject>();
				for(int i = 0; i <mJSONArray.length(); i++){
					JSONObject json = JSONUtil.getJSONObject(mJSONArray, i);
					if(all_search) {
						temp_arr.add(json);
					} else {
						boolean mIsStarred = JSONUtil.getBoolean(json, "bookmark");
						if(mIsStarred) {
							temp_arr.add(json);
						}
					}
				}
				mList.addItems(temp_arr);
				setNodata(mList.getCountAll() == 0);
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	//schedule에서 넘어왔을때 스피커 api
	private void callApi_getScheduleSpeakerInfo() {
		// Schedule-mode load: fetches one schedule object by mScheduleID and lists its "speakers"
		// array, with the same clearing, filtering and failure handling as the module load.
		mList.removeAll();
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/schedule/" + mScheduleID);
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
 				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
				finish();
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
 				// Decoder mode 1 yields an object entity here, so the speaker array is read from
 				// its "speakers" key.
 				JSONObject jobj=(JSONObject)bean.get("entity"); 
 				Log.i("json  data",jobj.toString());
 				mJSONArray=JSONUtil.getJSONArray(jobj, "speakers");
 				Log.i("json array  data  ",mJSONArray.toString());
 				ArrayList<JSONObject> temp_arr = new ArrayList<JSONObject>();
				for(int i = 0; i <mJSONArray.length(); i++){
					JSONObject json = JSONUtil.getJSONObject(mJSONArray, i);
					if(all_search) {
						temp_arr.add(json);
					} else {
						boolean mIsStarred = JSONUtil.getBoolean(json, "bookmark");
						if(mIsStarred) {
							temp_arr.add(json);
						}
					}
 				}
 				mList.addItems(temp_arr);
				setNodata(mList.getCountAll() == 0);
				return null;
			}
		}); 
		GExecutor.getInstance().cancelAndExecute(client);
	}

	// 즐겨찾기 등록
	private void callApi_StarredSpeaker(final int userNumber) {

		// Marks a speaker as bookmarked with a GET on markSpeaker; failures are silent, and
		// success reloads the list for the current mode so stars and the favorites filter follow
		// the server.
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/user/%s/markSpeaker", userNumber));
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object obj, int resultCode, String resultMessage, JSONObject resultEntity) {
				if(mType == TYPE_SCHEDULE) {
					callApi_getScheduleSpeakerInfo();
				} else if(mType == TYPE_SPEAKER) {
					callApi_getSpeakerInfo();
				}
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}

	// 즐겨찾기 해제
	private void callApi_UnStarredSpeaker(final int userNumber) {

		// Reverses the bookmark through unmarkSpeaker, with the same silent failure and the same
		// reload on success.
		GPClient client = new GPClient(this);
		client.setUri("http://203.0.113.10" + String.format("/api/v1/user/%s/unmarkSpeaker", userNumber));
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object obj, int resultCode, String resultMessage, JSONObject resultEntity) {
				if(mType == TYPE_SCHEDULE) {
					callApi_getScheduleSpeakerInfo();
				} else if(mType == TYPE_SPEAKER) {
					callApi_getSpeakerInfo();
				}

				return null;
			}
		});
        GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * True shows the localized no-speaker text and hides the list; false shows the list and hides
	 * the panel.
	 */
	private void setNodata(boolean isNo) {
		if (isNo) {
			mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_speak1));
			mList.setVisibility(View.GONE);
			mBaseNodata.setVisibility(View.VISIBLE);
		} else {
			mList.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);
 		}
	}
}
