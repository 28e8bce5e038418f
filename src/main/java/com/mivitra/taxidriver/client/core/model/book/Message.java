/*
 * Holds one immutable chat line in a booking's conversation, set once through the constructor and
 * then only read. The status codes tell the app whether a sent line has been confirmed by the
 * server.
 */
package com.mivitra.taxidriver.client.core.model.book;

/**
 * A chat line with the passenger of a booking. isMine marks the driver's own lines; status is 1
 * once the server acknowledged a sent line (a received one is stored as 1) and 0 when the ack
 * timed out.
 */
public class Message {
    private String id;
    private boolean isMine;
    private String body;
    private String time;
    private int status;

    /**
     * All fields are set here, and no setter exists, so a change of status needs a new Message.
     */
    public Message(String id, boolean isMine, String body, String time, int status) {
        this.id = id;
        this.isMine = isMine;
        this.body = body;
        this.time = time;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public boolean isMine() {
        return isMine;
    }

    public String getBody() {
        return body;
    }

    public String getTime() {
        return time;
    }

    /**
     * 1 for an acknowledged or received line and 0 for a timed-out one.
     */
    public int getStatus() {
        return status;
    }
}
