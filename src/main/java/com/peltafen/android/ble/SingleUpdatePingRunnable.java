/*
 * Resends a Ping6701 until it is answered. Once a reply has arrived, a run removes all pending
 * work on the update's handler. After three sends, or when the black box is not connected, it
 * hands off to handlePingTimeout. Otherwise it sends, calls onStart on a callback that is not
 * cancelled, and reposts itself after the ping timeout.
 */
package com.peltafen.android.ble;

import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.message.sent.Ping6701;

final class SingleUpdatePingRunnable implements Runnable {

  private BlackBoxSingleUpdate update;
  private Ping6701 ping;

  SingleUpdatePingRunnable(BlackBoxSingleUpdate update, Ping6701 ping) {
    this.update = update;
    this.ping = ping;
  }

  @Override
  public final void run() {
    if (ping.isHasRecvMessage) {
      update.handler.removeCallbacksAndMessages(null);
      return;
    }

    if (ping.NUMBER_SEND >= 3) {
      update.handlePingTimeout(ping);
      return;
    }

    if (update.status.connectState != ConnectState.BLACKBOX_CONNECTED) {
      update.handlePingTimeout(ping);
      return;
    }

    boolean sent = update.sendMessage(ping);
    if (sent
        && ping.getOnReceivedCallback() != null
        && !ping.getOnReceivedCallback().isCancel(update.context)) {
      ping.getOnReceivedCallback().onStart(update.context);
    }

    update.handler.postDelayed(this, ping.getTimeout());
  }

}
