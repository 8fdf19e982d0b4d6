// Stand-in for the Minew beacon SDK (not served): a beacon seen by a scan, with its name and signal strength.
package com.minew.beacon;

public class MinewBeacon {

	private final String name;
	private int rssi;
	long lastSeen;

	/** A beacon by its advertised name and its signal strength (dBm). */
	MinewBeacon(String name, int rssi) {
		this.name = name;
		this.rssi = rssi;
	}

	void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public MinewBeaconValue getBeaconValue(BeaconValueIndex index) {
		switch (index) {
			case MinewBeaconValueIndex_RSSI:
				return new MinewBeaconValue(String.valueOf(rssi), rssi);
			default:
				return new MinewBeaconValue(name, 0);
		}
	}
}
