/*
 * Holds the arrival distance rule, in which value only counts when isLimited is true.
 */
package com.mivitra.taxidriver.client.core.model.user;

import java.io.Serializable;

/**
 * How near the pick-up the driver must be to report arrival: value in metres, applied only when
 * isLimited.
 */
public class Arrive implements Serializable {
    private int value;
    /**
     * Defaults to false, so an absent flag means no distance check.
     */
    private boolean isLimited;

    public int getValue() {
        return value;
    }

    public boolean isLimited() {
        return isLimited;
    }
}
