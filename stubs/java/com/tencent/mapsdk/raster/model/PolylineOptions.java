// Stands for Tencent's line description: its points, colour and width.
package com.tencent.mapsdk.raster.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies each point in order and keeps colour and width.
 */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color;
    private float width;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
