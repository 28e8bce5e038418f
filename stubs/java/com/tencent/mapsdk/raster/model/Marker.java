// Stands for a marker on Tencent's map: it keeps what it is set to and stays among the map's overlays until removed.
package com.tencent.mapsdk.raster.model;

import java.util.List;

public final class Marker {
    private final List<Object> overlays;
    private LatLng position;
    private BitmapDescriptor icon;
    private float alpha = 1;
    private String title;

    public Marker(MarkerOptions options, List<Object> overlays) {
        this.overlays = overlays;
        position = options.position;
        icon = options.icon;
        overlays.add(this);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Nothing is drawn, so there is no window to show.
    public void showInfoWindow() {
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void remove() {
        overlays.remove(this);
    }
}
