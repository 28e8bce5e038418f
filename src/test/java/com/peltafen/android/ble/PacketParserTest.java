/*
 * Tests PacketParser through Collector, a subclass that reads the length field, decodes each
 * complete frame with BBMessage.parse and counts rejected frames. frame() builds test frames field
 * by field, and packetize() builds one as the app would. The tests check three things: a frame cut
 * into 15-byte pieces comes out as one message, a bad checksum is counted without blocking the
 * next good frame, and an unknown type still yields a message without a body.
 */
package com.peltafen.android.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.peltafen.android.BinaryHelper;
import com.peltafen.android.ByteHelper;
import com.peltafen.android.ble.message.BBMessage;
import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.recv.EventStateTrip7605;
import com.peltafen.android.ble.message.sent.Ping6701;
import com.peltafen.android.serializer.model.ExtendedByteBuffer;
import com.peltafen.android.serializer.model.TimeBySix;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

public class PacketParserTest {

    /**
     * The constructor leaves the millisecond field at zero, and the exact time assertions below
     * rely on that. The month argument is zero-based, so 4 is May.
     */
    private static final long FRAME_TIME = new GregorianCalendar(2024, 4, 17, 9, 30, 5).getTimeInMillis();

    /** Collects what PacketParser hands on, decoding frames as BluetoothHandler does. */
    private static final class Collector extends PacketParser {
        /**
         * Decoded messages, in the order the parser completed them.
         */
        final List<BBMessage> messages = new ArrayList<>();
        /**
         * The number of times the parser rejected a frame.
         */
        int invalid;

        Collector() {
            // The header is what the parser uses to find where a frame begins.
            super(BBMessage.MESSAGE_HEADER);
        }

        @Override
        public int getPacketLength(byte[] packet) {
            // The body length is read as an int at offset 17, the same spot where frame() writes
            // it after the header, the int 1, the time and the type. Body bytes therefore start at
            // offset 21, which the ping test confirms.
            return BinaryHelper.getInt(packet, 17);
        }

        @Override
        public Object parsePacket(byte[] packet) {
            // Each frame is recorded before it is returned, so the list shows everything the
            // parser delivered.
            BBMessage message = BBMessage.parse(packet);
            messages.add(message);
            return message;
        }

        @Override
        public void onInvalidPacket() {
            invalid++;
        }
    }

    /** A frame as the black box sends it. */
    private static byte[] frame(int type, byte[] body) {
        // The fields are written in this order: header, a fixed int 1, the time, the type as a
        // short, the body length, the body, and finally the checksum over what came before.
        ExtendedByteBuffer buffer = ExtendedByteBuffer.allocate();
        buffer.putBytes(BBMessage.MESSAGE_HEADER);
        buffer.putInt(1);
        buffer.putBytes(new TimeBySix(FRAME_TIME).getBytesTime());
        buffer.putShort((short) type);
        buffer.putInt(body.length);
        buffer.putBytes(body);
        buffer.setCheckSum();
        return buffer.getByteBuffer();
    }

    @Test
    public void tripEventSplitInBleChunksIsReassembledIntoOneMessage() {
        // 25 × 60 × 1000 = 1,500,000 ms, so the trip starts 25 minutes before the frame time.
        long start = FRAME_TIME - 25 * 60 * 1000;
        EventStateTrip7605 trip = new EventStateTrip7605();
        trip.stateConnectedClock = true;
        trip.state = 2;
        trip.startTime = new TimeBySix(start);
        trip.startLatLng = new LatLng(21.0285, 105.8542);
        trip.endTime = new TimeBySix(FRAME_TIME);
        trip.endLatLng = new LatLng(21.0455, 105.7921);
        trip.distance = 12345;
        trip.timeWaiting = 7;
        trip.cost = 185000;
        trip.bookId = 321;
        byte[] frame = frame(7605, ByteHelper.serialize(trip));
        // The framing takes 22 bytes (21 before the body and 1 after it), and the serialized trip
        // body is 45 bytes. Pinning the size makes any change to the serialized layout fail here
        // first.
        assertEquals(22 + 45, frame.length);

        Collector parser = new Collector();
        // The 67 bytes go in as slices starting at 0, 15, 30, 45 and 60, that is, four of 15 bytes
        // and a last one of 7. Math.min keeps the last slice inside the array, and the parser must
        // hold the partial frame across these appends.
        for (int i = 0; i < frame.length; i += 15) {
            parser.append(Arrays.copyOfRange(frame, i, Math.min(i + 15, frame.length)));
        }

        assertEquals(1, parser.messages.size());
        assertEquals(0, parser.invalid);
        BBMessage message = parser.messages.get(0);
        assertEquals(BBMessageType.EVENT_STATE_TRIP, message.messageType);
        assertEquals(FRAME_TIME, message.time);
        EventStateTrip7605 received = (EventStateTrip7605) message.receivedData;
        // The test expects state 2 to read as a stopped clock.
        assertTrue(received.isClockStop());
        assertTrue(received.stateConnectedClock);
        assertEquals(185000, received.getCost());
        assertEquals(12345, received.getDistance());
        assertEquals(7, received.timeWaiting);
        assertEquals(321, received.bookId);
        assertEquals(start, received.startTime.getTime());
        assertEquals(FRAME_TIME, received.endTime.getTime());
        // Coordinates are compared as floats with zero delta, so they need only survive to float
        // precision.
        assertEquals((float) 21.0455, (float) received.getEndLatLng().latitude, 0f);
        assertEquals((float) 105.7921, (float) received.getEndLatLng().longitude, 0f);
    }

    @Test
    public void badChecksumIsReportedAndTheNextGoodFrameStillParses() {
        BBMessage ping = new BBMessage();
        ping.setContentData(new Ping6701());
        // packetize stamps the frame with the current time, unlike frame(), which uses FRAME_TIME.
        byte[] good = ping.packetize();
        byte[] bad = good.clone();
        // Changing only the final byte means the checksum no longer matches the contents.
        bad[bad.length - 1]++;

        Collector parser = new Collector();
        parser.append(bad);
        assertEquals(1, parser.invalid);
        assertTrue(parser.messages.isEmpty());

        // A copy is appended, so good stays exactly as built for the byte check at the end.
        parser.append(good.clone());
        assertEquals(1, parser.messages.size());
        BBMessage message = parser.messages.get(0);
        assertEquals(BBMessageType.PING, message.messageType);
        // Here length is the body length. The two body bytes sit at offsets 21 and 22, right after
        // the length field.
        assertEquals(2, message.length);
        // The times are compared in whole seconds because ping.time comes from the clock and may
        // carry milliseconds.
        assertEquals(ping.time / 1000, message.time / 1000);
        assertArrayEquals(new byte[]{0x01, 0x03}, Arrays.copyOfRange(good, 21, 23));
    }

    @Test
    public void unknownTypeIsPassedOnWithoutABody() {
        Collector parser = new Collector();
        // Type 9999 matches no known message, and its body is 3 bytes.
        parser.append(frame(9999, new byte[]{1, 2, 3}));

        assertEquals(1, parser.messages.size());
        BBMessage message = parser.messages.get(0);
        assertEquals(BBMessageType.UNKNOW, message.messageType);
        assertEquals(3, message.length);
        // The body still counts in length, but nothing is decoded from it.
        assertNull(message.receivedData);
    }
}
