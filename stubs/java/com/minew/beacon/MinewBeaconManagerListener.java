// Stand-in for the Minew beacon SDK (not served): callbacks of a beacon scan and of the Bluetooth state.
package com.minew.beacon;

import java.util.List;

public interface MinewBeaconManagerListener {

	/** Beacons seen for the first time in this scan. */
	void onAppearBeacons(List<MinewBeacon> beacons);

	/** Beacons not seen for a while. */
	void onDisappearBeacons(List<MinewBeacon> beacons);

	/** All beacons in range, after each sighting. */
	void onRangeBeacons(List<MinewBeacon> beacons);

	void onUpdateState(BluetoothState state);
}
