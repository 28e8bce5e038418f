/*
 * Callback pair that a meter device calls: one when a ride closes, and one for each car reading or
 * connection change.
 */
package com.mivitra.taximeter.Kingcom;

/**
 * What a KingcomDevice reports. status "txghw_not_c" in onCarChanged means the meter is not
 * connected; any other status comes with a valid CarInfo.
 */
public interface IKingcomListener {
    void onRideChanged(RideInfo rideInfo);

    void onCarChanged(CarInfo carInfo, String status);
}
