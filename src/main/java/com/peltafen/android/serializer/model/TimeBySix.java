/*
 * Holds a time as six bytes, built either from bytes as given or from epoch millis through a
 * Calendar, and turned back into millis through BBMessage.
 */
package com.peltafen.android.serializer.model;

import com.peltafen.android.ble.message.BBMessage;

import java.util.Calendar;

/**
 * A time in six bytes, as in the frame header (BBMessage.toTimeBySix): year - 2000, month 1..12,
 * day, hour, minute, second, in the default time zone.
 */
public class TimeBySix {

    private final byte[] bytesTime;

    public TimeBySix(byte[] bytesTime) {
        // The array is kept as given, not copied.
        this.bytesTime = bytesTime;
    }

    /** Encodes epoch millis; the millis below a second are dropped. */
    public TimeBySix(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Calendar.MONTH counts from 0, hence the 1 +; each part is cast to a byte.
        bytesTime = new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (1 + c.get(Calendar.MONTH)),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    public byte[] getBytesTime() {
        return bytesTime;
    }

    /** Epoch millis, decoded as BBMessage.convertToTime does. */
    public long getTime() {
        return new BBMessage().convertToTime(bytesTime);
    }
}
