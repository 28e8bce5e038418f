/*
 * Holds an untyped payload with an action code; the two constants give the action values 1 and 2,
 * and the no-argument constructor leaves the payload null and the action 0, which matches neither
 * constant.
 */
package com.mivitra.taxidriver.client.feature.receipt.event;

/**
 * This class use to send back the payment details
 */

public class PaymentCompleteEvent {
    public static final int FROM_INPUT = 1;
    public static final int FROM_RESULT = 2;
    private Object object;
    private int action;
    public PaymentCompleteEvent() {
    }
    public PaymentCompleteEvent(Object object, int action) {
        this.object = object;
        this.action = action;
    }
    public Object getObject() {
        return object;
    }
    public int getAction() {
        return action;
    }
}
