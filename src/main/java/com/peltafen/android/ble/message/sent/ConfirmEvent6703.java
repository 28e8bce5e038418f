/*
 * Confirmation message with no serialized fields. It keeps the base class's null reply type.
 */
package com.peltafen.android.ble.message.sent;

import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;

/**
 * I reply for SW, send when alert
 */
public class ConfirmEvent6703 extends AbstractSendMessage implements ILog {

    @Override
    public BBMessageType getMessageType() {
        return BBMessageType.CONFIRM_EVENT;
    }

    @Override
    public String toLog() {
        return "Không dữ liệu";
    }

}
