/*
 * Checks two string codecs without Robolectric. DirectionUtils must decode an encoded polyline
 * into LatLng points, and the Base64 encrypt and decrypt pair must round-trip stored passwords.
 */
package com.mivitra.taxidriver.client.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;

public class EncodingTest {

    @Test
    public void googlesDocumentedPolylineDecodesToItsThreePoints() {
        List<LatLng> points = DirectionUtils.decodePolyLineDirection("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        // The polyline format keeps five decimals, so exact decoding meets these points well
        // within the 1e-9 tolerance.
        double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
        assertEquals(expected.length, points.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], points.get(i).latitude, 1e-9);
            assertEquals(expected[i][1], points.get(i).longitude, 1e-9);
        }
    }

    @Test
    public void storedPasswordIsScrambledAndReadBack() {
        // The cases are an ordinary word, the empty string, and text with accented and CJK
        // characters, so the round trip must preserve multibyte characters.
        for (String password : new String[]{"secret", "", "pässwörd 密码 123!"}) {
            String stored = Base64.encrypt(password);
            // The empty string is exempt from the differs check, since its encoded form may equal
            // it.
            if (!password.isEmpty()) {
                assertNotEquals(password, stored);
            }
            assertEquals(password, Base64.decrypt(stored));
        }
        // Null passes through both directions as null rather than throwing.
        assertNull(Base64.decrypt(Base64.encrypt(null)));
    }
}
