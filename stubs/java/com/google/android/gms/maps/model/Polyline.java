// Stands for a line on Google's map: one of the map's overlays until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Object> overlays;

    public Polyline(PolylineOptions options, List<Object> overlays) {
        this.options = options;
        this.overlays = overlays;
        overlays.add(this);
    }

    public void remove() {
        overlays.remove(this);
    }
}
