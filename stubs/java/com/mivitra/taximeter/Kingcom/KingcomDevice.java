// Stands for the Kingcom (TXG) taxi meter's driver, whose protocol is not in this tree. It keeps
// the connection the app starts and stops, and reports the ride and car changes played on it
// through playCarChanged and playRideChanged, as the meter would report them.
package com.mivitra.taximeter.Kingcom;

import android.content.Context;

public class KingcomDevice {
    /** The device between startConnection and destroyConnection; the meter reports to it. */
    private static KingcomDevice current;

    private final IKingcomListener listener;
    private boolean resumed;

    public KingcomDevice(Context context, IKingcomListener listener) {
        this.listener = listener;
    }

    public void startConnection() {
        current = this;
    }

    public void resumeConnection() {
        resumed = true;
    }

    public void destroyConnection() {
        resumed = false;
        if (current == this) {
            current = null;
        }
    }

    /** Plays the meter reporting the car: status "txghw_not_c" when the meter is not connected. */
    public static void playCarChanged(CarInfo carInfo, String status) {
        KingcomDevice device = current;
        if (device != null && device.resumed) {
            device.listener.onCarChanged(carInfo, status);
        }
    }

    /** Plays the meter reporting a closed ride. */
    public static void playRideChanged(RideInfo rideInfo) {
        KingcomDevice device = current;
        if (device != null && device.resumed) {
            device.listener.onRideChanged(rideInfo);
        }
    }
}
