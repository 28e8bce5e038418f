/*
 * Holds a received black-box trip acknowledgement: a BlackBoxTripState, a book id and two deltas
 * for pulses and waiting time, numbered 0 to 3 for the serializer. isValidate checks the book id,
 * and toLog formats all four fields.
 */
package com.peltafen.android.ble.message.recv;

import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;
import com.peltafen.android.ble.message.sent.BlackBoxTripState;
import com.peltafen.android.serializer.annotation.PropertyIndex;

public class AckBackBoxTrip7607 extends AbstractReceivedMessage implements ILog {

    @PropertyIndex
    public BlackBoxTripState blackBoxTripState;
    @PropertyIndex(index = 1)
    public short bookId;
    @PropertyIndex(index = 2)
    public int bbDetalSign;
    @PropertyIndex(index = 3)
    public int bbTimeWaiting;

    @Override
    public BBMessageType getType() {
        return BBMessageType.ACK_BLACKBOX_TRIP;
    }

    /**
     * Any nonzero bookId passes, negative ones included. ACKPing7601.isValidBook is stricter and
     * needs bookId > 0.
     */
    public boolean isValidate() {
        return bookId != 0;
    }

    @Override
    public String toLog() {
        // blackBoxTripState.name() throws a NullPointerException if the state was never set. The
        // waiting delta gets the unit suffix phút, the same suffix the other messages use for
        // waiting time.
        return "Id cuốc: " + bookId + ";Trạng thái: " + blackBoxTripState.name() + ";delta xung: " + bbDetalSign +
                ";delta Thời gian chờ: " + bbTimeWaiting + " phút";
    }

    public BlackBoxTripState getBlackBoxTripState() {
        return blackBoxTripState;
    }

    public void setBlackBoxTripState(BlackBoxTripState blackBoxTripState) {
        this.blackBoxTripState = blackBoxTripState;
    }

    public short getBookId() {
        return bookId;
    }

    public void setBookId(short bookId) {
        this.bookId = bookId;
    }

    public int getBbDetalSign() {
        return bbDetalSign;
    }

    public void setBbDetalSign(int bbDetalSign) {
        this.bbDetalSign = bbDetalSign;
    }

    public int getBbTimeWaiting() {
        return bbTimeWaiting;
    }

    public void setBbTimeWaiting(int bbTimeWaiting) {
        this.bbTimeWaiting = bbTimeWaiting;
    }
}
