/*
 * Broadcast receiver tied to one BleConnectionManager; it maps each adapter state in the intent to
 * a call on that manager.
 */
package com.peltafen.android.ble.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the adapter (ACTION_STATE_CHANGED): turning off drops the black box, off asks to enable
 * it again, and on scans again (retryEnable does either).
 */
final class StateReceiver extends BroadcastReceiver {

    /**
     * Every call from onReceive goes to the manager given at construction.
     */
    private final BleConnectionManager manager;

    StateReceiver(BleConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as ERROR and, like STATE_TURNING_ON, falls to the default case and
        // is ignored.
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            case BluetoothAdapter.STATE_TURNING_OFF:
                manager.disconnectBlackbox();
                break;
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_ON:
                manager.retryEnable();
                break;
            default:
        }
    }
}
