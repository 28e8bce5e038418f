/*
 * Turns an encoded polyline string into a list of LatLng points by decoding two signed deltas per
 * point and adding them to running totals.
 */
package com.mivitra.taxidriver.client.core.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the encoded polyline of a directions route.
 */
public final class DirectionUtils {

    private DirectionUtils() {
    }

    /**
     * Decodes Google's encoded polyline format: each point is the difference to the previous one,
     * latitude then longitude in 1e-5 degrees, zig-zag signed, in 5-bit groups offset by 63.
     */
    public static List<LatLng> decodePolyLineDirection(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // An empty string returns an empty list; a string cut off inside a point throws
        // StringIndexOutOfBoundsException.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // Each character minus 63 is one group; its 0x20 bit says another group
                    // follows, and its low 5 bits fill the value from the low end.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // A set low bit means negative: 'A' gives 2, so +1; '@' gives 1, so -1 (in units
                // of 1e-5 degrees).
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
