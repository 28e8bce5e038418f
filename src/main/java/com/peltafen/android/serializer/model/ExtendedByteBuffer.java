/*
 * Wraps a java.nio.ByteBuffer that is replaced by a larger one whenever a write needs room. A
 * buffer made by allocate is filled through the put methods and read out with getByteBuffer, which
 * copies everything before the position. One made by wrap is read in order through the get
 * methods, each advancing the same position; setCheckSum closes a written frame.
 */
package com.peltafen.android.serializer.model;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A ByteBuffer that grows while it is written. Numbers are big-endian (the ByteBuffer default);
 * a short string is one unsigned length byte followed by that many UTF-8 bytes.
 */
public class ExtendedByteBuffer {

    private ByteBuffer buffer;

    private ExtendedByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static ExtendedByteBuffer allocate() {
        return new ExtendedByteBuffer(ByteBuffer.allocate(64));
    }

    /** Reads the given bytes from position 0. */
    public static ExtendedByteBuffer wrap(byte[] data) {
        return new ExtendedByteBuffer(ByteBuffer.wrap(data));
    }

    /** Makes room for n more bytes, doubling the backing array as needed. */
    private ByteBuffer ensure(int n) {
        if (buffer.remaining() < n) {
            // For example, with capacity 64 and position 62, putInt needs 4 bytes, so the new
            // capacity is max(128, 66) = 128; flip then lets the 62 written bytes be copied, and
            // writing continues at position 62.
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + n));
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
        return buffer;
    }

    public void moveTo(int position) {
        buffer.position(position);
    }

    public boolean isAfterLast() {
        // For a wrapped array this means every byte has been read; an allocated buffer's limit is
        // its capacity, not its written length.
        return !buffer.hasRemaining();
    }

    public byte getByte() {
        return buffer.get();
    }

    public void putByte(byte value) {
        ensure(1).put(value);
    }

    public short getShort() {
        return buffer.getShort();
    }

    public void putShort(short value) {
        ensure(2).putShort(value);
    }

    public int getInt() {
        return buffer.getInt();
    }

    public void putInt(int value) {
        ensure(4).putInt(value);
    }

    public long getLong() {
        return buffer.getLong();
    }

    public void putLong(long value) {
        ensure(8).putLong(value);
    }

    public float getFloat() {
        return buffer.getFloat();
    }

    public void putFloat(float value) {
        ensure(4).putFloat(value);
    }

    public double getDouble() {
        return buffer.getDouble();
    }

    public void putDouble(double value) {
        ensure(8).putDouble(value);
    }

    public byte[] getBytes(int length) {
        byte[] bytes = new byte[length];
        // If fewer than length bytes are left, this throws BufferUnderflowException.
        buffer.get(bytes);
        return bytes;
    }

    /** Everything from the position to the end. */
    public byte[] getLastBytes() {
        return getBytes(buffer.remaining());
    }

    public void putBytes(byte[] bytes) {
        ensure(bytes.length).put(bytes);
    }

    /** A null value is written as an empty string. */
    public void putShortString(Object value) {
        byte[] bytes = value == null ? new byte[0] : value.toString().getBytes(StandardCharsets.UTF_8);
        // The length is one byte, so it reads back as 0..255; for example, a five-letter string
        // with one two-byte UTF-8 letter writes 6, then six bytes.
        putByte((byte) bytes.length);
        putBytes(bytes);
    }

    public String getShortString() {
        return new String(getBytes(getByte() & 0xFF), StandardCharsets.UTF_8);
    }

    /** Appends one byte: the sum of all bytes written so far, & 0xFF (the rule PacketParser checks). */
    public void setCheckSum() {
        int sum = 0;
        // The sum covers a copy of the bytes written before the checksum itself is put, and the
        // byte cast keeps the low eight bits; for example, 0x02 + 0xFF = 0x101 gives 0x01.
        for (byte b : getByteBuffer()) {
            sum += b & 0xFF;
        }
        putByte((byte) sum);
    }

    /**
     * Java bytes already hold the unsigned wire values (0x80..0xFF only print as negative), so
     * nothing changes here; the frame bytes and their checksum stay as they are.
     */
    public void convertUnsignedBytes() {
    }

    /** The bytes written so far. */
    public byte[] getByteBuffer() {
        // Returns a copy, so later writes don't change an array already returned.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
