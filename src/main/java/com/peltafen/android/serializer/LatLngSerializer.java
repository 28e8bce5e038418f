/*
 * Stores a map coordinate as two floats, latitude then longitude, and reads them back in the same
 * order.
 */
package com.peltafen.android.serializer;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;
import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Annotation;

public class LatLngSerializer extends TypeSerializer {

  @Override
  public <T> void serialize(T t, ExtendedByteBuffer buffer, Annotation... annotations) {
    LatLng latLng = null;
    // A null or non-LatLng value is written as (0, 0), so the reader still finds two floats.
    if (t == null || !(t instanceof LatLng)) latLng = new LatLng(0, 0);
    else latLng = (LatLng) t;
    // Narrowing double to float can change the coordinates slightly on a round trip.
    buffer.putFloat((float) latLng.latitude);
    buffer.putFloat((float) latLng.longitude);
  }

  @Override
  public Object deserialize(Class<?> typeClass, ExtendedByteBuffer buffer, Annotation... annotations) {
    // Java evaluates arguments left to right, so the first float becomes latitude.
    return new LatLng(buffer.getFloat(), buffer.getFloat());
  }
}
