/*
 * Holds a fleet's fare extras as plain mutable bean state: five double amounts (airport surcharge,
 * heavy traffic surcharge, tips, rush hour and rush-hour surcharge) plus a cancellation policy.
 * Each is read and written through its own getter and setter, with no validation, rounding or
 * derived values.
 */
package com.mivitra.taxidriver.client.core.model.fleet;

import com.mivitra.taxidriver.client.core.model.setting.CancellationPolicy;

import java.io.Serializable;

public class FleetFare implements Serializable {
    private double airportSurcharge;
    private double heavyTrafficSurcharge;
    private double tips;
    private double rushHour;
    private double rushHourSurcharge;
    /**
     * Stored by reference: setCancellationPolicy keeps the given object as is, so later changes to
     * that object show through getCancellationPolicy, and null is accepted.
     */
    private CancellationPolicy cancellationPolicy;

    public double getAirportSurcharge() {
        return airportSurcharge;
    }

    public void setAirportSurcharge(double airportSurcharge) {
        this.airportSurcharge = airportSurcharge;
    }

    public double getHeavyTrafficSurcharge() {
        return heavyTrafficSurcharge;
    }

    public void setHeavyTrafficSurcharge(double heavyTrafficSurcharge) {
        this.heavyTrafficSurcharge = heavyTrafficSurcharge;
    }

    public double getTips() {
        return tips;
    }

    public void setTips(double tips) {
        this.tips = tips;
    }

    public double getRushHour() {
        return rushHour;
    }

    public void setRushHour(double rushHour) {
        this.rushHour = rushHour;
    }

    public double getRushHourSurcharge() {
        return rushHourSurcharge;
    }

    public void setRushHourSurcharge(double rushHourSurcharge) {
        this.rushHourSurcharge = rushHourSurcharge;
    }

    public CancellationPolicy getCancellationPolicy() {
        return cancellationPolicy;
    }

    public void setCancellationPolicy(CancellationPolicy cancellationPolicy) {
        this.cancellationPolicy = cancellationPolicy;
    }
}
