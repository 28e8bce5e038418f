/*
 * Builds and parses the binary frames of the message protocol. Each frame holds a five-byte
 * header, a four-byte message code, a six-byte timestamp, a two-byte type id, a four-byte payload
 * length, the payload and a one-byte checksum. parse and unpacketize read a received frame into
 * the public fields and decode the payload into the class that BBMessageType maps the id to.
 * packetize does the reverse, starting from an ISendMessage payload. Time is held in epoch
 * milliseconds but carried on the wire at one-second resolution.
 */
package com.peltafen.android.ble.message;

import com.peltafen.android.ByteHelper;
import com.peltafen.android.ble.constant.IConstant;
import com.peltafen.android.ble.message.sent.ISendMessage;
import com.peltafen.android.serializer.model.ExtendedByteBuffer;

import java.util.Calendar;

public class BBMessage implements IConstant, Cloneable {
    public final static byte[] MESSAGE_HEADER = new byte[]{0x24, 0x44, 0x54, 0x58, 0x47}; // $DTXG

    public static final int LENGTH_ID_FIELD = 2;
    public static final int LENGTH_LEN_FIELD = 4;
    public static final int LENGTH_TIME_FIELD = 6;
    public static final int LENGTH_MESSAGE_CODE = 4;
    public static final int LENGTH_CHECKSUM_FIELD = 1;
    public static final int LENGTH_HEADER_FIELD = 5;

    /**
     * Sum of the header, code, time and type fields (5+4+6+2); the length field is not counted.
     */
    public static final int MESSAGE_HEADER_LENGTH = 17;
    /**
     * All fixed fields plus the checksum byte (5+4+6+2+4+1), which is the size of a frame with an
     * empty payload.
     */
    public static final int MIN_MESSAGE_LENGTH = 22;

    public int messageCode;
    public long time;
    public BBMessageType messageType;
    public int length;
    /**
     * For received frames this is the decoded payload; packetize needs it to be the ISendMessage
     * to send.
     */
    public Object receivedData;

    public byte[] rawData;

    public static BBMessage parse(byte[] rawData) {
        BBMessage bbMessage = new BBMessage();
        bbMessage.unpacketize(rawData);
        return bbMessage;
    }

    public BBMessage unpacketize(byte[] rawData) {
        // On null input the fields stay untouched and parse ignores the null result, returning its
        // fresh, empty instance. The header bytes are skipped, not compared with MESSAGE_HEADER.
        if (rawData == null) return null;
        this.rawData = rawData;

        ExtendedByteBuffer extendedByteBuffer = ExtendedByteBuffer.wrap(rawData);
        extendedByteBuffer.moveTo(LENGTH_HEADER_FIELD);
        messageCode = extendedByteBuffer.getInt();
        this.time = convertToTime(extendedByteBuffer.getBytes(LENGTH_TIME_FIELD));
        // Unknown ids map to UNKNOW, which has no received class, so messageType is never null
        // here.
        this.messageType = BBMessageType.getMessageType(extendedByteBuffer.getShort());
        this.length = extendedByteBuffer.getInt();
        // These are the bytes left after the 21-byte fixed prefix, with the trailing checksum byte
        // included. For example, a 30-byte frame allows a length of at most 9.
        int available = rawData.length - (LENGTH_HEADER_FIELD + LENGTH_MESSAGE_CODE
                + LENGTH_TIME_FIELD + LENGTH_ID_FIELD + LENGTH_LEN_FIELD);
        if (length > available) {
            throw new IllegalArgumentException("Độ dài dữ liệu từ Hộp đen không hợp lệ: " + length);
        }
        Class<?> receivedClass = messageType.getReceivedClass();
        if (receivedClass == null) {
            this.receivedData = null;
        } else if (length > 0) {
            this.receivedData = ByteHelper.deserialize(receivedClass, extendedByteBuffer.getBytes(this.length));
        } else {
            // If instantiation fails the exceptions are caught, and receivedData keeps its
            // previous value, which is null on a fresh instance.
            try {
                this.receivedData = receivedClass.newInstance();
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            }
        }
        return this;
    }

    /**
     * Also sets messageCode, time, messageType and rawData so the fields match the frame just
     * built.
     */
    public byte[] packetize() {
        if (receivedData == null || !(receivedData instanceof ISendMessage)) {
            throw new IllegalArgumentException("Đối tượng gửi null hoặc không phải là ISendMessage");
        }
        ISendMessage content = (ISendMessage) receivedData;

        ExtendedByteBuffer extendedByteBuffer = ExtendedByteBuffer.allocate();
        extendedByteBuffer.putBytes(MESSAGE_HEADER);
        this.messageCode = content.getMessageCode();
        extendedByteBuffer.putInt(messageCode);

        // Stamps the frame with the current local time, which also overwrites this.time.
        extendedByteBuffer.putBytes(toTimeBySix());
        this.messageType = content.getMessageType();
        extendedByteBuffer.putShort((short) messageType.getId());
        byte[] contentData;
        // If serialization returns null, the frame is sent with a zero length and no payload
        // bytes.
        if ((contentData = ByteHelper.serialize(receivedData)) != null) {
            extendedByteBuffer.putInt(contentData.length);
            extendedByteBuffer.putBytes(contentData);
        } else {
            extendedByteBuffer.putInt(0);
        }
        // Runs only after every field is in the buffer, and before the bytes are copied out into
        // rawData.
        extendedByteBuffer.setCheckSum();
        extendedByteBuffer.convertUnsignedBytes();
        this.rawData = extendedByteBuffer.getByteBuffer();
        return this.rawData;
    }

    @Override
    public String toString() {
        // The header bytes are turned into text with the platform default charset.
        StringBuilder stringBuilder = new StringBuilder(new String(MESSAGE_HEADER));
        stringBuilder.append(";MessageCode : ").append(messageCode);
        stringBuilder.append(";Time : ").append(time);
        stringBuilder.append(";Length : ").append(length);
        stringBuilder.append(";messageID : ").append(messageType);
        return stringBuilder.toString();
    }

    public long getTime() {
        return time;
    }

    public BBMessageType getMessageType() {
        return messageType;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Object getContentData() {
        return receivedData;
    }

    public void setContentData(Object contentData) {
        this.receivedData = contentData;
    }

    /**
     * Writes one byte each for years since 2000, 1-based month, day, hour, minute and second, so
     * the wire keeps seconds only while this.time keeps milliseconds.
     */
    public byte[] toTimeBySix() {
        byte[] time = new byte[LENGTH_TIME_FIELD];
        Calendar c = Calendar.getInstance();
        this.time = c.getTimeInMillis();
        time[0] = (byte) (c.get(Calendar.YEAR) - 2000);
        time[1] = (byte) (1 + c.get(Calendar.MONTH));
        time[2] = (byte) (c.get(Calendar.DAY_OF_MONTH));
        time[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
        time[4] = (byte) (c.get(Calendar.MINUTE));
        time[5] = (byte) (c.get(Calendar.SECOND));
        return time;
    }

    /**
     * Inverse of toTimeBySix, read in the default time zone.
     */
    public long convertToTime(byte[] timeData) {
        if (timeData == null || timeData.length != LENGTH_TIME_FIELD) {
            throw new IllegalArgumentException("Lỗi convert loại time từ Hộp đen lên tablet => 6 byte");
        }
        Calendar c = Calendar.getInstance();
        // With all three bytes zero, the else branch would set MONTH to -1 and day to 0, and
        // lenient Calendar would roll that back into the previous year. This branch keeps them at
        // month 0, day 1 of the base year instead.
        if (timeData[0] == 0 && timeData[1] == 0 && timeData[2] == 0) {
            c.set(Calendar.YEAR, timeData[0] + 2000);
            c.set(Calendar.MONTH, timeData[1]);
            c.set(Calendar.DAY_OF_MONTH, timeData[2] + 1);
        } else {
            c.set(Calendar.YEAR, timeData[0] + 2000);
            c.set(Calendar.MONTH, timeData[1] - 1);
            c.set(Calendar.DAY_OF_MONTH, timeData[2]);
        }
        c.set(Calendar.HOUR_OF_DAY, timeData[3]);
        c.set(Calendar.MINUTE, timeData[4]);
        c.set(Calendar.SECOND, timeData[5]);
        // Calendar.getInstance starts from the current instant, so leftover milliseconds are
        // cleared to match the wire's second resolution.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }


}
