/*
 * Runs the BLE link to one remote device: scanning, opening the GATT connection, enabling
 * notifications on a single characteristic, and tearing the link down. Scanning uses
 * BluetoothLeScanner on Lollipop and later and the older adapter scan on earlier versions, and
 * each scan ends by a 5 s timeout. Connecting goes onStartCommand, connectDevice, reconnectDevice,
 * connectGatt; after connection, initGattCharacteristic must succeed before GattSender can write.
 * GattSender reads the gatt and gattCharacteristic fields directly, and gattStatus keeps repeated
 * disconnect and close calls from running twice. The base class's timer callbacks
 * (onConnectingTick, onDisconnectTick, onTimeout) drive retries and failure.
 */
package com.peltafen.android.ble.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.ArrayMap;

import com.peltafen.android.ble.MessageSendThread;
import com.peltafen.android.ble.SendQueue;
import com.peltafen.android.ble.constant.AlertType;
import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.constant.GattStatus;
import com.peltafen.android.ble.constant.Log;
import com.peltafen.android.ble.constant.SendThreadStatus;
import com.peltafen.android.ble.model.ValueFromApp;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lollipop-only scanner calls are reached only behind the SDK_INT checks in startScan and
 * stopScan.
 */
@SuppressLint("NewApi")
public class BleConnection extends BleConnectionManager {

    /** UUID to find services in the BLE device, Service has the characteristic and descriptor. */
    private static UUID SERVICE_UUID = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907");
    /** Characteristic use to write data to remote device */
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6");
    /** Client characteristic configuration descriptor, used to enable notifications.
     * @see {@link BluetoothGattDescriptor}
     * */
    private static UUID NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created on first use and then reused, because stopScan must pass the same instance that
     * startScan registered.
     */
    private ScanCallback scanCallback;
    /**
     * Pre-Lollipop counterpart of scanCallback, kept for the same reason.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Created on first startScan, so new Handler() binds to that calling thread's Looper; pending
     * timeouts are cleared on every rescan and in stopScan.
     */
    private Handler scanTimeoutHandler;

    /** This is the callback from the GATT service */
    private GattCallbackHandler gattCallback;
    /** The GATT (Generic Attribute Profile) connection to the remote device. */
    BluetoothGatt gatt;
    /** BLE Characteristic */
    BluetoothGattCharacteristic gattCharacteristic;
    /**
     * Maps each BluetoothGatt created by reconnectDevice to its id; the entry is removed before
     * that gatt is closed there.
     */
    ArrayMap<BluetoothGatt, Integer> gattCallbackIds;
    /**
     * Static, so ids keep increasing across every BleConnection instance in the process.
     */
    static final AtomicInteger callbackIdCounter = new AtomicInteger();

    /**
     * Milliseconds added by onConnectingTick since the last attempt; it is set back to 0 on
     * reconnect, on reaching 10000 and on timeout.
     */
    long connectingElapsed;
    /**
     * Guards teardown: closeGatt does nothing while CLOSE, disconnectGatt acts only when not
     * DISCONNECT, and reconnectDevice sets CONNECTING to re-arm both.
     */
    private GattStatus gattStatus;

    public BleConnection(Service service, Intent intent) {
        super(service, intent);

        gattCallbackIds = new ArrayMap<>();
        gattStatus = GattStatus.NONE;

        gattCallback = new GattCallbackHandler(this);
    }

    /**
     * A START_STICKY result from the base returns at once without connecting; any other result
     * starts a connection and returns 0.
     */
    @Override
    public final int onStartCommand(Intent intent) {
        final int startMode = super.onStartCommand(intent);
        if (startMode == Service.START_STICKY)
            return Service.START_STICKY;

        connectDevice();

        return 0;
    }

    @Override
    public final void release() {
        // The GATT is closed and the send thread killed before the base releases its own
        // resources.
        stopConnection();
        super.release();
    }

    /**
     * This connects to a device unless the send thread is still running.
     */
    private synchronized void connectDevice() {

        // No attempt is made while the send thread still runs; onDisconnectTick calls this again
        // on each later tick, so the attempt is retried.
        if (MessageSendThread.getInstance().isRunning()) {
            Log.e(getClass(), "connectDevice: isRunning: " + MessageSendThread.getInstance().isRunning()
                    + "; getState() = " + MessageSendThread.getInstance().getState());
            return;
        }

        // Cleared so parsePacket ignores every frame until a new ACK_START with the correct code
        // arrives.
        ackReceived = false;

        reconnectDevice();
    }

    private synchronized void reconnectDevice() {
        Log.e("reconnectDevice reconnectDevice..................");

        // When prepareDevice returns false, nothing is reset and no connection is attempted.
        if (!prepareDevice())
            return;

        // Drops the send queue and parser state, so getSender builds a fresh GattSender for the
        // new link.
        reset();
        setState(ConnectState.BLACKBOX_CONNECTING, AlertType.BLUETOOTH_CONNECTING);

        connectingElapsed = 0;
        gattStatus = GattStatus.CONNECTING;

        // A GATT that is still open is reused through connect(); only if that call fails is it
        // removed from the id map and closed before a new one is created.
        if (gatt != null) {
            if (gatt.connect()) {
                Log.e("reconnectDevice K\u1ebft n\u1ed1i l\u1ea1i th\u00e0nh c\u00f4ng MAC: " + remoteDevice.getAddress());
                return;
            }
            gattCallbackIds.remove(gatt);
            gatt.close();
        }

        final int callbackId = callbackIdCounter.incrementAndGet();
        Log.e("T\u1ea1o k\u1ebft n\u1ed1i m\u1edbi khi ch\u01b0a c\u00f3 k\u1ebft n\u1ed1i n\u00e0o. callback_id = " + callbackId + "; MAC: " + remoteDevice.getAddress());

        // autoConnect = false: connect directly to the remote device
        gatt = remoteDevice.connectGatt(service.getApplicationContext(), false, gattCallback);

        // The id is stored against the new gatt object returned by connectGatt.
        gattCallbackIds.put(gatt, callbackId);
    }

    /**
     * Disconnect GATT but can reconnect again
     * @param gatt GATT connection
     */
    void disconnectGatt(BluetoothGatt gatt) {
        setState(ConnectState.BLACKBOX_DISCONNECT, AlertType.BLUETOOTH_NOTCONNECT);
        MessageSendThread.getInstance().kill();
        if (gattStatus != GattStatus.DISCONNECT) {

            Log.e("disconnectGatt............");
            if (gatt != null) gatt.disconnect();
            gattStatus = GattStatus.DISCONNECT;
        }

    }

    /**
     * Mark as disconnected, close GATT and stop the send thread
     */
    final void closeGattCanReconnect() {
        Log.e("closeGattCanReconnect............");
        status.connectState = ConnectState.BLACKBOX_DISCONNECT;
        status.alertType = AlertType.BLUETOOTH_NOTCONNECT;

        closeGatt();

        MessageSendThread.getInstance().kill();
    }

    /**
     * Disconnect and close GATT
     */
    synchronized final void closeGatt() {
        // Makes repeated calls harmless until reconnectDevice sets gattStatus back to CONNECTING.
        if (gattStatus == GattStatus.CLOSE) return;
        Log.e("closeGatt............");
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // Nulling gatt forces reconnectDevice to call connectGatt again rather than reuse this
        // one.
        gatt = null;
        gattStatus = GattStatus.CLOSE;
    }

    /**
     * Error or turn off bluetooth
     */
    private void connectFail(int alertType) {
        Log.e("connectFail............");
        // Goes through setState, so the app receives HW_TURN_OFF with the given alert before the
        // GATT is closed.
        setState(ConnectState.HW_TURN_OFF, alertType);

        closeGatt();
        MessageSendThread.getInstance().kill();
    }

    @Override
    public final synchronized void stopConnection() {
        Log.d("stopConnection bluetoothConnection");

        closeGatt();

        MessageSendThread.getInstance().kill();

        reset();
    }

    @Override
    public final void stopConnectionWhenWrongXnCode() {
        // Base handling for the wrong code runs first, then the full local stop.
        super.stopConnectionWhenWrongXnCode();
        stopConnection();
    }

    @Override
    public final void stopConnectionWhenBlackBoxReset() {
        super.stopConnectionWhenBlackBoxReset();
        // The send thread is stopped before the GATT it writes to is closed.
        MessageSendThread.getInstance().kill();
        closeGatt();
    }

    @Override
    public final void restartConnection(ValueFromApp command) {
        super.restartConnection(command);
        // The base processes the command, then the GATT is closed without a status broadcast.
        closeGattCanReconnect();
    }

    @Override
    public boolean onStartThreadSending() {
        // Starting the accumulator at a full interval lets the first onTimeTick act at once; with
        // pingIntervalMs 3000 and a 100 ms tick, 3000 + 100 passes the check on the first tick.
        tickAccumulator = pingIntervalMs;
        noReceiveTime = 0;
        return true;
    }

    @Override
    public void onFinishThreadSending(SendThreadStatus sendThreadStatus, Object data) {
        Log.d(this.getClass().getSimpleName() + " onFinishThreadSending ..................");
        reset();
        ackReceived = false;
        noReceiveTime = 0;
    }

    /**
     * Hết thời gian chờ kết nối
     */
    @Override
    protected final void onTimeout() {
        connectingElapsed = 0;
        connectFail(AlertType.BLUETOOTH_CONNECT_TIMEOUT);
    }

    /**
     * Đếm thời gian đang kết nối; quá 10s thì đóng GATT để kết nối lại
     */
    @Override
    public final void onConnectingTick(int time) {
        Log.d("handleInCaseConnecting connectingRetryTimeout: " + connectingElapsed);

        connectingElapsed += time;
        if (connectingElapsed >= 10000) {
            connectingElapsed = 0;
            closeGattCanReconnect();
        }
    }

    @Override
    protected final void onDisconnectTick(int time) {
        super.onDisconnectTick(time);
        connectDevice();
    }

    /**
     * Clears a hardware-off state raised by alert 32768 or 65536 and makes sure the adapter is enabled.
     */
    @Override
    final void handleDeviceFound() {
        // Lowering the state to BLACKBOX_DISCONNECT, without a broadcast, lets the normal
        // reconnect path run.
        if (status.connectState == ConnectState.HW_TURN_OFF
                && (status.alertType == AlertType.FAR_VEHICLE || status.alertType == AlertType.NO_SIGN))
            status.connectState = ConnectState.BLACKBOX_DISCONNECT;

        // enable() only requests the adapter to turn on; the change completes asynchronously.
        if (!adapter.isEnabled()) adapter.enable();

        super.handleDeviceFound();
    }

    /**
     * Initiate the gatt characteristic to send and receive characteristic,
     * after the gatt connected.
     */
    public final boolean initGattCharacteristic(BluetoothGatt gatt) {
        boolean initSuccess = false;

        // Get the BLE service from the Gatt device
        BluetoothGattService gattService = gatt.getService(SERVICE_UUID);
        if (gattService == null) {
            Log.e("initGattCharacteristic: Service not available: " + SERVICE_UUID);
            connectFail(AlertType.BLUETOOTH_ERROR);
            return false;
        } else {
            // get the read characteristic from the service
            gattCharacteristic = gattService.getCharacteristic(CHARACTERISTIC_UUID);
        }
        if (gattCharacteristic == null) {
            Log.e("initGattCharacteristic: Characteristic not available: " + CHARACTERISTIC_UUID);
            connectFail(AlertType.BLUETOOTH_ERROR);
            return false;
        } else {
            // Writes need no remote response; GattSender sends each message in 15-byte chunks.
            gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        // Both the local notification flag and the remote descriptor write are needed before the
        // device's notifications arrive.
        gatt.setCharacteristicNotification(gattCharacteristic, true);
        final BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(
                NOTIFICATION_DESCRIPTOR_UUID);

        if (descriptor == null) {
            Log.e("initGattCharacteristic: descriptor not available: " + NOTIFICATION_DESCRIPTOR_UUID);
            connectFail(AlertType.BLUETOOTH_ERROR);
            return false;
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            initSuccess = gatt.writeDescriptor(descriptor);

            if (!initSuccess) {
                Log.e("initGattCharacteristic: writeDescriptor không thành công");
                disconnectGatt(gatt);
            }
        }
        }
        return initSuccess;
    }

    /**
     * Created on demand; since reset() nulls sendQueue, each reset leads to a new GattSender on
     * the next call.
     */
    public final SendQueue getSender() {
        if (sendQueue == null){
            sendQueue = new GattSender(this);
        }

        return sendQueue;
    }


    @Override
    protected final void startScan() {
        if (scanState == 4) return;

        super.startScan();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
            // When the scanner is null, for example with the adapter off, this returns after
            // super.startScan and before any timeout is scheduled.
            if (bluetoothLeScanner == null) return;

            if (scanCallback == null)
                scanCallback = new ScanResultCallback(this);
            onScanStarted();
            bluetoothLeScanner.startScan(scanCallback);
        } else {
            if (leScanCallback == null)
                leScanCallback = new LegacyScanCallback(this);

            onScanStarted();
            adapter.startLeScan(leScanCallback);
        }

        // Stops scanning after a pre-defined time.
        if (scanTimeoutHandler == null)
            scanTimeoutHandler = new Handler();
        else {
            // Removing an earlier timeout means only the latest scan's 5 s window can end it.
            scanTimeoutHandler.removeCallbacksAndMessages(null);
        }

        // After 5000 ms the task calls onScanFinished on this connection.
        scanTimeoutHandler.postDelayed(new ScanTimeoutTask(this), 5000L);
    }

    @Override
    protected final void stopScan() {
        // The timeout is cancelled even when the checks below leave the scan running.
        if (scanTimeoutHandler != null) scanTimeoutHandler.removeCallbacksAndMessages(null);

        // Only the scanState value 2 goes on to stop the platform scan.
        if (scanState != 2) return;

        super.stopScan();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanCallback == null) return;

            BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        } else {
            if (leScanCallback != null)
                adapter.stopLeScan(leScanCallback);
        }
    }

    @Override
    final void retryEnable() {
        // With the adapter off, this only asks for it to be enabled; scanning waits for a later
        // call.
        if (!adapter.isEnabled()) {
            enableAdapter();
            Log.e("handleTurnOffBluetooth connectDevice thi\u1ebft b\u1ecb turn off");
            return;
        }

        startScan();
    }

}
