/*
 * Carries the outcome of a pickup cancellation as one untyped payload. The int constants name the
 * possible outcomes, but the class itself never reads or checks them.
 */
package com.mivitra.taxidriver.client.feature.pickup.event;

public class CancelResultEvent {
    public static final int CANCEL_ERROR = -1;
    public static final int CANCEL_SUCCESS = 1;
    public static final int CANCELED = 2;
    public static final int CANCEL_OVERTIME = 3;
    private Object object;

    public CancelResultEvent(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
