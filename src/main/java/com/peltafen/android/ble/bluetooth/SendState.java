/*
 * Two public mutable fields, shared by reference, with no locking of their own.
 */
package com.peltafen.android.ble.bluetooth;

/**
 * Where sending stands; BluetoothHandler.resendStartWork clears it after queuing a start command.
 */
public class SendState {
    public boolean sending;
    public int lastSentIndex;
}
