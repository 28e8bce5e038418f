/*
 * Hooks for a sending thread: start check, raw received bytes, ticks that may throw SendException,
 * and a final status.
 */
package com.peltafen.android.ble.interf;

import com.peltafen.android.ble.SendException;
import com.peltafen.android.ble.constant.SendThreadStatus;

public interface OnBBMessageReceived {

    public boolean onStartThreadSending();

    public void onReceived(byte[] rawData);

    public void onTick(long gap) throws SendException;

    public void onFinishThreadSending(SendThreadStatus status, Object data);

}
