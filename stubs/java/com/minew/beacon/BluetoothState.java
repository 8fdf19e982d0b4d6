// Stand-in for the Minew beacon SDK (not served): the Bluetooth adapter states it reports.
package com.minew.beacon;

public enum BluetoothState {
	BluetoothStateNotSupported,
	BluetoothStatePowerOff,
	BluetoothStatePowerOn
}
