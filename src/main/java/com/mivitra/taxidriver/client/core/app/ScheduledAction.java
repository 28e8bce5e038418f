/*
 * Adapts an Action0 to Runnable so it can be posted to a Handler; any exception from the action
 * reaches the thread that runs it.
 */
package com.mivitra.taxidriver.client.core.app;

import com.mivitra.taxidriver.client.core.app.event.Action0;

/**
 * Runs an Action0 when the handler it is posted to gets to it.
 */
public class ScheduledAction implements Runnable {
    private final Action0 action;

    public ScheduledAction(Action0 action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.call();
    }
}
