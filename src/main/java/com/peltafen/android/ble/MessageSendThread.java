package com.peltafen.android.ble;

import com.peltafen.android.ble.constant.Log;
import com.peltafen.android.ble.constant.SendThreadStatus;
import com.peltafen.android.ble.interf.OnBBMessageReceived;

import java.io.IOException;

/**
 * Singleton sending thread: drains a SendQueue, sleeps between writes, and reports start and
 * finish to the listener.
 */
public class MessageSendThread extends Thread {

  private static volatile MessageSendThread 		instance;
  private OnBBMessageReceived listener;
  private SendQueue sendQueue;
  private volatile boolean 						running = false;

  // <editor-fold defaultstate="collapsed" desc="Constructor">
  private MessageSendThread() {
    running = false;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="getInstance">
  public static MessageSendThread getInstance() {
    // Double-checked locking; the volatile field makes the built instance visible to other
    // threads.
    if (instance == null) {
      synchronized (MessageSendThread.class) {
        if (instance == null) {
          instance = new MessageSendThread();
        }
      }
    }

    return instance;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="start">
  public final synchronized boolean start(SendQueue sendQueue, OnBBMessageReceived listener) {
    try {
      // Khởi tạo biến trạng thái.
      MessageSendThread.this.running = false;

      this.listener = listener;
      this.sendQueue = sendQueue;
      // Clears the queue so packets left from an earlier session are not sent.
      this.sendQueue.clear();
      MessageSendThread.this.setPriority(Thread.MIN_PRIORITY);
      MessageSendThread.super.start();
      return true;
    } catch (IllegalThreadStateException e) {
      Log.bb(e.getMessage());
      kill();
      return false;
    }
  }
  // </editor-fold>

  @Override
  public void run() {
    // Tạo giá trị mặc định để thông báo trạng thái khi dừng.
    SendThreadStatus connectStatus = SendThreadStatus.NONE;

    // Gửi giá trị đang chạy sending thành công
    MessageSendThread.this.running = this.listener.onStartThreadSending();
    //Đánh dấu running trước khi update
    boolean isRunning = MessageSendThread.this.running;

    // Vòng lặp để write.
    int sendInterval = 300;

    // running comes from onStartThreadSending; if that returns false the loop is skipped and no
    // finish is reported.
    try {
      while (MessageSendThread.this.running && sendQueue != null) {
        try {
          // Lấy packet từ hàng đợi.
          byte[] writePacket = sendQueue.pollPacket();
          if (writePacket != null) {
            sendQueue.send(writePacket);
            // After a write, sleeps the queue's interval; when idle, sleeps 300 ms and calls
            // onTick.
            sendInterval = sendQueue.getSendInterval();
          } else {
            sendInterval = 300;
            this.listener.onTick(sendInterval);
          }

          readQueue(sendQueue);
        } catch (IOException e) {
          // Log dừng chạy.
          Log.e(MessageSendThread.this.getClass(),e.toString());
          connectStatus = SendThreadStatus.FAIL_IO;
          break;
        } catch (SendException e) {
          // Log dừng chạy.
          Log.e(MessageSendThread.this.getClass(),e.toString());
          // A SendException ends the loop and is reported as NONE.
          connectStatus = SendThreadStatus.NONE;
          break;
        } catch (Exception e) {
          // Other exceptions are logged and the loop goes on after the sleep.
          Log.e(e);
          connectStatus = SendThreadStatus.NONE;
        }

        Thread.sleep(sendInterval);
      }
    } catch (InterruptedException e1) {
      // kill() interrupts the sleep and ends up here with status NONE.
      connectStatus = SendThreadStatus.NONE;
    } finally {
      // Clears the singleton, so getInstance builds a new thread; this one cannot be restarted.
      MessageSendThread.instance = null;
      // Update trạng thái chạy sending
      MessageSendThread.this.running = false;
    }
    // Runs after the finally block and only if the start callback had succeeded.
    if (isRunning) this.listener.onFinishThreadSending(connectStatus ,null);
  }

  // <editor-fold defaultstate="collapsed" desc="read">
  private synchronized void readQueue(final SendQueue queue) throws IOException {
    if (queue == null) {
      return;
    }

    try {

      // Tính idleTimeout.
      queue.getIdleTimeout();

    } catch (Exception ex) {
      Log.bb("Run on Read thread : " + ex.toString());
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="kill">
  public final void kill() {
    // Chỉ được phép gọi hàm kill khi đang chạy.
    if (!running) {
      // Does nothing unless the thread is marked running.
      return;
    }

    Log.bb("killThread Thread BB............................");
    // Cleared before interrupting, so the loop will not go round again.
    MessageSendThread.this.running = false;

    if (sendQueue != null) {
      // Drops all packets still queued.
      sendQueue.disconnect();
    }

    // Ngắt thread.
    try {
      MessageSendThread.this.interrupt();
      // A short pause for the thread to exit; this does not wait for it to finish.
      Thread.sleep(100);
    } catch (InterruptedException ex) {
      // Không làm gì.
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="isRunning">
  public final boolean isRunning() {
    // A thread that was never started reports false even if running is set.
    return running && this.getState() != Thread.State.NEW;
  }
  // </editor-fold>

}
