/*
 * Hosts a Google map inside a MapViewExtension wrapper and turns the user's finished drags into
 * delayed onRequest callbacks on the QUpMap.Listener. Touch and zoom events from the wrapper drive
 * the flow: touch down stops polling and clears suppression, touch up restarts polling, and double
 * taps or pinch zooms set suppressRequest. Polling runs on a background scheduler but hops to the
 * UI thread to compare the camera target with lastTarget, and if it moved, posts requestTask on
 * the view after 600 ms. Camera, marker and polyline calls go straight to the GoogleMap, so they
 * need the getMapAsync callback to have run first.
 */
package com.mivitra.taxidriver.library.map;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class QUpSupportMapFragment extends SupportMapFragment implements MapTouchEventListener, MapViewExtension.Listener, QUpMapInterface {
    /**
     * Null until the getMapAsync callback runs; only setGestureEnable checks it for null before
     * use.
     */
    private GoogleMap map;
    /**
     * Screen pixel whose map coordinate counts as the target; when null the camera centre is used
     * instead.
     */
    private Point focusPoint;
    private QUpMap.Listener listener;
    private MapViewExtension mapView;
    /**
     * Baseline coordinate that each poll compares against.
     */
    private LatLng lastTarget;
    private RequestRunnable requestTask;
    /**
     * Set by double tap and zoom start, so the next detected move updates lastTarget without
     * posting a request; cleared on touch down and zoom end.
     */
    private boolean suppressRequest;
    /**
     * Single thread, so poll runs never overlap; it is shut down in onDestroy and never recreated,
     * so polling cannot restart after that.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pollTask;
    private Runnable pollRunnable = this::pollCameraPosition;

    /**
     * The "lat"/"lng" arguments are read by the getMapAsync callback in onCreateView to place the
     * first camera position.
     */
    public static QUpSupportMapFragment newInstance(LatLng target) {
        QUpSupportMapFragment fragment = new QUpSupportMapFragment();
        Bundle args = new Bundle();
        args.putDouble("lat", target.latitude);
        args.putDouble("lng", target.longitude);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setListener(QUpMap.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setFocus(Point focusPoint) {
        this.focusPoint = focusPoint;
        lastTarget = map.getProjection().fromScreenLocation(focusPoint);
        mapView.setCenterCoordinates(focusPoint);
    }

    @Override
    public void setGestureEnable(boolean isEnable) {
        if (map != null) {
            map.getUiSettings().setScrollGesturesEnabled(isEnable);
            map.getUiSettings().setZoomGesturesEnabled(isEnable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The library's own view goes inside MapViewExtension, which is returned instead and
        // reports touch and zoom events back to this fragment.
        ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        requestTask = new RequestRunnable();
        mapView = new MapViewExtension(getActivity());
        if (v != null) {
            mapView.addView(v);
        }
        mapView.addTouchEventListener(this);
        mapView.addZoomListener(this);

        getMapAsync(googleMap -> {
            map = googleMap;
            // The first camera jump is not animated and uses the maximum zoom.
            newLatLngZoom(new LatLng(getArguments().getDouble("lat"), getArguments().getDouble("lng")), false);
            configureMapSettings();
            map.setOnMapLoadedCallback(() -> {
                if (listener != null)
                    listener.onMapLoaded();
            });
        });
        return mapView;
    }

    private void cancelPolling() {
        if (pollTask != null) {
            pollTask.cancel(true);
            pollTask = null;
        }
    }

    private void startPolling() {
        cancelPolling();
        // First check 100 ms after the finger lifts, then every 5 s until the next touch down
        // cancels it.
        pollTask = scheduler.scheduleAtFixedRate(pollRunnable, 100, 5000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        cancelPolling();
        scheduler.shutdownNow();
        super.onDestroy();
    }


    private void configureMapSettings() {
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.setTrafficEnabled(true);
    }

    private void pollCameraPosition() {
        // Runs on the scheduler thread and drops any pending request; checkCameraMoved posts a new
        // one only if the target moved again since the last poll.
        mapView.removeCallbacks(requestTask);
        Activity a = getActivity();
        if (a != null) {
            // GoogleMap calls belong on the main thread, so the comparison is posted there.
            a.runOnUiThread(() -> checkCameraMoved());
        }
    }

    private void checkCameraMoved() {
        try {
            LatLng currentTarget;
            if (focusPoint != null) {
                currentTarget = map.getProjection().fromScreenLocation(focusPoint);
            } else {
                currentTarget = map.getCameraPosition().target;
            }
            // A move counts only when latitude and longitude both differ exactly; a drag that
            // leaves latitude unchanged, for example, posts nothing.
            if (lastTarget == null
                    || (lastTarget != null && currentTarget.latitude != lastTarget.latitude && currentTarget.longitude != lastTarget.longitude)) {
                if (!suppressRequest)
                    mapView.postDelayed(requestTask, 600);
                // Updated even while suppressed, so a zoomed-to position becomes the new baseline
                // without triggering a request.
                lastTarget = currentTarget;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public LatLng target() {
        return map.getCameraPosition().target;
    }

    @Override
    public Point toScreenLocation(LatLng latLng) {
        return map.getProjection().toScreenLocation(latLng);
    }

    @Override
    public LatLng fromScreenLocation(Point point) {
        return map.getProjection().fromScreenLocation(point);
    }

    @Override
    public void scrollBy(float xPixel, float yPixel) {
        map.moveCamera(CameraUpdateFactory.scrollBy(xPixel, yPixel));
    }

    @Override
    public void zoomTo(float zoom) {
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    @Override
    public void newLatLngZoom(LatLng latLng, boolean animate) {
        // Zoom is always QUpMap.MAX_MAP_ZOOM; only the position comes from the caller.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, QUpMap.MAX_MAP_ZOOM);
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Object addMarker(QUpMarker marker) {
        MarkerOptions options = new MarkerOptions()
                .alpha(marker.getAlpha())
                .position(new LatLng(marker.getLat(), marker.getLon()));
        if (marker.getResId() > 0) {
            options.icon(BitmapDescriptorFactory.fromResource(marker.getResId()));
        }
        // The anchor is applied only when both u and v are positive, so an anchor like (0.5, 0)
        // keeps the default.
        if (marker.getV() > 0 && marker.getU() > 0) {
            options.anchor(marker.getU(), marker.getV()).infoWindowAnchor(marker.getU(), marker.getV());
        }
        return map.addMarker(options);
    }

    @Override
    public void setOnMarkerClickListener() {
        map.setOnMarkerClickListener(marker -> {
            if (!TextUtils.isEmpty(marker.getTitle())) {
                marker.showInfoWindow();
            }
            // Returning true consumes the click, so the map skips its default marker handling;
            // markers without a title do nothing.
            return true;
        });
    }

    @Override
    public void setRotateGesturesEnabled(boolean isEnable) {
        map.getUiSettings().setRotateGesturesEnabled(isEnable);
    }

    @Override
    public void newLatLngBounds(LatLngBounds bounds) {
        // The bounds are fitted with 100 px padding on each side.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
    }

    @Override
    public Object addPolyline(PolylineOptions options) {
        // Overwrites the colour and width on the caller's options object before adding it.
        options.color(Color.parseColor("#ff3a34"));
        options.width(5);
        return map.addPolyline(options);
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        FragmentActivity context = getActivity();
        if (context != null) {
            // Returns silently unless at least one of fine or coarse location permission is
            // granted.
            if (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            map.setMyLocationEnabled(enabled);
        }
    }

    @Override
    public void onMapTouchDown() {
        suppressRequest = false;
        cancelPolling();
        if (listener != null)
            listener.onEnableClick(false);
    }

    @Override
    public void onMapTouchMove(MotionEvent ev) {
        // Dragging cancels a request an earlier poll posted, so it cannot fire mid-gesture.
        mapView.removeCallbacks(requestTask);
    }

    @Override
    public void onMapTouchUp() {
        if (listener != null)
            listener.onEnableClick(true);
        startPolling();
    }

    @Override
    public void onTwoFingerTap() {

    }

    @Override
    public void onDoubleTap() {
        suppressRequest = true;
    }

    @Override
    public void onZoomEnd() {
        // Runs only while zoom gestures are enabled, so it does not re-enable scrolling that
        // setGestureEnable(false) turned off.
        if (map.getUiSettings().isZoomGesturesEnabled()) {
            suppressRequest = false;
            map.getUiSettings().setScrollGesturesEnabled(true);
        }
    }

    @Override
    public void onZoomStart() {
        // While a pinch zoom runs, scrolling is off and requests are suppressed.
        if (map.getUiSettings().isZoomGesturesEnabled()) {
            suppressRequest = true;
            map.getUiSettings().setScrollGesturesEnabled(false);
        }
    }

    @Override
    public int getMapId() {
        return 555;
    }

    /**
     * Posted on mapView with a 600 ms delay and removed again by touch moves and polls; when it
     * does run, it forwards to listener.onRequest on the UI thread.
     */
    private class RequestRunnable implements Runnable {

        RequestRunnable() {
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onRequest();
            }
        }
    }
}
