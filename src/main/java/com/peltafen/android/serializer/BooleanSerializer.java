package com.peltafen.android.serializer;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.lang.annotation.Annotation;

/**
 * Serializer for boolean type which used to convert between a boolean value and a byte array
 */
public class BooleanSerializer extends TypeSerializer {

    @Override
    public <T> void serialize(T pObj, ExtendedByteBuffer pData, Annotation... annotations) {
        // Writes one byte, 1 or 0; a null Boolean throws on unboxing.
        pData.putByte((byte) ((Boolean) pObj ? 1 : 0));
    }

    @Override
    public Object deserialize(Class<?> pType, ExtendedByteBuffer pData, Annotation... annotations) {
        // Only positive bytes read as true, so a byte of 0xFF reads as false.
        return pData.getByte() > 0;
    }

}
