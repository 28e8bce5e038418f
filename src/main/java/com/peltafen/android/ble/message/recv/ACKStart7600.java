/*
 * Holds a received start acknowledgement: a status enum, the strings xnCode, plate, driverName and
 * driverCertificateId, factorXung, a clock-connection flag and a book id, numbered for the
 * serializer. toLog joins every field into one semicolon-separated line.
 */
package com.peltafen.android.ble.message.recv;

import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;
import com.peltafen.android.serializer.annotation.PropertyIndex;

public class ACKStart7600 extends AbstractReceivedMessage implements ILog {
    /**
     * Unlike every other field here, this annotation has no explicit index; the remaining fields
     * run from 1 to 7.
     */
    @PropertyIndex
    public AckStartStatus state;
    @PropertyIndex(index = 1)
    public String xnCode;
    @PropertyIndex(index = 2)
    public String plate;
    @PropertyIndex(index = 3)
    public String driverName;
    @PropertyIndex(index = 4)
    public String driverCertificateId;
    @PropertyIndex(index = 5)
    public int factorXung;
    /**
     * Here the connection state arrives as a ready boolean. ACKPing7601 and AckInfo7602 instead
     * derive it from bit 11 of their status integer.
     */
    @PropertyIndex(index = 6)
    public boolean stateConnectClock;
    @PropertyIndex(index = 7)
    public short bookId;

    @Override
    public BBMessageType getType() {
        return BBMessageType.ACK_START;
    }

    @Override
    public String toLog() {
        StringBuilder sb = new StringBuilder();
        // state.name() is called directly, so state must be set before logging or a
        // NullPointerException is thrown. A null string field is appended by StringBuilder as the
        // text "null".
        sb.append("Trạng thái: ").append(state.name())
                .append(";Mã xí nghiệp: ").append(xnCode)
                .append(";Biển số: ").append(plate)
                .append(";Tên lái xe: ").append(driverName)
                .append(";Mã bằng lái: ").append(driverCertificateId)
                .append(";Hệ số xung: ").append(factorXung)
                .append(";kết nối ĐH: ").append(stateConnectClock ? "Có" : "Không")
                .append(";ID cuốc: ").append(bookId);
        return sb.toString();

    }

    public AckStartStatus getState() {
        return state;
    }

    public void setState(AckStartStatus state) {
        this.state = state;
    }

    public String getXnCode() {
        return xnCode;
    }

    public void setXnCode(String xnCode) {
        this.xnCode = xnCode;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverCertificateId() {
        return driverCertificateId;
    }

    public void setDriverCertificateId(String driverCertificateId) {
        this.driverCertificateId = driverCertificateId;
    }

    public int getFactorXung() {
        return factorXung;
    }

    public void setFactorXung(int factorXung) {
        this.factorXung = factorXung;
    }

    public boolean isStateConnectClock() {
        return stateConnectClock;
    }

    public void setStateConnectClock(boolean stateConnectClock) {
        this.stateConnectClock = stateConnectClock;
    }

    public short getBookId() {
        return bookId;
    }

    public void setBookId(short bookId) {
        this.bookId = bookId;
    }
}
