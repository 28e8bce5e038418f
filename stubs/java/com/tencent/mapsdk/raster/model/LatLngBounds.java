// Stands for Tencent's rectangle of coordinates.
package com.tencent.mapsdk.raster.model;

/**
 * Keeps both corners as passed, unchecked.
 */
public final class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public LatLng getNortheast() {
        return northeast;
    }
}
