package com.peltafen.android.ble.message.sent;

import com.peltafen.android.ble.message.BBMessageType;

/**
 * It will stop sending data after this message
 */
public class StopWork6751 extends AbstractSendMessage {

    public StopWork6751() {

    }

    /**
     * No reply type is declared, so getReceivedMessageType returns null.
     */
    @Override
    public BBMessageType getMessageType() {
        return BBMessageType.STOP_WORKING;
    }

}
