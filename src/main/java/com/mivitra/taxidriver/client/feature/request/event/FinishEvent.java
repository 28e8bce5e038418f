/*
 * An immutable event. The list is stored as given, not copied, so any later change the sender
 * makes to it is seen by receivers.
 */
package com.mivitra.taxidriver.client.feature.request.event;

import java.util.List;

/**
 * Asks every open screen whose class is in the list to finish.
 */
public class FinishEvent {
    private final List<? extends Class> classList;

    public FinishEvent(List<? extends Class> classList) {
        this.classList = classList;
    }

    public List<? extends Class> getClassList() {
        return classList;
    }
}
