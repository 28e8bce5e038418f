/*
 * Turns message objects into bytes and back by reflection. getFields lists the annotated fields
 * sorted by index, serialize writes each one into a growing ExtendedByteBuffer, and deserialize
 * reads them from a wrapped array into a new instance. Both sides use the same field order, so a
 * body written by one reads back with the other.
 */
package com.peltafen.android;

import com.peltafen.android.serializer.TypeSerializer;
import com.peltafen.android.serializer.annotation.PropertyIndex;
import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Message bodies: the class's own @PropertyIndex fields, in index order, each through the
 * TypeSerializer of its type.
 */
public final class ByteHelper {

    private ByteHelper() {
    }

    public static byte[] serialize(Object object) {
        ExtendedByteBuffer buffer = ExtendedByteBuffer.allocate();
        try {
            for (Field field : getFields(object.getClass())) {
                // A field type with no registered serializer gets null from TypeSerializer.get and
                // fails here with NullPointerException.
                TypeSerializer.get(field.getType()).serialize(field.get(object), buffer, field.getAnnotations());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return buffer.getByteBuffer();
    }

    /**
     * Builds the object with its no-arg constructor; fields past the end of the data keep their
     * defaults.
     */
    public static <T> T deserialize(Class<T> type, byte[] data) {
        ExtendedByteBuffer buffer = ExtendedByteBuffer.wrap(data);
        try {
            T object = type.newInstance();
            for (Field field : getFields(type)) {
                Object value = TypeSerializer.get(field.getType()).deserialize(field, buffer, object);
                // A null result means the data ran out, so skipping it keeps the default; it also
                // avoids set(null) on a primitive field, which would throw.
                if (value != null) field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<Field> getFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Only fields declared on the class itself count, not inherited ones.
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(PropertyIndex.class)) fields.add(field);
        }
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getAnnotation(PropertyIndex.class).index() - b.getAnnotation(PropertyIndex.class).index();
            }
        });
        return fields;
    }
}
