/*
 * Holds the signed-in driver's profile, nested phone format and driver details. The name and email
 * fields are read-only, while the ids, avatar, password, device token and phone format can be set.
 * The class is Serializable, so both nested types must be Serializable too. The agreement and
 * force-meter flags default to false when absent.
 */
package com.mivitra.taxidriver.client.core.model.user;

import java.io.Serializable;

/**
 * The signed-in driver as the server sends it under "info" or "userInfo". Password and device
 * token are set by the app from the login request.
 */
public class UserInfo implements Serializable {
    private String userId;
    private String fleetId;
    private String firstName;
    private String lastName;
    private String email;
    private String avatar;
    /**
     * Travels with the profile whenever the object is serialized.
     */
    private String password;
    private String deviceToken;
    /**
     * Read-only, and false when the server leaves it out.
     */
    private boolean isAgreement;
    /**
     * Read-only, and false when the server leaves it out.
     */
    private boolean isForceMeter;
    /**
     * Set as a whole object; its inner fields have no setters.
     */
    private PhoneFormat phoneFormat;
    private DriverInfo driverInfo;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean isAgreement() {
        return isAgreement;
    }

    public boolean isForceMeter() {
        return isForceMeter;
    }

    public PhoneFormat getPhoneFormat() {
        return phoneFormat;
    }

    public void setPhoneFormat(PhoneFormat phoneFormat) {
        this.phoneFormat = phoneFormat;
    }

    /**
     * May be null when the profile carries no driver details.
     */
    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    /**
     * The driver's phone: country is the ISO code ("US"), number the national digits and full the
     * text shown to the driver.
     */
    public static class PhoneFormat implements Serializable {
        private String country;
        private String number;
        private String full;

        public String getCountry() {
            return country;
        }

        public String getNumber() {
            return number;
        }

        public String getFull() {
            return full;
        }
    }
}
