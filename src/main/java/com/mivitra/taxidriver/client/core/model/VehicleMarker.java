/*
 * Animates a car marker on either a Google or a Tencent map to a new position in a straight line
 * at constant speed. The marker is kept as an Object, and the Google Marker type decides which
 * LatLng type and interpolation are used. ObjectAnimator drives the marker's position property by
 * reflection, so both marker classes must expose a matching position getter and setter.
 */
package com.mivitra.taxidriver.client.core.model;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves the car marker of either map to a new position over one second, in a straight line.
 * Google markers are moved with Google coordinates, any other marker as a Tencent one.
 */
public class VehicleMarker {
    /**
     * Typed Object because the two map libraries share no common marker type; anything that is not
     * a Google Marker is treated as a Tencent one.
     */
    private final Object marker;

    public VehicleMarker(Object marker) {
        this.marker = marker;
    }

    public void animate(LatLng position) {
        ObjectAnimator animator;
        if (marker instanceof Marker) {
            // Linear interpolation of each coordinate. For example, from latitude 10 to 20 at
            // fraction 0.5 this gives 10 + 10 * 0.5 = 15.
            TypeEvaluator<LatLng> evaluator = (fraction, a, b) -> new LatLng(
                    a.latitude + (b.latitude - a.latitude) * fraction,
                    a.longitude + (b.longitude - a.longitude) * fraction);
            // With one end value, ObjectAnimator reads the start value from the marker's current
            // position through its getter, so each call moves on from wherever the marker is now.
            animator = ObjectAnimator.ofObject(marker, "position", evaluator, position);
        } else {
            TypeEvaluator<com.tencent.mapsdk.raster.model.LatLng> evaluator = (fraction, a, b) -> new com.tencent.mapsdk.raster.model.LatLng(
                    a.getLatitude() + (b.getLatitude() - a.getLatitude()) * fraction,
                    a.getLongitude() + (b.getLongitude() - a.getLongitude()) * fraction);
            // The target always arrives as a Google LatLng, so its latitude and longitude are
            // copied into a Tencent LatLng before the Tencent marker is animated.
            animator = ObjectAnimator.ofObject(marker, "position", evaluator,
                    new com.tencent.mapsdk.raster.model.LatLng(position.latitude, position.longitude));
        }
        // One second at a constant rate, with no easing at either end.
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }
}
