package com.peltafen.android.ble.message.sent;

import com.peltafen.android.ble.message.BBMessageType;

/**
 * Define the type of class is requested send to SW
 */
public interface ISendMessage {

    /**
     * Get this message type to know which message sends to smart watch
     *
     * @return kind of message
     */
    BBMessageType getMessageType();

    /**
     * Assign an unique message code, this code is referent in queue of sent message
     *
     * @return the code of message
     */
    int getMessageCode();

}
