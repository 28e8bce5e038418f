/*
 * Holds one completed ticket of the driver's earnings report as read-only values, filled only by
 * the nested ReportModelTypeAdapter, which must be registered with Gson for the Report type. The
 * adapter copies each known key from the JSON object into the matching field through three static
 * helpers: has, getString and getDouble. has treats a key that is present but JSON null the same
 * as a missing key, so every field falls back to its Java default. Settlement's adapter calls the
 * same helpers, so a change to their null or type handling changes both models.
 */
package com.mivitra.taxidriver.client.core.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * One completed ticket of the earnings report. All amounts are in the ticket's currencyISO.
 */
public class Report {
    private String bookId;
    private String completedTime;
    private String currencyISO;
    private String paidBy;
    private double fare;
    private double total;
    private double subTotal;
    private double tip;
    private double tax;
    private double techFee;
    /**
     * The only flag on a ticket; the remaining *Active flags are carried by ReportTotal for the
     * whole page.
     */
    private boolean techFeeActive;
    private double tollFee;
    private double rushHour;
    private double heavyTraffic;
    private double airportSurcharge;
    private double meetDriverFee;
    private double otherFee;
    private double promoAmount;
    private double partnerCommission;
    private double ridePayment;
    private double grossEarning;
    private double netEarning;
    private double transactionFee;

    public String getBookId() {
        return bookId;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public String getCurrencyISO() {
        return currencyISO;
    }

    public String getPaidBy() {
        return paidBy;
    }

    public double getFare() {
        return fare;
    }

    public double getTotal() {
        return total;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getTip() {
        return tip;
    }

    public double getTax() {
        return tax;
    }

    public double getTechFee() {
        return techFee;
    }

    public boolean isTechFeeActive() {
        return techFeeActive;
    }

    public double getTollFee() {
        return tollFee;
    }

    public double getRushHour() {
        return rushHour;
    }

    public double getHeavyTraffic() {
        return heavyTraffic;
    }

    public double getAirportSurcharge() {
        return airportSurcharge;
    }

    public double getMeetDriverFee() {
        return meetDriverFee;
    }

    public double getOtherFee() {
        return otherFee;
    }

    public double getPromoAmount() {
        return promoAmount;
    }

    public double getPartnerCommission() {
        return partnerCommission;
    }

    public double getRidePayment() {
        return ridePayment;
    }

    public double getGrossEarning() {
        return grossEarning;
    }

    public double getNetEarning() {
        return netEarning;
    }

    public double getTransactionFee() {
        return transactionFee;
    }

    // Keys that are missing or null leave the defaults: 0 for amounts, null for texts, false for
    // techFeeActive.
    public static class ReportModelTypeAdapter implements JsonDeserializer<Report> {

        /**
         * Reads the fields one key at a time and ignores typeOfT and context, so keys the code
         * does not name are dropped, and nested objects are not parsed.
         */
        @Override
        public Report deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            Report report = new Report();
            // Gson's getAsJsonObject throws IllegalStateException when the element is an array, a
            // primitive or JSON null, so a ticket must arrive as an object.
            JsonObject source = json.getAsJsonObject();
            report.bookId = getString(source, "bookId");
            report.completedTime = getString(source, "completedTime");
            report.currencyISO = getString(source, "currencyISO");
            report.paidBy = getString(source, "paidBy");
            report.fare = getDouble(source, "fare");
            report.total = getDouble(source, "total");
            report.subTotal = getDouble(source, "subTotal");
            report.tip = getDouble(source, "tip");
            report.tax = getDouble(source, "tax");
            report.techFee = getDouble(source, "techFee");
            // The has check runs first so that a missing or null key gives false rather than a
            // NullPointerException; a string value of "true" also reads as true through Gson's
            // getAsBoolean.
            report.techFeeActive = has(source, "techFeeActive") && source.get("techFeeActive").getAsBoolean();
            report.tollFee = getDouble(source, "tollFee");
            report.rushHour = getDouble(source, "rushHour");
            report.heavyTraffic = getDouble(source, "heavyTraffic");
            report.airportSurcharge = getDouble(source, "airportSurcharge");
            report.meetDriverFee = getDouble(source, "meetDriverFee");
            report.otherFee = getDouble(source, "otherFee");
            report.promoAmount = getDouble(source, "promoAmount");
            report.partnerCommission = getDouble(source, "partnerCommission");
            report.ridePayment = getDouble(source, "ridePayment");
            report.grossEarning = getDouble(source, "grossEarning");
            report.netEarning = getDouble(source, "netEarning");
            report.transactionFee = getDouble(source, "transactionFee");
            return report;
        }

        /**
         * Package-visible and static so that Settlement's adapter can reuse it. Returns false both
         * for an absent key and for an explicit JSON null.
         */
        static boolean has(JsonObject source, String key) {
            return source.has(key) && !source.get(key).isJsonNull();
        }

        /**
         * A number such as 12 comes back as its text "12", while an array or object value makes
         * Gson throw.
         */
        static String getString(JsonObject source, String key) {
            return has(source, key) ? source.get(key).getAsString() : null;
        }

        /**
         * A numeric string such as "12.5" parses to 12.5, and a non-numeric string throws
         * NumberFormatException, which aborts the whole ticket.
         */
        static double getDouble(JsonObject source, String key) {
            return has(source, key) ? source.get(key).getAsDouble() : 0;
        }
    }
}
