package com.peltafen.android.ble;

import com.peltafen.android.ble.constant.Log;
import com.peltafen.android.ble.message.BBMessage;

import java.util.Vector;

/**
 * FIFO of packetized messages; subclasses provide the transport in send().
 */
public abstract class SendQueue {

  protected Vector<byte[]> queue = new Vector<>();

  // <editor-fold defaultstate="collapsed" desc="send">
  public abstract boolean send(byte[] packet) throws SendException;
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="getSendInterval">
  public int getSendInterval() {
    // Milliseconds the send thread sleeps after writing a packet.
    return 300;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="getIdleTimeout">
  public synchronized int getIdleTimeout() {
    // MessageSendThread calls this once per loop and discards the result.
    return 0;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="disconnect">
  public final synchronized void disconnect() {
    try {
      clear();
    } catch (Exception e) {
      Log.e("Lỗi xảy ra khi disconnect với server...", e);
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="pollPacket">
  public final synchronized byte[] pollPacket() {
    if (!isQueueEmpty()) {

      // Takes the head, so packets go out in enqueue order.
      return queue.remove(0);
    }
    return null;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="enqueue">
  public synchronized void enqueue(BBMessage bbMsg) {
    // A message that fails to packetize is logged and dropped; nothing is queued.
    try {
      byte[] packet = bbMsg.packetize();
      queue.add(packet);
    } catch (Exception e) {
      Log.e("sendThread: sendMessage " + e.getMessage());
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="isQueueEmpty">
  private synchronized boolean isQueueEmpty() {
    return queue.isEmpty();
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="clear">
  public final synchronized void clear() {
    queue.clear();
  }
  // </editor-fold>

}
