/*
 * Immutable value for one finished ride: every field is final and is set once by the constructor,
 * then read back through getters only.
 */
package com.mivitra.taximeter.Kingcom;

import java.io.Serializable;

/**
 * A ride the Kingcom meter has closed: distance, fare, where it ended and the meter's own record
 * of it (hwData). Serializable because it travels in a FragmentEvent through an Intent.
 */
public class RideInfo implements Serializable {
    /**
     * Distance and amount are stored as the caller's doubles, with no unit conversion here.
     */
    private final double distance;
    private final double amount;
    private final double endLatitude;
    private final double endLongitude;
    private final String _hwData;

    /**
     * Arguments go straight to the fields in order, with no checks; hwData may be null and is kept
     * as given.
     */
    public RideInfo(double distance, double amount, double endLatitude, double endLongitude, String hwData) {
        this.distance = distance;
        this.amount = amount;
        this.endLatitude = endLatitude;
        this.endLongitude = endLongitude;
        this._hwData = hwData;
    }

    public double getDistance() {
        return distance;
    }

    public double getAmount() {
        return amount;
    }

    public double getEndLatitude() {
        return endLatitude;
    }

    public double getEndLongitude() {
        return endLongitude;
    }

    public String get_hwData() {
        return _hwData;
    }
}
