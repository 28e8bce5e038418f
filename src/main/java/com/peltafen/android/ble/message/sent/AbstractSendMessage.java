/*
 * Base for messages sent to the watch. It holds an optional receive callback and a send timestamp,
 * and gives defaults that subclasses may override: no expected reply type (null), a fixed message
 * code and a timeout of 2000.
 */
package com.peltafen.android.ble.message.sent;

import com.peltafen.android.ble.interf.OnReceivedCallback;
import com.peltafen.android.ble.message.BBMessageType;

public abstract class AbstractSendMessage implements ISendMessage {

    private static final int DEFAULT_TIMEOUT = 2000;

    public int NUMBER_SEND = 0;

    public boolean isHasRecvMessage;

    private long sendTime;

    /**
     * Callback when data returns
     */
    private OnReceivedCallback onReceivedCallback;

    public OnReceivedCallback getOnReceivedCallback() {
        return onReceivedCallback;
    }

    public void setOnReceivedCallback(OnReceivedCallback onReceivedCallback) {
        this.onReceivedCallback = onReceivedCallback;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    /**
     * Null means no reply type is expected. Subclasses that wait for an acknowledgement override
     * this.
     */
    public BBMessageType getReceivedMessageType() {
        return null;
    }

    @Override
    public int getMessageCode() {
        // None of the subclasses shown override this, so each of them returns the same code.
        return 1234;
    }

    public int getTimeout() {
        return DEFAULT_TIMEOUT;
    }

}
