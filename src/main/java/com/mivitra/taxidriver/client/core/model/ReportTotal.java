/*
 * Carries the totals of one report page, summed over all its tickets, together with flags that say
 * which optional fee columns apply. The class has no constructor arguments and no setters, so its
 * fields can only be filled reflectively, and keys that are absent stay at 0 or false. It is the
 * page-level counterpart of Report: the amounts share names with the ticket fields, and the flags
 * pair with the fee amounts.
 */
package com.mivitra.taxidriver.client.core.model;

/**
 * The "total" object of a report page: sums over all its tickets, and which optional fees the
 * fleet charges (the *Active flags decide which fee columns are shown).
 */
public class ReportTotal {
    /**
     * The number of tickets that make up the sums below.
     */
    private int totalReceipts;
    private double fare;
    private double partnerCommission;
    private double promoAmount;
    private double total;
    private double subTotal;
    private double netEarning;
    private double grossEarning;
    private double ridePayment;
    private double transactionFee;
    private double techFee;
    private double rushHour;
    /**
     * Named otherFees here but otherFee in Report, so any key mapping has to match each class
     * separately.
     */
    private double otherFees;
    private double heavyTraffic;
    private double tax;
    private double airportSurcharge;
    private double meetDriverFee;
    private double tip;
    private double tollFee;
    /**
     * Flags pair with amounts by name: airportActive with airportSurcharge, meetDriverActive with
     * meetDriverFee and otherFeeActive with otherFees; the others match directly.
     */
    private boolean techFeeActive;
    private boolean rushHourActive;
    private boolean otherFeeActive;
    private boolean heavyTrafficActive;
    private boolean taxActive;
    private boolean airportActive;
    private boolean meetDriverActive;
    private boolean tipActive;
    private boolean tollFeeActive;

    public int getTotalReceipts() {
        return totalReceipts;
    }

    public double getFare() {
        return fare;
    }

    public double getPartnerCommission() {
        return partnerCommission;
    }

    public double getPromoAmount() {
        return promoAmount;
    }

    public double getTotal() {
        return total;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getNetEarning() {
        return netEarning;
    }

    public double getGrossEarning() {
        return grossEarning;
    }

    public double getRidePayment() {
        return ridePayment;
    }

    public double getTransactionFee() {
        return transactionFee;
    }

    public double getTechFee() {
        return techFee;
    }

    public double getRushHour() {
        return rushHour;
    }

    public double getOtherFees() {
        return otherFees;
    }

    public double getHeavyTraffic() {
        return heavyTraffic;
    }

    public double getTax() {
        return tax;
    }

    public double getAirportSurcharge() {
        return airportSurcharge;
    }

    public double getMeetDriverFee() {
        return meetDriverFee;
    }

    public double getTip() {
        return tip;
    }

    public double getTollFee() {
        return tollFee;
    }

    /**
     * Uses a get prefix, unlike the is* getters of the other flags.
     */
    public boolean getTechFeeActive() {
        return techFeeActive;
    }

    public boolean isRushHourActive() {
        return rushHourActive;
    }

    public boolean isOtherFeeActive() {
        return otherFeeActive;
    }

    public boolean isHeavyTrafficActive() {
        return heavyTrafficActive;
    }

    public boolean isTaxActive() {
        return taxActive;
    }

    public boolean isAirportActive() {
        return airportActive;
    }

    public boolean isMeetDriverActive() {
        return meetDriverActive;
    }

    public boolean isTipActive() {
        return tipActive;
    }

    public boolean isTollFeeActive() {
        return tollFeeActive;
    }
}
