/*
 * Carries a page number and an optional model from the sender to the main screen.
 */
package com.mivitra.taxidriver.client.core.app.event;

import java.io.Serializable;

/**
 * Asks the main screen to show a page (QUpMainActivity.updateFragment): 1 my job, 2 inbox,
 * 3 booking, 4 my trips, 5 hailing, 6 pick-up with meter, 7 drop-off with meter, 8 hardware meter,
 * 9 report. The model, when given, must be Serializable since the event travels as an intent extra.
 */
public class FragmentEvent implements Serializable {
    /**
     * Zero when built with the no-argument constructor, which matches none of the listed pages
     * until setAction is called.
     */
    private int action;
    private Object model;

    public FragmentEvent() {
    }

    public FragmentEvent(int action) {
        this.action = action;
    }

    public FragmentEvent(int action, Object model) {
        this.action = action;
        // The model is kept by reference, so a receiver that gets the event without serialization
        // sees the sender's own object.
        this.model = model;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public Object getModel() {
        return model;
    }
}
