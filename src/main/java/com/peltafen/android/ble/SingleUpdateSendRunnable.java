/*
 * Repeats sending one message until a reply arrives. Each run first clears every pending callback
 * on the update's handler if the message was answered. It calls handleTimeout once the send count
 * reaches 3 or the black box is not connected. Otherwise it sends, notifies a callback that is not
 * cancelled through onStart, and reschedules itself after the message timeout.
 */
package com.peltafen.android.ble;

import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.message.sent.AbstractSendMessage;

final class SingleUpdateSendRunnable implements Runnable {

  private BlackBoxSingleUpdate update;
  private AbstractSendMessage message;

  SingleUpdateSendRunnable(BlackBoxSingleUpdate update, AbstractSendMessage message) {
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
      update.handleTimeout(message);
      return;
    }

    if (update.status.connectState != ConnectState.BLACKBOX_CONNECTED) {
      update.handleTimeout(message);
      return;
    }

    boolean sent = update.sendMessage(message);
    if (sent
        && message.getOnReceivedCallback() != null
        && !message.getOnReceivedCallback().isCancel(update.context)) {
      message.getOnReceivedCallback().onStart(update.context);
    }

    update.handler.postDelayed(this, message.getTimeout());
  }

}
