/*
 * Posted to switch the toolbar's navigation icon between the drawer indicator and the back arrow,
 * chosen by the action code.
 */
package com.mivitra.taxidriver.client.core.app.event;

/**
 * Action 0 turns the drawer indicator off (back arrow), 1 turns it on again.
 */
public class ToolBarNavigationEvent {
    private final int action;

    public ToolBarNavigationEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
