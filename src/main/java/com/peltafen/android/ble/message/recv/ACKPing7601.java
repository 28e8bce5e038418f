/*
 * Holds the fields of a received ping acknowledgement: position, GPS and vehicle speeds, a status
 * bitfield, clock distance, waiting time and price, pulse counters and a book id, numbered 0 to 10
 * by PropertyIndex for the serializer. The time field has no annotation, so it is only set through
 * setTime. Several helpers read stateLoca as a bitfield. Bits 0 and 1 give a clock state from 0 to
 * 3 through getClockState, bit 11 clear means the clock is connected, and bit 20 set means
 * hasUser. toLog turns these into a semicolon-separated summary.
 */
package com.peltafen.android.ble.message.recv;

import com.peltafen.android.ble.constant.BBUtils;
import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.ILog;
import com.peltafen.android.serializer.annotation.PropertyIndex;
import com.google.android.gms.maps.model.LatLng;

public class ACKPing7601 extends AbstractReceivedMessage implements ILog {

    // Kinh do, vi do
    @PropertyIndex(index = 0)
    public LatLng latLng;
    // Toc do GPS
    @PropertyIndex(index = 1)
    public byte speedGPS;
    // Toc do vehicle
    @PropertyIndex(index = 2)
    public byte speedVehicle;
    // Trang thai dinh vi
    @PropertyIndex(index = 3)
    public int stateLoca;
    // Quang duong cua khách
    @PropertyIndex(index = 4)
    public int clockDistance;
    // Thoi gian dung
    @PropertyIndex(index = 5)
    public int clockTimeWaiting;
    // Tien cua khach
    @PropertyIndex(index = 6)
    public int clockPrice;
    // So xung
    @PropertyIndex(index = 7)
    public int bbSign;
    // Ma cuoc
    @PropertyIndex(index = 8)
    public short bookId;
    // Detal xung
    @PropertyIndex(index = 9)
    public int bbDetalSign;
    // Thoi gian doi
    @PropertyIndex(index = 10)
    public int bbTimeWaiting;
    //Thoi gian nhan
    public long time;

    @Override
    public String toLog() {
        StringBuilder sb = new StringBuilder();
        // BBState.getStateClock only knows the values 0, 1 and 3, so clock state 2 (bit 1 set, bit
        // 0 clear) is logged as NONE. The fields bbDetalSign, bbTimeWaiting and time are not
        // logged.
        sb.append("Vị trí: ").append(BBUtils.formatLatlng(latLng))
                .append(";Vận tốc GPS: ").append(speedGPS)
                .append(";Vận tốc cơ: ").append(speedVehicle)
                .append(";Trạng thái (ĐH): ").append(BBState.getStateClock(getClockState()).name())
                .append(";Kết nối ĐH: ").append(isConnectedClock() ? "Có" : "Không")
                .append(";Km có khách(ĐH): ").append(clockDistance).append(" m")
                .append(";Thời gian chờ (ĐH): ").append(clockTimeWaiting).append(" phút")
                .append(";Tiền (ĐH): ").append(clockPrice)
                .append(";Xung: ").append(bbSign)
                .append(";BookID: ").append(bookId);
        return sb.toString();
    }

    /**
     * True only when bits 0 and 1 are both set, for example stateLoca = 3 or 7.
     */
    public boolean isStopTrip() {
        return getClockState() == 3;
    }

    /**
     * This is the same test as hasTrip: bit 0 set and bit 1 clear, for example stateLoca = 1 or 5.
     */
    public boolean isTurnOnClock() {
        return getClockState() == 1;
    }

    /**
     * States 1 and 3 both have bit 0 set, so this is true whenever bit 0 is set, whatever bit 1
     * holds.
     */
    public boolean hasUserOnClock() {
        int state = getClockState();

        return state == 1 || state == 3;
    }

    public boolean hasUserOnClockAndValidBook() {
        return hasUserOnClock() && isValidBook();
    }

    /**
     * bookId is a signed short, so only 1 to 32767 count as valid; zero and any negative value
     * fail.
     */
    public boolean isValidBook() {
        return bookId > 0;
    }

    /**
     * Combines bit 1 (weight 2) and bit 0 (weight 1) and ignores every higher bit. For example,
     * stateLoca = 6 (binary 110) gives stop 1 and state 0, so the result is 2; stateLoca = 0x803
     * gives 3.
     */
    private int getClockState() {
        int stop = (stateLoca >> 1) & 1;
        int state = stateLoca & 1;
        return stop * 2 + state;
    }

    public boolean hasTrip() {
        return getClockState() == 1;
    }

    /**
     * Reads bit 20 on its own, independent of the clock bits. For example, stateLoca = 1 << 20
     * makes this true while getClockState is still 0.
     */
    public boolean hasUser() {
        int state = (stateLoca >> 20) & 1;
        return state == 1;
    }

    /**
     * The flag is inverted, so a clear bit means connected. For example, stateLoca = 0x800 gives
     * false and stateLoca = 0 gives true.
     */
    public boolean isConnectedClock() {
        int flagClock = (stateLoca >> 11) & 1;
        return flagClock == 0;
    }

    @Override
    public BBMessageType getType() {
        return BBMessageType.ACK_PING;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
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

    public int getStateLoca() {
        return stateLoca;
    }

    public void setStateLoca(int stateLoca) {
        this.stateLoca = stateLoca;
    }

    public int getClockDistance() {
        return clockDistance;
    }

    public void setClockDistance(int clockDistance) {
        this.clockDistance = clockDistance;
    }

    public int getClockTimeWaiting() {
        return clockTimeWaiting;
    }

    public void setClockTimeWaiting(int clockTimeWaiting) {
        this.clockTimeWaiting = clockTimeWaiting;
    }

    public int getClockPrice() {
        return clockPrice;
    }

    public void setClockPrice(int clockPrice) {
        this.clockPrice = clockPrice;
    }

    public int getBbSign() {
        return bbSign;
    }

    public void setBbSign(int bbSign) {
        this.bbSign = bbSign;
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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
