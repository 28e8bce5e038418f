package com.peltafen.android.ble.message.sent;

import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;

/**
 * Khi các (gói tin bản tin) có sự thay đổi của OBD SW có trách nhiệm đẩy các thông tin này cho
 * Smartphone
 */
public class Info6702 extends AbstractSendMessage implements ILog {

    /**
     * Carries no payload fields.
     */
    @Override
    public BBMessageType getMessageType() {
        return BBMessageType.INFO;
    }

    /**
     * Overrides the null default to name ACK_INFO as the expected reply.
     */
    @Override
    public BBMessageType getReceivedMessageType() {
        return BBMessageType.ACK_INFO;
    }

    @Override
    public String toLog() {
        return "Không có dữ liệu";
    }

}
