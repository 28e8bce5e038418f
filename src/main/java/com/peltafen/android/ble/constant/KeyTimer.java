package com.peltafen.android.ble.constant;

/** Key timer. */
public enum KeyTimer {
    /** Thời gian khởi động lại kết nối thiết bị bluetooth BLE. */
    MAX_TIME_RESTART_CONNECT(3000),
    /** Thời gian quét lại khi xe ở xa. */
    RESCAN_WITH_FAR_VEHICLE(10000);
    private long milestoneTime;

    KeyTimer(long milestoneTime) {
        this.milestoneTime = milestoneTime;
    }

    public final int getKey() {
        // The key is the ordinal, so reordering the constants changes every key.
        return ordinal();
    }

    public final long getMilestoneTime() {
        return milestoneTime;
    }
}
