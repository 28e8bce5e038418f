/*
 * Result kinds for a received callback: NONE, TIMEOUT or INVALIDE.
 */
package com.peltafen.android.ble.constant;

public enum ReceivedCallbackErrorType {
    NONE,
    TIMEOUT,
    INVALIDE
}
