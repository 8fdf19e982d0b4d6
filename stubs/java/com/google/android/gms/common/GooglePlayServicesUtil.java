// Stand-in for Google Play services (base): the maps stand-in needs no Play services, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS, unlike Play services, which checks the device and can report missing or
		// outdated services.
		return ConnectionResult.SUCCESS;
	}
}
