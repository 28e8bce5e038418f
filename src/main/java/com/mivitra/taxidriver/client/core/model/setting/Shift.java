/*
 * Holds one named work shift as a display string for each weekday, plus a flag for full-week
 * cover. The class is Serializable and mutable: each value has its own setter. The weekday fields
 * are shown as they are and never parsed, so a day the server leaves empty stays null.
 */
package com.mivitra.taxidriver.client.core.model.setting;

import java.io.Serializable;

/**
 * The driver's working hours per weekday as display text, e.g. "08:00 - 17:00". full is 1 when
 * the shift covers the whole week.
 */
public class Shift implements Serializable {
    private String shiftId;
    private String name;
    private String mon;
    private String tue;
    private String wed;
    private String thu;
    private String fri;
    private String sat;
    private String sun;
    /**
     * Kept as an int to match the wire value; read it through isFull.
     */
    private int full;

    public String getShiftId() {
        return shiftId;
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMon() {
        return mon;
    }

    public void setMon(String mon) {
        this.mon = mon;
    }

    public String getTue() {
        return tue;
    }

    public void setTue(String tue) {
        this.tue = tue;
    }

    public String getWed() {
        return wed;
    }

    public void setWed(String wed) {
        this.wed = wed;
    }

    public String getThu() {
        return thu;
    }

    public void setThu(String thu) {
        this.thu = thu;
    }

    public String getFri() {
        return fri;
    }

    public void setFri(String fri) {
        this.fri = fri;
    }

    public String getSat() {
        return sat;
    }

    public void setSat(String sat) {
        this.sat = sat;
    }

    public String getSun() {
        return sun;
    }

    public void setSun(String sun) {
        this.sun = sun;
    }

    /**
     * Only the value 1 counts as full, so 0, 2 or any other number reads as false.
     */
    public boolean isFull() {
        return full == 1;
    }

    /**
     * Takes the raw int, so callers can store values that isFull treats as false.
     */
    public void setFull(int full) {
        this.full = full;
    }
}
