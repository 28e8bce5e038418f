/*
 * Black-box reset message with no payload fields; toLog returns a fixed text and getType reports
 * BLACKBOX_RESET.
 */
package com.peltafen.android.ble.message.recv;

import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;

public class BlackBoxReset7606 extends AbstractReceivedMessage implements ILog{
    @Override
    public BBMessageType getType() {
        return BBMessageType.BLACKBOX_RESET;
    }


    @Override
    public String toLog() {
        return "Không có dữ liệu";
    }
}
