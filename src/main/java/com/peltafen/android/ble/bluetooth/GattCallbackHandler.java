/*
 * Turns Android GATT callbacks into calls on a BleConnection, dropping callbacks from superseded
 * connection attempts and ignoring most of them while the state is HW_TURN_OFF. A successful
 * connect starts service discovery. Successful discovery sets up the characteristic, resends the
 * start work, updates the alert and starts the shared send thread. Failed connections and failed
 * writes tear the gatt down, and notifications on the expected characteristic go to onReceived.
 */
package com.peltafen.android.ble.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.peltafen.android.ble.MessageSendThread;
import com.peltafen.android.ble.constant.AlertType;
import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.constant.Log;

final class GattCallbackHandler extends BluetoothGattCallback {
    /**
     * Supplies the gatt id map, the id counter, the connection status and the gatt methods used by
     * every callback.
     */
    private BleConnection manager;

    GattCallbackHandler(BleConnection manager) {
        this.manager = manager;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.e("onConnectionStateChange id = : " + manager.gattCallbackIds.get(gatt)
                + "; status = " + status
                + "  newState = " + newState
                + "; ATOMIC_INTEGER_CALLBACK.get() = " + BleConnection.callbackIdCounter.get());

        // Callback from an outdated connection attempt
        if (manager.gattCallbackIds.get(gatt) != null && manager.gattCallbackIds.get(gatt) != BleConnection.callbackIdCounter.get()) {
            // A stale attempt is only marked by a recorded id that differs from the current
            // counter, and a gatt with no entry counts as current. This path removes the stale
            // entry, but onServicesDiscovered does not.
            manager.gattCallbackIds.remove(gatt);
            return;
        }
        // Once the state is HW_TURN_OFF, connection state changes are ignored.
        if (manager.status.connectState == ConnectState.HW_TURN_OFF) {
            return;
        }
        // connected and disconnected are only acted on with GATT_SUCCESS; every non-success status
        // closes through closeGattCanReconnect.
        if (status == BluetoothGatt.GATT_FAILURE) {
            Log.d("onConnectionStateChange BluetoothGatt.GATT_FAILURE.");
            manager.closeGattCanReconnect();

        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d("onConnectionStateChange ERROR.");
            manager.closeGattCanReconnect();

        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The discovery result arrives in onServicesDiscovered. The RSSI result goes to
            // onReadRemoteRssi, which does nothing with it.
            boolean discoverServicesOk = gatt.discoverServices();
            boolean rssiStatus = gatt.readRemoteRssi();
            Log.d("Connected to GATT server name="
                    + manager.remoteDevice.getName()
                    + "; discoverServicesOk = " + discoverServicesOk
                    + ";rssiStatus = " + rssiStatus
            );
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d("Disconnected from GATT server.");
            manager.disconnectGatt(gatt);
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (manager.gattCallbackIds.get(gatt) != null && manager.gattCallbackIds.get(gatt) != BleConnection.callbackIdCounter.get()) {
            return;
        }
        if (manager.status.connectState == ConnectState.HW_TURN_OFF) {
            // A discovery that finishes after turn-off closes the gatt instead of being ignored.
            manager.closeGatt();
        } else if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.e("onServicesDiscovered received: BluetoothGatt.GATT_SUCCESS address: " + manager.remoteDevice.getAddress());
            // If characteristic setup fails, nothing else happens: no start work, no state change
            // and no send thread.
            if (!manager.initGattCharacteristic(gatt)) return;
            manager.resendStartWork();

            // The connectState is kept as it is, and only the alert changes to BLUETOOTH_CONNECT.
            manager.setState(manager.status.connectState, AlertType.BLUETOOTH_CONNECT);
            MessageSendThread.getInstance().start(manager.getSender(), manager);
        } else {
            Log.e("onServicesDiscovered received Error: " + status);
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("onCharacteristicWrite Error status: " + status);
            // Any failed write tears the link down through disconnectGatt.
            manager.disconnectGatt(gatt);
        }

    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only values from CHARACTERISTIC_UUID are forwarded. An exception from onReceived is
        // logged and does not leave the callback.
        if (BleConnection.CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            try {
                manager.onReceived(characteristic.getValue());
            } catch (Exception e) {
                Log.e("onCharacteristicChanged Error: " + e.toString());
            }
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }
}
