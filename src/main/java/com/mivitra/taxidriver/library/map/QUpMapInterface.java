/*
 * Common contract for the two map fragments, expressed in Google Maps LatLng, bounds and polyline
 * types; QUpMap holds one implementation and forwards its public map calls to it.
 */
package com.mivitra.taxidriver.library.map;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

interface QUpMapInterface {
    LatLng target();

    Point toScreenLocation(LatLng latLng);

    LatLng fromScreenLocation(Point point);

    void scrollBy(float xPixel, float yPixel);

    void zoomTo(float zoom);

    void newLatLngZoom(LatLng latLng, boolean animate);

    Object addMarker(QUpMarker marker);

    void newLatLngBounds(LatLngBounds latLngBounds);

    void clear();

    void setListener(QUpMap.Listener listener);

    void setFocus(Point point);

    void setGestureEnable(boolean enable);

    /**
     * Compared by QUpMap.initialize to avoid replacing a map of the same kind.
     */
    int getMapId();

    void setMyLocationEnabled(boolean enable);

    void setOnMarkerClickListener();

    void setRotateGesturesEnabled(boolean enable);

    Object addPolyline(PolylineOptions polylineOptions);
}
