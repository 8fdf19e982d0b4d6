package com.calledor.kscpt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A ListView that owns its adapter: rows are JSON objects, each row view is inflated from the layout
 * given to setViewMaker and bound by the IMakeView callback.
 */
public class GListView extends ListView {

	private GListAdapter mAdapter = null;
	private View mNoData = null;

	public GListView(Context context) {
		super(context);
		mAdapter = new GListAdapter(context);
	}

	public GListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAdapter = new GListAdapter(context);
	}

	public GListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mAdapter = new GListAdapter(context);
	}

	/**
	 * Sets the row layout and the binder, and attaches the adapter to the list.
	 */
	public void setViewMaker(int layoutResId, IMakeView maker) {
		mAdapter.mLayoutResId = layoutResId;
		mAdapter.mMaker = maker;
		if (getAdapter() == null) {
			setAdapter(mAdapter);
		}
		else {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void addItem(JSONObject json) {
		mAdapter.mItems.add(json);
		mAdapter.notifyDataSetChanged();
	}

	public void addItems(ArrayList<JSONObject> list) {
		if (list != null) {
			mAdapter.mItems.addAll(list);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds every JSONObject of the array; null arrays and non-object entries are skipped.
	 */
	public void addItems(JSONArray array) {
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) {
				mAdapter.mItems.add(json);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	public void removeAll() {
		mAdapter.mItems.clear();
		mAdapter.notifyDataSetChanged();
	}

	public void refresh() {
		mAdapter.notifyDataSetChanged();
	}

	/** Number of rows held, header views not counted. */
	public int getCountAll() {
		return mAdapter.getCount();
	}

	/** The view shown by setNoDataVisibility(true), e.g. a "no data" message beside the list. */
	public void setNoData(View noData) {
		mNoData = noData;
	}

	public void setNoDataVisibility(boolean visible) {
		if (mNoData != null) {
			mNoData.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public interface IMakeView {
		View makeView(GListAdapter adapter, int position, View convertView, ViewGroup parent);
	}

	public static class GListAdapter extends BaseAdapter {

		private final Context mContext;
		private final ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
		private int mLayoutResId = 0;
		private IMakeView mMaker = null;

		GListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
			}
			View v = mMaker != null ? mMaker.makeView(this, position, convertView, parent) : null;
			return v != null ? v : convertView;
		}
	}
}
