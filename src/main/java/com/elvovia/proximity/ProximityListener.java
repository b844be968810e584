package com.elvovia.proximity;

/**
 * Receives the devices found by a ProximityManager scan.
 */
public interface ProximityListener {

	void deviceScanned(ProximityManager pm, BluetoothObject bo);

	void deviceEntered(ProximityManager pm, BluetoothObject bo);
}
