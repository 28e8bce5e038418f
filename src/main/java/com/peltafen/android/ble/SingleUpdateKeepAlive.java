/*
 * Keep-alive hook. On each loop tick it writes the tick length into the Ping6701 wrapped by the
 * update's ping message, then sends that message to the black box. It reports
 * BlackBoxSingleUpdate.PING_DELAY as its delay.
 */
package com.peltafen.android.ble;

import com.peltafen.android.ble.interf.OnKeepAlive;
import com.peltafen.android.ble.message.sent.Ping6701;

final class SingleUpdateKeepAlive implements OnKeepAlive {

  private BlackBoxSingleUpdate update;
  private Ping6701 ping;

  SingleUpdateKeepAlive(BlackBoxSingleUpdate update) {
    this.update = update;
    ping =  (Ping6701) update.pingMessage.getWrapMessage();
  }

  @Override
  public final void onLoopTimer(int loopTime) {
    ping.loopTime = loopTime;
    AppServiceConnection.sendBBMessageToBlackBox(update.pingMessage);
  }

  @Override
  public final int getDelayMillis() {
    return BlackBoxSingleUpdate.PING_DELAY;
  }

}
