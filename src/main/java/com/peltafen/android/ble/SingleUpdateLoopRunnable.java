/*
 * While the handler is running, each run gets the ping delay from the update, passes it to
 * notifyLoopTimer, and reposts itself after that same delay.
 */
package com.peltafen.android.ble;

final class SingleUpdateLoopRunnable implements Runnable {

  private SingleUpdateLoopHandler handler;

  SingleUpdateLoopRunnable(SingleUpdateLoopHandler handler) {
    this.handler = handler;
  }

  @Override
  public final void run() {
    if (handler.running) {
      int delay = handler.update.getPingDelay();

      handler.update.notifyLoopTimer(delay);
      handler.postDelayed(handler.task, delay);
    }
  }

}
