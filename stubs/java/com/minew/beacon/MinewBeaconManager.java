// Stand-in for the Minew beacon SDK (not served): Bluetooth state from the platform adapter; a scan reports the Bluetooth LE devices the platform sees as beacons (none without any).
package com.minew.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MinewBeaconManager {

	private static final String TAG = "MinewBeaconManager";
	/** A beacon not seen for this long has left the range. */
	private static final long DISAPPEAR_MS = 10000;

	private static MinewBeaconManager instance;

	private final Context context;
	private final Map<String, MinewBeacon> inRange = new LinkedHashMap<String, MinewBeacon>();
	private MinewBeaconManagerListener listener;
	private BluetoothLeScanner scanner;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			sighted(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				sighted(result);
			}
		}
	};

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (listener != null) {
				listener.onUpdateState(checkBluetoothState());
			}
		}
	};

	private MinewBeaconManager(Context context) {
		this.context = context.getApplicationContext();
		this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/** The manager of the application (a new application, as in each host test, gets a new one). */
	public static synchronized MinewBeaconManager getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new MinewBeaconManager(context);
		}
		return instance;
	}

	private BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}

	public BluetoothState checkBluetoothState() {
		BluetoothAdapter adapter = adapter();
		if (adapter == null) {
			return BluetoothState.BluetoothStateNotSupported;
		}
		try {
			return adapter.isEnabled() ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff;
		} catch (SecurityException e) {
			Log.w(TAG, e);
			return BluetoothState.BluetoothStatePowerOff;
		}
	}

	public void setDeviceManagerDelegateListener(MinewBeaconManagerListener listener) {
		this.listener = listener;
	}

	public void startScan() {
		BluetoothAdapter adapter = adapter();
		BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (leScanner == null) {
			Log.w(TAG, "no Bluetooth LE scanner: no beacons will be seen");
			return;
		}
		try {
			leScanner.startScan(scanCallback);
			scanner = leScanner;
		} catch (SecurityException e) {
			Log.w(TAG, e);
		}
	}

	public void stopScan() {
		if (scanner != null) {
			try {
				scanner.stopScan(scanCallback);
			} catch (SecurityException e) {
				Log.w(TAG, e);
			}
			scanner = null;
		}
		inRange.clear();
	}

	private void sighted(ScanResult result) {
		String address = result.getDevice().getAddress();
		String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
		if (name == null) {
			try {
				name = result.getDevice().getName();
			} catch (SecurityException e) {
				Log.w(TAG, e);
			}
		}
		long now = System.currentTimeMillis();
		List<MinewBeacon> appeared = new ArrayList<MinewBeacon>();
		MinewBeacon beacon = inRange.get(address);
		if (beacon == null) {
			beacon = new MinewBeacon(name == null ? address : name, result.getRssi());
			inRange.put(address, beacon);
			appeared.add(beacon);
		}
		beacon.setRssi(result.getRssi());
		beacon.lastSeen = now;

		List<MinewBeacon> gone = new ArrayList<MinewBeacon>();
		for (Iterator<MinewBeacon> it = inRange.values().iterator(); it.hasNext();) {
			MinewBeacon b = it.next();
			if (now - b.lastSeen > DISAPPEAR_MS) {
				gone.add(b);
				it.remove();
			}
		}
		if (listener == null) {
			return;
		}
		if (!appeared.isEmpty()) {
			listener.onAppearBeacons(appeared);
		}
		if (!gone.isEmpty()) {
			listener.onDisappearBeacons(gone);
		}
		listener.onRangeBeacons(new ArrayList<MinewBeacon>(inRange.values()));
	}
}
