/*
 * Parses one comma-separated line into a country record and finds its flag drawable by ISO code.
 */
package com.mivitra.taxidriver.client.core.model;

import android.content.res.Resources;

import com.mivitra.taxidriver.R;

import java.util.Locale;

/**
 * One line of assets/countries.dat: "name,ISO,callingCode" with an optional ",priority", e.g.
 * "Canada,CA,1,1". Among countries sharing a calling code, priority 0 is the main one. num is the
 * line's index in the file.
 */
public class Country {
    private String name;
    private String countryISO;
    private int countryCode;
    private int priority;
    private int num;

    public Country(String line, int num) {
        // Splits on commas only. Fewer than three fields throws ArrayIndexOutOfBoundsException,
        // and a non-numeric code or priority throws NumberFormatException. Example:
        // "Canada,CA,1,1" gives code 1 and priority 1; without a fourth field, priority stays 0.
        String[] fields = line.split(",");
        this.name = fields[0].trim();
        this.countryISO = fields[1].trim();
        this.countryCode = Integer.parseInt(fields[2].trim());
        if (fields.length > 3) {
            this.priority = Integer.parseInt(fields[3].trim());
        }
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public String getCountryISO() {
        return countryISO;
    }

    public int getCountryCode() {
        return countryCode;
    }

    // For example "+1".
    public String getCountryCodeStr() {
        return "+" + countryCode;
    }

    public int getPriority() {
        return priority;
    }

    public int getNum() {
        return num;
    }

    /**
     * The flag drawable named "flag_" plus the lower-case ISO code, e.g. flag_us; 0 when the app
     * has none.
     */
    public int getResId(Resources resources) {
        // Locale.US keeps the lower-casing independent of the device language, which could
        // otherwise change letters such as I.
        return resources.getIdentifier("flag_" + countryISO.toLowerCase(Locale.US), "drawable",
                R.class.getPackage().getName());
    }
}
