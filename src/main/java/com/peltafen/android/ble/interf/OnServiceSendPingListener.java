/*
 * Receives an int response time for a ping sent by the service.
 */
package com.peltafen.android.ble.interf;

public interface OnServiceSendPingListener {

    public void onServiceSendPing(int timeResponse);

}
