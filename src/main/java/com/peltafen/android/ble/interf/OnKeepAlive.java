/*
 * Supplies a delay in milliseconds and receives an int loop-timer value.
 */
package com.peltafen.android.ble.interf;

public interface OnKeepAlive {

    public int getDelayMillis();

    public void onLoopTimer(int value);

}
