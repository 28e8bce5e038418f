package com.peltafen.android.ble.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;

import com.peltafen.android.BinaryHelper;
import com.peltafen.android.bable.R;
import com.peltafen.android.ble.AppServiceConnection;
import com.peltafen.android.ble.PacketParser;
import com.peltafen.android.ble.SendException;
import com.peltafen.android.ble.SendQueue;
import com.peltafen.android.ble.ServiceBundle;
import com.peltafen.android.ble.constant.AlertType;
import com.peltafen.android.ble.constant.BBStatus;
import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.constant.KeyTimer;
import com.peltafen.android.ble.constant.Log;
import com.peltafen.android.ble.constant.SendThreadStatus;
import com.peltafen.android.ble.interf.OnBBMessageReceived;
import com.peltafen.android.ble.message.BBMessage;
import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.recv.ACKStart7600;
import com.peltafen.android.ble.message.recv.AckStartStatus;
import com.peltafen.android.ble.message.recv.EventStateTrip7605;
import com.peltafen.android.ble.message.sent.AbstractSendMessage;
import com.peltafen.android.ble.message.sent.ConfirmEvent6703;
import com.peltafen.android.ble.message.sent.ConfirmEventTrip6705;
import com.peltafen.android.ble.message.sent.Ping6701;
import com.peltafen.android.ble.message.sent.StartWork6700;
import com.peltafen.android.ble.model.ValueFromApp;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Dùng chung cho BleConnection (BLE) & BluetoothConnection (Bluetooth).
 * @see AppServiceConnection
 * @see #onStartCommand(Intent)
 * @see #sendMessage(AbstractSendMessage)
 * @see #status
 * @see #onMessageSent(AbstractSendMessage)
 * @see #onBlackboxMessage(BBMessage)
 */
public abstract class BluetoothHandler extends PacketParser implements OnBBMessageReceived {

    protected Service service;

    /**
     * Keyed by timer key; holds the value passed to checkTimer when that timer last fired.
     */
    private final ConcurrentHashMap<Integer, Long> timerLastTimes;
    protected SendState sendState;
    protected ServiceBundle serviceBundle;

    /** Cờ báo đã nhận đc ack_start */
    protected boolean ackReceived;

    /** queue cho thread gửi dữ liệu xuống device */
    protected SendQueue sendQueue = null;

    /** Chu kỳ (ms) xử lý gửi ping / gửi lại lệnh start */
    public final int pingIntervalMs;
    public final int maxNotReceivedAckPingMs;
    public final int maxNotReceivedAckStartMs;
    /** Thời gian tối đa (ms) cho mỗi lần kết nối trước khi thông báo timeout. */
    public final int connectingTimeoutMs;
    /** Thời gian không nhận được dữ liệu trước lần cuối gửi ping. Nếu {@code noReceiveTime > maxNotReceivedAckPingMs} -> báo mất kết nối */
    protected long noReceiveTime = 0;
    /** số ms cộng dồn từ các lần tick */
    protected int tickAccumulator = 0;

    /** bản tin ping gửi định kỳ */
    protected BBMessage pingMessage;
    protected Ping6701 ping;
    protected long checkTime;
    /** Trạng thái kết nối, gửi lên app */
    protected BBStatus status;

    /** đếm số lần lỗi dữ liệu nhận được */
    private int checksumErrorCount = 0;
    /** đoạn code để gửi cho blackbox check khi mở xe biết xe nào */
    public String xnCode;

    public BluetoothHandler(Service service, Intent intent) {
        super(BBMessage.MESSAGE_HEADER);
        this.service = service;

        Resources resources = service.getResources();
        // Resource values are in seconds and are converted to ms here, e.g. 5 becomes 5000.
        this.pingIntervalMs = resources.getInteger(R.integer.TIME_SEND_PING) * 1000;
        this.maxNotReceivedAckPingMs = resources.getInteger(R.integer.MAX_TIME_NOT_RECEIVED_ACKPING) * 1000;
        this.maxNotReceivedAckStartMs = resources.getInteger(R.integer.MAX_TIME_NOT_RECEIVED_ACKSTART) * 1000;
        resources.getInteger(R.integer.ConfigModule_TIME_SEND_NEVERDIED);
        resources.getInteger(R.integer.MAX_TIME_FOR_CONNECTING);
        this.connectingTimeoutMs = resources.getInteger(R.integer.MAX_TIME_FOR_CONNECTING) * 1000;

        pingMessage = new BBMessage();
        ping = new Ping6701();
        pingMessage.setContentData(ping);

        // hàng đợi gửi được tạo sau khi kết nối
        sendQueue = null;

        checkTime = 0;

        status = new BBStatus();

        checksumErrorCount = 0;
        this.xnCode = intent.getStringExtra("XN_CODE");

        // Concurrent map because checkTimer may run from more than one timer thread.
        timerLastTimes = new ConcurrentHashMap<>();

        sendState = new SendState();
        serviceBundle = new ServiceBundle(intent);
    }

    /**
     * Nhận dữ liệu thô từ thiết bị
     * @param data data
     */
    @Override
    public void onReceived(byte[] data) {
        append(data);
    }

    /** Phân tích và xử ký dữ liệu nhận được */
    @Override
    public final synchronized Object parsePacket(byte[] data) {
        BBMessage bbMessage = parseMessage(data);
        if (bbMessage == null) return null;
        // Any parsed packet clears the error count, so it only counts consecutive bad packets.
        checksumErrorCount = 0;


        Log.logReceivedBBMessage(bbMessage);
        onBBMessage(bbMessage);
        if (bbMessage.messageType == BBMessageType.ACK_START) {
            ACKStart7600 ackStart = (ACKStart7600) bbMessage.receivedData;
            // Only CORRECTLY_XNCODE counts as accepted; any other ack state stops the connection
            // and is reported to the app.
            ackReceived = ackStart.state == AckStartStatus.CORRECTLY_XNCODE;
            // báo nếu là bản tin ktra xe up lên
            if (!ackReceived) {
                stopConnectionWhenWrongXnCode();
                AppServiceConnection.sendBBMessageToApp(bbMessage);
            }
        }

        // Until an accepted ack arrives, every other message is dropped and noReceiveTime is not
        // cleared, so the ack-start timeout keeps running.
        if (!ackReceived) {
            Log.e("Chưa nhận ackStart từ hộp đen");
            return null;
        }

        // Any accepted message counts as a sign of life and restarts both silence counters.
        noReceiveTime = 0;
        checkTime = 0;
        // The guard keeps each packet from overwriting the current alert with 64 while already
        // connected.
        if (status.connectState != ConnectState.BLACKBOX_CONNECTED)
            setState(ConnectState.BLACKBOX_CONNECTED, AlertType.BLUETOOTH_CONNECT_SUCCESS);


        switch (bbMessage.messageType) {
            case EVENT_INFO:
                // The confirmation is queued before forwarding, and is dropped if there is no send
                // queue.
                sendMessage(new ConfirmEvent6703());
                AppServiceConnection.sendBBMessageToApp(bbMessage);
                break;
            case EVENT_STATE_TRIP:
                EventStateTrip7605 tripEvent = (EventStateTrip7605) bbMessage.receivedData;
                sendMessage(new ConfirmEventTrip6705(tripEvent.state));
                AppServiceConnection.sendBBMessageToApp(bbMessage);
                break;
            case BLACKBOX_RESET:
                onBlackboxMessage(bbMessage);
                break;
            case ACK_START:
                onAckStart(bbMessage);
                break;
            default:
                AppServiceConnection.sendBBMessageToApp(bbMessage);
                break;
        }

        return bbMessage;
    }

    /**
     * Parse byte[] sang BBMessage
     * @param input data
     * @return BBMessage object
     */
    private static BBMessage parseMessage(byte[] input) {
        try {
            return BBMessage.parse(input);
        } catch (Exception e) {
            Log.bb("Service Exception unpacketize:", e);
        }

        return null;
    }

    @Override
    public final int getPacketLength(byte[] data) {
        // The total packet length is read as an int at offset 17 of the buffered bytes.
        return BinaryHelper.getInt(data, BBMessage.MESSAGE_HEADER_LENGTH);
    }

    /** Called for every received frame, before the ack-start check. */
    protected void onBBMessage(BBMessage message) {
    }

    /**
     * Xử lý khi nhận tin trả về từ hộp đen (ack_start)
     * @param message ack_start
     */
    public void onAckStart(BBMessage message) {

        AppServiceConnection.sendBBMessageToApp(message);
    }

    /**
     * Xử lý BLACKBOX_RESET: mất kết nối khi hộp đen reset.
     * @param message bản tin
     */
    public void onBlackboxMessage(BBMessage message) {
        // Stops only when the link was accepted; a reset before the ack just clears the flag.
        if (ackReceived) stopConnectionWhenBlackBoxReset();
        ackReceived = false;

        if (status.connectState == ConnectState.BLACKBOX_CONNECTED)
            setState(ConnectState.BLACKBOX_DISCONNECT, AlertType.BLACKBOX_RESET);
    }

    /**
     * Nhận dữ liệu lỗi (dữ liệu bị vỡ, lỗi packet)
     */
    @Override
    public final void onInvalidPacket() {
        Log.e("onChecksumError: dữ liệu không toàn vẹn");

        // Incremented here and cleared on the next good packet.
        checksumErrorCount ++;
    }

    /**
     * Thread gửi dữ liệu kết thúc
     * @param data Dữ liệu lưu trữ thêm
     */
    @Override
    public void onFinishThreadSending(SendThreadStatus sendThreadStatus, Object data) {
        Log.e(this.getClass(), "onFinishThreadSending.................");

        // Drops the send queue, so later sends are ignored until a new queue is created.
        reset();

        // Assigned directly, so the app is not notified of this change.
        status.connectState = ConnectState.HW_TURN_OFF;
        ackReceived = false;
    }

    /**
     * @see BluetoothHandler#onTimeTick
     */
    @Override
    public void onTick(long tick) throws SendException {
        onTimeTick(tick);
    }

    public void onTimeTick(long tick) throws SendException {

        // Ticks accumulate until one ping interval has passed; only then does the rest run.
        tickAccumulator += tick;

        if (tickAccumulator < pingIntervalMs) return;

        // Silence is counted in whole intervals. With a 5000 ms interval and a 15000 ms limit,
        // three silent intervals still ping, and the fourth (20000 > 15000) fails.
        noReceiveTime += tickAccumulator;

        if (status.connectState == ConnectState.BLACKBOX_CONNECTED) {
            if (noReceiveTime > maxNotReceivedAckPingMs) {
                noReceiveTime = 0;
                // The state goes back to connecting with the current alert kept, and no ping is
                // sent on this interval.
                setState(ConnectState.BLACKBOX_CONNECTING);
            } else {
                sendBBMessage(pingMessage);
            }
        } else {//nhận được ackStart thì mới clear timeWaiting rồi chuyển trạng thái CONNECTED
            // Throwing skips the reset at the end, so tickAccumulator stays at or above the
            // interval and the next tick runs this block again.
            if (noReceiveTime > maxNotReceivedAckStartMs) {
                noReceiveTime = 0;
                stopConnection();
                throw new SendException("Lỗi không nhận được bản tin ackStart");
            }

            // gửi lại lệnh start cho hộp đen thực hiện động tác đăng ký
            resendStartWork();
        }

        // Reached only when no exception was thrown.
        tickAccumulator = 0;
    }

    /** Gửi lại lệnh start
     * @see BluetoothHandler#onTimeTick(long)
     */
    protected void resendStartWork() {
        // Re-sends the start command while waiting for an accepted ack. The ack flag is cleared,
        // so incoming data stays ignored until the next ack.
        setState(ConnectState.BLACKBOX_CONNECTING, AlertType.FOUND_DEVICE);

        ackReceived = false;

        sendMessage(new StartWork6700(xnCode));

        // The send state is cleared after queuing, so the next send starts from index -1.
        sendState.sending = false;
        sendState.lastSentIndex = -1;

    }

    /**
     * Đặt data vào hàng đợi để thực hiện gửi xuống blackbox
     * @param msg data
     */
    public final void sendBBMessage(BBMessage msg) {
        // Silently ignored while there is no send queue, i.e. before connecting or after any
        // reset.
        if (sendQueue != null) {
            sendQueue.enqueue(msg);
            AppServiceConnection.sendAbstractSendMessageToApp(ping);
        }
    }

    /**
     * Tạo bản tin rồi gửi vào hàng đợi thực hiện gửi xuống blackbox
     * @param data data
     */
    public final void sendMessage(AbstractSendMessage data) {
        if (sendQueue != null) {
            // A callback that reports cancel for this service stops the message before it is
            // queued.
            if (data.getOnReceivedCallback() != null && data.getOnReceivedCallback().isCancel(service))
                return;

            BBMessage message = new BBMessage();
            message.setContentData(data);

            sendQueue.enqueue(message);

            // The send time is stamped after queuing, just before the app is told.
            data.setSendTime(System.currentTimeMillis());
            AppServiceConnection.sendAbstractSendMessageToApp(data);
        }
    }

    /**
     * Thực hiện ngắt kết nối khi nhận sai bsx
     * @see #parsePacket(byte[])
     */
    public void stopConnectionWhenWrongXnCode() {
        Log.e(this.getClass(), "stopConnectionWhenWrongXnCode stopConnection...................");
        reset();
        setState(ConnectState.HW_TURN_OFF, AlertType.WRONG_XNCODE);
    }

    /**
     * Thực hiện mất kết nối khi hộp đen bị reset
     * @see #onBlackboxMessage(BBMessage)
     */
    public void stopConnectionWhenBlackBoxReset() {
        Log.e(this.getClass(), "stopConnectionWhenBlackBoxReset stopConnection...................");
        reset();
    }

    /** Dừng kết nối */
    public void stopConnection() {
        Log.e(this.getClass(), "BlackBoxServiceConnection stopConnection...................");

        reset();
        setState(ConnectState.HW_TURN_OFF);
    }

    /** Bỏ hàng đợi gửi và reset bộ phân tích gói tin */
    @Override
    public final void reset() {
        // Nulling the queue is what stops every send path until getSender builds a new one.
        sendQueue = null;
        super.reset();
    }

    /**
     * Set trạng thái kết nối, thông tin gửi lên UI
     * @param state trạng thái
     */
    private void setState(ConnectState state) {
        setState(state, status.alertType);
    }

    protected final void updateAlert(int alertType) {
        setState(status.connectState, alertType);
    }

    protected final void setState(ConnectState state, int alert) {
        // Setting the same state and alert again is a no-op, so the app is only notified on a real
        // change.
        if (status.connectState == state && status.alertType == alert) return;
        status.connectState = state;
        status.alertType = alert;

        AppServiceConnection.sendBBStatusToApp(status);
    }

    /** Ghi log trạng thái kết nối hộp đen */
    public void onCheckTimer(int tick) {
        Log.d("BlackBoxServiceConnection checkBlackboxConnection:"
                + status.connectState + ";" + status.alertType + ";" + checkTime + ";" + tick);
    }

    public final boolean checkTimer(KeyTimer timer, long now) {

        // The first call for a key always fires and records the time. Later calls fire only when
        // the gap exceeds the milestone, e.g. milestone 1000, last 5000, now 6200 fires and
        // records 6200.
        Long lastTime = timerLastTimes.get(timer.getKey());
        if (lastTime == null) {
            timerLastTimes.put(timer.getKey(), now);
            return true;
        }

        if (now - lastTime > timer.getMilestoneTime()) {
            timerLastTimes.put(timer.getKey(), now);
            return true;
        }

        return false;
    }

    /** Các lệnh cần cấu hình ngay khi kết nối nhận được lệnh từ <b>startService(Intent)</b>
     * @param intent intent
     */
    public abstract int onStartCommand(Intent intent);
    /** Giải phóng kết nối */
    public abstract void release();
    /** Xử lý khi thực hiện gửi bản tin thành công xuống blackbox
     * @param sentData Bản tin đã gửi xuống blackbox
     */
    public abstract void onMessageSent(AbstractSendMessage sentData);
    /** Các lệnh cần cấu hình ngay khi kết nối nhận được lệnh từ app
     * @param command lệnh
     */
    public abstract void onValueFromApp(ValueFromApp command);

}
