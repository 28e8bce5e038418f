/*
 * Retries an unanswered message on the update's handler. Once a reply has arrived, a run clears
 * every pending callback on that handler. After three sends, or when the black box is not
 * connected, it reports a ping timeout. Otherwise it resends, calls onStart on a callback that is
 * not cancelled, and reposts itself after the message timeout.
 */
package com.peltafen.android.ble;

import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.message.sent.AbstractSendMessage;

final class PingTimeoutRunnable implements Runnable {

  private BlackBoxUpdate update;
  private AbstractSendMessage message;

  PingTimeoutRunnable(BlackBoxUpdate update, AbstractSendMessage message) {
    this.update = update;
    this.message = message;
  }

  @Override
  public final void run() {
    if (message.isHasRecvMessage) {
      update.handler.removeCallbacksAndMessages(null);
      return;
    }

    if (message.NUMBER_SEND >= 3) {
      update.onHandlePingTimeout(message);
      return;
    }

    if (update.status.connectState != ConnectState.BLACKBOX_CONNECTED) {
      update.onHandlePingTimeout(message);
      return;
    }

    boolean sent = update.sendMessage(message);
    if (sent
        && message.getOnReceivedCallback() != null
        && !message.getOnReceivedCallback().isCancel(update.activity)) {
      message.getOnReceivedCallback().onStart(update.activity);
    }

    update.handler.postDelayed(this, message.getTimeout());
  }

}
