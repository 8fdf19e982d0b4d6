package com.calledor.kscpt.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class InflateUtil {

	/**
	 * context, layout id, root view 만 있으면 view를 inflate하여 생성해주는 메서드
	 * @param context
	 * @param id
	 * @param root
	 * @return
	 */
	public static View inflate(Context context, int id, ViewGroup root) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root the inflated view is attached to it and the root is returned, not
		// the new view.
		View view = mInflater.inflate(id, root);		
		return view;	
	}
}
