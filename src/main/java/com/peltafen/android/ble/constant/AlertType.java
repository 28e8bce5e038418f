/*
 * Defines alert kinds as single-bit int flags, so several alerts can be held in one int by OR-ing
 * them and tested with AND. NONE is zero, meaning no bit is set. AlertTypeDef lets lint check that
 * values given to annotated ints come from these constants or combinations of them.
 */
package com.peltafen.android.ble.constant;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Các loại cảnh báo, có thể kết hợp dạng cờ bit.
 */
public final class AlertType implements IConstant {
    /**
     * NONE is zero and is not listed in the IntDef, so OR-ing it into a value changes nothing.
     */
    public static final int NONE = 0;
    /**
     * BLUETOOTH_ENABLING is bit 0. Each following constant moves one bit higher, so
     * BLUETOOTH_CONNECT_TIMEOUT is 1 << 12 = 4096.
     */
    public static final int BLUETOOTH_ENABLING = 1;
    public static final int BLUETOOTH_ENABLE = 1 << 1;
    public static final int BLUETOOTH_DISABLE = 1 << 2;
    public static final int BLUETOOTH_NOTCONNECT = 1 << 3;
    public static final int BLUETOOTH_CONNECTING = 1 << 4;
    public static final int BLUETOOTH_CONNECT = 1 << 5;
    public static final int BLUETOOTH_CONNECT_SUCCESS = 1 << 6;
    public static final int BLUETOOTH_ILLEGAL_ADDRESS = 1 << 7;
    public static final int BLUETOOTH_PAIRED = 1 << 8;
    public static final int BLUETOOTH_PAIRING = 1 << 9;
    public static final int BLUETOOTH_UNPAIR = 1 << 10;
    public static final int BLUETOOTH_ERROR = 1 << 11;
    public static final int BLUETOOTH_CONNECT_TIMEOUT = 1 << 12;

    // Black box
    public static final int WRONG_XNCODE = 1 << 13;
    public static final int BLACKBOX_RESET = 1 << 14;

    // Received location.
    public static final int FAR_VEHICLE = 1 << 15;
    public static final int NO_SIGN = 1 << 16;
    public static final int FOUND_DEVICE = 1 << 17;

    // Other.
    public static final int STOP_SERVICE = 1 << 18;
    /**
     * UNSUPPORTED is the highest bit used here, 1 << 19 = 524288, so every flag fits in one int
     * with room to spare.
     */
    public static final int UNSUPPORTED = 1 << 19;

    /**
     * SOURCE retention means the annotation exists only for lint checks and is dropped from the
     * compiled class; flag = true lets lint accept OR-combined values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            BLUETOOTH_ENABLING,
            BLUETOOTH_ENABLE,
            BLUETOOTH_DISABLE,
            BLUETOOTH_NOTCONNECT,
            BLUETOOTH_CONNECTING,
            BLUETOOTH_CONNECT,
            BLUETOOTH_CONNECT_SUCCESS,
            BLUETOOTH_ILLEGAL_ADDRESS,
            BLUETOOTH_PAIRED,
            BLUETOOTH_PAIRING,
            BLUETOOTH_UNPAIR,
            BLUETOOTH_ERROR,
            BLUETOOTH_CONNECT_TIMEOUT,

            WRONG_XNCODE,
            BLACKBOX_RESET,

            NO_SIGN,
            FAR_VEHICLE,

            FOUND_DEVICE,

            STOP_SERVICE,

            UNSUPPORTED
    })
    public @interface AlertTypeDef {
    }
}
