/*
 * Writes a Float into the shared buffer and reads one back; the read must come at the position
 * where the matching write put it.
 */
package com.peltafen.android.serializer;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.lang.annotation.Annotation;

public class FloatSerializer extends TypeSerializer {

  @Override
  public <T> void serialize(T t, ExtendedByteBuffer buffer, Annotation... annotations) {
    // t must be a non-null Float, because the cast unboxes it.
    buffer.putFloat((Float) t);
  }

  @Override
  public Object deserialize(Class<?> typeClass, ExtendedByteBuffer buffer, Annotation... annotations) {
    return buffer.getFloat();
  }
}
