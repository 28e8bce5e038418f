/*
 * Event with an int state code and an optional text; data is null when built with the one-argument
 * constructor.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter.event;

/**
 * The meter link changed: action 11 connecting, 12 connected, 13 disconnected; data is the
 * device name when known.
 */
public class HardwareStateEvent {
    private final int action;
    private String data;

    public HardwareStateEvent(int action) {
        this.action = action;
    }

    public HardwareStateEvent(int action, String data) {
        this.action = action;
        this.data = data;
    }

    public int getAction() {
        return action;
    }

    public String getData() {
        return data;
    }
}
