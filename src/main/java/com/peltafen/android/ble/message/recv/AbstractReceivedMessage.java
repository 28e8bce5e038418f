/*
 * Base type for received messages; each reports its BBMessageType.
 */
package com.peltafen.android.ble.message.recv;

import com.peltafen.android.ble.message.BBMessageType;

public abstract class AbstractReceivedMessage {

    abstract BBMessageType getType();
}
