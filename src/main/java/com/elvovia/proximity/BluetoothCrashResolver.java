package com.elvovia.proximity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.androidquery.util.AQUtility;

import java.util.HashSet;
import java.util.Set;

/**
 * Works around BLE stacks that crash once too many distinct devices were seen in LE scans: it
 * counts the addresses seen while scanning and, near the limit, runs a short classic discovery,
 * which empties the stack's device table.
 */
public class BluetoothCrashResolver {

	private static final int DEVICE_LIMIT = 1500;
	private static final long DISCOVERY_MS = 5000;

	private final BluetoothAdapter adapter;
	private final Set<String> seen = new HashSet<String>();
	private boolean scanning;

	public BluetoothCrashResolver(Context context) {
		BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = bm == null ? null : bm.getAdapter();
	}

	public synchronized void start() {
		scanning = true;
	}

	public synchronized void stop() {
		scanning = false;
	}

	public synchronized void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback cb) {
		if (!scanning || !seen.add(device.getAddress()) || seen.size() < DEVICE_LIMIT) {
			return;
		}
		seen.clear();
		if (adapter == null) {
			return;
		}
		try {
			AQUtility.debug("bt crash resolver", "clearing device table");
			adapter.startDiscovery();
			AQUtility.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.cancelDiscovery();
				}
			}, DISCOVERY_MS);
		} catch (SecurityException e) {
			AQUtility.debug(e);
		}
	}
}
