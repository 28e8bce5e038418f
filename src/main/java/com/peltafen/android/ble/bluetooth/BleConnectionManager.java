/*
 * Runs the scan, alert and timeout logic for the black-box link on top of BluetoothHandler, driven
 * by adapter broadcasts, scan callbacks, periodic ticks and app requests. Scans move scanState
 * through 1 (requested), 2 (running) and 3 (stopped), and only a running scan lets checkSignDevice
 * match the configured MAC. moduleModel counts empty scans; enough of them without a black-box
 * message puts the service into HW_TURN_OFF with a FAR_VEHICLE or NO_SIGN alert. In HW_TURN_OFF
 * the check timer only triggers throttled rescans, and a found device clears a persisted
 * FAR_VEHICLE alert.
 */
package com.peltafen.android.ble.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.CallSuper;
import android.text.TextUtils;

import com.peltafen.android.ble.SendException;
import com.peltafen.android.ble.SharedCacheService;
import com.peltafen.android.ble.constant.AlertType;
import com.peltafen.android.ble.constant.BluetoothConfig;
import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.constant.KeyTimer;
import com.peltafen.android.ble.constant.Log;
import com.peltafen.android.ble.message.BBMessage;
import com.peltafen.android.ble.message.sent.AbstractSendMessage;
import com.peltafen.android.ble.message.sent.Ping6701;
import com.peltafen.android.ble.model.ValueFromApp;

public abstract class BleConnectionManager extends BluetoothHandler {
    /**
     * Registered in the constructor for ACTION_STATE_CHANGED broadcasts and unregistered in
     * release, so the results of adapter.enable() calls come back through it.
     */
    private final BroadcastReceiver stateReceiver = new StateReceiver(this);

    protected final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    protected BluetoothDevice remoteDevice;
    /**
     * Reread from the cache on every prepareDevice call, so a changed MAC is used on the next
     * connect; checkSignDevice loads it only if it is still null.
     */
    private BluetoothConfig config;

    /**
     * Trạng thái cho việc scan thiết bị: (scanState). Disconnect được thiết bị sẽ scan lại, nếu scan không thấy sẽ hiện cảnh
     */
    int scanState = 1;
    /**
     * Read once in the constructor; it decides whether enough empty scans raise FAR_VEHICLE or
     * NO_SIGN.
     */
    private boolean farVehicleAlert;
    /**
     * Persisted through SharedCacheService, so a FAR_VEHICLE state carries into the next
     * onStartCommand.
     */
    private int alertType;
    /** Empty scans in a row (-1 = device found); signFound is set by a black-box reset message. */
    private final ModuleModel moduleModel = new ModuleModel();

    private static final class ModuleModel {
        int noSignNumber;
        boolean signFound;
    }

    BleConnectionManager(Service service, Intent intent) {
        super(service, intent);
        service.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        farVehicleAlert = serviceBundle.isFarVehicle();
        alertType = SharedCacheService.getAlertType(service);
        Log.e("isEnableAlertFarVehicle == " + farVehicleAlert + ";farState = " + alertType);
    }

    @Override
    public int onStartCommand(Intent intent) {
        // A persisted FAR_VEHICLE alert makes the service resume straight into HW_TURN_OFF and
        // scanning, returning START_STICKY; any other alert does nothing here and returns
        // START_STICKY_COMPATIBILITY.
        if (alertType == AlertType.FAR_VEHICLE) {
            setState(ConnectState.HW_TURN_OFF, alertType);
            startScan();
            return Service.START_STICKY;
        } else {
            return Service.START_STICKY_COMPATIBILITY;
        }
    }

    /**
     * Returns true only once remoteDevice is resolved; callers must treat false as try again
     * later, because the adapter may still be enabling or the MAC may be empty.
     */
    protected final boolean prepareDevice() {
        if (!adapter.isEnabled()) {
            enableAdapter();
            Log.e("connectDevice thiết bị turn off");
            return false;
        }
        config = SharedCacheService.getBluetoothConfig(service);
        if (TextUtils.isEmpty(config.addressMAC)) {

            setState(ConnectState.HW_TURN_OFF, AlertType.BLUETOOTH_ILLEGAL_ADDRESS);
            return false;
        }
        remoteDevice = adapter.getRemoteDevice(config.addressMAC);
        return true;
    }

    /**
     * Gửi yêu cầu bật bluetooth của điện thoại
     */
    protected final void enableAdapter() {
        setState(ConnectState.HW_TURN_OFF, AlertType.BLUETOOTH_ENABLING);
        // The enable request is asynchronous; the adapter is not yet on when this returns.
        adapter.enable();
    }

    @Override
    public final void onTimeTick(long tick) throws SendException {
        // Ticks accumulate until the ping interval is reached, and any surplus is discarded. With an
        // interval of 1000 and ticks of 300, the fourth call reaches 1200, proceeds, and drops
        // 200.
        tickAccumulator += tick;
        if (tickAccumulator < pingIntervalMs) return;
        tickAccumulator = 0;
        // noReceiveTime advances by the whole interval, not by the ticks summed, so the dropped
        // surplus never counts toward the ack limits.
        noReceiveTime += pingIntervalMs;
        if (status.connectState != ConnectState.BLACKBOX_CONNECTED) {
            // Uses the ack-start limit while not connected (resendStartWork runs each interval until then)
            // and the ack-ping limit once connected, where each interval sends a ping.
            if (noReceiveTime >= maxNotReceivedAckStartMs) {
                // Cleared before throwing so the next window starts from zero.
                noReceiveTime = 0;
                setState(ConnectState.BLACKBOX_DISCONNECT, AlertType.BLUETOOTH_NOTCONNECT);
                throw new SendException("L\u1ed7i kh\u00f4ng nh\u1eadn \u0111\u01b0\u1ee3c b\u1ea3n tin ackStart");
            } else {
                resendStartWork();
            }
        } else if (noReceiveTime >= maxNotReceivedAckPingMs) {
            noReceiveTime = 0;
            setState(ConnectState.BLACKBOX_DISCONNECT, AlertType.BLUETOOTH_NOTCONNECT);
            throw new SendException("Lỗi không nhận được bản tin mPing");
        } else {
            sendBBMessage(pingMessage);
        }
    }

    @Override
    protected final void resendStartWork() {
        // Any running scan is stopped (scanState 3) before the start sequence is resent, both on
        // each unconnected tick and after service discovery.
        stopScan();
        super.resendStartWork();
    }

    // region Scan
    @CallSuper
    protected void startScan() {
        Log.d("startScan............................");
        // -1 marks a found device and is reset to 0 here; a positive count of empty scans is kept,
        // so misses accumulate across scans.
        if (moduleModel.noSignNumber == -1) {
            moduleModel.noSignNumber = 0;
        }
        scanState = 1;
    }

    protected void stopScan() {
        Log.d("stopScan............................");
        scanState = 3;
    }

    /**
     * Kiểm tra độ xa cảnh báo xe
     */
    protected final void checkSignDevice(BluetoothDevice device, int scanType) {
        // Matches only while scanState is 2, meaning onScanStarted has run and no stop or received
        // message has reset it. MAC addresses are compared case-insensitively.
        if (scanState == 2 && device != null) {
            Log.d("checkSignDevice ScanTypeDef: " + scanType + ";" + device.getAddress() + ";name: " + device.getName());
            if (config == null) {
                config = SharedCacheService.getBluetoothConfig(service);
            }
            if (device.getAddress().equalsIgnoreCase(config.addressMAC)) {
                Log.d("Tìm thấy thiết bị: " + device.getName());
                handleDeviceFound();
            }
        }
    }

    void handleDeviceFound() {
        Log.d("scanFoundDevice............................");
        // -1 makes the next onScanFinished return before counting.
        moduleModel.noSignNumber = -1;
        stopScan();
        updateAlert(AlertType.FOUND_DEVICE);

        // Clearing the persisted FAR_VEHICLE alert stops the next onStartCommand from starting in
        // scan mode.
        if (alertType == AlertType.FAR_VEHICLE) {
            SharedCacheService.setAlertType(service, AlertType.NONE);
            alertType = AlertType.NONE;
        }
    }

    @Override
    public void release() {
        updateAlert(AlertType.STOP_SERVICE);
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, such as on a second release; that case is only logged.
            service.unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(BleConnection.class, "unregisterReceiver: " + e.getMessage());
        }
    }
    // endregion

    final void onScanFinished() {


        Log.d("finishedScan............................");
        stopScan();
        // A device found during this scan raises no alert.
        if (moduleModel.noSignNumber == -1) {
            return;
        }
        if (alertType == AlertType.FAR_VEHICLE) {
            // In FAR_VEHICLE mode the count jumps to 5 and the increment makes it 6, so one empty
            // scan re-raises the alert. Otherwise a count starting at 0 reaches 5 on the fifth
            // empty scan.
            moduleModel.noSignNumber = 5;
        }
        moduleModel.noSignNumber++;
        Log.d("moduleModel.noSignNumber: " + moduleModel.noSignNumber);
        // Once onBlackboxMessage has set signFound, no count of empty scans raises the alert.
        if (moduleModel.noSignNumber >= 5 && !moduleModel.signFound) {
            if (farVehicleAlert) {
                if (alertType != AlertType.FAR_VEHICLE) {
                    alertType = AlertType.FAR_VEHICLE;
                    SharedCacheService.setAlertType(service, alertType);
                }
                setState(ConnectState.HW_TURN_OFF, alertType);
            } else {
                setState(ConnectState.HW_TURN_OFF, AlertType.NO_SIGN);
            }
            stopConnection();
        }
    }

    /**
     * Ngắt kết nối blackbox
     */
    final void disconnectBlackbox() {
        setState(ConnectState.BLACKBOX_DISCONNECT, 2);
    }

    void retryEnable() {
        enableAdapter();
    }

    @Override
    public final void onValueFromApp(ValueFromApp value) {
        switch (value.valueFromAppKey) {
            case RESTART_WORKING:
                // RESTART_WORKING needs value.value to hold a String, and CHECK_CONNECTION needs
                // an Integer; any other type throws ClassCastException at the cast. A restart runs
                // only when checkTimer allows it for MAX_TIME_RESTART_CONNECT.
                if (checkTimer(KeyTimer.MAX_TIME_RESTART_CONNECT, System.currentTimeMillis()))
                    restartConnection(value);
                break;
            case CHECK_CONNECTION:
                onCheckTimer(((Integer) value.value));
                break;
            case ENABLE_BLUETOOTH:
                updateAlert(AlertType.BLUETOOTH_ENABLE);
                adapter.enable();
                break;
                default:
        }
    }

    public void restartConnection(ValueFromApp value) {
        Log.d("restartConnection.......................... moduleModel.noSignNumber = " + moduleModel.noSignNumber);
        xnCode = (String) value.value;
    }

    @Override
    public final void onMessageSent(AbstractSendMessage message) {
        switch (message.getMessageType()) {
            case PING:
                Ping6701 ping = (Ping6701) message;
                // The outgoing ping's appState and appClock are copied into this.ping, where
                // onDisconnectTick reads appState. While the link is not connected, each ping's
                // loopTime is also fed to onCheckTimer as its tick.
                this.ping.appState = ping.appState;
                this.ping.appClock = ping.appClock;
                if (status.connectState != ConnectState.BLACKBOX_CONNECTED) onCheckTimer(ping.loopTime);
                break;
            default:
                sendMessage(message);
                break;
        }
    }

    @Override
    public final void onBBMessage(BBMessage receivedMessage) {
        // Any received message resets scanState to 1 before the base class handles it, which stops
        // checkSignDevice from matching.
        scanState = 1;
        super.onBBMessage(receivedMessage);
    }

    @Override
    public final void onBlackboxMessage(BBMessage receivedMessage) {
        super.onBlackboxMessage(receivedMessage);
        // Set after the base handler has run; this flag blocks the no-sign alert in
        // onScanFinished.
        moduleModel.signFound = true;
    }

    @Override
    public final void onCheckTimer(int tick) {
        super.onCheckTimer(tick);
        // In HW_TURN_OFF the connecting timeout stays at zero, and rescans are throttled by the
        // RESCAN_WITH_FAR_VEHICLE timer key.
        if (status.connectState == ConnectState.HW_TURN_OFF) {
            checkTime = 0;
            if (checkTimer(KeyTimer.RESCAN_WITH_FAR_VEHICLE, System.currentTimeMillis())) {
                startScan();
            }
            return;
        }

        // The limit is checked before the tick is added. With a 10000 limit and 2000 ticks, calls
        // one to five bring checkTime to 10000, and the sixth call fires onTimeout.
        if (checkTime >= connectingTimeoutMs) {
            checkTime = 0;
            onTimeout();
        } else {
            checkTime += tick;
            if (status.connectState == ConnectState.BLACKBOX_DISCONNECT) {
                onDisconnectTick(tick);
            } else if (status.connectState == ConnectState.BLACKBOX_CONNECTING) {
                onConnectingTick(tick);
            }
        }
    }

    protected void onDisconnectTick(int tick) {
        // No rescan happens while the last recorded ping appState is 1.
        if (ping.appState == 1) return;
        startScan();

    }

    protected void onConnectingTick(int tick) {

    }

    protected void onTimeout() {
        // After a timeout, onCheckTimer only performs throttled rescans until the state changes.
        setState(ConnectState.HW_TURN_OFF, AlertType.BLUETOOTH_CONNECT_TIMEOUT);
    }

    protected final void onScanStarted() {
        Log.d("startedScan............................");
        // State 2 is what lets checkSignDevice accept devices.
        scanState = 2;
    }
}
