/*
 * Holds the revision numbers of one fleet's setting groups, one counter for each part that can
 * change. Comparing a stored instance with a fresh one shows which parts must be fetched again.
 * The class is Serializable so it can be stored or passed between components, and its setters let
 * the app update one counter at a time after a refetch.
 */
package com.mivitra.taxidriver.client.core.model.fleet;

import java.io.Serializable;

/**
 * Revision numbers of one fleet's settings; a changed number means that part must be fetched
 * again.
 */
public class FleetRevision implements Serializable {
    /**
     * Ties the counters to a fleet, so revisions from different fleets must not be compared.
     */
    private String fleetId;
    /**
     * Each int is a counter for one setting group; only a change in its value matters, not the
     * size of the value.
     */
    private int fleetInfo;
    private int fareFlat;
    private int fareLocation;
    private int fareNormal;
    private int fleetFare;
    /**
     * Counts changes to the vehicle type settings.
     */
    private int vehicleType;

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public int getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(int fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    public int getFareFlat() {
        return fareFlat;
    }

    public void setFareFlat(int fareFlat) {
        this.fareFlat = fareFlat;
    }

    public int getFareLocation() {
        return fareLocation;
    }

    public void setFareLocation(int fareLocation) {
        this.fareLocation = fareLocation;
    }

    public int getFareNormal() {
        return fareNormal;
    }

    public void setFareNormal(int fareNormal) {
        this.fareNormal = fareNormal;
    }

    public int getFleetFare() {
        return fleetFare;
    }

    public void setFleetFare(int fleetFare) {
        this.fleetFare = fleetFare;
    }

    public int getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(int vehicleType) {
        this.vehicleType = vehicleType;
    }
}
