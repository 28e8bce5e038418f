/*
 * Holds the single result code of the reset-password reply, read through getCode.
 */
package com.mivitra.taxidriver.client.core.model;

/**
 * Reply of the reset-password call: 1 sent, -1 unknown number, 0 server unavailable.
 */
public class ResetPasswordResponse {
    private int code;

    public int getCode() {
        return code;
    }
}
