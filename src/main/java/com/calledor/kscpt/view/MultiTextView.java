/*
 * Keeps the resource id behind the layout's text attribute so refresh can set the text again
 * through LangUtil after the language changes. Views built from a Context alone have no id, and
 * refresh leaves their text alone.
 */
package com.calledor.kscpt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calledor.kscpt.common.InterfaceSet;
import com.calledor.kscpt.util.LangUtil;

/**
 * A TextView whose layout text (android:text="@string/...") follows the app language: the string
 * is read through LangUtil (the "_en" twin in English) when built and again on refresh().
 */
public class MultiTextView extends TextView implements InterfaceSet.IRefresh {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int mTextResId = 0;

	public MultiTextView(Context context) {
		super(context);
	}

	public MultiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public MultiTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// The id stays 0 when the text is a literal string or absent, and refresh then does
		// nothing.
		mTextResId = attrs != null ? attrs.getAttributeResourceValue(ANDROID_NS, "text", 0) : 0;
		refresh();
	}

	/** Re-reads the layout's text resource in the current app language. */
	@Override
	public void refresh() {
		if (mTextResId != 0) {
			setText(LangUtil.getStringFromRes(getContext(), mTextResId));
		}
	}
}
