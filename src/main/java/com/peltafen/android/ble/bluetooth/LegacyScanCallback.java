/*
 * Forwards each device found by the pre-Lollipop scan to checkSignDevice with 1 as the second
 * argument, ignoring rssi and the scan record.
 */
package com.peltafen.android.ble.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    private BleConnection connection;
    LegacyScanCallback(BleConnection connection) {this.connection = connection;}
    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        connection.checkSignDevice(device, 1);
    }
}
