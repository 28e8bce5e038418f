/*
 * Plain event holding a connection status string plus either a numeric action or a text payload;
 * each constructor fills only its own fields.
 */
package com.mivitra.taxidriver.client.core.service.event;

/**
 * Connection news from QUPService: status is "reconnecting", "disconnect", "reconnect",
 * "duplicatedAccount", "doAnything", "serverMsg" or "txghw_not_c"; action carries the reconnect
 * return code (7 update needed, 3 duplicated account) and data the server's code or message.
 */
public class SocketEvent {
    public String status;
    /**
     * Stays 0 unless the (String, int) constructor is used, where data likewise stays null.
     */
    public int action;
    public String data;

    public SocketEvent(String status) {
        this.status = status;
    }

    public SocketEvent(String status, int action) {
        this.status = status;
        this.action = action;
    }

    public SocketEvent(String status, String data) {
        this.status = status;
        this.data = data;
    }
}
