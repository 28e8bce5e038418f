package com.peltafen.android.serializer;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.lang.annotation.Annotation;

/**
 * Serializer for Double type which used to convert between Double value and a byte array
 */
public class DoubleSerializer extends TypeSerializer {

    @Override
    public <T> void serialize(T pObj, ExtendedByteBuffer pData, Annotation... annotations) {
        // A null Double throws on unboxing; no placeholder is written.
        pData.putDouble((Double) pObj);
    }

    @Override
    public Object deserialize(Class<?> pType, ExtendedByteBuffer pData, Annotation... annotations) {
        // Reads back the width putDouble wrote, so both ends must use this serializer.
        return pData.getDouble();
    }

}
