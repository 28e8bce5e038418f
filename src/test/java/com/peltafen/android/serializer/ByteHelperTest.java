/*
 * Serializes an ACKStart7600 with ByteHelper, checks the leading bytes, and checks that every
 * field reads back the same. It also deserializes only the first byte to show that fields past the
 * end of the data keep their Java defaults.
 */
package com.peltafen.android.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltafen.android.ByteHelper;
import com.peltafen.android.ble.message.recv.ACKStart7600;
import com.peltafen.android.ble.message.recv.AckStartStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Robolectric: the enums' ClassMask names android.renderscript.Element.DataType. */
@RunWith(RobolectricTestRunner.class)
public class ByteHelperTest {

    @Test
    public void ackStartRoundTripsAndAShortBodyLeavesTheRestUnset() {
        ACKStart7600 ack = new ACKStart7600();
        ack.state = AckStartStatus.CORRECTLY_XNCODE;
        ack.xnCode = "6666";
        ack.plate = "30A-123.45";
        // A name with non-ASCII letters checks that multi-byte UTF-8 strings survive the round
        // trip.
        ack.driverName = "Nguyễn Văn An";
        ack.driverCertificateId = "B2";
        ack.factorXung = 1000;
        ack.stateConnectClock = true;
        ack.bookId = 42;

        byte[] body = ByteHelper.serialize(ack);
        // Ordinal in one byte (ClassMask SIGNED_8), then a length byte and the UTF-8 code.
        assertEquals(1, body[0]);
        // "6666" encodes as 4 ASCII bytes, so the length byte is 4.
        assertEquals(4, body[1]);

        ACKStart7600 back = ByteHelper.deserialize(ACKStart7600.class, body);
        assertEquals(AckStartStatus.CORRECTLY_XNCODE, back.state);
        assertEquals("6666", back.xnCode);
        assertEquals("30A-123.45", back.plate);
        assertEquals("Nguyễn Văn An", back.driverName);
        assertEquals("B2", back.driverCertificateId);
        assertEquals(1000, back.factorXung);
        assertTrue(back.stateConnectClock);
        assertEquals(42, back.bookId);

        // Only the enum byte is kept. Deserializing stops when the data runs out, so xnCode stays
        // null and bookId stays 0.
        ACKStart7600 head = ByteHelper.deserialize(ACKStart7600.class, Arrays.copyOf(body, 1));
        assertEquals(AckStartStatus.CORRECTLY_XNCODE, head.state);
        assertNull(head.xnCode);
        assertEquals(0, head.bookId);
    }
}
