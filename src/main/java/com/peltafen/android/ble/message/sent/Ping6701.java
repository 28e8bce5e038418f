package com.peltafen.android.ble.message.sent;

import com.peltafen.android.ble.constant.AppState;
import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;
import com.peltafen.android.serializer.annotation.PropertyIndex;

/**
 * This message is sent to SW periodically. The hex bytes is **[XX,YY]**
 * <ul>
 * <li>
 * <b>XX</b> đang xác định ứng dụng kết nối đồng hồ hay không? 0x01 đồng hồ, không là khác.
 * </li>
 * <li>
 * <b>YY</b> ứng dụng đang ở trạng thái nào: 0x01 đang làm việc, 0x02 kết thúc làm việc, 0x03 đang tạm nghỉ, 0x04 ứng dụng kết thúc
 * </li>
 * </ul>
 */
public class Ping6701 extends AbstractSendMessage implements ILog {

    /**
     * Has no PropertyIndex, unlike the two payload bytes below.
     */
    public int loopTime;

    /**
     * First payload byte XX: 0x01 means the app is connected to the watch.
     */
    @PropertyIndex(index = 0)
    public byte appClock = 0x01;

    /**
     * Second payload byte YY; the default 0x03 is the paused state in the class comment.
     */
    @PropertyIndex(index = 1)
    public byte appState = 0x03;

    /**
     * Replaces the 2000 default from AbstractSendMessage.
     */
    private static final int TIMEOUT = 4000;

    @Override
    public BBMessageType getMessageType() {
        return BBMessageType.PING;
    }

    @Override
    public BBMessageType getReceivedMessageType() {
        return BBMessageType.ACK_PING;
    }

    public int getAppClock() {
        return appClock;
    }

    /**
     * Keeps only the low 8 bits, so 0x101 is stored as 0x01.
     */
    public void setAppClock(int appClock) {
        this.appClock = (byte) appClock;
    }

    /**
     * The byte widens with its sign, so 0x80 comes back as -128.
     */
    public int getAppState() {
        return appState;
    }

    public void setAppState(int appState) {
        this.appState = (byte) appState;
    }

    public int getLoopTime() {
        return loopTime;
    }

    public void setLoopTime(int loopTime) {
        this.loopTime = loopTime;
    }

    @Override
    public String toLog() {
        return "Loại ứng dụng kết nối đồng hồ hay không: " + (appClock == 0x01 ? "Đồng Hồ" : "Không")
                + ";" + "Trạng thái trên ứng dụng: " + AppState.toLog(appState);
    }

    @Override
    public int getTimeout() {
        return TIMEOUT;
    }

}
