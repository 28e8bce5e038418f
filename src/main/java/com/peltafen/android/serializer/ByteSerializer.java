package com.peltafen.android.serializer;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.lang.annotation.Annotation;

/**
 * Serializer for Byte which used to convert between Byte value and a byte array
 */
public class ByteSerializer extends TypeSerializer {

    @Override
    public <T> void serialize(T pObj, ExtendedByteBuffer pData, Annotation... annotations) {
        // Writes exactly one byte; a null Byte throws on unboxing.
        pData.putByte((Byte) pObj);
    }

    @Override
    public Object deserialize(Class<?> pType, ExtendedByteBuffer pData, Annotation... annotations) {
        // Reads one byte and returns it boxed.
        return pData.getByte();
    }

}
