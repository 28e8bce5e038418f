/*
 * Wraps android.util.Base64 without line breaks, and turns a string into Base64 of its UTF-8 bytes
 * XORed with a repeating key; decrypt undoes both steps in reverse order.
 */
package com.mivitra.taxidriver.client.core.utils;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text of bytes (images sent to the server), and the reversible scrambling of the stored
 * password: its UTF-8 bytes XOR a fixed key, as Base64.
 */
public final class Base64 {
    private static final byte[] KEY = "qup-driver".getBytes(StandardCharsets.UTF_8);

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Null stays null.
     */
    public static String encrypt(String plain) {
        return plain == null ? null : encodeBytes(scramble(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String encrypted) {
        // Applying the same XOR twice gives the bytes back, so scramble serves both ways; text
        // that is not Base64 makes decode throw IllegalArgumentException.
        return encrypted == null ? null
                : new String(scramble(android.util.Base64.decode(encrypted, android.util.Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] scramble(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The key repeats: it is 10 bytes long, so byte 10 uses KEY[0] again.
            result[i] = (byte) (bytes[i] ^ KEY[i % KEY.length]);
        }
        return result;
    }
}
