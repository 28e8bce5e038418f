/*
 * Immutable event that pairs the text received from the meter with the command prefix it answers;
 * both strings are fixed at construction.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter.event;

/**
 * A line from the meter (or "|WR" once a command was written); data is the prefix of the last
 * command sent, which the line answers.
 */
public class HardwareActionEvent {
    private final String action;
    private final String data;

    public HardwareActionEvent(String action, String data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }
}
