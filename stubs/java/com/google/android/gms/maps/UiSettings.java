// Stand-in for Google Maps (support-library era): the map's gesture and control switches.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControls;
	private boolean rotateGestures = true;
	private boolean compass = true;
	private boolean tiltGestures = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGestures = enabled;
	}
}
