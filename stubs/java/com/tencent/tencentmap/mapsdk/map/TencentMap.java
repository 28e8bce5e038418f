// Stands for Tencent's map: it draws nothing but keeps the camera and the overlays it is given.
package com.tencent.tencentmap.mapsdk.map;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.mapsdk.raster.model.Polyline;
import com.tencent.mapsdk.raster.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class TencentMap {
    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final View view;
    LatLng target = new LatLng(0, 0);
    float zoom;
    private final List<Object> overlays = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;

    TencentMap(View view) {
        this.view = view;
    }

    Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        update.change.accept(this);
    }

    // Nothing is drawn, so the camera reaches its end at once.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public LatLng getMapCenter() {
        return target;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, overlays);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, overlays);
    }

    public void clearAllOverlays() {
        overlays.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // Stored but never called in this stub, since nothing is drawn to tap.
        markerClickListener = listener;
    }

    // There are no tiles to load: the map counts as loaded once the main thread is free.
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onMapLoaded);
    }
}
