/*
 * While the handler is running, each run calls onLoopTimer with the fixed
 * BlackBoxUpdate.PING_DELAY and reposts itself after that delay.
 */
package com.peltafen.android.ble;

final class UpdateLoopRunnable implements Runnable {

  private UpdateLoopHandler handler;

  UpdateLoopRunnable(UpdateLoopHandler handler) {
    this.handler = handler;
  }

  @Override
  public final void run() {
    if (handler.running) {
      handler.update.onLoopTimer(BlackBoxUpdate.PING_DELAY);
      handler.postDelayed(handler.task, BlackBoxUpdate.PING_DELAY);
    }
  }

}
