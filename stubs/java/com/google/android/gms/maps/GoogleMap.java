// Stand-in for Google Maps (support-library era): keeps the markers and the camera the app sets and shows them in its fragment.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	private final SupportMapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng cameraTarget;
	private float cameraZoom;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
		// Only records the target and zoom and refreshes the fragment's text, unlike Google Maps,
		// which moves the rendered map.
		fragment.showMap();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		fragment.showMap();
		return marker;
	}

	public void clear() {
		markers.clear();
		fragment.showMap();
	}

	/** One line per visible marker (its title, else its position), then the camera. */
	String describe() {
		StringBuilder sb = new StringBuilder();
		for (Marker m : markers) {
			if (m.isVisible()) {
				sb.append(m.getTitle() == null || m.getTitle().length() == 0 ? String.valueOf(m.getPosition()) : m.getTitle()).append('\n');
			}
		}
		if (cameraTarget != null) {
			sb.append("camera ").append(cameraTarget).append(" zoom ").append(cameraZoom);
		}
		return sb.toString().trim();
	}
}
