/*
 * Writes a string with the buffer's short-string encoding and reads it back with the matching
 * getter, so both sides must use this pair.
 */
package com.peltafen.android.serializer;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.lang.annotation.Annotation;

public class StringSerializer extends TypeSerializer {

  @Override
  public <T> void serialize(T t, ExtendedByteBuffer buffer, Annotation... annotations) {
    buffer.putShortString(t);
  }

  @Override
  public Object deserialize(Class<?> typeClass, ExtendedByteBuffer buffer, Annotation... annotations) {
    return buffer.getShortString();
  }
}
