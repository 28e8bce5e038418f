/*
 * Stores the fields of one trip receipt and works out its money amounts. getSubTotal(...) adds
 * fare and the enabled surcharges and writes the result into the subTotal field. Tax, tip, tech
 * fee, commission and promo getters then read that field. When actualFare is false they return the
 * flat amounts held in taxFee, tipFee, bookingFee and promoAmount. When it is true they apply
 * percentage rates or flat amounts to subTotal, rounded to two decimals.
 * getTotalReceiptWithOutPromo and getTotal combine these. So getSubTotal must run before any
 * percentage getter, or the getters read a stale subtotal. getPaiByString turns the paidBy label
 * into a string resource for display.
 */
package com.mivitra.taxidriver.client.core.model;

import android.text.TextUtils;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

import java.io.Serializable;
import java.util.TimeZone;

public class Receipt implements Serializable {
    /**
     * Labels compared against paidBy in getPaiByString; the switch matches them exactly and is
     * case-sensitive.
     */
    public static final String CASH = "Cash", CREDIT = "Credit", FLEET_CARD = "Fleet card",
            C_DIRECT_BILLING = "Direct billing", AIR_PAY = "AirPay", EXTERNAL_CARD = "External card",
            PREPAID = "Prepaid", CORPORATE_PREPAID = "Corporate prepaid", PERSONAL_CARD = "Personal card",
            CORPORATE_CARD = "Corporate card", MDISPATCHER_CARD = "mDispatcher card", INCIDENT = "Incident",
            NO_SHOW = "No show", CANCELED_BY_PASSENGER = "Canceled by passenger", CANCELED_BY_MDISPATCHER = "Canceled by mDispatcher",
            CANCELED_BY_DRIVER = "Canceled by driver", CANCELED_BY_CC = "Canceled by CC", CANCELED_BY_DISPATCH = "Canceled by dispatch",
            CANCELED_BY_CORPORATE_ADMIN = "Canceled by Corporate Admin", CANCELED_BY_PARTNER = "Canceled by partner",
            B2B_TERMINAL = "B2BTerminal", CAB_HAILING = "Car-hailing";

    public static final int PAY_BY_CASH = 0;
    public static final int PAY_BY_PASSENGER = 1;
    public static final int PAY_BY_INPUT = 2;
    public static final int PAY_BY_FLEET_CARD = 3;
    public static final int PAY_BY_SWIPE_CARD = 4;
    public static final int DIRECT_BILLING = 5;
    public static final int PAY_BY_DIRECT_BILLING = 6;
    public static final int PRE_PAID = 7;
    public static final int PAY_BY_PRE_PAID = 8;
    public static final int PAY_BY_B2B_TERMINAL = 7;
    public static final int AIRPAY = 11;
    public static final int PAY_BY_AIRPAY = 11;

    /**
     * Money amounts, all kept as doubles. subTotal is overwritten on each call to getSubTotal with
     * arguments.
     */
    private double fare, total, tip, tax, rushHour, heavyTraffic, airportSurcharge, tollFee, promoAmount,
    subTotal, otherFees, minimum, bookingFee, taxFee, tipFee, meetDriverFee;
    /**
     * Raw configured rates or amounts; how they are applied depends on techFeeType and
     * commissionType.
     */
    private double commissionValue, techFeeValue;
    private boolean actualFare, taxActive, heavyTrafficActive, rushHourActive, airportActive, otherFeeActive, editOtherFees, tollFeeActive, meetDriverActive,
        techFeeActive, tipActive, travellerSignature, rating, trackingLog,
        editTax, addNote, editBasicFare, editTip;
    /**
     * -1 means no manual edit, so the percentage result is used instead. An edited value of
     * exactly -1 cannot be told apart from "unset".
     */
    private double taxEdit = -1, tipEdit = -1;
    private String destination, currencyISO, paidBy, completedTime, bookId, approvalCode, bookFrom, commissionType, techFeeType, couponType;
    private String promoCode;
    private double couponValue;
    private String pickup, token;
    private String pickupTime;
    private String customerName;
    private int paymentType, isMinimum, pricingType;
    private double partnerCommission, taxValue;
    private String receiptComment, timeZoneDestination, psgEmail;
    private double distanceTour;
    /**
     * Held as an int rather than a boolean; only the value 1 counts as active.
     */
    private int bookingFeeActive;

    public double getTollFee() {
        return tollFee;
    }

    public void setTollFee(double tollFee) {
        this.tollFee = tollFee;
    }

    public boolean isTollFeeActive() {
        return tollFeeActive;
    }

    public void setTollFeeActive(boolean tollFeeActive) {
        this.tollFeeActive = tollFeeActive;
    }

    public boolean isAddNote() {
        return addNote;
    }

    public void setAddNote(boolean addNote) {
        this.addNote = addNote;
    }

    public boolean isActualFare() {
        return actualFare;
    }

    public void setActualFare(boolean actualFare) {
        this.actualFare = actualFare;
    }

    public double getBookingFee() {
        return bookingFee;
    }

    public void setBookingFee(double bookingFee) {
        this.bookingFee = bookingFee;
    }

    public double getTaxFee() {
        return taxFee;
    }

    public void setTaxFee(double taxFee) {
        this.taxFee = taxFee;
    }

    public double getTipFee() {
        return tipFee;
    }

    public void setTipFee(double tipFee) {
        this.tipFee = tipFee;
    }

    public boolean isEditTax() {
        return editTax;
    }

    public void setEditTax(boolean editTax) {
        this.editTax = editTax;
    }

    public double getMeetDriverFee() {
        return meetDriverFee;
    }

    public void setMeetDriverFee(double meetDriverFee) {
        this.meetDriverFee = meetDriverFee;
    }

    public boolean isMeetDriverActive() {
        return meetDriverActive;
    }

    public void setMeetDriverActive(boolean meetDriverActive) {
        this.meetDriverActive = meetDriverActive;
    }

    public boolean isTechFeeActive() {
        return techFeeActive;
    }

    public void setTechFeeActive(boolean techFeeActive) {
        this.techFeeActive = techFeeActive;
    }

    public boolean isTipActive() {
        return tipActive;
    }

    public void setTipActive(boolean tipActive) {
        this.tipActive = tipActive;
    }

    public boolean isTravellerSignature() {
        return travellerSignature;
    }

    public void setTravellerSignature(boolean travellerSignature) {
        this.travellerSignature = travellerSignature;
    }

    public boolean isRating() {
        return rating;
    }

    public void setRating(boolean rating) {
        this.rating = rating;
    }

    public boolean isTrackingLog() {
        return trackingLog;
    }

    public void setTrackingLog(boolean trackingLog) {
        this.trackingLog = trackingLog;
    }

    public String getPsgEmail() {
        return psgEmail;
    }

    public void setPsgEmail(String psgEmail) {
        this.psgEmail = psgEmail;
    }

    public int getIsMinimum() {
        return isMinimum;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public int getPricingType() {
        return pricingType;
    }

    public void setPricingType(int pricingType) {
        this.pricingType = pricingType;
    }

    public double getPartnerCommission() {
        return partnerCommission;
    }

    public double getCouponValue() {
        return couponValue;
    }

    public void setCouponValue(double couponValue) {
        this.couponValue = couponValue;
    }

    public String getCouponType() {
        return couponType;
    }

    public void setCouponType(String couponType) {
        this.couponType = couponType;
    }

    public boolean isAirportActive() {
        return airportActive;
    }

    public void setAirportActive(boolean airportActive) {
        this.airportActive = airportActive;
    }

    public boolean isBookingFeeActive() {
        // Any other value, including 0 or 2, reports inactive.
        return bookingFeeActive == 1;
    } //1: yes

    public void setBookingFeeActive(int bookingFeeActive) {
        this.bookingFeeActive = bookingFeeActive;
    }

    public boolean isTaxActive() {
        return taxActive;
    }

    public void setTaxActive(boolean taxActive) {
        this.taxActive = taxActive;
    }

    public boolean isHeavyTrafficActive() {
        return heavyTrafficActive;
    }

    public void setHeavyTrafficActive(boolean heavyTrafficActive) {
        this.heavyTrafficActive = heavyTrafficActive;
    }

    public boolean isOtherFeeActive() {
        return otherFeeActive;
    }

    public void setOtherFeeActive(boolean otherFeeActive) {
        this.otherFeeActive = otherFeeActive;
    }

    public boolean isEditOtherFees() {
        return editOtherFees;
    }

    public void setEditOtherFees(boolean editOtherFees) {
        this.editOtherFees = editOtherFees;
    }

    public boolean isRushHourActive() {
        return rushHourActive;
    }

    public void setRushHourActive(boolean rushHourActive) {
        this.rushHourActive = rushHourActive;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public double getOtherFees() {
        return otherFees;
    }

    public void setOtherFees(double otherFees) {
        this.otherFees = otherFees;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getFare() {
        return fare;
    }

    public void setFare(double fare) {
        this.fare = fare;
    }

    public double getTip() {
        return tip;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public double getTax() {
        return tax;
    }

    public void setTaxEdit(double taxEdit) {
        this.taxEdit = taxEdit;
    }

    public double getAirportSurcharge() {
        return airportSurcharge;
    }

    public void setAirportSurcharge(double airportSurcharge) {
        this.airportSurcharge = airportSurcharge;
    }

    public double getRushHour() {
        return rushHour;
    }

    public void setRushHour(double rushHour) {
        this.rushHour = rushHour;
    }

    public double getHeavyTraffic() {
        return heavyTraffic;
    }

    public void setHeavyTraffic(double heavyTraffic) {
        this.heavyTraffic = heavyTraffic;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getPaidBy() {
        return paidBy;
    }

    public void setPaidBy(String paidBy) {
        this.paidBy = paidBy;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public void setBookFrom(String bookFrom) {
        this.bookFrom = bookFrom;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getReceiptComment() {
        return receiptComment;
    }

    public void setReceiptComment(String receiptComment) {
        this.receiptComment = receiptComment;
    }

    public String getPickup() {
        return pickup;
    }

    public void setPickup(String pickup) {
        this.pickup = pickup;
    }

    public String getTimeZoneDestination() {
        // A null or empty zone falls back to the device's default zone ID, so callers always get a
        // usable ID string.
        if (TextUtils.isEmpty(timeZoneDestination)) {
            return TimeZone.getDefault().getID();
        }
        else {
            return timeZoneDestination;
        }
    }

    public String getCurrencyISO() {
        return currencyISO;
    }

    public void setCurrencyISO(String currencyISO) {
        this.currencyISO = currencyISO;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(String completedTime) {
        this.completedTime = completedTime;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    /**
     * Maps the paidBy label to a string resource for display. Several labels share one resource;
     * for example fleet, external card and B2B terminal all give complete_fleet_card. Unknown
     * labels fall back to R.string.complete. paidBy must be non-null, because a switch on a null
     * String throws NullPointerException.
     */
    public int getPaiByString() {
        switch (paidBy) {
            case CASH:
                return R.string.completed_cash;
            case CREDIT:
                return R.string.completed_personal;
            case MDISPATCHER_CARD:
                return R.string.completed_mdispatcher_card;
            case NO_SHOW:
                return R.string.noshow;
            case CANCELED_BY_PASSENGER:
                return R.string.canceled_by_passenger;
            case CANCELED_BY_DRIVER:
                return R.string.canceled_by_driver;
            case CANCELED_BY_DISPATCH:
                return R.string.cancel_by_dispatch;
            case INCIDENT:
                return R.string.incident;
            case CANCELED_BY_CC:
                return R.string.canceled_by_cc;
            case CANCELED_BY_PARTNER:
                return R.string.canceled_by_partner;
            case FLEET_CARD:
            case EXTERNAL_CARD:
            case B2B_TERMINAL:
                return R.string.complete_fleet_card;
            case CANCELED_BY_MDISPATCHER:
                return R.string.cancel_by_mdispatch;
            case C_DIRECT_BILLING:
                return R.string.completed_direct;
            case CORPORATE_CARD:
                return R.string.completed_corporate;
            case CANCELED_BY_CORPORATE_ADMIN:
                return R.string.corp_cancel;
            case PREPAID:
            case CORPORATE_PREPAID:
                return R.string.complete_pre_paid;
            case AIR_PAY:
                return R.string.completed_air_pay;
            default:
                return R.string.complete;
        }
    }

    public String getCommissionType() {
        return commissionType;
    }

    public void setCommissionType(String commissionType) {
        this.commissionType = commissionType;
    }

    public String getTechFeeType() {
        return techFeeType;
    }

    public void setTechFeeType(String techFeeType) {
        this.techFeeType = techFeeType;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Returns the raw configured tech-fee figure, not the computed amount from getTechFeeValue.
     */
    public double getTechFeeDefaultValue() {
        return techFeeValue;
    }

    public double getCommissionDefaultValue() {
        return commissionValue;
    }

    /**
     * Returns 0 when the tech fee is off. A null or "amount" type returns the figure as a flat
     * amount. Any other type treats it as a percentage of subTotal: with subTotal 50 and
     * techFeeValue 4, the fee is 2.0.
     */
    public double getTechFeeValue() {
        if (!techFeeActive) {
            return 0;
        }
        else {
            if (techFeeType != null && !techFeeType.equalsIgnoreCase("amount")) {
                return NumberUtils.round(subTotal * techFeeValue / 100, 2);
            }
            else {
                return techFeeValue;
            }
        }
    }

    public void setTechFeeValue(double techFeeValue) {
        this.techFeeValue = techFeeValue;
    }

    public double getCommissionValue() {
        // Without an actual fare the booking fee stands in for commission, whatever the type.
        if (!actualFare) {
            return bookingFee;
        }
        else {
            // With an actual fare, a zero or negative rate gives 0. A null or "amount" type is
            // flat. Otherwise it is a percentage: subTotal 80 at 12.5 gives 10.0.
            if (commissionValue <= 0) {
                return 0;
            }
            if (commissionType != null && !commissionType.equalsIgnoreCase("amount")) {
                return NumberUtils.round(subTotal * commissionValue / 100, 2);
            }
            else {
                return commissionValue;
            }
        }
    }

    public void setCommissionValue(double commissionValue) {
        this.commissionValue = commissionValue;
    }

    /**
     * The tax percentage rate, not the tax amount; getTaxValueBaseOnSubTotal turns it into an
     * amount.
     */
    public double getTaxValue() {
        return taxValue;
    }

    public void setTaxValue(double taxValue) {
        this.taxValue = taxValue;
    }

    /**
     * Returns 0 when tax is off. Without an actual fare it returns the fixed taxFee. Otherwise it
     * returns the manual edit if one is set, else subTotal times the rate: subTotal 25 at taxValue
     * 10 gives 2.5.
     */
    public double getTaxValueBaseOnSubTotal() {
        if (!taxActive) {
            return 0;
        }
        if (!actualFare) {
            return taxFee;
        }
        else {
            return taxEdit != -1 ? taxEdit : NumberUtils.round(subTotal * taxValue / 100, 2);
        }
    }

    /**
     * Here the tip field is a percentage, not an amount. With an actual fare and no edit, subTotal
     * 25 and tip 15 give 3.75. Without an actual fare the fixed tipFee is used, and an inactive
     * tip gives 0.
     */
    public double getTipValue() {
        if (!tipActive) {
            return 0;
        }
        if (!actualFare) {
            return tipFee;
        }
        else {
            return tipEdit != -1 ? tipEdit : NumberUtils.round(subTotal * tip / 100, 2);
        }
    }

    /**
     * Overrides the percentage tip when actualFare is true; passing -1 removes the override.
     */
    public void setTipEdit(double tipEdit) {
        this.tipEdit = tipEdit;
    }

    public double getPromoAmount() {
        return promoAmount;
    }

    public void setPromoAmount(double promoAmount) {
        this.promoAmount = promoAmount;
    }

    /**
     * Without an actual fare it returns the fixed promoAmount. With one, a zero or negative
     * subTotal or couponValue gives 0. Only the type "amount" is flat; any other type, including
     * null, is a percentage, so subTotal 25 with couponValue 10 gives 2.5.
     */
    public double getPromoValueBaseOnSubTotal() {
        if (!actualFare) {
            return promoAmount;
        }
        else {
            if (subTotal <= 0) {
                return 0;
            }
            if (couponValue <= 0) {
                return 0;
            }
            else {
                if ("amount".equalsIgnoreCase(couponType)) {
                    return couponValue;
                }
                else {
                    return NumberUtils.round(subTotal * couponValue / 100, 2);
                }
            }
        }
    }

    /**
     * Returns the stored techFee field, which is separate from the computed getTechFeeValue.
     */
    public double getTechFee() {
        return techFee;
    }

    private double techFee;

    /**
     * return subtotal & set field sub total
     *
     * @return subtotal
     */
    public double getSubTotal(boolean includeAirportSurcharge, boolean includeHeavyTraffic, double otherFee, double tollFeeAmount) {
        // Overwrites the subTotal field as well as returning it. airportSurcharge counts only when
        // includeAirportSurcharge is true, and heavyTraffic only when includeHeavyTraffic is true. rushHour is always
        // added. Example: fare 20, rushHour 3, otherFee 2, everything else off gives 25.
        subTotal = fare
                + (includeAirportSurcharge ? airportSurcharge : 0)
                + rushHour
                + (includeHeavyTraffic ? heavyTraffic : 0)
                + otherFee
                + tollFeeAmount
                + (meetDriverActive ? meetDriverFee : 0);
        return subTotal;
    }

    /**
     * Java evaluates the operands left to right, so getSubTotal refreshes the subTotal field
     * before the percentage getters read it. The promo is not subtracted and the result is not
     * floored at zero.
     */
    public double getTotalReceiptWithOutPromo(boolean includeAirportSurcharge, boolean includeHeavyTraffic, double otherFee, double tollFeeAmount) {
        return getSubTotal(includeAirportSurcharge, includeHeavyTraffic, otherFee, tollFeeAmount)
                + getTaxValueBaseOnSubTotal()
                + getTipValue()
                + getTechFeeValue()
                + getCommissionValue();
    }

    /**
     * The percentage getters read the subTotal field, not the result parameter, so the caller
     * should first call getSubTotal with the same inputs. Example: result 25 with subTotal 25, tax
     * 2.5, tip 3.75, no tech fee and a flat commission of 2 gives 33.25. Subtracting a 2.5 promo
     * gives 30.75. A promo larger than the sum gives 0 instead of a negative total.
     */
    public double getTotal(double result) {
        result = result + getTaxValueBaseOnSubTotal()
                + getTipValue()
                + getTechFeeValue()
                + getCommissionValue() ;
        result  -= getPromoValueBaseOnSubTotal();

        return result >= 0 ? result : 0;
    }

    public double getDistanceTour() {
        return distanceTour;
    }

    public void setDistanceTour(double distanceTour) {
        this.distanceTour = distanceTour;
    }

    public boolean isEditBasicFare() {
        return editBasicFare;
    }

    public void setEditBasicFare(boolean editBasicFare) {
        this.editBasicFare = editBasicFare;
    }

    public boolean isEditTip() {
        return editTip;
    }

    public void setEditTip(boolean editTip) {
        this.editTip = editTip;
    }
}
