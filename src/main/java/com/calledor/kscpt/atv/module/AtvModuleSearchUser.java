/*
 * List screen that feeds GListView from one search call. init runs the first search with whatever
 * is in the search field, the search button repeats it, and each answer replaces the whole list.
 * Rows come from row_speaker through makeView, which fills name, institution, position and photo
 * and opens AtvUserProfile on a tap. mJson only supplies the title.
 */
package com.calledor.kscpt.atv.module;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.kscpt.R;
import com.calledor.kscpt.atv.AtvBase;
import com.calledor.kscpt.atv.user.AtvUserProfile;
import com.calledor.kscpt.net.http.GFailedHandler;
import com.calledor.kscpt.net.http.GJSONDecoder;
import com.calledor.kscpt.net.http.GPClient;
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

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * "finding" module: searches the event's members by name or institution (GET /api/v1/user with
 * event_id and keyword) and opens a member's profile, where a message can be sent.
 * From a booth (EXTRAS_TYPE "booth") the search starts with the booth's EXTRAS_TITLE.
 */
public class AtvModuleSearchUser extends AtvBase implements GListView.IMakeView {

	private GListView mList = null;
	private LinearLayout mBaseNodata = null;
	private TextView mTxtNoData = null;
	private EditText mEdtSearch = null;
	private Button mBtnSearch = null;

	private int mEventID = 0;
	private int mModuleID = 0;
	private JSONObject mJson = null;
	private String mType = null;
	private String mTitle = null;

	@Override
	protected boolean getBundle() {
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		mJson = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
		mType = getIntent().getStringExtra("EXTRAS_TYPE");
		mTitle = getIntent().getStringExtra("EXTRAS_TITLE");
		LogUtil.d("mEventID : " + mEventID + ", mModuleID : " + mModuleID + ", mType : " + mType);
		// Both ids must be above 0; the module id is only checked and logged here, never sent with
		// the search.
		return mEventID > 0 && mModuleID > 0;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_list);
	}

	@Override
	protected void findView() {
		// The search bar is added to mBaseTop before the lookups, so edtSearch and btnSearch are
		// found through the activity's view tree.
		mBaseTop.addView(InflateUtil.inflate(getContext(), R.layout.item_search_new, null));
		mList = (GListView) findViewById(R.id.list);
		mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
		mTxtNoData = (TextView) findViewById(R.id.txtNoData);
		mEdtSearch = (EditText) findViewById(R.id.edtSearch);
		mBtnSearch = (Button) findViewById(R.id.btnSearch);
	}

	@Override
	protected void init() {
		findViewById(R.id.baseList).setBackgroundColor(Color.WHITE);

		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

		// A booth pre-fills the field with its title, so the first search is filtered by it;
		// otherwise the first search starts from an empty field.
		boolean isBooth = "booth".equals(mType);
		if (isBooth) {
			mTxtTopTitle.setText(mTitle);
			mEdtSearch.setText(mTitle);
		} else {
			mTxtTopTitle.setText(JSONUtil.getString(mJson, mLanguageType == 1 ? "name" : "name_en", ""));
		}

		mEdtSearch.setHint(LangUtil.getStringFromRes(this, R.string.hint_search_user));
		mBtnSearch.setText(LangUtil.getStringFromRes(this, R.string.search));
		mTxtNoData.setText(LangUtil.getStringFromRes(this, R.string.nodata_user));

		mList.setNoData(mBaseNodata);
		// The no-data view stays hidden until a response arrives, so an empty list is not
		// announced before the first search.
		mList.setNoDataVisibility(false);
		mList.setViewMaker(R.layout.row_speaker, this);

		callApi_searchUser(mEdtSearch.getText().toString().trim());
	}

	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// An empty keyword lists every member of the event again.
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callApi_searchUser(mEdtSearch.getText().toString().trim());
			}
		});
	}

	@Override
	public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every field, including the photo and the click listener, is set
		// again on each call.
		final JSONObject json = adapter.getItem(position);

		GImageView imgProfile = (GImageView) convertView.findViewById(R.id.imgProfile);
		TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
		TextView txtCompany = (TextView) convertView.findViewById(R.id.txtCompany);
		TextView txtPosition = (TextView) convertView.findViewById(R.id.txtPosition);
		LinearLayout baseRow = (LinearLayout) convertView.findViewById(R.id.baseRow);
		convertView.findViewById(R.id.btnStarred).setVisibility(View.GONE);
		convertView.findViewById(R.id.ivdownload).setVisibility(View.GONE);

		String name = JSONUtil.getString(json, "name", "");
		// name_en replaces name only when the language is not 1 and name_en is non-empty.
		if (mLanguageType != 1 && !FormatUtil.isNullorEmpty(JSONUtil.getString(json, "name_en", ""))) {
			name = JSONUtil.getString(json, "name_en", "");
		}
		txtName.setText(name);
		txtCompany.setText(JSONUtil.getString(json, "institution", ""));
		txtPosition.setText(JSONUtil.getString(json, "position", ""));

		// The thumbnail is preferred and photo_1 is the fallback; when both are empty,
		// setImageView shows the default picture.
		String photo = JSONUtil.getString(json, "photo_1_thumb", "");
		if (FormatUtil.isNullorEmpty(photo)) {
			photo = JSONUtil.getString(json, "photo_1", "");
		}
		setImageView(imgProfile, photo);

		// Captured as final for the listener, so a tap always opens the user bound in this call,
		// even after the row is reused.
		final int userId = JSONUtil.getInteger(json, "id", 0);
		baseRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), AtvUserProfile.class);
				intent.putExtra("EXTRAS_ID", userId);
				// Another member's profile offers the message and block buttons.
				if (userId != SPUtil.getInstance().getUserNumber(getContext())) {
					intent.putExtra("letter_enable", "on");
				}
				startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * The tag holds the file name of the bitmap shown, so a recycled view already showing that
	 * file is left alone and no download restarts. Clearing the callback first detaches the one
	 * set for the view's previous row. Otherwise the default picture goes up at once, and the new
	 * callback swaps in the bitmap and records its subject as the tag.
	 */
	private void setImageView(final GImageView imageView, String url) {
		imageView.setCallback(null);
		if (FormatUtil.isNullorEmpty(url)) {
			imageView.setTag(null);
			imageView.setImageResource(R.drawable.img_default_user);
			return;
		}
		final String fileName = FileUtil.getFileName(url);
		if (!fileName.equals(imageView.getTag())) {
			imageView.setTag(null);
			imageView.setImageResource(R.drawable.img_default_user);
			imageView.setCallback(new GImageView.Callback() {
				@Override
				public void callback(int what, Object subject, Bitmap bitmap) {
					imageView.setCallback(null);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						imageView.setTag(subject);
					}
				}
			});
			// Urls not starting with http are taken as server paths and prefixed with the server
			// address; the cache file is named after the given url's file name.
			imageView.setImageURLCache(url.startsWith("http") ? url : "http://203.0.113.10" + url, fileName);
		}
	}

	private void callApi_searchUser(String keyword) {
		GPClient client = new GPClient(this, 200);
		client.setUri("http://203.0.113.10/api/v1/user");
		client.addParameter("_method", "GET");
		client.addParameter("event_id", mEventID);
		client.addParameter("keyword", keyword);
		client.addProgress();
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				// A 401 and any status other than 400 show a long toast (fixed text for 401, the
				// generic system message otherwise); a 400 is only logged.
				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "로그인 이후에 이용 바랍니다.");
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
			}
		});

		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean bean) {
				// Each response replaces the list rather than appending to it; the no-data view
				// then shows whether anything came back.
				mList.removeAll();
				mList.addItems((JSONArray) bean.get("entity"));
				mList.setNoDataVisibility(mList.getCountAll() == 0);
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}
}
