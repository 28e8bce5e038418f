/*
 * One static helper that wraps a frame and reads four bytes as a big-endian int at an offset; for
 * example, the bytes 00 00 01 02 give 258.
 */
package com.peltafen.android;

import com.peltafen.android.serializer.model.ExtendedByteBuffer;

/**
 * Reads numbers out of raw frames in the byte order of ExtendedByteBuffer.
 */
public final class BinaryHelper {

    private BinaryHelper() {
    }

    public static int getInt(byte[] data, int offset) {
        ExtendedByteBuffer buffer = ExtendedByteBuffer.wrap(data);
        buffer.moveTo(offset);
        return buffer.getInt();
    }
}
