/*
 * Holds the summed payout amount of a settlement history reply, or 0 when absent.
 */
package com.mivitra.taxidriver.client.core.model;

/**
 * The "total" object of the settlement history reply.
 */
public class SettlementTotal {
    private double totalAmount;

    public double getTotalAmount() {
        return totalAmount;
    }
}
