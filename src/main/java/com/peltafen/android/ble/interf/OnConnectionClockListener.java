/*
 * Single callback reporting whether the connection clock is connected.
 */
package com.peltafen.android.ble.interf;

public interface OnConnectionClockListener {
    public void OnConnectionClockState(final boolean connect);
}
