/*
 * Callback for receiving a message with an Android Context. onStart returns a boolean, onReceived
 * gets the parsed BBMessage, isCancel reports cancellation, and onError reports an error type
 * together with the BBMessageType involved.
 */
package com.peltafen.android.ble.interf;

import android.content.Context;

import com.peltafen.android.ble.constant.ReceivedCallbackErrorType;
import com.peltafen.android.ble.message.BBMessage;
import com.peltafen.android.ble.message.BBMessageType;

public interface OnReceivedCallback {

    public boolean onStart(Context context);

    public void onReceived(Context context, BBMessage bbMessage);

    public boolean isCancel(Context context);

    public void onError(Context context, ReceivedCallbackErrorType error, BBMessageType bbMessageType);

}
