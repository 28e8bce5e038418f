/*
 * Carries a marker's position, icon resource, anchor and alpha from Builder to a map's addMarker,
 * and afterwards wraps the map marker that addMarker returned. Once setObject stores that marker,
 * the mutating methods forward to it if it is a Google Maps Marker or a Tencent Marker, and do
 * nothing for null or any other type. Only setPosition also updates the fields here; titles, icons
 * and alpha set later live only on the map marker.
 */
package com.mivitra.taxidriver.library.map;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class QUpMarker<T> {
    private double lat;
    private double lon;
    private int resId;
    /**
     * Null until set by Builder.object or setObject; its type decides which library every
     * forwarding method calls.
     */
    private T object;
    private float anchorV;
    private float anchorU;
    /**
     * Set only at build time; setAlpha changes the map marker but not this field, so getAlpha
     * keeps returning the built value.
     */
    private float alpha = 1;

    /**
     * Private, so instances come only from Builder.build.
     */
    private QUpMarker(T object, double lat, double lon, int resId, float anchorV, float anchorU, float alpha){
        this.object = object;
        this.lat = lat;
        this.lon = lon;
        this.resId = resId;
        this.anchorV = anchorV;
        this.anchorU = anchorU;
        this.alpha = alpha;
    }

    public double getLat(){
        return lat;
    }

    public double getLon(){
        return lon;
    }

    public int getResId(){
        return resId;
    }

    public float getV(){
        return anchorV;
    }

    public float getU(){
        return anchorU;
    }

    public void setObject(T object){
        this.object = object;
    }

    public T getObject(){
        return object;
    }

    /**
     * The title is not kept here, so it must be set again if a new object is stored.
     */
    public void setTitle(String title){
        if (object != null){
            if (object instanceof Marker){
                ((Marker) object).setTitle(title);
            } else if (object instanceof com.tencent.mapsdk.raster.model.Marker){
                ((com.tencent.mapsdk.raster.model.Marker) object).setTitle(title);
            }
        }
    }

    /**
     * A null or empty title means no window opens, which matches the click handler in
     * QUpMapBoxFragment.
     */
    public void showInfoWindow(){
        if (object != null){
            if (object instanceof Marker){
                if (!TextUtils.isEmpty(((Marker) object).getTitle())) {
                    ((Marker) object).showInfoWindow();
                }
            } else if (object instanceof com.tencent.mapsdk.raster.model.Marker){
                if (!TextUtils.isEmpty(((com.tencent.mapsdk.raster.model.Marker) object).getTitle())) {
                    ((com.tencent.mapsdk.raster.model.Marker) object).showInfoWindow();
                }
            }
        }
    }

    /**
     * Each library builds its own descriptor from the bitmap; the resId field keeps its built
     * value.
     */
    public void setIcon(Bitmap bitmap){
        if (object != null){
            if (object instanceof Marker){
                ((Marker) object).setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));
            } else if (object instanceof com.tencent.mapsdk.raster.model.Marker){
                ((com.tencent.mapsdk.raster.model.Marker) object).setIcon(com.tencent.mapsdk.raster.model.BitmapDescriptorFactory.fromBitmap(bitmap));
            }
        }
    }

    public void setIcon(int resId){
        if (object != null){
            if (object instanceof Marker){
                ((Marker) object).setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(resId));
            } else if (object instanceof com.tencent.mapsdk.raster.model.Marker){
                ((com.tencent.mapsdk.raster.model.Marker) object).setIcon(com.tencent.mapsdk.raster.model.BitmapDescriptorFactory.fromResource(resId));
            }
        }
    }

    /**
     * The fields are updated even when object is null, so getLat and getLon always reflect the
     * last position set.
     */
    public void setPosition(double lat, double lon){
        this.lat = lat;
        this.lon = lon;
        if (object != null){
            if (object instanceof Marker){
                ((Marker) object).setPosition(new LatLng(lat, lon));
            } else if (object instanceof com.tencent.mapsdk.raster.model.Marker){
                ((com.tencent.mapsdk.raster.model.Marker) object).setPosition(new com.tencent.mapsdk.raster.model.LatLng(lat, lon));
            }
        }
    }

    /**
     * The object reference is kept after removal.
     */
    public void remove(){
        if (object != null){
            if (object instanceof Marker){
                ((Marker) object).remove();
            } else if (object instanceof com.tencent.mapsdk.raster.model.Marker){
                ((com.tencent.mapsdk.raster.model.Marker) object).remove();
            }
        }
    }

    public void setAlpha(float alpha){
        if (object != null){
            if (object instanceof Marker){
                ((Marker) object).setAlpha(alpha);
            } else if (object instanceof com.tencent.mapsdk.raster.model.Marker){
                ((com.tencent.mapsdk.raster.model.Marker) object).setAlpha(alpha);
            }
        }
    }

    public float getAlpha(){
        return alpha;
    }

    /**
     * Values left unset stay at lat 0, lon 0, resId 0, both anchors 0 and alpha 1; the setters can
     * be chained in any order.
     */
    public static class Builder<T>{
        private double lat;
        private double lon;
        private int resId;
        private T object;
        private float anchorV;
        private float anchorU;
        private float alpha = 1;

        public Builder<T> v(float anchorV) {
            this.anchorV = anchorV;
            return this;
        }

        public Builder<T> object(T object) {
            this.object = object;
            return this;
        }

        public Builder<T> lat(double lat) {
            this.lat = lat;
            return this;
        }

        public Builder<T> lon(double lon) {
            this.lon = lon;
            return this;
        }

        public Builder<T> resId(int resId) {
            this.resId = resId;
            return this;
        }

        public Builder<T> u(float anchorU) {
            this.anchorU = anchorU;
            return this;
        }

        /**
         * Copies the current values into a new marker, so the builder can be reused; later setter
         * calls do not affect markers already built.
         */
        public QUpMarker<T> build(){
            return new QUpMarker<>(object, lat, lon, resId, anchorV, anchorU, alpha);
        }

        public Builder<T> alpha(float alpha){
            this.alpha = alpha;
            return this;
        }
    }
}
