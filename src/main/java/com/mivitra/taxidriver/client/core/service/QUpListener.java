/*
 * Callback contract for socket events with their payload, and for network request errors.
 */
package com.mivitra.taxidriver.client.core.service;

public interface QUpListener {
    void onSocketResponse(String event, Object data);
    void onRequestNetworkError();
}
