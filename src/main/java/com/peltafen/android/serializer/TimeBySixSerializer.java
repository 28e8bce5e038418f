/*
 * Writes a TimeBySix as its raw bytes and reads exactly six bytes back into a new TimeBySix.
 */
package com.peltafen.android.serializer;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;
import com.peltafen.android.serializer.model.TimeBySix;

import java.lang.annotation.Annotation;

public class TimeBySixSerializer extends TypeSerializer {

  @Override
  public <T> void serialize(T t, ExtendedByteBuffer buffer, Annotation... annotations) {
    // A null or other type becomes six zero bytes, keeping the width fixed so later fields stay
    // aligned.
    if (t == null || !(t instanceof TimeBySix)) {
      buffer.putBytes(new byte[6]);
    } else {
      TimeBySix time = (TimeBySix) t;
      buffer.putBytes(time.getBytesTime());
    }
  }

  @Override
  public Object deserialize(Class<?> typeClass, ExtendedByteBuffer buffer, Annotation... annotations) {
    // Always reads six bytes.
    return new TimeBySix(buffer.getBytes(6));
  }
}
