/*
 * Mixes two kinds of Item in one ListView. The view type from isSection keeps recycled rows of
 * each kind apart, and isEnabled lets only entry rows be clicked. Rows are plain TextViews built
 * in code by newRow, whose look is fixed when the row is created.
 */
package com.calledor.kscpt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Sectioned list: SectionItem rows are grey, non-clickable headers showing their category;
 * EntryItem rows show category1 and can be clicked.
 */
public class EntryAdapter extends ArrayAdapter<Item> {

	private static final int TYPE_SECTION = 0;
	private static final int TYPE_ENTRY = 1;

	public EntryAdapter(Context context, ArrayList<Item> items) {
		super(context, 0, items);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Must stay within 0..getViewTypeCount()-1; the list recycles convertView only within one
		// type, which is why getView can keep the styling newRow gave.
		return getItem(position).isSection() ? TYPE_SECTION : TYPE_ENTRY;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !getItem(position).isSection();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		TextView row = (TextView) convertView;
		if (row == null) {
			row = newRow(parent.getContext(), item.isSection());
		}
		if (item.isSection()) {
			row.setText(((SectionItem) item).getCategory1());
		}
		else {
			row.setText(((EntryItem) item).category1);
		}
		return row;
	}

	private TextView newRow(Context context, boolean section) {
		// Paddings are given in dp and scaled by density, so 12 dp at density 2.0 becomes 24 px;
		// text sizes use sp directly.
		float density = context.getResources().getDisplayMetrics().density;
		TextView row = new TextView(context);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		row.setTextColor(section ? Color.DKGRAY : Color.BLACK);
		if (section) {
			row.setBackgroundColor(0xFFE5E5E5);
			row.setTypeface(Typeface.DEFAULT_BOLD);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			row.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
		}
		else {
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			row.setPadding((int) (20 * density), (int) (14 * density), (int) (12 * density), (int) (14 * density));
		}
		return row;
	}
}
