/*
 * Reassembles a byte stream into framed packets. append joins new input onto leftover bytes, split
 * cuts the result at each occurrence of the header, and each piece that passes a length check and
 * an 8-bit additive checksum goes to parsePacket. Subclasses supply the header, the declared
 * length of a packet and the reaction to a bad checksum. Rejected pieces become the buffer for the
 * next append, and reset drops them.
 */
package com.peltafen.android.ble;

import com.peltafen.android.ble.message.BBMessage;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PacketParser {

  private byte[] buffer;
  private final byte[] header;
  private final int headerLength;

  /**
   * A packet must be at least this value plus BBMessage.MIN_MESSAGE_LENGTH bytes long before its
   * checksum is checked.
   */
  public abstract int getPacketLength(byte[] packet);

  /**
   * append ignores the returned object, so any result must be delivered by the subclass itself.
   */
  public abstract Object parsePacket(byte[] packet);

  /**
   * Called only for a piece long enough to check whose checksum fails; pieces that are too short
   * are kept without calling it.
   */
  public abstract void onInvalidPacket();

  public PacketParser(byte[] header) {
    this.header = header;
    this.headerLength = this.header.length;
  }

  public final synchronized void append(final byte[] inputBuffer) {
    if (inputBuffer != null && inputBuffer.length != 0) {
      // Nối kết với buffer (nếu có) đã dư từ lần trước.
      if (this.buffer == null || this.buffer.length == 0) {
        this.buffer = inputBuffer;
      } else {
        byte[] newBuffer = new byte[this.buffer.length + inputBuffer.length];
        System.arraycopy(this.buffer, 0, newBuffer, 0, this.buffer.length);
        System.arraycopy(inputBuffer, 0, newBuffer, this.buffer.length,
            inputBuffer.length);
        this.buffer = newBuffer;
      }

      // Cắt ra từng packet để đọc.
      CopyOnWriteArrayList<byte[]> packets;
      // Null means no header was found, so the joined buffer is kept whole and a header split
      // across two reads can still be found later.
      packets = split(this.buffer);
      if (packets == null) {
        return;
      }

      // Xử lý parse dữ liệu dạng byte[] thành các object.
      byte[] remain = null;
      int len = packets.size();
      int i = 0;
      while (i < len) {
        byte[] packet = packets.get(i);
        // A piece shorter than its declared length counts as rejected and is carried over for the
        // next append to complete.
        boolean isValidFrame = packet != null && packet.length >= BBMessage.MIN_MESSAGE_LENGTH
            && packet.length >= getPacketLength(packet) + BBMessage.MIN_MESSAGE_LENGTH;
        if (isValidFrame) {
          // Tính checksum.
          int expectCrc = packet[packet.length - 1] & 0xFF;
          int actualCrc = 0;
          int m = 0;
          int n = packet.length - 1;
          while (m < n) {
            actualCrc += packet[m] & 0xFF;
            m++;
          }
          actualCrc = actualCrc & 0xFF;

          isValidFrame = expectCrc == actualCrc;
          if (!isValidFrame) {
            onInvalidPacket();
          }
        }

        if (!isValidFrame) {
          // Each rejection overwrites remain, so only the last rejected piece of this pass
          // survives into the buffer.
          remain = packet;
        } else {
          // Xử lý packet.
          parsePacket(packet);
        }

        i++;
      }

      // Cập nhật lại chuỗi buffer.
      this.buffer = remain;
    }
  }

  /**
   * Each piece runs from one header to the start of the next, and the final piece runs to the end
   * of the buffer. Bytes before the first header go into no piece. With header H, the buffer H a b
   * H c gives the pieces H a b and H c.
   */
  private synchronized CopyOnWriteArrayList<byte[]> split(byte[] orgBuffer) {
    CopyOnWriteArrayList<byte[]> packets = null;

    int preIndex = 0;
    while (true) {
      int index = indexOfHeader(orgBuffer, preIndex);
      if (index < 0) {
        break;
      }

      if (packets == null) {
        packets = new CopyOnWriteArrayList<>();
      }

      // Searching from the end of the current header keeps that header from matching itself.
      int nextIndex = indexOfHeader(orgBuffer, index + headerLength);
      if (nextIndex == -1) {
        byte[] read = new byte[orgBuffer.length - index];
        System.arraycopy(orgBuffer, index, read, 0, read.length);
        packets.add(read);
        break;
      } else if (nextIndex > 0) {
        byte[] read = new byte[nextIndex - index];
        System.arraycopy(orgBuffer, index, read, 0, read.length);
        packets.add(read);
      }

      if (nextIndex < index) {
        break;
      }

      preIndex = index + headerLength;
    }

    return packets;
  }

  private synchronized int indexOfHeader(byte[] buffer, int startPosition) {
    // The buffer must hold at least headerLength + 1 bytes, so a buffer holding only the header
    // gives -1.
    if (headerLength > buffer.length - 1) {
      return -1;
    }

    for (int i = startPosition; i < buffer.length; i++) {
      if ((header[0] & 0xFF) != (buffer[i] & 0xFF)) {
        continue;
      }

      // A first-byte match too close to the end to hold the whole header is skipped.
      if (buffer.length - i < headerLength) {
        continue;
      }

      boolean isMatch = true;
      for (int n = 1; n < headerLength; n++) {
        if ((buffer[i + n] & 0xFF) != (header[n] & 0xFF)) {
          isMatch = false;
          break;
        }
      }

      if (isMatch) {
        return i;
      }
    }

    return -1;
  }

  public void reset() {
    this.buffer = null;
  }

}
