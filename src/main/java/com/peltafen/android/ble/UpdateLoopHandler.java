/*
 * Runs a repeating loop for BlackBoxUpdate on an Android Handler. start sets the running flag and
 * posts one reused UpdateLoopRunnable, which keeps reposting itself while the flag is set. stop
 * clears the flag and removes all pending callbacks and messages.
 */
package com.peltafen.android.ble;

import android.os.Handler;

public final class UpdateLoopHandler extends Handler {

  final BlackBoxUpdate update;
  volatile boolean running = false;

  Runnable task;

  // <editor-fold defaultstate="collapsed" desc="Contructor">
  public UpdateLoopHandler(BlackBoxUpdate update) {
    super();
    this.update = update;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="start">
  final synchronized void start() {
    running = true;

    // The task is built once and reused, so every start posts the same runnable.
    if (task == null) {
      task = new UpdateLoopRunnable(this);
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
