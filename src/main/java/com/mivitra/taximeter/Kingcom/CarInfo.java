/*
 * Plain holder for one meter reading, with getters and setters for the status and the three
 * amounts.
 */
package com.mivitra.taximeter.Kingcom;

import java.io.Serializable;

/**
 * A meter's reading of the car: its status (0x02..0x05, see DriverActivity.handleCarInfo), the
 * fare so far, extras and distance, where it is and the meter's own record of the trip (hwData).
 * Serializable because it travels in a FragmentEvent through an Intent.
 */
public class CarInfo implements Serializable {
    private int carStatus;
    /**
     * Fare, extra and distance are plain doubles, with no unit or rounding applied here.
     */
    private double money;
    private double extra;
    private double distance;
    /**
     * latitude, longitude and _hwData have no setter in this class, so an instance made with new
     * keeps 0.0, 0.0 and null for them.
     */
    private double latitude;
    private double longitude;
    private String _hwData;

    public int getCarStatus() {
        return carStatus;
    }

    public void setCarStatus(int carStatus) {
        this.carStatus = carStatus;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getExtra() {
        return extra;
    }

    public void setExtra(double extra) {
        this.extra = extra;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String get_hwData() {
        return _hwData;
    }
}
