// Stands for Tencent's coordinate pair, in degrees.
package com.tencent.mapsdk.raster.model;

/**
 * Holds two degree values as given.
 */
public final class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
