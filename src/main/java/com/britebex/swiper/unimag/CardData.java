/*
 * Wraps one swipe's raw bytes and pulls out track 1 as text, whether the reader sent it in clear
 * or in the framed encrypted layout. It can also render all the bytes as hex.
 */
package com.britebex.swiper.unimag;

import java.nio.charset.StandardCharsets;

/**
 * The bytes a uniMag reader gives for one swipe. Clear data is the tracks as ASCII, track 1 being
 * "%B{PAN}^LAST/FIRST^YYMM...?". Encrypted data comes in IDTech's framed format: STX (0x02),
 * two length bytes, the card type, the track status, the lengths of tracks 1 to 3 (bytes 5 to 7),
 * two status bytes, then the masked track 1 from byte 10 on.
 */
public class CardData {

    private static final byte STX = 0x02;
    private static final int TRACK_1_LENGTH = 5;
    private static final int TRACK_1_START = 10;

    private final byte[] data;

    public CardData(byte[] data) {
        this.data = data;
    }

    public byte[] getByteData() {
        return data;
    }

    /**
     * Read as framed only when the first byte is STX and there are more than ten bytes, so at
     * least one byte of track 1 follows the header; a shorter buffer is read as clear text.
     */
    public boolean isDataEncrypted() {
        return data.length > TRACK_1_START && data[0] == STX;
    }

    /**
     * Track 1 from its '%' to its '?', or null when the swipe has no track 1: a track the reader
     * could not read comes as "%E?", without the '^' separators UniMagSwiper.from splits at.
     */
    public String getT1DataAscii() {
        // The track 1 length byte is masked with 0xFF because Java bytes are signed: a stored 0xC8
        // reads as -56 and becomes 200.
        String tracks = isDataEncrypted()
                ? new String(data, TRACK_1_START, data[TRACK_1_LENGTH] & 0xFF, StandardCharsets.US_ASCII)
                : new String(data, StandardCharsets.US_ASCII);
        int start = tracks.indexOf('%');
        int end = tracks.indexOf('?', start);
        // For "%E?", start is 0 and end is 2, but the last '^' at or before index 2 is at -1,
        // which is below start, so null is returned.
        if (start < 0 || end < 0 || tracks.lastIndexOf('^', end) < start) {
            return null;
        }
        return tracks.substring(start, end + 1);
    }

    /**
     * The bytes as lowercase hex, two characters a byte.
     */
    public String getStringData() {
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The shift keeps the sign, so the mask is needed: byte 0xFF is -1, -1 >> 4 is still
            // -1, masked to 15, and the pair is "ff".
            hex[2 * i] = Character.forDigit((data[i] >> 4) & 0xF, 16);
            hex[2 * i + 1] = Character.forDigit(data[i] & 0xF, 16);
        }
        return new String(hex);
    }
}
