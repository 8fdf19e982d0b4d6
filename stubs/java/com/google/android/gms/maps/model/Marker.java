// Stand-in for Google Maps (support-library era): a marker on the map, fixed from its options when added.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final boolean visible;

	/**
	 * Values are fixed here, unlike Google Maps, where a marker can be moved, retitled or hidden
	 * after it is added.
	 */
	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		visible = options.isVisible();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public boolean isVisible() {
		return visible;
	}
}
