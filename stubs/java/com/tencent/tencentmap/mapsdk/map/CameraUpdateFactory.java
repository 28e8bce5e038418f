// Stands for Tencent's camera moves, applied to the camera target and zoom the map keeps.
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Point;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(map -> map.target = map.getProjection().at(map.view.getWidth() / 2.0 + xPixel,
                map.view.getHeight() / 2.0 + yPixel));
    }

    public static CameraUpdate zoomTo(float zoom) {
        // Taken as given, without clamping to the zoom levels the real map allows.
        return new CameraUpdate(map -> map.zoom = zoom);
    }

    // The coordinate under the focus point stays there; without a focus point the centre stays.
    public static CameraUpdate zoomBy(float amount, Point focus) {
        return new CameraUpdate(map -> {
            LatLng before = focus == null ? null : map.getProjection().fromScreenLocation(focus);
            map.zoom += amount;
            if (before != null) {
                LatLng after = map.getProjection().fromScreenLocation(focus);
                map.target = new LatLng(map.target.getLatitude() + before.getLatitude() - after.getLatitude(),
                        map.target.getLongitude() + before.getLongitude() - after.getLongitude());
            }
        });
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> {
            map.target = latLng;
            map.zoom = zoom;
        });
    }

    // Centres the bounds and takes the largest zoom that shows them inside the padding.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            LatLng sw = bounds.getSouthwest();
            LatLng ne = bounds.getNortheast();
            map.target = new LatLng((sw.getLatitude() + ne.getLatitude()) / 2, (sw.getLongitude() + ne.getLongitude()) / 2);
            double degreesPerPixel = Math.max((ne.getLongitude() - sw.getLongitude()) / (map.view.getWidth() - 2 * padding),
                    (ne.getLatitude() - sw.getLatitude()) / (map.view.getHeight() - 2 * padding));
            if (degreesPerPixel > 0) {
                map.zoom = Projection.zoomFor(degreesPerPixel);
            }
        });
    }
}
