/*
 * Writes an Integer into the shared buffer and reads one back; the read must come at the position
 * where the matching write put it.
 */
package com.peltafen.android.serializer;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.lang.annotation.Annotation;

public class IntegerSerializer extends TypeSerializer {

  @Override
  public <T> void serialize(T t, ExtendedByteBuffer buffer, Annotation... annotations) {
    // t must be a non-null Integer, because the cast unboxes it.
    buffer.putInt((Integer) t);
  }

  @Override
  public Object deserialize(Class<?> typeClass, ExtendedByteBuffer buffer, Annotation... annotations) {
    return buffer.getInt();
  }
}
