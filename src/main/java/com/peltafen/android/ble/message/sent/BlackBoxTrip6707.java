/*
 * Message that carries a single trip state to the watch and expects the trip acknowledgement as
 * its reply. toLog builds a log line from the state's enum name.
 */
package com.peltafen.android.ble.message.sent;

import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;
import com.peltafen.android.serializer.annotation.PropertyIndex;

/**
 * The value is sent from Smartphone -> Smartwatch
 * to identify when the trip has started or not
 */
public class BlackBoxTrip6707 extends AbstractSendMessage implements ILog {

    /**
     * This is the only annotated field, so it is the whole serialized payload.
     */
    @PropertyIndex
    public BlackBoxTripState blackBoxTripState;

    /**
     * The state is not checked for null here.
     */
    public BlackBoxTrip6707(BlackBoxTripState state) {
        this.blackBoxTripState = state;
    }

    @Override
    public BBMessageType getMessageType() {
        return BBMessageType.BLACKBOX_TRIP;
    }


    @Override
    public BBMessageType getReceivedMessageType() {
        return BBMessageType.ACK_BLACKBOX_TRIP;
    }

    public BlackBoxTripState getBlackBoxTripState() {
        return blackBoxTripState;
    }

    public void setBlackBoxTripState(BlackBoxTripState blackBoxTripState) {
        this.blackBoxTripState = blackBoxTripState;
    }

    @Override
    public String toLog() {
        // Throws NullPointerException if the state is null, because name() is called on it
        // directly.
        return "Trạng thái: " + blackBoxTripState.name();
    }

}
