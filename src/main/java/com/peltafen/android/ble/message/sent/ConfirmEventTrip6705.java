/*
 * Confirmation message whose single payload byte is a raw clock state. It keeps the base class's
 * null reply type.
 */
package com.peltafen.android.ble.message.sent;

import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;
import com.peltafen.android.ble.message.recv.StateClock;
import com.peltafen.android.serializer.annotation.PropertyIndex;

/**
 * it will send to SW when press a button
 */
public class ConfirmEventTrip6705 extends AbstractSendMessage implements ILog {

    /**
     * TODO Use StateClock
     */
    @PropertyIndex(index = 0)
    public byte state;

    public ConfirmEventTrip6705(byte state) {
        this.state = state;
    }

    @Override
    public BBMessageType getMessageType() {
        return BBMessageType.CONFIRM_EVENT_TRIP;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    @Override
    public String toLog() {
        // The raw byte goes through StateClock.getStateClock so that the log shows a state name
        // instead of a number.
        return "Trạng thái: " + StateClock.getStateClock(state).name();
    }

}
