/*
 * Holds a trip's recorded route and its length together, both fixed in the constructor. It uses
 * the LatLng class of the Google Maps Java client, not the Android maps LatLng used by
 * VehicleMarker.
 */
package com.mivitra.taxidriver.client.core.payment;

import com.google.maps.model.LatLng;

import java.util.List;

/**
 * The GPS points recorded during a trip, in order, and the length of the line through them in
 * metres.
 */
public class TripTrackingLocation {
    /**
     * Kept as the list passed in, so later changes to that list show through here.
     */
    private final List<LatLng> tripLocation;
    /**
     * Stored as given and never recomputed from the points.
     */
    private final double distance;

    public TripTrackingLocation(List<LatLng> tripLocation, double distance) {
        this.tripLocation = tripLocation;
        this.distance = distance;
    }

    public List<LatLng> getTripLocation() {
        return tripLocation;
    }

    public double getDistance() {
        return distance;
    }
}
