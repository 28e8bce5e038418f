/*
 * Forwards each device from a Lollipop-or-later scan result to checkSignDevice with 2 as the
 * second argument; the other result data is ignored.
 */
package com.peltafen.android.ble.bluetooth;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

final class ScanResultCallback extends ScanCallback {
    private BleConnection connection;
    ScanResultCallback(BleConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        connection.checkSignDevice(result.getDevice(), 2);
    }
}
