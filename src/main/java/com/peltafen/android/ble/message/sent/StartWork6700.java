/*
 * Start-work message whose only payload is a code string, serialized at property index 0. It
 * expects the start acknowledgement as its reply.
 */
package com.peltafen.android.ble.message.sent;

import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;
import com.peltafen.android.serializer.annotation.PropertyIndex;

/**
 * Khi làm biết thông tin định danh mã của xe Smartphone sẽ đẩy cho
 */
public class StartWork6700 extends AbstractSendMessage implements ILog {

    @PropertyIndex(index = 0)
    public String xnCode;

    public StartWork6700(String xnCode) {
        this.xnCode = xnCode;
    }

    @Override
    public BBMessageType getMessageType() {
        return BBMessageType.START_WORK;
    }

    @Override
    public BBMessageType getReceivedMessageType() {
        return BBMessageType.ACK_START;
    }

    public String getXnCode() {
        return xnCode;
    }

    public void setXnCode(String xnCode) {
        this.xnCode = xnCode;
    }

    @Override
    public String toLog() {
        // String concatenation prints "null" if no code was set, instead of throwing.
        return "Mã xí nghiệp: " + xnCode;
    }

}
