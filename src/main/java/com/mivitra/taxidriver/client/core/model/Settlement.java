/*
 * Holds one payout to the driver, filled only by the nested SettlementModelTypeAdapter, which must
 * be registered with Gson for the Settlement type. The adapter reads four keys through Report's
 * static helpers, so missing and null keys are handled exactly as they are for tickets. The three
 * dates stay as the server's text and are not parsed here, so callers must convert them before
 * doing any date arithmetic.
 */
package com.mivitra.taxidriver.client.core.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * One payout to the driver: the amount paid, the period it covers and when it was settled (dates
 * as ISO-8601 UTC text).
 */
public class Settlement {
    private double paidAmount;
    private String rangeFrom;
    private String rangeTo;
    private String settledDate;

    public double getPaidAmount() {
        return paidAmount;
    }

    public String getRangeFrom() {
        return rangeFrom;
    }

    public String getRangeTo() {
        return rangeTo;
    }

    public String getSettledDate() {
        return settledDate;
    }

    // Keys that are missing or null leave the defaults: 0 for the amount, null for the dates.
    public static class SettlementModelTypeAdapter implements JsonDeserializer<Settlement> {

        /**
         * Ignores typeOfT and context, and throws in Gson's getAsJsonObject when the element is
         * not a JSON object.
         */
        @Override
        public Settlement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            Settlement settlement = new Settlement();
            JsonObject source = json.getAsJsonObject();
            // Reuses Report.ReportModelTypeAdapter's helpers, so a numeric string parses and a
            // non-numeric one throws NumberFormatException.
            settlement.paidAmount = Report.ReportModelTypeAdapter.getDouble(source, "paidAmount");
            settlement.rangeFrom = Report.ReportModelTypeAdapter.getString(source, "rangeFrom");
            settlement.rangeTo = Report.ReportModelTypeAdapter.getString(source, "rangeTo");
            settlement.settledDate = Report.ReportModelTypeAdapter.getString(source, "settledDate");
            return settlement;
        }
    }
}
