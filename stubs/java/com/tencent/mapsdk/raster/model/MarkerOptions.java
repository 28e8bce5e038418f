// Stands for Tencent's marker description; it keeps what it is set to.
package com.tencent.mapsdk.raster.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
