// Stands for Google Maps' camera moves, applied to the camera target and zoom the map keeps.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(map -> map.target = map.getProjection().at(map.view.getWidth() / 2.0 + xPixel,
                map.view.getHeight() / 2.0 + yPixel));
    }

    public static CameraUpdate zoomTo(float zoom) {
        // The zoom is kept as given, where the real map clamps it to its minimum and maximum zoom.
        return new CameraUpdate(map -> map.zoom = zoom);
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
            LatLng sw = bounds.southwest;
            LatLng ne = bounds.northeast;
            map.target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            double degreesPerPixel = Math.max((ne.longitude - sw.longitude) / (map.view.getWidth() - 2 * padding),
                    (ne.latitude - sw.latitude) / (map.view.getHeight() - 2 * padding));
            // Bounds around a single point give 0 here, which leaves the zoom as it was.
            if (degreesPerPixel > 0) {
                map.zoom = Projection.zoomFor(degreesPerPixel);
            }
        });
    }
}
