/*
 * Holds the car the driver is working with. The class is Serializable and mutable, so it can be
 * built empty and filled through its setters, or built from four identifiers at once. The
 * hardware-meter flag is never set by a constructor and has to be set separately.
 */
package com.mivitra.taxidriver.client.core.model.setting;

import java.io.Serializable;

/**
 * The car the driver works with: vehicleId is the server id, vhcId the fleet's car number and
 * isHwMetered whether it carries a hardware meter.
 */
public class Vehicle implements Serializable {
    private String vehicleId;
    private String type;
    private String plateNumber;
    private String vhcId;
    private boolean isHwMetered;

    /**
     * Leaves every field null and isHwMetered false.
     */
    public Vehicle() {
    }

    /**
     * The arguments start with type, not vehicleId, so they differ from the field order, and
     * isHwMetered stays false.
     */
    public Vehicle(String type, String vehicleId, String plateNumber, String vhcId) {
        this.type = type;
        this.vehicleId = vehicleId;
        this.plateNumber = plateNumber;
        this.vhcId = vhcId;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getVhcId() {
        return vhcId;
    }

    public void setVhcId(String vhcId) {
        this.vhcId = vhcId;
    }

    public boolean isHwMetered() {
        return isHwMetered;
    }

    /**
     * Named setHwMetered, while the field is isHwMetered.
     */
    public void setHwMetered(boolean hwMetered) {
        isHwMetered = hwMetered;
    }
}
