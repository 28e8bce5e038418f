// Stands for Google Maps' projection: a linear mapping around the camera target, 256 pixels per world at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;
    private final double degreesPerPixel;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.degreesPerPixel = 360 / (256 * Math.pow(2, zoom));
        this.width = width;
        this.height = height;
    }

    static float zoomFor(double degreesPerPixel) {
        return (float) (Math.log(360 / (256 * degreesPerPixel)) / Math.log(2));
    }

    LatLng at(double x, double y) {
        // Latitude is linear in pixels here, where the real map uses Web Mercator, so far points
        // land elsewhere.
        return new LatLng(target.latitude - (y - height / 2.0) * degreesPerPixel,
                target.longitude + (x - width / 2.0) * degreesPerPixel);
    }

    public LatLng fromScreenLocation(Point point) {
        return at(point.x, point.y);
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(width / 2.0 + (latLng.longitude - target.longitude) / degreesPerPixel),
                (int) Math.round(height / 2.0 - (latLng.latitude - target.latitude) / degreesPerPixel));
    }
}
