/*
 * Hosts one of two map fragments inside this FrameLayout and forwards map calls to it through
 * QUpMapInterface. initialize chooses the fragment from a FleetInfoDB switch, Play services status
 * and the center, then swaps it in on this view's id. While paused, initialize only saves its
 * arguments, and onResume replays them if no map is attached yet. The listener is kept here so
 * that a map attached after setListener still receives it.
 */
package com.mivitra.taxidriver.library.map;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;

public class QUpMap extends FrameLayout {
    /**
     * state starts resumed, so initialize attaches a map at once if it is called before any
     * onPause.
     */
    private final int stateResumed = 2;
    private final int statePaused = 1;
    private int state = stateResumed;
    private QUpMapInterface mapInterface;
    public static final float MAX_MAP_ZOOM = 16.5f;

    /**
     * Arguments saved by a paused initialize call; a later paused call overwrites them.
     */
    private LatLng pendingCenter;
    private QUpMap.Listener listener;
    private FragmentManager pendingManager;

    /**
     * QUpMapBoxFragment calls onMapLoaded when its map loads, onEnableClick(false) on touch down
     * and onEnableClick(true) on touch up, and onRequest after the camera moved.
     */
    public interface Listener {
        void onMapLoaded();

        void onEnableClick(boolean enable);

        void onRequest();
    }

    public QUpMap(Context context) {
        super(context);
        initView();
    }

    public QUpMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public QUpMap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Any availability code other than SUCCESS counts as unavailable.
     */
    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability gm = GoogleApiAvailability.getInstance();
        int result = gm.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.qup_map_view, this);
    }

    public void initialize(FragmentManager fm, LatLng centerCoord) {
        if (state != statePaused) {
            QUpMapInterface mapInter;
            // QUpMapBoxFragment is used only when isSwitchMap is set and either Play services are
            // unavailable or MathUtils.contains accepts the center; otherwise
            // QUpSupportMapFragment is used.
            if (FleetInfoDB.getInstance(getContext()).isSwitchMap() &&
                    (!checkPlayServices(getContext()) || MathUtils.contains(getContext(), centerCoord))) {
                mapInter = QUpMapBoxFragment.newInstance(centerCoord);
            } else {
                mapInter = QUpSupportMapFragment.newInstance(centerCoord);
            }

            // A map is attached only if none exists or getMapId differs; otherwise the new
            // instance is dropped and its center is not applied.
            if (mapInterface == null || mapInterface.getMapId() != mapInter.getMapId()) {
                attachInterface(fm, mapInter);
            }
        } else {
            pendingCenter = centerCoord;
            pendingManager = fm;
        }
    }

    public void onPause(){
        state = statePaused;
    }

    public void onResume() {
        state = stateResumed;
        // The saved call is replayed only when no map is attached; if one is already attached, the
        // saved center is ignored.
        if (pendingCenter != null && pendingManager != null && mapInterface == null){
            initialize(pendingManager, pendingCenter);
        }
    }

    private void attachInterface(FragmentManager childFragmentManager, QUpMapInterface mapInterface) {
        if (mapInterface == null || childFragmentManager == null) {
            throw new IllegalArgumentException("Either mapInterface or fragmentManager is null");
        }

        // Set before the commit so that the delegates and setListener reach the new map; the
        // listener is passed on here because setListener may have run before any map existed.
        this.mapInterface = mapInterface;
        if (listener != null){
            this.mapInterface.setListener(listener);
        }

        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // The container is this view's own id, so the view needs one; executePendingTransactions
        // performs the replace before this method returns.
        transaction.replace(getId(), (Fragment) this.mapInterface).commit();
        childFragmentManager.executePendingTransactions();
    }

    public void setListener(QUpMap.Listener listener) {
        this.listener = listener;
        if (mapInterface != null) {
            mapInterface.setListener(listener);
        }
    }

    /**
     * This and the delegates below use mapInterface with no null check, so initialize must have
     * attached a map first (isAdded true).
     */
    public void setFocus(Point point){
        mapInterface.setFocus(point);
    }

    public void setGestureEnable(boolean enable){
        mapInterface.setGestureEnable(enable);
    }

    public LatLng target() {
        return mapInterface.target();
    }

    public Point toScreenLocation(LatLng latLng) {
        return mapInterface.toScreenLocation(latLng);
    }

    public LatLng fromScreenLocation(Point point) {
        return mapInterface.fromScreenLocation(point);
    }

    public void scrollBy(float xPixel, float yPixel) {
        mapInterface.scrollBy(xPixel, yPixel);
    }

    public void zoomTo(float zoom) {
        mapInterface.zoomTo(zoom);
    }

    public void newLatLngZoom(LatLng latLng, boolean animate) {
        mapInterface.newLatLngZoom(latLng, animate);
    }

    public void newLatLngBounds(LatLngBounds latLngBounds){
        mapInterface.newLatLngBounds(latLngBounds);
    }

    public void clear() {
        mapInterface.clear();
    }

    public Object addMarker(QUpMarker marker){
        return mapInterface.addMarker(marker);
    }

    public void setMyLocationEnabled(boolean enable){
        mapInterface.setMyLocationEnabled(enable);
    }

    public void setOnMarkerClickListener(){
        mapInterface.setOnMarkerClickListener();
    }

    public void setRotateGesturesEnabled(boolean enable){
        mapInterface.setRotateGesturesEnabled(enable);
    }

    public Object addPolyline(PolylineOptions polylineOptions){
        return mapInterface.addPolyline(polylineOptions);
    }

    /**
     * Never reverts to false, since mapInterface is never cleared.
     */
    public boolean isAdded(){
        return mapInterface != null;
    }
}
