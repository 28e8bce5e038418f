/*
 * Writes a list as a size count followed by each item's encoding, and rebuilds it by reading the
 * count and decoding that many items. Items are first written into a separate buffer, which is
 * copied into the main buffer once every item has serialized. The field-level deserialize takes
 * the element type from the field's first type parameter, unless getMethodMark finds a method on
 * the owning object that then performs the read.
 */
package com.peltafen.android.serializer;

import android.util.Log;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ListSerializer extends TypeSerializer {

  @Override
  public <T> void serialize(T t, ExtendedByteBuffer buffer, Annotation... annotations) {
    List list = null;
    int size = 0;
    if (t != null) {
      list = (List) t;
      size = list.size();
    }
    // The count is written even for a null or empty list, so the reader always finds one; getSize
    // must read it with the same annotations.
    putValueByDataType(size, buffer, annotations);
    if (list == null || size <= 0) return;
    // If an item is null or has no registered serializer, the exception comes before putBytes, so
    // only the count has reached buffer.
    ExtendedByteBuffer byteBufferItem = ExtendedByteBuffer.allocate();
    // the serializer of the first item is used for every item
    TypeSerializer itemSerializer = null;
    Object item = null;
    for (int i = 0; i < size; i++) {
      item = list.get(i);
      if (item == null) throw new IllegalArgumentException("Item in List is null with position: " + i);
      if (itemSerializer == null) itemSerializer = get(item.getClass());
      if (itemSerializer == null)
        throw new IllegalArgumentException("TypeSerializer is not registry: " + item.getClass());
      // Items are written without annotations, matching the read side, which passes none either.
      itemSerializer.serialize(item, byteBufferItem);
    }
    buffer.putBytes(byteBufferItem.getByteBuffer());
  }

  @Override
  public Object deserialize(Class<?> typeClass, ExtendedByteBuffer buffer, Annotation... annotations) {
    int size = getSize(buffer, annotations);
    List list = new ArrayList();
    // typeClass is the element class, not List; for a List<String> field the String serializer
    // decodes each item.
    TypeSerializer itemSerializer = get(typeClass);
    for (int i = 0; i < size; i++) {
      list.add(itemSerializer.deserialize(typeClass, buffer));
    }
    return list;
  }

  @Override
  public Object deserialize(Field field, ExtendedByteBuffer buffer, Object object) {
    try {
      // With no bytes left, the result is null rather than an empty list.
      if (buffer == null || buffer.isAfterLast()) {
        Log.d("TypeSerializer", "ListSerializer not data to deserialize with field: " + field.getName() + "; Class: " + object.getClass().getName());
        return null;
      }
      Method method = getMethodMark(field, object);
      if (method != null) {
        return method.invoke(object, buffer);
      }

      return deserialize(getFirstParameterizeType(field), buffer, field.getAnnotations());
    } catch (Exception e) {
      Log.d("TypeSerializer", "", e);
    }
    return null;
  }
}
