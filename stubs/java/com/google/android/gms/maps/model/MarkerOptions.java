// Stands for Google Maps' marker description; it keeps what it is set to.
package com.google.android.gms.maps.model;

/**
 * Keeps set values; anchors start at zero, unlike Google Maps' bottom-centre marker anchor.
 */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float alpha = 1;
    private float anchorU;
    private float anchorV;
    private float infoWindowAnchorU;
    private float infoWindowAnchorV;

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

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

    public MarkerOptions infoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
        return this;
    }
}
