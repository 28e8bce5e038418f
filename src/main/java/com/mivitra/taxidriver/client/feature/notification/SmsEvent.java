/*
 * An immutable holder for the body of a received SMS, passed along as an event.
 */
package com.mivitra.taxidriver.client.feature.notification;

/**
 * The body of a received SMS.
 */
public class SmsEvent {
    private final String body;

    public SmsEvent(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
