/*
 * Shows a Tencent map inside a touch-reporting MapViewExtension and implements QUpMapInterface by
 * converting Google LatLng, bounds and polyline types to Tencent ones. onCreateView builds
 * mapView, the container and tencentMap and places the camera at the newInstance center, so the
 * other methods need it to have run. When a touch ends, a single-thread scheduler polls the camera
 * and hops to the UI thread for each check. If the watched point moved and no zoom or double tap
 * is active, requestTask is posted 600 ms later and calls listener.onRequest. A new touch cancels
 * polling.
 */
package com.mivitra.taxidriver.library.map;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdate;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class QUpMapBoxFragment extends Fragment implements MapTouchEventListener, MapViewExtension.Listener, QUpMapInterface {
    /**
     * One shared instance, so removeCallbacks(requestTask) can cancel a posting made by
     * checkCameraMoved.
     */
    private RequestTask requestTask;
    private MapViewExtension mapContainer;
    /**
     * True from onZoomStart or onDoubleTap until onZoomEnd or the next onMapTouchDown; while it is
     * true, a detected move still updates lastCenter but posts no request.
     */
    private boolean gestureActive;
    private QUpMap.Listener listener;
    private QUpMapView mapView;
    /**
     * The map coordinate last seen by checkCameraMoved at the focus point, or at the map center
     * when no focus is set; it is null until the first check or setFocus.
     */
    private com.tencent.mapsdk.raster.model.LatLng lastCenter;
    private TencentMap tencentMap;
    /**
     * The screen point whose map coordinate is watched for movement; when null, the map center is
     * watched instead.
     */
    private Point focusPoint;

    /**
     * One background thread for polling; each tick hops to the UI thread in pollCameraPosition.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pollTask;

    private Runnable pollRunnable = new Runnable() {
        public void run() {
            pollCameraPosition();
        }
    };

    /**
     * Posted on mapContainer, so it runs on the UI thread.
     */
    private class RequestTask implements Runnable{

        @Override
        public void run() {
            if (listener != null){
                listener.onRequest();
            }
        }
    }

    /**
     * Only the coordinates travel in the arguments bundle, under "lat" and "lng"; onCreateView
     * reads them back to place the first camera.
     */
    public static QUpMapBoxFragment newInstance(LatLng centerCoord) {
        QUpMapBoxFragment fragment = new QUpMapBoxFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", centerCoord.latitude);
        bundle.putDouble("lng", centerCoord.longitude);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListener(QUpMap.Listener listener) {
        this.listener = listener;
    }

    /**
     * Needs onCreateView to have run. It also resets lastCenter to the coordinate now under the
     * point, so the next poll compares against that coordinate instead of the old center.
     */
    public void setFocus(Point point){
        focusPoint = point;
        mapView.setFocus(point);
        mapContainer.setCenterCoordinates(point);
        lastCenter = mapView.getProjection().fromScreenLocation(focusPoint);
    }

    public void setGestureEnable(boolean enable){
        if (mapView != null){
            mapView.getUiSettings().setScrollGesturesEnabled(enable);
            mapView.getUiSettings().setZoomGesturesEnabled(enable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        mapView = new QUpMapView(activity);
        // With onSaveInstanceState, onResume, onPause and onDestroy below, this passes each
        // fragment lifecycle call on to the map view.
        mapView.onCreate(savedInstanceState);

        requestTask = new RequestTask();

        mapContainer = new MapViewExtension(activity);
        mapContainer.addView(mapView);
        mapContainer.addTouchEventListener(this);
        mapContainer.addZoomListener(this);

        tencentMap = mapView.getMap();
        // If getMap returns null, no gestures are configured, the camera is not placed and
        // onMapLoaded is never reported; later methods that use tencentMap depend on it being
        // non-null.
        if (tencentMap != null) {
            configureGestures();
            Bundle arguments = getArguments();

            newLatLngZoom(new LatLng(arguments.getDouble("lat"),
                    arguments.getDouble("lng")), false);

            tencentMap.setOnMapLoadedListener(() -> {
                if (listener != null){
                    listener.onMapLoaded();
                }
            });
        }

        return mapContainer;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public LatLng target() {
        // Always the map center, even when setFocus chose another watched point.
        com.tencent.mapsdk.raster.model.LatLng tencentLatLng = tencentMap.getMapCenter();
        return new LatLng(tencentLatLng.getLatitude(), tencentLatLng.getLongitude());
    }

    @Override
    public Point toScreenLocation(LatLng latLng) {
        com.tencent.mapsdk.raster.model.LatLng tencentLatLng = new com.tencent.mapsdk.raster.model.LatLng(latLng.latitude, latLng.longitude);
        return mapView.getProjection().toScreenLocation(tencentLatLng);
    }

    @Override
    public LatLng fromScreenLocation(Point point) {
        com.tencent.mapsdk.raster.model.LatLng tencentLatLng = mapView.getProjection().fromScreenLocation(point);
        return new LatLng(tencentLatLng.getLatitude(), tencentLatLng.getLongitude());
    }

    @Override
    public void scrollBy(float xPixel, float yPixel) {
        tencentMap.moveCamera(CameraUpdateFactory.scrollBy(xPixel, yPixel));
    }

    @Override
    public void zoomTo(float zoom) {
        tencentMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    @Override
    public void newLatLngZoom(LatLng latLng, boolean animate) {
        // The zoom is always MAX_MAP_ZOOM, whatever the current zoom; animate chooses
        // animateCamera over an instant moveCamera.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new com.tencent.mapsdk.raster.model.LatLng(latLng.latitude, latLng.longitude),
                QUpMap.MAX_MAP_ZOOM);
        if (animate) {
            tencentMap.animateCamera(update);
        } else {
            tencentMap.moveCamera(update);
        }
    }

    @Override
    public void newLatLngBounds(LatLngBounds latLngBounds) {
        com.tencent.mapsdk.raster.model.LatLng southwest = new com.tencent.mapsdk.raster.model.LatLng(latLngBounds.southwest.latitude, latLngBounds.southwest.longitude);
        com.tencent.mapsdk.raster.model.LatLng northeast = new com.tencent.mapsdk.raster.model.LatLng(latLngBounds.northeast.latitude, latLngBounds.northeast.longitude);

        com.tencent.mapsdk.raster.model.LatLngBounds tencentLatLngBounds = new com.tencent.mapsdk.raster.model.LatLngBounds(southwest, northeast);
        // Fits both corners with a padding of 100 and no animation.
        tencentMap.moveCamera(CameraUpdateFactory.newLatLngBounds(tencentLatLngBounds, 100));
    }

    @Override
    public Object addPolyline(PolylineOptions polylineOptions) {
        // Only the points are copied from polylineOptions; color and width are set here to a fixed
        // hex color and a width of 5 for every line.
        com.tencent.mapsdk.raster.model.PolylineOptions polyline = new com.tencent.mapsdk.raster.model.PolylineOptions();
        List<com.tencent.mapsdk.raster.model.LatLng> points = new ArrayList<>();
        for (LatLng point : polylineOptions.getPoints()){
            points.add(new com.tencent.mapsdk.raster.model.LatLng(point.latitude, point.longitude));
        }
        polyline.color(Color.parseColor("#ff3a34"));
        polyline.width(5);
        polyline.addAll(points);
        return tencentMap.addPolyline(polyline);
    }

    @Override
    public void clear() {
        tencentMap.clearAllOverlays();
    }

    @Override
    public Object addMarker(QUpMarker marker) {
        MarkerOptions options = new MarkerOptions().position(new com.tencent.mapsdk.raster.model.LatLng
                (marker.getLat(), marker.getLon()));
        // A resId of 0 or below leaves the default marker icon.
        if (marker.getResId() > 0){
            options.icon(BitmapDescriptorFactory.fromResource(marker.getResId()));
        }

        // The anchor is set only when both values are above 0, so a 0 on either side keeps the
        // default anchor.
        if (marker.getV() > 0 && marker.getU() > 0){
            options.anchor(marker.getU(), marker.getV());
        }
        // The returned Tencent marker is what QUpMarker.setObject expects for its Tencent
        // branches.
        return tencentMap.addMarker(options);
    }

    @Override
    public void setOnMarkerClickListener() {
        // Every click returns true; the info window opens only for markers with a non-empty title.
        tencentMap.setOnMarkerClickListener(marker -> {
            if (!TextUtils.isEmpty(marker.getTitle())) {
                marker.showInfoWindow();
            }
            return true;
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scheduler is shut down here and never recreated, so this instance cannot poll again
        // after onDestroy.
        cancelPolling();
        scheduler.shutdownNow();
        mapView.onDestroy();
    }

    private void cancelPolling() {
        if (pollTask != null) {
            pollTask.cancel(true);
            pollTask = null;
        }
    }

    private void startPolling() {
        cancelPolling();
        // The first tick comes 100 ms after the touch ends, then one every 5000 ms until the next
        // touch down or onDestroy; cancelPolling runs first so that only one schedule is active.
        pollTask = scheduler.scheduleAtFixedRate(pollRunnable, 100, 5 * 1000, TimeUnit.MILLISECONDS);
    }

    private void configureGestures(){
        mapView.getUiSettings().setZoomGesturesEnabled(true);
        mapView.getUiSettings().setScrollGesturesEnabled(true);
        mapView.getUiSettings().setScaleControlsEnabled(false);
    }

    private void pollCameraPosition(){
        // Runs on the scheduler thread; it drops any request still pending from the previous tick
        // before the UI-thread check decides whether to post a new one.
        mapContainer.removeCallbacks(requestTask);
        Activity activity = getActivity();
        if(activity != null){
            activity.runOnUiThread(() -> checkCameraMoved());
        }
    }

    private void checkCameraMoved(){
        try {
            com.tencent.mapsdk.raster.model.LatLng current;
            if (focusPoint != null){
                current = mapView.getProjection().fromScreenLocation(focusPoint);
            } else {
                current = tencentMap.getMapCenter();
            }

            // Counts as moved only when both latitude and longitude changed: from (10.0, 20.0), a
            // reading of (10.0, 20.5) is not a move and lastCenter stays, while (10.1, 20.5) is a
            // move. The first check always counts.
            if (lastCenter == null ||
                    (current.getLatitude() != lastCenter.getLatitude() &&
                            current.getLongitude() != lastCenter.getLongitude())) {
                if (!gestureActive){
                    // Delayed by 600 ms, so a touch move or the next tick can still remove it.
                    mapContainer.postDelayed(requestTask, 600);
                }

                lastCenter = current;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onMapTouchDown() {
        gestureActive = false;
        cancelPolling();
        if (listener != null){
            listener.onEnableClick(false);
        }
    }

    @Override
    public void onMapTouchMove(MotionEvent ev) {
        // A drag cancels a pending request, so onRequest is not reported partway through a
        // gesture.
        mapContainer.removeCallbacks(requestTask);
    }

    @Override
    public void onMapTouchUp() {
        if (listener != null){
            listener.onEnableClick(true);
        }

        startPolling();
    }

    @Override
    public void onDoubleTap() {
        gestureActive = true;
    }

    @Override
    public void onTwoFingerTap() {

    }

    @Override
    public void onZoomEnd() {
        gestureActive = false;
        mapView.getUiSettings().setScrollGesturesEnabled(true);
    }

    @Override
    public void onZoomStart() {
        // Scroll gestures stay off from here until onZoomEnd turns them back on, overriding an
        // earlier setGestureEnable(true) in the meantime.
        gestureActive = true;
        mapView.getUiSettings().setScrollGesturesEnabled(false);
    }

    @Override
    public int getMapId() {
        return 559;
    }

    @Override
    public void setMyLocationEnabled(boolean enable) {

    }

    @Override
    public void setRotateGesturesEnabled(boolean enable) {

    }
}
