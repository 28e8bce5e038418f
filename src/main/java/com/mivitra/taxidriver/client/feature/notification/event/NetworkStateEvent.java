/*
 * An immutable value: the single int is set once in the constructor and returned unchanged by
 * getState.
 */
package com.mivitra.taxidriver.client.feature.notification.event;

/**
 * The mobile network state changed; state is the string resource of the new status.
 */
public class NetworkStateEvent {
    private final int state;

    public NetworkStateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
