package com.peltafen.android.ble.model;

import com.peltafen.android.ble.constant.IConstant;
import com.peltafen.android.ble.message.sent.AbstractSendMessage;

/**
 * Wrap {@link AbstractSendMessage}. The message will be sent to SW in order
 * (first in first out)
 */
public class BBMessageFromApp implements IConstant {

    /**
     * An instance of body of the message
     */
    private AbstractSendMessage wrapMessage;

    /**
     * Keeps a reference to the message, not a copy, so later changes to it are seen through the
     * wrapper.
     */
    public BBMessageFromApp(AbstractSendMessage wrapMessage) {
        this.setWrapMessage(wrapMessage);
    }

    public AbstractSendMessage getWrapMessage() {
        return wrapMessage;
    }

    public void setWrapMessage(AbstractSendMessage wrapMessage) {
        this.wrapMessage = wrapMessage;
    }

}
