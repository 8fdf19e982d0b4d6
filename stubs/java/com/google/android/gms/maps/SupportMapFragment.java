// Stand-in for Google Maps (support-library era): a support Fragment whose plain text view lists the map's markers.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;
	private TextView view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A plain TextView of marker lines and the camera, unlike Google Maps, whose fragment
		// shows a rendered, interactive map.
		view = new TextView(inflater.getContext());
		showMap();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		view = null;
	}

	/** Hands the map to the callback on the main thread. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (map == null) {
			map = new GoogleMap(this);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	void showMap() {
		if (view != null && map != null) {
			view.setText(map.describe());
		}
	}
}
