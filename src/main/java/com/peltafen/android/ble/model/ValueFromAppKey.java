package com.peltafen.android.ble.model;

/**
 * Possible values of key field
 */
public enum ValueFromAppKey {

    /**
     * Each constant keys a ValueFromApp, which may carry a value.
     */
    NONE,
    RESTART_WORKING,
    STOP_SERVICE,
    ENABLE_BLUETOOTH,
    CHECK_CONNECTION

}
