/*
 * Shows a searchable list of speakers, either taken straight from the launching intent (schedule
 * mode) or fetched from the server for one module (speaker mode). The base-class hooks read the
 * intent into mType, the ids and the JSON fields, then look up the views, then fill the list and
 * wire the listeners. Each row is bound in makeView, which sets the bookmark star, the profile
 * image, an optional material link and a tap that opens the speaker detail screen. Starring or
 * unstarring calls the server and then reloads the whole list through callApi_getSpeakerInfo,
 * which also refreshes mJSONArray, the array that search and search reset read from.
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

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.AtvShowPhoto;
import com.calledor.kscpt.atv.AtvWebView;
import com.calledor.kscpt.atv.module.notice.AtvNormalWebView;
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
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

// SPEAKER 타입 , 스케쥴의 스피커 리스트 호출
public class AtvSpeakerStarList extends AtvBase implements GListView.IMakeView {

	/**
	 * Compared with the EXTRAS_TYPE intent extra to choose between fetching speakers for a module
	 * and showing the array passed in by a schedule.
	 */
	public static int TYPE_SPEAKER = 100;
	public static int TYPE_SCHEDULE = 200;

	private GListView mList = null;

	/**
	 * Stays -1 when the extra is missing, so neither mode branch in getBundle or init runs.
	 */
	private int mType = -1;
	private int mEventID = 0;
	private int mModuleID = 0;
	private JSONObject mJsonEvent = null;
	private JSONObject mJsonModule = null;
	/**
	 * Holds the speakers passed in by the launching screen; in schedule mode it is the list source
	 * and the search fallback when mJSONArray was never loaded.
	 */
	private JSONArray mSpeakerArray = null;

	private LinearLayout mBaseNodata = null;
	private TextView mTxtNoData = null;

	private LinearLayout mTab1 = null;
	private ImageView mImgSearch = null;
	private EditText mEdtSearch = null;
	private Button mBtnSearch = null;
	protected ImageButton mBtnTopRightImg3 = null;

	@Override
	protected boolean getBundle() {
		boolean isGetBundle = false;

		mType = getIntent().getIntExtra("EXTRAS_TYPE", -1);
		// Speaker mode accepts the bundle only with a non-empty JSON string and event and module
		// ids of at least 1; schedule mode accepts whatever arrives, even a missing string.
		if(mType >= 0) {
			if(mType == this.TYPE_SPEAKER) {
				String jsonStr = getIntent().getStringExtra("EXTRAS_JSON_STRING");
				mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
				mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);

				LogUtil.d("mEventID : " + mEventID);
				LogUtil.d("mModuleID : " + mModuleID);

				if(FormatUtil.isNullorEmpty(jsonStr) || mEventID < 1 || mModuleID < 1) {
				}else {
					// The module JSON supplies the screen title in init and the module name passed
					// to the detail screen.
					mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());
					mJsonModule = JSONUtil.createObject(jsonStr);
					mSpeakerArray = JSONUtil.getJSONArray(mJsonModule, "speakers");
					isGetBundle = true;
				}
			}else if(mType == this.TYPE_SCHEDULE) {
				mSpeakerArray = JSONUtil.createArray(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
				mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
				mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
				isGetBundle = true;
			}
		}

		return isGetBundle;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_list);
	}

	@Override
	protected void findView() {
		// The search bar is inflated into the base top area before its views are looked up, so the
		// findViewById calls below for edtSearch and btnSearch rely on this order.
		View view = InflateUtil.inflate(getContext(), R.layout.item_search, null);
		mBaseTop.addView(view);
		mList = (GListView)findViewById(R.id.list);

		//No Data
		mBaseNodata = (LinearLayout)findViewById(R.id.baseNodata);
		mTxtNoData = (TextView)findViewById(R.id.txtNoData);
		mTab1 = (LinearLayout)findViewById(R.id.tab1);
		mImgSearch = (ImageView)findViewById(R.id.imgSearch);
		mEdtSearch = (EditText)findViewById(R.id.edtSearch);
		mBtnSearch = (Button)findViewById(R.id.btnSearch);
		mBtnTopRightImg3 = (ImageButton)findViewById(R.id.btnTopRightImg3);

	}

	@Override
	protected void init() {
		findViewById(R.id.baseList).setBackgroundColor(Color.WHITE);

		mEdtSearch.setHint(LangUtil.getStringFromRes(AtvSpeakerStarList.this, R.string.search));
		mBtnSearch.setText(LangUtil.getStringFromRes(AtvSpeakerStarList.this, R.string.search));
		mEdtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {

				// Clearing the box restores the full server list, sorted again by id. It only acts
				// when mJSONArray was loaded, so in schedule mode a cleared box leaves the
				// filtered rows on screen.
				if(mEdtSearch.getText().toString().length() == 0 && mJSONArray != null) {
					// 리스트 새로고침
					mList.removeAll();
					ArrayList<JSONObject> temp_arr = new ArrayList<JSONObject>();
					for(int i=0; i<mJSONArray.length(); i++) {
						JSONObject json = JSONUtil.getJSONObject(mJSONArray, i);
						temp_arr.add(json);
					}
					// Ids are compared as strings, so "10" sorts before "9". This matches the sort
					// in callApi_getSpeakerInfo, so a reset looks the same as a fresh load.
					Collections.sort(temp_arr, new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject lhs, JSONObject rhs) {
							String key0 = JSONUtil.getString(lhs, "id", "");
							String key1 = JSONUtil.getString(rhs, "id", "");
							return key0.compareTo(key1);
						}
					});
					mList.addItems(temp_arr);
				}

			}
		});

		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mBtnTopRightImg3.setBackgroundResource(R.drawable.fav_paper);

		// Fixed at true, so the back button keeps its background.
		boolean back_button_bg_yn = true;
		if(!back_button_bg_yn) {
			mBtnTopLeftImg.setBackground(null);
		}

		mTxtTopTitle.setText(JSONUtil.getString(mJsonModule, "name"));
		// Schedule mode replaces the module-name title with the generic speaker string.
		if(mType == this.TYPE_SCHEDULE) {
			mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.speaker));
		}

		// Rows are inflated from row_speaker and filled by makeView in this class.
		mList.setViewMaker(R.layout.row_speaker, this);
		if(mType == this.TYPE_SCHEDULE) {
			mList.addItems(mSpeakerArray);
			// Schedule mode shows the intent array at once; speaker mode waits for the network
			// handler to fill the list and set the no-data state.
			setNodata(mList.getCountAll() == 0);
		}else if(mType == this.TYPE_SPEAKER) {
			// The speaker request shows progress and clears the list first; the module request has
			// empty handlers, so its reply changes no state here.
			callApi_getSpeakerInfo();
			callApi_getModuleInfo();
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
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchValue = mEdtSearch.getText().toString();
				// An empty query shows an alert instead of filtering, so the box is never searched
				// with "".
				if(FormatUtil.isNullorEmpty(searchValue)) {
					Alert alert = new Alert();
					alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.search_input));
				} else {

					JSONArray jsonArray = new JSONArray();
					// mJSONArray is set only after a speaker-mode load, so schedule mode searches
					// the array it was launched with.
					JSONArray source = mJSONArray != null ? mJSONArray : mSpeakerArray;
					for(int i=0; source != null && i<source.length(); i++) {
						JSONObject json = JSONUtil.getJSONObject(source, i);
						String name = JSONUtil.getString(json, "name");
						String position = JSONUtil.getString(json, "position");
						String institution = JSONUtil.getString(json, "institution");
						String desc = JSONUtil.getString(json, "desc");

						// Case-insensitive substring match on name, then position, institution and
						// desc; the else-if chain adds a speaker at most once even if several
						// fields match.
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

					// With no match the current rows stay on screen and only a toast appears.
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
	}

	@Override
	public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {

		final JSONObject json = adapter.getItem(position);
		GImageView imgProfile = (GImageView)convertView.findViewById(R.id.imgProfile);
		TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
		TextView txtCompany = (TextView)convertView.findViewById(R.id.txtCompany);
		TextView txtPosition = (TextView)convertView.findViewById(R.id.txtPosition);
		LinearLayout baseRow = (LinearLayout) convertView.findViewById(R.id.baseRow);
		ImageButton btnStarred = (ImageButton) convertView.findViewById(R.id.btnStarred);



		// 스피커 자료 다운로드
		LinearLayout llSpeakerDataDownload = (LinearLayout)convertView.findViewById(R.id.llSpeakerDataDownload);
		TextView tvSpeakerDataDownload = (TextView)convertView.findViewById(R.id.tvSpeakerDataDownload);


		// The bookmark flag is read once, when the row is bound. The star click uses this stored
		// value to choose mark or unmark, and the reload afterwards rebinds the row with the
		// server's new value.
		final boolean mIsStarred = JSONUtil.getBoolean(json, "bookmark");
		if (mIsStarred) {
			btnStarred.setBackgroundResource(R.drawable.fav_star_select);
		} else {
			btnStarred.setBackgroundResource(R.drawable.fav_star_deselect);
		}

		final int id = JSONUtil.getInteger(json, "id");

		// The star is hidden on the row whose id equals the stored user number.
		if(id == SPUtil.getInstance().getUserNumber(getContext())) {
			btnStarred.setVisibility(View.GONE);
		} else {
			btnStarred.setVisibility(View.VISIBLE);
		}

		btnStarred.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if(mIsStarred) {
						callApi_UnStarredSpeaker(id);
					} else {
						callApi_StarredSpeaker(id);
					}
			}
		});

		txtName.setText(JSONUtil.getString(json, "name", ""));
		txtCompany.setText(JSONUtil.getString(json, "institution", ""));
		txtPosition.setText(JSONUtil.getString(json, "position", ""));

		String photo_1_thumb = JSONUtil.getString(json, "photo_1_thumb", "");
		// Falls back to the full photo when no thumbnail is given; if both are empty, setImageView
		// shows the launcher icon.
		if (FormatUtil.isNullorEmpty(photo_1_thumb)) {
			photo_1_thumb = JSONUtil.getString(json, "photo_1", "");
		}
		setImageView(imgProfile, photo_1_thumb);

		// 스피커 리스트 자료
		try {
			// Only the first entry of "links" is used. A missing or malformed array lands in the
			// catch, which hides the material button just like an empty one.
			JSONArray link_info = JSONUtil.getJSONArray(json, "links");
			if(link_info.length() > 0 && link_info != null) {
				JSONObject link_data1 = JSONUtil.getJSONObject(link_info, 0);
				final String link_data1_href = JSONUtil.getString(link_data1, "href");
				JSONUtil.getString(link_data1, "name");

				tvSpeakerDataDownload.setText(LangUtil.getStringFromRes(getContext(), R.string.material));
				llSpeakerDataDownload.setVisibility(View.VISIBLE);

				final String link_url;
				if(link_data1_href.startsWith("http://") || link_data1_href.startsWith("https://")) {
					link_url = link_data1_href;
				} else {
					link_url = "http://" + link_data1_href;
				}

				llSpeakerDataDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {


						// With setting_download at 0, links are routed by file extension instead
						// of always going to an external viewer.
						int setting_download = 0;

						if(!"".equals(link_url)) {
							if(setting_download == 1) {
								Intent intent = null;
								try {
									intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse(link_url));
									startActivity(intent);
								} catch (Exception e) {
									Log.e("ACTION_VIEW 에러", e.toString());
								}
							} else if(setting_download == 0) {
									// The checks are case-sensitive string suffixes: "x" matches
									// "docx", "xlsx" and "pptx", and any other URL ending in x.
									// These open in AtvWebView, while "PDF" or "pdf" goes to
									// AtvNormalWebView.
									if(link_url.endsWith("hwp") || link_url.endsWith("doc") || link_url.endsWith("x") || link_url.endsWith("ppt")){
										Intent intent = new Intent(getContext(), AtvWebView.class);
										intent.putExtra("link_url", link_url);
										startActivity(intent);
									} else if(link_url.endsWith("PDF") || link_url.endsWith("pdf")){
										Intent intent = new Intent(getContext(), AtvNormalWebView.class);
										intent.putExtra("link_url", link_url);
										startActivity(intent);
									} else if(link_url.endsWith("jpg") || link_url.endsWith("png")) {
										ArrayList<String> urlList = new ArrayList<String>();
										if(!FormatUtil.isNullorEmpty(link_url)) urlList.add(link_url);

										if(urlList.size() > 0) {
											Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
											intent.putExtra("EXTRAS_DATA", urlList);
											startActivity(intent);
										}
									} else {
										Intent intent = null;
										try {
											intent = new Intent(Intent.ACTION_VIEW,
													Uri.parse(link_url));
											startActivity(intent);
										} catch (Exception e) {
											Log.e("ACTION_VIEW 에러", e.toString());
										}
									}
							}
						}
					}
				});

			} else {
				llSpeakerDataDownload.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e("link data없음", e.toString());
			llSpeakerDataDownload.setVisibility(View.GONE);
		}

		baseRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LogUtil.d("EXTRAS_JSON_STRING : " + json.toString());
				LogUtil.d("EXTRAS_MODULE_ID : " + mModuleID);
				LogUtil.d("EXTRAS_EVENT_ID : " + mEventID);

				Intent intent = new Intent(v.getContext(), AtvSpeakerInfo.class);
				// CLEAR_TOP reuses an AtvSpeakerInfo already on the back stack instead of stacking
				// a second copy. The row JSON, ids, mode and module name go along as extras.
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
	 * Loads a profile image into a row view that may be recycled. The view's tag holds the file
	 * name of the bitmap it currently shows, so binding the same file again skips the download.
	 */
	private void setImageView(final GImageView imageView, String url) {
		LogUtil.d("setImageView, url : " + url);

		// Clears any pending callback so a load started for an earlier row cannot land on this
		// recycled view.
		imageView.setCallback(null);
		if(FormatUtil.isNullorEmpty(url)) {
			imageView.setTag(null);
			imageView.setImageResource(R.drawable.ic_launcher);
		}else{
			String fileName = FileUtil.getFileName(url);
			// On a new file the tag is cleared and a placeholder shown first. The tag is set again
			// only when a bitmap arrives, so a failed load is retried on the next bind.
			if(!fileName.equals((String)imageView.getTag())) {
				imageView.setTag(null);
				imageView.setImageResource(R.drawable.ic_launcher);
				imageView.setCallback(new GImageView.Callback() {
					@Override
					public void callback(int loadState, Object tag, Bitmap bitmap) {
						imageView.setCallback(null);
						if(bitmap != null) {
							imageView.setImageBitmap(bitmap);
							imageView.setTag(tag);
						} else {
							imageView.setImageResource(R.drawable.ic_launcher);
						}
					}
				});
				// The relative photo path is appended to the fixed server host, and the file name
				// serves as the cache key.
				imageView.setImageURLCache("http://203.0.113.10" + url, fileName);
			}
		}
	}

	private void callApi_getModuleInfo() {
		GPClient httpClient = new GPClient(this);
		httpClient.setUri("http://203.0.113.10" + String.format("/api/v1/module/%s", mModuleID));
		httpClient.addParameter("_method", "GET");

		httpClient.setDecoder(new GJSONDecoder(1));
		httpClient.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		httpClient.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object handler, int resultCode, String resultMessage, JSONObject json) {
				return null;
			}
		});
		GExecutor.getInstance().execute(httpClient);
	}

	//스피커 리스트 받아오기
	private JSONArray mJSONArray = null;
	/**
	 * Reloads the module's speaker list. It is called from init and again after every star change,
	 * and the list is emptied first so rows are never duplicated.
	 */
	private void callApi_getSpeakerInfo() {
		mList.removeAll();

		// cancelAndExecute at the end drops a request still in flight, so quick star taps end in a
		// single reload.
		GPClient httpClient = new GPClient(this, 200);
		httpClient.setUri("http://203.0.113.10/api/v1/speaker");
		httpClient.addParameter("_method", "GET");
		httpClient.addParameter("module_id", mModuleID);
		httpClient.addProgress();

		httpClient.setDecoder(new GJSONDecoder(2));
		httpClient.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {

				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				// Every failure, whatever its status, ends by closing the screen through finish
				// after the message or log.
				if(bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");

				}else if(bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");

				}else if(bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");

				}else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}

				finish();
			}
		});
		httpClient.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				// The decoded "entity" array is kept in mJSONArray so search and search reset can
				// read it later without a new request.
				mJSONArray = (JSONArray) bean.get("entity");

				ArrayList<JSONObject> temp_arr = new ArrayList<JSONObject>();
				for(int i=0; i<mJSONArray.length(); i++) {
					JSONObject json = JSONUtil.getJSONObject(mJSONArray, i);
					temp_arr.add(json);
				}
				Collections.sort(temp_arr, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject lhs, JSONObject rhs) {

						String key0 = JSONUtil.getString(lhs, "id", "");
						String key1 = JSONUtil.getString(rhs, "id", "");

						return key0.compareTo(key1);
					}
				});
				mList.addItems(temp_arr);
				// The no-data panel is chosen only after the rows are added, so an empty entity
				// array shows nodata_speak1.
				setNodata(mList.getCountAll() == 0);

				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(httpClient);
	}

	//즐겨찾기 추가
	private void callApi_StarredSpeaker(int mUserNumber) {

		GPClient httpClient = new GPClient(this);
		httpClient.setUri("http://203.0.113.10" + String.format("/api/v1/user/%s/markSpeaker", mUserNumber));
		httpClient.addParameter("_method", "GET");
		httpClient.addProgress();

		httpClient.setDecoder(new GJSONDecoder(1));
		httpClient.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		httpClient.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object handler, int resultCode, String resultMessage, JSONObject json) {
				// A successful mark reloads the whole list so the star icons reflect the new
				// bookmark values.
				callApi_getSpeakerInfo();
				return null;
			}

		});

		GExecutor.getInstance().cancelAndExecute(httpClient);
	}

	//즐겨찾기 해제
	private void callApi_UnStarredSpeaker(int mUserNumber) {

		GPClient httpClient = new GPClient(this);
		httpClient.setUri("http://203.0.113.10" + String.format("/api/v1/user/%s/unmarkSpeaker", mUserNumber));
		httpClient.addParameter("_method", "GET");
		httpClient.addProgress();

		httpClient.setDecoder(new GJSONDecoder(1));
		httpClient.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
			}
		});
		httpClient.addHandler(new GResultHandler() {
			@Override
			public GBean result(GBean bean, Object handler, int resultCode, String resultMessage, JSONObject json) {
				callApi_getSpeakerInfo();
				return null;
			}

		});
		GExecutor.getInstance().cancelAndExecute(httpClient);
	}

	/**
	 * Shows either the list or the no-data panel, never both; true also sets the no-data message
	 * text.
	 */
	private void setNodata(boolean isNo) {
		if(isNo) {
			mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_speak1));
			mList.setVisibility(View.GONE);
				mBaseNodata.setVisibility(View.VISIBLE);
		}else {
			mList.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);
		}
	}
}
