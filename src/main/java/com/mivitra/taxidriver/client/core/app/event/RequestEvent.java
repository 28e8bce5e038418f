/*
 * Bundles what DriverActivity needs to send one socket request and route its reply, with equality
 * keyed on the action and the listener only.
 */
package com.mivitra.taxidriver.client.core.app.event;

import com.mivitra.taxidriver.client.core.service.QUpListener;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A socket request: payload, action (the socket event name) and the listener that gets the reply.
 * The mode picks the QUPService call in DriverActivity.callSocket (0 = plain callSocket).
 * Two requests are equal when action and listener are, whatever the payload and mode, so a newer
 * request replaces a queued one and a queued one is found from its action and listener alone.
 */
public class RequestEvent {
    private final Object object;
    private final String action;
    private final QUpListener listener;
    /**
     * Zero, which selects the plain callSocket call, unless it is set through the mode constructor
     * or setMode.
     */
    private int mode;

    public RequestEvent(Object object, String action, QUpListener listener) {
        this.object = object;
        this.action = action;
        this.listener = listener;
    }

    /**
     * A request without data sends an empty JSON object.
     */
    public RequestEvent(String action, QUpListener listener) {
        // A new JSONObject is made for each request, so this default payload is never shared
        // between requests.
        this(new JSONObject(), action, listener);
    }

    public RequestEvent(String action, int mode, QUpListener listener) {
        this(action, listener);
        this.mode = mode;
    }

    public Object getObject() {
        return object;
    }

    public String getAction() {
        return action;
    }

    public QUpListener getListener() {
        return listener;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test, so the result is false.
        if (!(o instanceof RequestEvent)) return false;
        RequestEvent other = (RequestEvent) o;
        // Objects.equals lets a null action or a null listener match another null.
        return Objects.equals(action, other.action) && Objects.equals(listener, other.listener);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals; adding the payload or the mode to one of them
        // needs the same change in the other, or hash-based lookups will miss.
        return Objects.hash(action, listener);
    }
}
