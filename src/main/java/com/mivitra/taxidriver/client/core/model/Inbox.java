/*
 * Inbox message record read through getters and Serializable as a whole. isRead is the only field
 * that can change, through setRead.
 */
package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;

/**
 * A message from the fleet in the driver's inbox. content is HTML and createdDate an ISO-8601 UTC
 * time.
 */
public class Inbox implements Serializable {
    private String _id;
    private String subject;
    private String content;
    private String createdDate;
    private boolean isRead;

    public String get_id() {
        return _id;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public boolean isRead() {
        return isRead;
    }

    /**
     * Changes only this object's field in memory.
     */
    public void setRead(boolean read) {
        isRead = read;
    }
}
