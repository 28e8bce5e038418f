/*
 * Enum values travel as their position in the enum: serialize writes the ordinal, and deserialize
 * indexes getEnumConstants with the number read back.
 */
package com.peltafen.android.serializer;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.lang.annotation.Annotation;

/**
 * Writes an enum as its ordinal, in the width of the enum's ClassMask.
 */
public class EnumSerializer extends TypeSerializer {

    @Override
    public <T> void serialize(T t, ExtendedByteBuffer buffer, Annotation... annotations) {
        // A null enum throws, like the unboxing serializers.
        Enum<?> value = (Enum<?>) t;
        putValueByDataType(value.ordinal(), buffer, value.getDeclaringClass().getAnnotations());
    }

    @Override
    public Object deserialize(Class<?> typeClass, ExtendedByteBuffer buffer, Annotation... annotations) {
        // Reading uses the enum class's own annotations, matching serialize; an ordinal past the
        // last constant throws ArrayIndexOutOfBoundsException.
        return typeClass.getEnumConstants()[getSize(buffer, typeClass.getAnnotations())];
    }
}
