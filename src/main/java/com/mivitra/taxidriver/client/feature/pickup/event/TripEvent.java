/*
 * Describes a trip change passed between components as an int action code, taken from the ACTION_
 * constants, plus an optional untyped payload. The String constants name cancellation origins, and
 * the class itself does not use them.
 */
package com.mivitra.taxidriver.client.feature.pickup.event;

import java.io.Serializable;

public class TripEvent implements Serializable {
    public static final int ACTION_CANCEL = 1;
    public static final int ACTION_UPDATE_DESTINATION = 2;
    public static final int ACTION_INCIDENT = 3;
    public static final int ACTION_UPDATE_BOOK = 4;
    public static final int ACTION_WRONG_PAX = 5;
    /**
     * Both constructors overwrite this, so the -1 default never survives construction.
     */
    private int action = -1;
    private Object object;

    public static final String CC_CANCEL = "CC";
    public static final String PARTNER_CANCEL = "Partner";
    public static final String M_DISPATCHER = "mDispatcher";

    /**
     * The payload stays null with this constructor.
     */
    public TripEvent(int action) {
        this.action = action;
    }

    public TripEvent(Object object, int action) {
        this.object = object;
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
