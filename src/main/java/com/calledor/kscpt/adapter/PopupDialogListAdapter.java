/*
 * Shows each AlarmSetDTO by its getName() in the platform's one-line list row; getView reuses
 * convertView as a TextView and builds new rows from the parent's context.
 */
package com.calledor.kscpt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calledor.kscpt.common.AlarmSetDTO;

import java.util.ArrayList;

/**
 * List of alarm options for a dialog: one simple text row per option, showing its name.
 */
public class PopupDialogListAdapter extends ArrayAdapter<AlarmSetDTO> {

	public PopupDialogListAdapter(Context context, ArrayList<AlarmSetDTO> list) {
		// The layout given to super serves only the base getView, which this class replaces.
		super(context, android.R.layout.simple_list_item_1, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			// Inflated in the dialog's themed context so the text colour suits the dialog.
			row = (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		AlarmSetDTO item = getItem(position);
		// A null entry gives an empty row instead of a NullPointerException.
		row.setText(item != null ? item.getName() : "");
		return row;
	}
}
