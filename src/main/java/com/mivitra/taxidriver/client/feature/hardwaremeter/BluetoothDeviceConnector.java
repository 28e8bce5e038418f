/*
 * Runs one Bluetooth RFCOMM connection. connect sets the state, reports progress and starts a
 * thread that opens the socket and then reads newline-ended lines until the stream ends or fails;
 * sendAsciiMessage writes from the caller's thread once the state is connected. state, socket and
 * outputStream are shared between those threads; writes go through synchronized methods and state
 * is volatile. Every outcome goes to the MessageHandlerImpl, which forwards it to its Handler.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Serial (RFCOMM) link to the Pulsar meter. One thread connects and then reads the meter's ASCII
 * lines ("|AK", "|PA", ...); commands ("|CE", "|CD", "|RP", ...) go out as ASCII lines from the
 * caller's thread. Everything is reported through the MessageHandlerImpl.
 */
public class BluetoothDeviceConnector {
    private static final String TAG = "BluetoothDeviceConnector";
    /**
     * Standard Serial Port Profile service id.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // States as QUPService and HardwareMeterFragment read them.
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final MessageHandlerImpl messageHandler;
    private final String address;
    /**
     * Set by the reader thread and read by getState without a lock, hence volatile.
     */
    private volatile int state = STATE_NONE;
    private String name;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private Thread thread;

    public BluetoothDeviceConnector(MessageHandlerImpl messageHandler, String address) {
        this.messageHandler = messageHandler;
        this.address = address;
    }

    public synchronized void connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Throws IllegalArgumentException for a malformed address, before any state change.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        state = STATE_CONNECTING;
        messageHandler.sendConnectingTo(device.getName());
        thread = new Thread(() -> {
            BufferedReader reader;
            try {
                // Discovery slows a connection down.
                adapter.cancelDiscovery();
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the link is up or fails, which is why it runs on the thread and not
                // in connect.
                socket.connect();
                outputStream = socket.getOutputStream();
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            } catch (IOException e) {
                Log.e(TAG, "connect", e);
                // Resets the state to STATE_NONE before the failure is reported.
                close();
                messageHandler.sendConnectionFailed();
                return;
            }
            state = STATE_CONNECTED;
            messageHandler.sendConnectedTo(device.getName());
            try {
                String line;
                // readLine returns null at end of stream, while a closed socket makes it throw;
                // both paths end in the connection-lost report.
                while ((line = reader.readLine()) != null) {
                    messageHandler.sendLineRead(line);
                }
            } catch (IOException e) {
                Log.e(TAG, "read", e);
            }
            close();
            messageHandler.sendConnectionLost();
        });
        thread.start();
    }

    /**
     * Closing the socket ends the read, which reports the connection lost. The interrupt ends a
     * read that a close does not wake.
     */
    public synchronized void disconnect() {
        close();
        if (thread != null) {
            thread.interrupt();
        }
    }

    private synchronized void close() {
        state = STATE_NONE;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
    }

    public int getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Sends the command as one ASCII line; the bytes written are reported. */
    public synchronized void sendAsciiMessage(String chars) {
        // Commands sent while connecting or after a loss are dropped with a not-connected report.
        if (state != STATE_CONNECTED) {
            messageHandler.sendNotConnected();
            return;
        }
        // The newline ends the command line; the same bytes are reported only after a successful
        // write, and a failed write is just logged.
        byte[] bytes = (chars + "\n").getBytes(StandardCharsets.US_ASCII);
        try {
            outputStream.write(bytes);
            messageHandler.sendBytesWritten(bytes);
        } catch (IOException e) {
            Log.e(TAG, "write", e);
        }
    }
}
