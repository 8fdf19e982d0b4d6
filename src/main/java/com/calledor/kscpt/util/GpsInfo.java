package com.calledor.kscpt.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.calledor.kscpt.common.Constants;

/**
 * The device position from LocationManager (GPS, else network). Reading starts when it is made:
 * the last known position right away, and one fresh fix when it arrives.
 */
public class GpsInfo implements LocationListener {

	private final Context mContext;
	private boolean isGetLocation = false;
	private Location location = null;
	private double latitude = 0;
	private double longitude = 0;

	public GpsInfo(Context context) {
		mContext = context;
		getLocation();
	}

	/** Reads the position from the enabled providers; null when none has one yet. */
	public Location getLocation() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		isGetLocation = false;
		if (lm == null) {
			return location;
		}
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		try {
			lm.removeUpdates(this);
			for (String provider : providers) {
				if (!lm.isProviderEnabled(provider)) {
					continue;
				}
				isGetLocation = true;
				lm.requestSingleUpdate(provider, this, Looper.getMainLooper());
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					setLocation(last);
				}
			}
		} catch (SecurityException e) {
			LogUtil.w(e);
		}
		return location;
	}

	private void setLocation(Location l) {
		location = l;
		latitude = l.getLatitude();
		longitude = l.getLongitude();
	}

	/** true when a location provider is on. */
	public boolean isGetLocation() {
		return isGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Asks the user to turn location on, offering the system's location settings. */
	public void showSettingsAlert() {
		boolean ko = Constants.LANG_TYPE != 2;
		new AlertDialog.Builder(mContext)
				.setTitle(ko ? "GPS 사용 설정" : "Location settings")
				.setMessage(ko ? "위치 서비스가 꺼져 있습니다. 설정 화면으로 이동하시겠습니까?" : "Location is off. Open the location settings?")
				.setPositiveButton(ko ? "설정" : "Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(ko ? "취소" : "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.show();
	}

	@Override
	public void onLocationChanged(Location l) {
		if (l != null) {
			setLocation(l);
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				lm.removeUpdates(this);
			}
		}
	}
}
