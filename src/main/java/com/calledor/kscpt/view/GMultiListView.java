/*
 * Shows a flat list of JSON objects as rows of several items each. addItems and removeAll change
 * the adapter's one item list, and every setter calls notifyDataSetChanged so the ListView asks
 * again for rows. The adapter is built in each constructor but only attached by the first
 * setViewMaker call, so nothing is drawn until a layout and an IMakeView are given. Each row view
 * is inflated from that layout and passed with its row position to the IMakeView, which gets the
 * row's items through getItem.
 */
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
 * A ListView of JSON items laid out several to a row: each list row is an ArrayList of up to
 * rowPerCount items, inflated from the setViewMaker layout and bound by the IMakeView callback.
 */
public class GMultiListView extends ListView {

	private GListAdapter mAdapter = null;

	public GMultiListView(Context context) {
		super(context);
		mAdapter = new GListAdapter(context);
	}

	public GMultiListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAdapter = new GListAdapter(context);
	}

	public GMultiListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mAdapter = new GListAdapter(context);
	}

	public void setViewMaker(int layoutResId, IMakeView maker) {
		mAdapter.mLayoutResId = layoutResId;
		mAdapter.mMaker = maker;
		// The first call attaches the adapter; later calls only redraw with the new layout and
		// maker, since the same adapter object stays attached.
		if (getAdapter() == null) {
			setAdapter(mAdapter);
		}
		else {
			mAdapter.notifyDataSetChanged();
		}
	}

	/** Items per row; values below 1 count as 1. */
	public void setRowPerCount(int count) {
		mAdapter.mRowPerCount = Math.max(1, count);
		mAdapter.notifyDataSetChanged();
	}

	public void addItems(JSONArray array) {
		// A null array, or entries that are not JSON objects, add nothing; the adapter is still
		// notified.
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

	/** Number of items held (not rows). */
	public int getCountAll() {
		return mAdapter.mItems.size();
	}

	public interface IMakeView {
		View makeView(GListAdapter adapter, int position, View convertView, ViewGroup parent);
	}

	public static class GListAdapter extends BaseAdapter {

		private final Context mContext;
		private final ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
		private int mLayoutResId = 0;
		private int mRowPerCount = 1;
		private IMakeView mMaker = null;

		GListAdapter(Context context) {
			mContext = context;
		}

		/** Number of rows. */
		@Override
		public int getCount() {
			// Rounds up, so a partly filled last row still counts: 7 items at 3 per row give (7 +
			// 2) / 3 = 3 rows.
			return (mItems.size() + mRowPerCount - 1) / mRowPerCount;
		}

		/** The items of one row, an ArrayList&lt;JSONObject&gt;. */
		@Override
		public Object getItem(int position) {
			int start = position * mRowPerCount;
			// The last row is clipped to the items left: with 7 items at 3 per row, row 2 starts
			// at item 6 and holds one item. The new ArrayList is a copy, so later changes to
			// mItems do not show through it.
			int end = Math.min(start + mRowPerCount, mItems.size());
			return new ArrayList<JSONObject>(mItems.subList(start, end));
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
			// When no maker is set, or it returns null, the inflated or recycled layout is shown
			// as it is.
			View v = mMaker != null ? mMaker.makeView(this, position, convertView, parent) : null;
			return v != null ? v : convertView;
		}
	}
}
