/*
 * Read-only queue record; getId exposes the _id field.
 */
package com.mivitra.taxidriver.client.core.model;

/**
 * A taxi queue the driver can join.
 */
public class QueueModel {
    private String _id;
    private String name;

    public String getId() {
        return _id;
    }

    public String getName() {
        return name;
    }
}
