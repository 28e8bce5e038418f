/*
 * Checks that buildCommand frames data as 0x02, the command, the length, the data, an XOR over all
 * of those, then 0x03; here that XOR is 0x13.
 */
package ca.galsaren.meter.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void buildCommandFramesDataWithLengthAndXorChecksum() {
        byte[] frame = Utils.buildCommand((byte) 0x10, new byte[] {0x31, 0x32});
        byte bcc = (byte) (0x02 ^ 0x10 ^ 0x02 ^ 0x31 ^ 0x32);
        assertArrayEquals(new byte[] {0x02, 0x10, 0x02, 0x31, 0x32, bcc, 0x03}, frame);
    }
}
