/*
 * Holds a received info acknowledgement, numbered 0 to 15 for the serializer: a status bitfield,
 * speeds, start and end TimeBySix and LatLng pairs, distance, waiting time, cost, eyeGod,
 * stateTrip, a book id and black-box pulse and waiting counters. The helpers read state with the
 * same bit layout as ACKPing7601.stateLoca. Bits 0 and 1 form a clock state from 0 to 3, and a
 * clear bit 11 means the clock is connected. toLog prints state as a raw integer rather than a
 * decoded name.
 */
package com.peltafen.android.ble.message.recv;

import com.peltafen.android.ble.constant.BBUtils;
import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;
import com.peltafen.android.serializer.annotation.PropertyIndex;
import com.peltafen.android.serializer.model.TimeBySix;
import com.google.android.gms.maps.model.LatLng;

public class AckInfo7602 extends AbstractReceivedMessage implements ILog {
    /**
     * The bitfield is read by isConnectedClock, isStopTrip and hasTrip; toLog prints it undecoded.
     */
    @PropertyIndex(index = 0)
    public int state;
    @PropertyIndex(index = 1)
    public byte speedGPS;
    @PropertyIndex(index = 2)
    public byte speedVehicle;
    @PropertyIndex(index = 3)
    public TimeBySix timeStart;
    @PropertyIndex(index = 4)
    public LatLng latLngStart;
    @PropertyIndex(index = 5)
    public TimeBySix timeEnd;
    @PropertyIndex(index = 6)
    public LatLng latLngEnd;
    @PropertyIndex(index = 7)
    public int distance;
    @PropertyIndex(index = 8)
    public int timeWaiting;
    @PropertyIndex(index = 9)
    public int cost;
    @PropertyIndex(index = 10)
    public byte eyeGod;
    /**
     * Kept as a raw byte; nothing in this class interprets it.
     */
    @PropertyIndex(index = 11)
    public byte stateTrip;
    @PropertyIndex(index = 12)
    public short bookId;
    @PropertyIndex(index = 13)
    public int bbSign;
    @PropertyIndex(index = 14)
    public int bbDetalSign;
    @PropertyIndex(index = 15)
    public int bbTimeWaiting;

    /**
     * The flag is inverted, so a clear bit means connected. For example, state = 0x800 gives false
     * and state = 0 gives true.
     */
    public boolean isConnectedClock() {
        int flagClock = (state >> 11) & 1;
        return flagClock == 0;
    }

    public boolean isStopTrip() {
        // The expression is 2 × bit 1 + bit 0, the same formula as ACKPing7601.getClockState. That
        // method is private, so the formula is repeated inline. For example, state = 7 gives cur
        // 3, which is a stop.
        int cur = 2 * ((state >> 1) & 1) + (state & 1);
        return cur == 3;
    }

    public boolean hasTrip() {
        // For example, state = 1 or 0x801 gives cur 1 and returns true, while state = 3 gives 3
        // and returns false. hasTrip and isStopTrip therefore never hold at the same time.
        int cur = 2 * ((state >> 1) & 1) + (state & 1);
        return cur == 1;
    }

    @Override
    public BBMessageType getType() {
        return BBMessageType.ACK_INFO;
    }

    @Override
    public String toLog() {
        StringBuilder sb = new StringBuilder();
        // timeStart.getTime() and timeEnd.getTime() are called without checks, so both times must
        // be set before logging or a NullPointerException follows. bbDetalSign and bbTimeWaiting
        // are left out of the log.
        sb.append("Trạng thái định vị: ").append(state)
                .append(";Vận tốc GPS: ").append(speedGPS)
                .append(";Vận tốc cơ: ").append(speedVehicle)
                .append(";Thời gian lên xe: ").append(BBUtils.formatDate(timeStart.getTime()))
                .append(";Tọa độ lên xe: ").append(BBUtils.formatLatlng(latLngStart))
                .append(";Thời gian xuống xe: ").append(BBUtils.formatDate(timeEnd.getTime()))
                .append(";Tọa độ xuống xe: ").append(BBUtils.formatLatlng(latLngEnd))
                .append(";Khoảng cách: ").append(distance).append(" m")
                .append(";Thời gian chờ: ").append(timeWaiting).append(" phút")
                .append(";Tổng tiền: ").append(cost)
                .append(";Mắt thần: ").append(eyeGod)
                .append(";Trạng thái cuốc khách: ").append(stateTrip)
                .append(";ID cuốc: ").append(bookId)
                .append(";Xung ").append(bbSign);
        return sb.toString();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public byte getSpeedGPS() {
        return speedGPS;
    }

    public void setSpeedGPS(byte speedGPS) {
        this.speedGPS = speedGPS;
    }

    public byte getSpeedVehicle() {
        return speedVehicle;
    }

    public void setSpeedVehicle(byte speedVehicle) {
        this.speedVehicle = speedVehicle;
    }

    public TimeBySix getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(TimeBySix timeStart) {
        this.timeStart = timeStart;
    }

    public LatLng getLatLngStart() {
        return latLngStart;
    }

    public void setLatLngStart(LatLng latLngStart) {
        this.latLngStart = latLngStart;
    }

    public TimeBySix getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(TimeBySix timeEnd) {
        this.timeEnd = timeEnd;
    }

    public LatLng getLatLngEnd() {
        return latLngEnd;
    }

    public void setLatLngEnd(LatLng latLngEnd) {
        this.latLngEnd = latLngEnd;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getTimeWaiting() {
        return timeWaiting;
    }

    public void setTimeWaiting(int timeWaiting) {
        this.timeWaiting = timeWaiting;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public byte getEyeGod() {
        return eyeGod;
    }

    public void setEyeGod(byte eyeGod) {
        this.eyeGod = eyeGod;
    }

    public byte getStateTrip() {
        return stateTrip;
    }

    public void setStateTrip(byte stateTrip) {
        this.stateTrip = stateTrip;
    }

    public short getBookId() {
        return bookId;
    }

    public void setBookId(short bookId) {
        this.bookId = bookId;
    }

    public int getBbSign() {
        return bbSign;
    }

    public void setBbSign(int bbSign) {
        this.bbSign = bbSign;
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
