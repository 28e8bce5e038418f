/*
 * Holds one payment option of the fleet: its type, its gateway and whether it is currently turned
 * on. The class is mutable and Serializable.
 */
package com.mivitra.taxidriver.client.core.model.user;

import java.io.Serializable;

/**
 * A payment way the fleet offers, e.g. type "cash", "credit", "fleetCard" or "B2BTerminal".
 */
public class PaymentMethod implements Serializable {
    private String type;
    private String gateway;
    /**
     * Defaults to false, so a method whose flag is absent is treated as off.
     */
    private boolean isActive;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Named setActive, while the field is isActive.
     */
    public void setActive(boolean active) {
        isActive = active;
    }
}
