/*
 * Send failure kinds; setError stores its text on the shared enum constant, visible to every user.
 */
package com.peltafen.android.ble.constant;

public enum SendThreadStatus {
    NONE, READ_FAIL, FAIL_IO, SEND_FAIL;
    private String error;

    public final void setError(String error) {
        this.error = error;
    }

    public final String getError() {
        return error;
    }
}
