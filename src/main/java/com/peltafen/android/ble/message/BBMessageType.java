package com.peltafen.android.ble.message;

import com.peltafen.android.ble.message.recv.ACKPing7601;
import com.peltafen.android.ble.message.recv.ACKStart7600;
import com.peltafen.android.ble.message.recv.AckBackBoxTrip7607;
import com.peltafen.android.ble.message.recv.AckInfo7602;
import com.peltafen.android.ble.message.recv.BlackBoxReset7606;
import com.peltafen.android.ble.message.recv.EventInfo7603;
import com.peltafen.android.ble.message.recv.EventStateTrip7605;

/**
 * Các chuẩn giao tiếp bluetooth low energy.
 */
public enum BBMessageType {

    /**
     * Returned for any id that matches no constant, so lookups never yield null.
     */
    UNKNOW(-1),

    /** Message gửi lệnh bắt đầu làm việc */
    START_WORK(6700),

    /**
     * 67xx ids are sent. 76xx ids are received and carry the class their body is decoded into.
     */
    ACK_START(7600,ACKStart7600.class),

    /** Message gửi trạng thái ping.g-sensor */
    PING(6701) ,

    ACK_PING(7601, ACKPing7601.class),

    INFO(6702),

    /** nhận tín hiệu comfirm từ hộp khi ghi log status trip xuống hộp */
    ACK_INFO(7602, AckInfo7602.class),

    EVENT_INFO(7603, EventInfo7603.class),

    CONFIRM_EVENT(6703),

    /** nhận tín hiệu trạng thái của trip */
    EVENT_STATE_TRIP(7605, EventStateTrip7605.class) ,

    /** gửi event lên hộp - xác nhận nhận xong log event*/
    CONFIRM_EVENT_TRIP(6705),


    /** Gửi lên hộp danh sách trip.*/
    BLACKBOX_TRIP(6707),

    /** Sau khi gửi xong trip xuống, nhận tin ack để hiển thị*/
    ACK_BLACKBOX_TRIP(7607, AckBackBoxTrip7607.class),

    /** Khi log out thì gửi xuống Bluetooth để ở trạng thái tắt*/
    STOP_WORKING(6751),

    /** Nhận lệnh - trả về log rỗng (message 7606 none) để tiếp tục gửi xuống hộp.*/
    BLACKBOX_RESET(7606, BlackBoxReset7606.class),

    ;

    private int id;
    /**
     * Null for send-only types; BBMessage then leaves the received body null.
     */
    private Class<?> cls;

    BBMessageType(int id) {
        this(id, null);
    }

    BBMessageType(int id, Class<?> cls) {
        this.id = id;
        this.cls = cls;
    }

    public final int getId() {
        return id;
    }

    public final Class<?> getReceivedClass() {
        return cls;
    }

    /**
     * Linear scan over all constants. An unmatched id gives UNKNOW, whose null class skips body
     * decoding.
     */
    public static BBMessageType getMessageType(int id) {
        for (BBMessageType bbMessageType : BBMessageType.values()) {
            if (id == bbMessageType.getId()) {
                return bbMessageType;
            }
        }
        return UNKNOW;
    }
}
