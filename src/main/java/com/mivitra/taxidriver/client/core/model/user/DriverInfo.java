/*
 * Holds the driver's licence number and company name for the receipt header, as read-only
 * Serializable values.
 */
package com.mivitra.taxidriver.client.core.model.user;

import java.io.Serializable;

/**
 * Licence and company of the driver, printed in the receipt header.
 */
public class DriverInfo implements Serializable {
    private String driverLicenseNumber;
    private Company company;

    public String getDriverLicenseNumber() {
        return driverLicenseNumber;
    }

    /**
     * Returns null when the company object is absent, so callers must check before calling
     * getName.
     */
    public Company getCompany() {
        return company;
    }

    /**
     * Must be Serializable as well, or Java serialization of a DriverInfo that holds a Company
     * fails with NotSerializableException.
     */
    public static class Company implements Serializable {
        private String name;

        public String getName() {
            return name;
        }
    }
}
