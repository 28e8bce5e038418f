/*
 * Posted by startScan with a 5 s delay, so a scan ends through onScanFinished.
 */
package com.peltafen.android.ble.bluetooth;

final class ScanTimeoutTask implements Runnable {
    private BleConnection connection;
    ScanTimeoutTask(BleConnection connection) {this.connection = connection;}

    @Override
    public final void run() {
        connection.onScanFinished();
    }
}
