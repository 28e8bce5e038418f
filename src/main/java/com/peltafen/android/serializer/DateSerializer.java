package com.peltafen.android.serializer;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.lang.annotation.Annotation;
import java.util.Date;

/**
 * Serializer for Date which used to convert between {@link Date} value and a byte array
 */
public class DateSerializer extends TypeSerializer {

    @Override
    public <T> void serialize(T pObj, ExtendedByteBuffer pData, Annotation... annotations) {
        if (pObj == null) {
            // Null is written as 0, so it reads back as the epoch, not as null.
            pData.putLong(0);
        } else {
            // Stored as whole seconds; 1500 ms becomes 1 and reads back as 1000 ms.
            pData.putLong(((Date) pObj).getTime() / 1000);
        }
    }

    @Override
    public Object deserialize(Class<?> pType, ExtendedByteBuffer pData, Annotation... annotations) {
        return new Date(pData.getLong() * 1000);
    }

}
