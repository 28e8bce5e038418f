package com.peltafen.android.ble.constant;

/** Trạng thái kết nối của ứng dụng và thiết bị điện tử. */
public enum ConnectState {
    /** Thiết bị điện tử tắt nguồn hoặc hết pin. */
    HW_TURN_OFF,
    /** Ứng dụng chưa kết nối tới thiết bị điện tử. */
    BLACKBOX_DISCONNECT,
    /** Ứng dụng đã hoàn thành kết nối tới thiết bị điện tử. */
    BLACKBOX_CONNECTED,
    /** Ứng dụng đang kết nối tới thiết bị điện tử. */
    BLACKBOX_CONNECTING
}
