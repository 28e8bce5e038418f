/*
 * Holds a vehicle type string and five boolean flags behind getters only; nothing in this class
 * writes them, so each flag reads false and the string null unless they are assigned elsewhere.
 */
package com.mivitra.taxidriver.client.core.model.setting;

import java.io.Serializable;

public class VehicleType implements Serializable {
    private String ty;
    private boolean ea;
    private boolean eb;
    private boolean hideDesOD;
    private boolean hideDesRV;
    private boolean ch;

    public boolean isEa() {
        return ea;
    }

    public boolean isEb() {
        return eb;
    }

    public String getTy() {
        return ty;
    }

    public boolean isHideDesRV() {
        return hideDesRV;
    }

    public boolean isHideDesOD() {
        return hideDesOD;
    }

    public boolean isCh() {
        return ch;
    }
}
