/*
 * Phases of a GATT connection: none, connecting, disconnected or closed.
 */
package com.peltafen.android.ble.constant;

public enum GattStatus {
    NONE,
    CONNECTING,
    DISCONNECT,
    CLOSE
}
