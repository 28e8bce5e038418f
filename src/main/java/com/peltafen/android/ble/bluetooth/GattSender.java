/*
 * Sends messages to the remote device over BLE for the send thread. enqueue packetizes each
 * message and splits it into chunks of at most 15 bytes in the inherited queue. send writes one
 * chunk to the connection's characteristic, reading its gatt and gattCharacteristic fields
 * directly, so initGattCharacteristic must have succeeded first.
 */
package com.peltafen.android.ble.bluetooth;

import android.annotation.SuppressLint;

import com.peltafen.android.ble.SendException;
import com.peltafen.android.ble.SendQueue;
import com.peltafen.android.ble.constant.Log;
import com.peltafen.android.ble.message.BBMessage;

import java.util.Arrays;

@SuppressLint("NewApi")
public final class GattSender extends SendQueue {
    private BleConnection connection;

    public GattSender(BleConnection connection) {
        super();
        this.connection = connection;
    }

    /** Chia bản tin thành các gói 15 byte rồi đưa vào hàng đợi */
    @Override
    public final synchronized void enqueue(BBMessage message) {
        try {
            final byte[] data = message.packetize();

            // The chunk count rounds up: a 40-byte packet gives ceil(2.67) = 3 chunks, covering
            // bytes 0-15, 15-30 and 30-40; an empty packet adds none.
            final int packetCount = (int) Math.ceil(data.length / 15.0);
            Integer index = 0;
            for (int i = 0; i < packetCount; i++) {
                int end = index + 15;
                if (end > data.length) end = data.length;
                queue.add(Arrays.copyOfRange(data, index, end));
                index += 15;
            }
        } catch (Exception e) {
            // A failure is logged and the message is dropped without the caller being told.
            Log.e("sendThread: sendMessage " + e.getMessage());
        }
    }

    @Override
    public final synchronized boolean send(byte[] data) throws SendException {
        // Null or empty chunks return false without touching the GATT.
        if ((data != null)
                && (data.length > 0)) {

            if ((connection.gattCharacteristic == null)
                    || connection.gatt == null) {
                Log.e("initGattCharacteristic: chưa khởi tạo mGattCharacteristic: "
                        + connection.gattCharacteristic + ";mBluetoothGatt = " + connection.gatt);

                // Without a ready characteristic or GATT, the link is disconnected and the chunk
                // is reported as unsent.
                connection.disconnectGatt(connection.gatt);
                return false;
            }
            connection.gattCharacteristic.setValue(data);

            boolean status = connection.gatt.writeCharacteristic(
                    connection.gattCharacteristic);

            // A rejected write is raised as SendException rather than returned as false.
            if (!status) {
                throw new SendException("Lỗi không gửi được bản tin");
            }
            return status;
        }

        return false;
    }

    @Override
    public final synchronized int getIdleTimeout() {
        return 0;
    }

    @Override
    public final int getSendInterval() {
        return 50;
    }
}
