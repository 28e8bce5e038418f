/*
 * Checked exception declared by SendQueue.send, with an optional message.
 */
package com.peltafen.android.ble;

public final class SendException extends Exception {

  private static final long serialVersionUID = 1L;

  public SendException() {
    super();
  }

  public SendException(String message) {
    super(message);
  }

}
