/*
 * Holds int values for several settings sections (user info, operation, masked phone number,
 * inbox), a version string and per-fleet revisions. It also decides whether a newly fetched copy
 * differs from a stored one. isChanged is called on the new copy, with the stored copy as its
 * argument.
 */
package com.mivitra.taxidriver.client.core.model.setting;

import com.mivitra.taxidriver.client.core.model.fleet.FleetRevision;

import java.io.Serializable;
import java.util.List;

public class RVSSetting implements Serializable {
    private int userInfo;
    private int operation;
    private int maskedPhoneNumber;
    /**
     * Starts non-null so isChanged can call equals on a stored copy that never had a version set.
     */
    private String version = "4.6.1007";
    private int inbox;
    private List<FleetRevision> fleetInfo;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(int userInfo) {
        this.userInfo = userInfo;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public int getInbox() {
        return inbox;
    }

    public void setInbox(int inbox) {
        this.inbox = inbox;
    }

    public List<FleetRevision> getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(List<FleetRevision> fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    public int getMaskedPhoneNumber() {
        return maskedPhoneNumber;
    }

    public void setMaskedPhoneNumber(int maskedPhoneNumber) {
        this.maskedPhoneNumber = maskedPhoneNumber;
    }

    /**
     * Pairs fleets by fleetId and reports a change when any of the six revision getters differs
     * within a pair. Fleets found in only one of the two lists are not compared, so adding or
     * removing a fleet on its own returns false. Example: stored [A] and new [A, B], with A
     * unchanged, gives false.
     */
    private boolean isFleetInfoChanged(List<FleetRevision> newFleetRevisions) {
        for (FleetRevision oldElement : this.fleetInfo) {
            for (FleetRevision newElement : newFleetRevisions) {
                if (oldElement.getFleetId().equals(newElement.getFleetId())) {
                    if (oldElement.getFleetInfo() != newElement.getFleetInfo() || oldElement.getFareFlat() != newElement.getFareFlat() ||
                            oldElement.getFareLocation() != newElement.getFareLocation() || oldElement.getFareNormal() != newElement.getFareNormal() ||
                            oldElement.getFleetFare() != newElement.getFleetFare() || oldElement.getVehicleType() != newElement.getVehicleType()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isChanged(RVSSetting storedSettings) {
        // inbox is left out of the comparison, so a difference only there returns false.
        boolean isChangedUserInfo = storedSettings.userInfo != userInfo;
        boolean isChangedVersion = !storedSettings.version.equals(version);
        boolean isFleetInfoChanged = storedSettings.isFleetInfoChanged(fleetInfo);
        boolean isChangedOperation = storedSettings.operation != operation;
        boolean isChangedMaskedPhoneNumber = storedSettings.maskedPhoneNumber != maskedPhoneNumber;

        return isChangedUserInfo || isChangedVersion || isFleetInfoChanged || isChangedOperation || isChangedMaskedPhoneNumber;
    }
}
