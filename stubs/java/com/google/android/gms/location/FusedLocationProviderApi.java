// Stands for Play services' fused location; it hands the work on to Android's GPS provider.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    // One Android listener per caller's listener, so a repeated request replaces the earlier one.
    private final Map<LocationListener, android.location.LocationListener> forwards = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        android.location.LocationListener forward = forwards.computeIfAbsent(listener, l -> l::onLocationChanged);
        // Only GPS is asked, at the fastest interval, and the request's interval and priority are
        // ignored, where the real API picks its sources by priority and aims at the interval.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval,
                request.smallestDisplacement, forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = forwards.remove(listener);
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return client.getContext().getSystemService(LocationManager.class);
    }
}
