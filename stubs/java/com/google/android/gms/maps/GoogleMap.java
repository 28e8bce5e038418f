// Stands for Google's map: it draws nothing but keeps the camera, markers and polylines it is given.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    final View view;
    LatLng target = new LatLng(0, 0);
    float zoom;
    private final List<Object> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;

    GoogleMap(View view) {
        this.view = view;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        update.change.accept(this);
    }

    // Nothing is drawn, so the camera reaches its end at once.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        overlays.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, overlays);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, overlays);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // The listener is kept but never called, since this stub gets no touches on its markers.
        markerClickListener = listener;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The flag is only stored, with no permission check, where the real call throws
        // SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    // There are no tiles to load: the map counts as loaded once the main thread is free.
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }
}
