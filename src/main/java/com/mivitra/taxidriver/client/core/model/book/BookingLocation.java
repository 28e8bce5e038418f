/*
 * Holds one address point of a booking as Gson fills it from the booking JSON. Its coordinates are
 * stored as a longitude-latitude pair, and the LatLng helpers swap them into latitude-first order.
 */
package com.mivitra.taxidriver.client.core.model.book;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.TimeZone;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BookingLocation implements Serializable {

    private String address;
    // Index 0 is longitude and index 1 is latitude; both LatLng helpers need at least two entries.
    private double[] geo;   //lng, lat
    private String timezone;

    private String zipCode;
    private String businessName;
    private String city;

    private String vicinity;
    private double distanceTour;
    private long timeValue;

    public String getTimezone() {
        // An empty or null timezone falls back to the device's default zone id, so callers always
        // get a zone id string.
        return TextUtils.isEmpty(this.timezone) ? TimeZone.getDefault().getID() : this.timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public BookingLocation(String address) {
        this.address = address;
    }

    public BookingLocation() {

    }

    public BookingLocation(double distanceTour) {
        this.distanceTour = distanceTour;
    }

    public String getLatLngString() {
        // Latitude comes first, so geo {106.7, 10.8} gives 10.8,106.7.
        return geo[1] + "," + geo[0];
    }

    public LatLng getLatLng() {
        // Swaps the stored order into the latitude, longitude order that LatLng takes.
        return new LatLng(geo[1], geo[0]);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double[] getGeo() {
        return geo;
    }

    public void setGeo(double[] geo) {
        this.geo = geo;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public double getDistanceTour() {
        return distanceTour;
    }

    public void setDistanceTour(double distanceTour) {
        this.distanceTour = distanceTour;
    }

    public long getTimeValue() {
        return timeValue;
    }

    public void setTimeValue(long timeValue) {
        this.timeValue = timeValue;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }
}
