/*
 * Writes and reads byte arrays in one of two layouts, chosen by the field's PropertyIndex. As the
 * last property, the raw bytes fill the rest of the buffer with no length. Otherwise, a length
 * prefix written by putValueByDataType comes before the bytes.
 */
package com.peltafen.android.serializer;

import com.peltafen.android.serializer.annotation.PropertyIndex;
import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.lang.annotation.Annotation;

/**
 * Serializer for byte[] type which used to convert between byte[] value and a byte array
 */
public class ByteArraySerializer extends TypeSerializer {

    @Override
    public <T> void serialize(T pObj, ExtendedByteBuffer pData, Annotation... annotations) {
        PropertyIndex propertyIndex = getPropertyIndex(annotations);
        if (propertyIndex != null && propertyIndex.isLastIndex()) {
            // As the last property, a null array writes nothing, so a reader gets back whatever
            // bytes remain.
            if (pObj != null) {
                pData.putBytes((byte[]) pObj);
            }
        } else if (pObj == null || !(pObj instanceof byte[])) {
            // A null or non-array value is written as a length of 0 with no bytes, so it reads
            // back as an empty array.
            putValueByDataType(0, pData, annotations);
        } else {
            byte[] pObjects = (byte[]) pObj;
            putValueByDataType(pObjects.length, pData, annotations);
            pData.putBytes(pObjects);
        }
    }

    @Override
    public Object deserialize(Class<?> pType, ExtendedByteBuffer pData, Annotation... annotations) {
        PropertyIndex propertyIndex = getPropertyIndex(annotations);
        if (propertyIndex != null && propertyIndex.isLastIndex()) {
            return pData.getLastBytes();
        }
        // getSize reads the length prefix first, so this layout must match what serialize wrote.
        return pData.getBytes(getSize(pData, annotations));
    }

}
