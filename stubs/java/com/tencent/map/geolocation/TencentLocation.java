// Stands for a Tencent location fix, read from the Android fix it was made from.
package com.tencent.map.geolocation;

import android.location.Location;

public final class TencentLocation {
    private final Location location;

    TencentLocation(Location location) {
        this.location = location;
    }

    public String getProvider() {
        return location.getProvider();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getBearing() {
        return location.getBearing();
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    // In nanoseconds: its caller sets it as the Android fix's elapsed realtime in nanoseconds.
    public long getElapsedRealtime() {
        return location.getElapsedRealtimeNanos();
    }
}
