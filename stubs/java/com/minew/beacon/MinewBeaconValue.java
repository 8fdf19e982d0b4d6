// Stand-in for the Minew beacon SDK (not served): one value of a beacon, as text or number.
package com.minew.beacon;

public class MinewBeaconValue {

	private final String stringValue;
	private final float floatValue;

	MinewBeaconValue(String stringValue, float floatValue) {
		this.stringValue = stringValue;
		this.floatValue = floatValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public float getFloatValue() {
		return floatValue;
	}
}
