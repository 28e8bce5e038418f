/*
 * Runs a repeating loop on an Android Handler. start sets the running flag and posts one reused
 * SingleUpdateLoopRunnable, which reposts itself while the flag stays set. stop clears the flag
 * and removes every pending callback and message.
 */
package com.peltafen.android.ble;

import android.os.Handler;

final class SingleUpdateLoopHandler extends Handler {

  final BlackBoxSingleUpdate update;
  volatile boolean running = false;

  Runnable task;

  // <editor-fold defaultstate="collapsed" desc="Contructor">
  SingleUpdateLoopHandler(BlackBoxSingleUpdate update) {
    super();
    this.update = update;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="start">
  final synchronized void start() {
    running = true;

    // The runnable is created once, so every later start posts the same instance.
    if (task == null) {
      task = new SingleUpdateLoopRunnable(this);
    }
    post(task);
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="isRunning">
  public final boolean isRunning() {
    return running;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="stop">
  public final void stop() {
    running = false;

    removeCallbacksAndMessages(null);
  }
  // </editor-fold>

}
