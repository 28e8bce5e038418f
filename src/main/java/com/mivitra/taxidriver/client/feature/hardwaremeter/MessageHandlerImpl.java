/*
 * Turns the connector's callbacks into Android Messages: each method posts one message with a
 * fixed what code and, where there is one, carries the device name, line or written bytes as obj.
 * Messages run on the Handler's own thread, so reports from the reader thread reach it in the
 * order they were sent.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import android.os.Handler;

/**
 * Hands what the Pulsar meter connector reports to a Handler, with the what codes
 * QUPService.hwHandler reads.
 */
public class MessageHandlerImpl {
    public static final int MSG_NOT_CONNECTED = 10;
    public static final int MSG_CONNECTING = 11;
    public static final int MSG_CONNECTED = 12;
    public static final int MSG_CONNECTION_FAILED = 13;
    public static final int MSG_CONNECTION_LOST = 14;
    public static final int MSG_LINE_READ = 21;
    public static final int MSG_BYTES_WRITTEN = 22;

    private final Handler handler;

    public MessageHandlerImpl(Handler handler) {
        this.handler = handler;
    }

    /**
     * Package-private, so only classes in this package, such as the connector, can post.
     */
    void sendNotConnected() {
        handler.sendEmptyMessage(MSG_NOT_CONNECTED);
    }

    void sendConnectingTo(String deviceName) {
        handler.obtainMessage(MSG_CONNECTING, deviceName).sendToTarget();
    }

    void sendConnectedTo(String deviceName) {
        handler.obtainMessage(MSG_CONNECTED, deviceName).sendToTarget();
    }

    void sendConnectionFailed() {
        handler.sendEmptyMessage(MSG_CONNECTION_FAILED);
    }

    void sendConnectionLost() {
        handler.sendEmptyMessage(MSG_CONNECTION_LOST);
    }

    void sendLineRead(String line) {
        handler.obtainMessage(MSG_LINE_READ, line).sendToTarget();
    }

    void sendBytesWritten(byte[] bytes) {
        handler.obtainMessage(MSG_BYTES_WRITTEN, bytes).sendToTarget();
    }
}
