/*
 * Groups two small callback interfaces as nested types, so views and screens can share them
 * without separate files.
 */
package com.calledor.kscpt.common;

import android.view.View;

import org.json.JSONObject;

/**
 * Callback interfaces shared by views and screens.
 */
public class InterfaceSet {

	/** A view that reloads its content (e.g. after the language changes). */
	public interface IRefresh {
		void refresh();
	}

	/** Click on an item that carries its JSON data and position. */
	public interface OnClickJsonListener {
		void onClick(View v, int position, JSONObject json);
	}
}
