/*
 * Geometry helpers for the map: planar distance, angle normalisation, degree and radian
 * conversion, and a point-in-polygon test. contains reads a polygon from a bundled asset of
 * comma-separated latitude,longitude lines on every call. It passes the points to
 * isPointInPolygon, which casts a ray from the point and flips an inside flag for each edge that
 * isEdgeCrossing reports as crossed.
 */
package com.mivitra.taxidriver.library.map;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MathUtils {
    public static float distance(float x0, float y0, float x1, float y1) {
        return (float)Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
    }

    public static float normalizeRadians(float angle) {
        if (angle < 0 || angle > 2*Math.PI) {
            // Java's % keeps the sign of the dividend, so adding 2π and taking the remainder again
            // maps negative angles into range; for example, -π/2 becomes 3π/2.
            return (float)(((angle % (2*Math.PI)) + 2*Math.PI) % (2*Math.PI));
        }
        return angle;
    }

    public static boolean contains(Context context, LatLng latLng) {
        if (latLng == null) {
            return false;
        }
        ArrayList<LatLng> data = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("china_polygon.txt"), "UTF-8"));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                String[] split = mLine.split(",");
                // Each line must hold latitude, then longitude, separated by a comma. If reading
                // fails, the points read so far are used, and an empty list makes the test return
                // false.
                data.add(new LatLng(Double.parseDouble(split[0]), Double.parseDouble(split[1])));
            }
        } catch (IOException e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return isPointInPolygon(latLng, data);
    }

    private static boolean isEdgeCrossing(LatLng loc, LatLng start, LatLng end) {
        double lng = loc.longitude;
        double lat = loc.latitude;
        double slng = start.longitude;
        double slat = start.latitude;
        double elng = end.longitude;
        double elat = end.latitude;
        if (slat > elat) {
            double s;
            s = slng;
            slng = elng;
            elng = s;
            s = slat;
            slat = elat;
            elat = s;
        }

        // If any of the three longitudes is negative, all three shift by 360 together, so they are
        // compared in a 0 to 360 range.
        if (lng < 0 || slng < 0 || elng < 0) {
            lng = lng + 360.0;
            slng = slng + 360.0;
            elng = elng + 360.0;
        }

        // Moving a latitude that equals a vertex's latitude slightly off it keeps a ray passing
        // through a shared vertex from being counted twice.
        if (lat == slat || lat == elat) {
            lat = lat + 0.00000001;
        }

        if ((lat > elat) || (lat < slat) || (lng > Math.max(slng, elng))) {
            return false;
        } else {
            if (lng < Math.min(slng, elng)) {
                return true;
            } else {
                // Between the edge's longitude bounds, slopes measured from the lower vertex
                // decide which side of the edge the point lies on; a vertical edge, or a point
                // sharing the lower vertex's longitude, gets an infinite slope.
                double edgeSlope = slng != elng ? ((elat - slat) / (elng - slng)) : Double.POSITIVE_INFINITY;
                double pointSlope = (slng != lng) ? ((lat - slat) / (lng - slng)) : Double.POSITIVE_INFINITY;
                return (pointSlope >= edgeSlope);
            }
        }
    }

    private static boolean isPointInPolygon(LatLng loc, ArrayList<LatLng> points) {
        boolean inside = false;

        int index;
        int polygonSize = points.size();

        for (index = 0; index < polygonSize; index++) {
            LatLng start = points.get(index);
            // Wraps the last vertex back to the first, closing the polygon without repeating a
            // point in the asset.
            LatLng end = points.get((index + 1) >= polygonSize ? 0 : (index + 1));

            // An eastward ray from the point crosses an odd number of edges exactly when the point
            // is inside, so each crossing toggles the flag.
            if (isEdgeCrossing(loc, start, end)) {
                inside = !inside;
            }
        }

        return inside;
    }

    public static float degreesToRadians(float degrees) {
        return ((float)(Math.PI * degrees) / 180.0f);
    }

    public static float radiansToDegrees(float radians) {
        return (float)(180.0f * radians / Math.PI);
    }
}
