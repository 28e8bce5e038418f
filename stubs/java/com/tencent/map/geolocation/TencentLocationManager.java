// Stands for Tencent's location service; it hands the work on to Android's GPS provider.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class TencentLocationManager {
    // One Android listener per caller's listener, so a repeated request replaces the earlier one.
    private static final Map<TencentLocationListener, LocationListener> forwards = new HashMap<>();
    private final LocationManager locationManager;

    private TencentLocationManager(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public static TencentLocationManager getInstance(Context context) {
        return new TencentLocationManager(context.getSystemService(LocationManager.class));
    }

    public void requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        // Error 0: the fix came without error.
        LocationListener forward = forwards.computeIfAbsent(listener,
                l -> location -> l.onLocationChanged(new TencentLocation(location), 0, "OK"));
        // Only Android's GPS provider is asked here and the request level is ignored, unlike
        // Tencent, which also locates by network.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, forward,
                Looper.getMainLooper());
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener forward = forwards.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }
}
