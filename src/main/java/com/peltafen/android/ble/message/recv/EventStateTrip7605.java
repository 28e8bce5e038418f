/*
 * Holds a received trip-state event: a clock-connection boolean, a clock state byte, start and end
 * TimeBySix and LatLng pairs, distance, waiting time, cost, eyeGod and a book id, numbered 0 to 10
 * for the serializer. Here state is a plain code matched against StateClock, not a bitfield like
 * the status integers in ACKPing7601 and AckInfo7602. Each isClock helper compares state against a
 * single StateClock value, and toLog turns the byte into a StateClock name.
 */
package com.peltafen.android.ble.message.recv;

import com.peltafen.android.ble.constant.BBUtils;
import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;
import com.peltafen.android.serializer.annotation.PropertyIndex;
import com.peltafen.android.serializer.model.TimeBySix;
import com.google.android.gms.maps.model.LatLng;

public class EventStateTrip7605 extends AbstractReceivedMessage implements ILog {
    @PropertyIndex(index = 0)
    public boolean stateConnectedClock;
    /**
     * Expected to hold a StateClock code from 0 to 4. Any other value makes every isClock helper
     * false, and toLog prints it as NONE.
     */
    @PropertyIndex(index = 1)
    public byte state;
    @PropertyIndex(index = 2)
    public TimeBySix startTime;
    @PropertyIndex(index = 3)
    public LatLng startLatLng;
    @PropertyIndex(index = 4)
    public TimeBySix endTime;
    @PropertyIndex(index = 5)
    public LatLng endLatLng;
    @PropertyIndex(index = 6)
    public int distance;
    @PropertyIndex(index = 7)
    public int timeWaiting;
    @PropertyIndex(index = 8)
    public int cost;
    @PropertyIndex(index = 9)
    public byte eyeGod;
    @PropertyIndex(index = 10)
    public short bookId;

    @Override
    public String toLog() {
        StringBuilder sb = new StringBuilder();
        // startTime and endTime must both be set, because getTime() is called on them directly.
        // The state byte widens to int, so a negative byte matches no StateClock value and is
        // logged as NONE.
        sb.append("Kết nối ĐH: ").append(stateConnectedClock ? "Có" : "Không")
                .append(";Trạng thái ĐH: ").append(StateClock.getStateClock(state).name())
                .append(";Thời gian lên xe: ").append(BBUtils.formatDate(startTime.getTime()))
                .append(";Vị trí lên xe: ").append(BBUtils.formatLatlng(startLatLng))
                .append(";Thời gian xuống xe: ").append(BBUtils.formatDate(endTime.getTime()))
                .append(";Ví trí xuống xe: ").append(BBUtils.formatLatlng(endLatLng))
                .append(";Khoảng cách: ").append(distance).append(" m")
                .append(";Thời gian chờ: ").append(timeWaiting).append(" phút")
                .append(";Tổng tiền: ").append(cost).append(" VND")
                .append(";Mắt thần: ").append(eyeGod)
                .append(";ID cuốc: ").append(bookId);
        return sb.toString();
    }

    @Override
    public BBMessageType getType() {
        return BBMessageType.EVENT_STATE_TRIP;
    }

    /**
     * Compares against 2. This numbering differs from BBState, where the bit-derived value 3 means
     * a stop.
     */
    public boolean isClockStop() {
        return state == StateClock.STOP.getState();
    }

    /**
     * Compares against 1, the same number that hasTrip tests in the bitfield classes.
     */
    public boolean isClockOn() {
        return state == StateClock.ON.getState();
    }

    /**
     * Compares against 3, which BBState instead uses for STOP_WAIT.
     */
    public boolean isClockOff() {
        return state == StateClock.OFF.getState();
    }

    /**
     * Compares against 4, a code that has no BBState counterpart.
     */
    public boolean isClockStopAgain() {
        return state == StateClock.STOP_AGAIN.getState();
    }

    public boolean isStateConnectedClock() {

        return stateConnectedClock;
    }

    public void setStateConnectedClock(boolean stateConnectedClock) {
        this.stateConnectedClock = stateConnectedClock;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public TimeBySix getStartTime() {
        return startTime;
    }

    public void setStartTime(TimeBySix startTime) {
        this.startTime = startTime;
    }

    public LatLng getStartLatLng() {
        return startLatLng;
    }

    public void setStartLatLng(LatLng startLatLng) {
        this.startLatLng = startLatLng;
    }

    public TimeBySix getEndTime() {
        return endTime;
    }

    public void setEndTime(TimeBySix endTime) {
        this.endTime = endTime;
    }

    public LatLng getEndLatLng() {
        return endLatLng;
    }

    public void setEndLatLng(LatLng endLatLng) {
        this.endLatLng = endLatLng;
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

    public short getBookId() {
        return bookId;
    }

    public void setBookId(short bookId) {
        this.bookId = bookId;
    }
}
