/*
 * Notified with the message type whose sending timed out.
 */
package com.peltafen.android.ble.interf;

import com.peltafen.android.ble.message.BBMessageType;

public interface OnSendMessageTimeoutListener {

    public void onHandleSendMessageTimeout(BBMessageType bbMessageType);
}
